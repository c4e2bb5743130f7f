package com.htc.camera2.imaging;

import com.htc.camera2.base.EventArgs;

@SuppressWarnings("javadoc")
/** Event data for image events */
public class ImageEventArgs extends EventArgs
{

	// Private fields
	private static volatile ImageEventArgs m_FirstFreeInstance;
	/**
	 * The pool is a singly linked free list of at most MAX_CACHE_SIZE instances, guarded by the
	 * class lock.
	 */
	private static volatile int m_FreeInstanceCount;
	
	
	/**
	 * Image format
	 */
	public int format;

	/**
	 * Image data
	 */
	public byte[] image;
	
	/**
	 * Width of image data
	 */
	public int width;
	
	/**
	 * Height of image data
	 */
	public int height;
	
	// Next free instance
	private volatile ImageEventArgs nextFreeInstance;


	/**
	 * Initialize new ImageEventArgs instance
	 */
	private ImageEventArgs()
	{
		// empty constructor for pooling		
	}
	
	
	/**
	 * Construct new ImageEventArgs instance
	 * @param format Image format
	 * @param image Image data
	 * @param width Width of image data
	 * @param height Height of image data
	 */
	public synchronized static ImageEventArgs obtain(int format, byte[] image, int width, int height)
	{
		ImageEventArgs args;
		if (m_FreeInstanceCount > 0)
		{
			args = m_FirstFreeInstance;
			--m_FreeInstanceCount;
			m_FirstFreeInstance = args.nextFreeInstance;
			// Clears the link so an instance that has been handed out does not look pooled.
			args.nextFreeInstance = null;
		}
		else
			args = new ImageEventArgs();
		args.format = format;
		args.image = image;
		args.width = width;
		args.height = height;
		return args;
	}
	
	
	/**
	 * Recycle instance so later constructions are able to reuse same instance to improve performance
	 */
	public void recycle()
	{
		recycle(this);
	}
	private static final int MAX_CACHE_SIZE = 10;
	private synchronized static void recycle(ImageEventArgs args)
	{
		// An instance with a non-null link is in the free list and is left as is.
		if (args.nextFreeInstance != null)
			return;
		for (ImageEventArgs instance = m_FirstFreeInstance; instance != null; instance = instance.nextFreeInstance)
		{
			if (instance == args)
				return;
		}
		// Once 10 instances are pooled, further ones are not kept.
		if (m_FreeInstanceCount < MAX_CACHE_SIZE)
		{
			// Clears the fields so pooled instances hold no image array.
			args.format = 0;
			args.image = null;
			args.width = 0;
			args.height = 0;
			args.nextFreeInstance = m_FirstFreeInstance;
			m_FirstFreeInstance = args;
			++m_FreeInstanceCount;
		}
	}
}
