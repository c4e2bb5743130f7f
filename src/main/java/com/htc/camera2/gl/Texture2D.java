/*
 * Holds a GLES 2-D texture filled from a bitmap, from a drawable drawn into a temporary bitmap, or
 * left as empty storage of a given format and size. No native texture exists until getObjectId is
 * first called. That call creates one and then calls refresh to upload the content, because
 * refresh does nothing while the id is 0. When the EGL context is destroyed the id is reset to 0,
 * so the next getObjectId builds and fills a new texture.
 */
package com.htc.camera2.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.htc.camera2.imaging.Size;

/**
 * Texture resource with single 2-D image.
 */
public class Texture2D extends Texture {
	
	/**
	 * Enumeration for texture format.
	 */
	public enum Format {
		UNKNOWN,
		RGBA_8888,
		RGBA_4444,
		RGB_565,
		DEPTH,
	}
	
	
	// Private fields.
	private Bitmap m_Bitmap;
	private Drawable m_Drawable;
	private Size m_DrawableSize;
	private Format m_Format;
	private int m_Height;
	private int m_TextureId;
	private int m_Width;
	
	
	/**
	 * Initialize empty texture with given format and size.
	 * @param format Format.
	 * @param textureWidth Texture width.
	 * @param textureHeight Texture height.
	 */
	public Texture2D(Format format, int textureWidth, int textureHeight) {
		// The texture target is passed to the base class before the arguments are checked, as Java
		// requires.
		super(GLES20.GL_TEXTURE_2D);
		
		if(format == null || format == Format.UNKNOWN) {
			throw new IllegalArgumentException("Invalid format : " + format);
		}
		if(textureWidth <= 0 || textureHeight <= 0) {
			throw new IllegalArgumentException("Invalid size : " + textureWidth + " x " + textureHeight);
		}
		// Only the format and size are recorded here; GL storage is allocated later by refresh.
		m_Width = textureWidth;
		m_Height = textureHeight;
		m_Format = format;
	}
	
	
	/**
	 * Initialize texture from given bitmap.
	 * @param sourceBitmap Bitmap.
	 */
	public Texture2D(Bitmap sourceBitmap) {
		super(GLES20.GL_TEXTURE_2D);
		
		if(sourceBitmap == null) {
			throw new IllegalArgumentException("No source bitmap for texture");
		}
		m_Bitmap = sourceBitmap;
		// Only ARGB_8888, RGB_565 and ARGB_4444 bitmaps are accepted; any other config throws.
		switch(sourceBitmap.getConfig()) {
			case ARGB_8888:
				m_Format = Format.RGBA_8888;
				break;
			case RGB_565:
				m_Format = Format.RGB_565;
				break;
			case ARGB_4444:
				m_Format = Format.RGBA_4444;
				break;
			default:
				throw new RuntimeException("Unsupported bitmap config : " + sourceBitmap.getConfig());
		}
		m_Width = sourceBitmap.getWidth();
		m_Height = sourceBitmap.getHeight();
	}
	
	
	/**
	 * Get format.
	 * @return Format.
	 */
	public Format getFormat() {
		return m_Format;
	}
	
	
	@Override
	public int getObjectId() {
		// An id of 0 means no native texture has been created yet, or the GL context that held it
		// is gone.
		if (m_TextureId == 0) {
			this.throwIfNotAccessible();
			m_TextureId = this.createNativeTexture();
			
			// Uploading has to wait until now, because refresh returns early while no texture id
			// exists.
			this.refresh();
		}
		return m_TextureId;
	}
	
	@Override
	protected void onEglContextDestroyed() {
		// The old id does not outlive its context, so it is dropped to force the texture to be
		// created again.
		m_TextureId = 0;
		super.onEglContextDestroyed();
	}


	@Override
	protected void onRelease() {
		// Frees the GL texture and drops the references to its pixel sources.
		this.destroyNativeTexture(m_TextureId);
		m_Bitmap = null;
		m_Drawable = null;
		super.onRelease();
	}


	/**
	 * Reload bitmap, drawable or empty content to native texture.
	 * @return This texture.
	 */
	public Texture2D refresh() {
		this.throwIfNotAccessible();
		// Without a native texture nothing is uploaded; getObjectId calls refresh again once the
		// texture exists.
		if (m_TextureId == 0) {
			return this;
		}
		if (m_Bitmap != null) {
			// Update pixel data alignment
			int dataLength = m_Bitmap.getWidth();
			switch(m_Bitmap.getConfig()) {
				case ARGB_8888:
					dataLength <<= 2;
					m_Format = Format.RGBA_8888;
					break;
				case RGB_565:
					dataLength <<= 1;
					m_Format = Format.RGB_565;
					break;
				case ARGB_4444:
					dataLength <<= 1;
					m_Format = Format.RGBA_4444;
					break;
				default:
					throw new RuntimeException("Unsupported bitmap config : " + m_Bitmap.getConfig());
			}
			// The unpack alignment must divide the row length, or GL will expect padding at the
			// end of each row. The largest of 4, 2 or 1 is chosen: 202 bytes gives 2, and
			// ARGB_8888 rows always give 4.
			if((dataLength & 3) == 0) { // Can been divided by 4
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
			}
			else if((dataLength & 1) == 0) { // Can been divided by 2
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 2);
			}
			else { // Odd row length
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			}
			
			// Update texture
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
	        // Clamped wrapping and linear filters with no mipmaps keep the texture complete under
	        // GLES 2.0 rules.
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_Bitmap, 0);
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		    
		    // The size is read from the bitmap again, because the bitmap may have changed since it
		    // was first assigned.
		    m_Width = m_Bitmap.getWidth();
		    m_Height = m_Bitmap.getHeight();
		}
		else if(m_Drawable != null) {
			// An explicit drawable size takes precedence over the drawable's intrinsic size.
			if(m_DrawableSize != null) {
				m_Width = m_DrawableSize.width;
				m_Height = m_DrawableSize.height;
			}
			else {
				m_Width = m_Drawable.getIntrinsicWidth();
				m_Height = m_Drawable.getIntrinsicHeight();
			}
			// The drawable is drawn into an ARGB_8888 bitmap, whose 4-byte rows allow the
			// alignment of 4 used below.
			Bitmap tempBitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ARGB_8888);
			try {
				m_Drawable.setBounds(0, 0, m_Width, m_Height);
				Canvas canvas = new Canvas(tempBitmap);
				m_Drawable.draw(canvas);
				
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tempBitmap, 0);
			    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
			finally {
				// The temporary bitmap is recycled even when drawing or uploading throws.
				tempBitmap.recycle();
			}
		}
		else if(m_Width > 0 && m_Height > 0) {
			// Retrieve internal format and type
    		int internalFormat;
    		int type;
    		// UNKNOWN never reaches this point, because the constructor rejects it.
    		switch(m_Format) {
    			case DEPTH:
    				internalFormat = GLES20.GL_DEPTH_COMPONENT;
    				type = GLES20.GL_UNSIGNED_SHORT;
    				break;
    			case RGBA_8888:
    				internalFormat = GLES20.GL_RGBA;
    				type = GLES20.GL_UNSIGNED_BYTE;
    				break;
    			case RGBA_4444:
    				internalFormat = GLES20.GL_RGBA;
    				type = GLES20.GL_UNSIGNED_SHORT_4_4_4_4;
    				break;
    			case RGB_565:
    				internalFormat = GLES20.GL_RGB;
    				type = GLES20.GL_UNSIGNED_SHORT_5_6_5;
    				break;
    			default:
    				throw new RuntimeException("Unsupported pixel format : " + m_Format);
    		}
    		
    		// Resource initialization
    		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
    		// Passing null pixel data allocates storage of the given size with undefined contents.
    		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 
    				0, internalFormat, 
    				m_Width, m_Height, 
    				0, internalFormat, type, null);
    		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
		return this;
	}
}
