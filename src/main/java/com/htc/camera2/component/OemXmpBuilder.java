package com.htc.camera2.component;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

/**
 * Builds XMP metadata which marks burst images: burst ID shared by all images of a burst, and the primary (cover) image.
 * Properties are written in the camera namespace which galleries read for bursts.
 */
public class OemXmpBuilder
{
	/**
	 * Namespace of burst properties.
	 */
	public static final String NAMESPACE = "http://ns.google.com/photos/1.0/camera/";
	/**
	 * Preferred prefix of namespace.
	 */
	public static final String PREFIX = "GCamera";


	// Fields
	private String m_BurstId;
	private boolean m_IsPrimaryInBurst;


	/**
	 * Build XMP metadata.
	 * @return XMP metadata.
	 * @throws XMPException Fail to build metadata.
	 */
	public XMPMeta build() throws XMPException
	{
		XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE, PREFIX);
		XMPMeta xmpMeta = XMPMetaFactory.create();
		if(m_BurstId != null)
			xmpMeta.setProperty(NAMESPACE, "BurstID", m_BurstId);
		if(m_IsPrimaryInBurst)
			xmpMeta.setPropertyInteger(NAMESPACE, "BurstPrimary", 1);
		return xmpMeta;
	}


	/**
	 * Set burst ID.
	 * @param burstId Burst ID shared by all images of a burst.
	 * @return This builder.
	 */
	public OemXmpBuilder setBurstId(String burstId)
	{
		m_BurstId = burstId;
		return this;
	}


	/**
	 * Set whether image is primary (cover) image of burst.
	 * @param isPrimary True for primary image.
	 * @return This builder.
	 */
	public OemXmpBuilder setIsPrimaryInBurst(boolean isPrimary)
	{
		m_IsPrimaryInBurst = isPrimary;
		return this;
	}
}
