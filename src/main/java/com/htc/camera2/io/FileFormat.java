package com.htc.camera2.io;

/**
 * Represents file format.
 */
public enum FileFormat {
	/** Unknown format. **/
	Unknown("", ""),
	/** DNG image file format. **/
	Dng("image/dng", ".dng"),
	/** JPEG image file format. **/
	Jpeg("image/jpeg", ".jpg"),
	/** JPS image file format for stereo image. **/
	Jps("image/jps", ".jps"),
	/** MPO image file format for stereo image. **/
	Mpo("image/mpo", ".mpo"),
	/** MP4 video file format. **/
	Mpeg4("video/mp4", ".mp4"),
	/** MP4 video file format for 3D video. **/
	Mpeg4For3D("video/mp4-3d", ".mp4"),
	/** MKV video file format. **/
	Mkv("video/x-matroska", ".mkv"),
	/** 3GPP video file format **/
	ThreeGPP("video/3gpp", ".3gp"),
	/** Gif image file format. **/
	Gif("image/gif", ".gif");
	
	// Public fields
	public final String mimeType;
	/**
	 * Mpeg4 and Mpeg4For3D share ".mp4", so the extension alone cannot tell them apart. Unknown
	 * has an empty MIME type and extension.
	 */
	public final String fileNameExtension;
	
	// Constructor
	FileFormat(String mimeType, String fileNameExtension) {
		this.mimeType = mimeType;
		this.fileNameExtension = fileNameExtension;
	}
	
	// Get FileFormat from MIME type.
	public static FileFormat fromMimeType(String mimeType) {

		// Matching is exact and case-sensitive, and parameters after the subtype are not stripped.
		// A null value, a missing or leading slash, or an unlisted type gives Unknown.
		if (mimeType != null) {
			int separatorIndex = mimeType.indexOf('/');
			if (separatorIndex > 0) {
				String mediaType = mimeType.substring(0, separatorIndex);
				String mediaSubtype = mimeType.substring(separatorIndex + 1);
				if (mediaType.equals("image")) {
					if (mediaSubtype.equals("gif")) {
						return Gif;
					} else if (mediaSubtype.equals("jpeg")) {
						return Jpeg;
					} else if (mediaSubtype.equals("jps")) {
						return Jps;
					} else if (mediaSubtype.equals("mpo")) {
						return Mpo;
					} else if (mediaSubtype.equals("dng")
							|| mediaSubtype.equals(" x-adobe-dng")
							|| mediaSubtype.equals("x-adobe-dng")) {
						return Dng;
					}
				} else if (mediaType.equals("video")) {
					if (mediaSubtype.equals("mp4")) {
						return Mpeg4;
					} else if (mediaSubtype.equals("mp4-3d")) {
						return Mpeg4For3D;
					} else if (mediaSubtype.equals("x-matroska")) {
						return Mkv;
					} else if (mediaSubtype.equals("3gpp")) {
						return ThreeGPP;
					}
				}
			}
		}
		return Unknown;
	}
	
	public boolean isImage() {
		// Requiring more than six characters means a bare "image/" is not an image. Unknown is
		// neither an image nor a video.
		return mimeType.length() > 6 && mimeType.substring(0, 6).equals("image/");
	}
	
	public boolean isVideo() {
		return mimeType.length() > 6 && mimeType.substring(0, 6).equals("video/");
	}
	
}
