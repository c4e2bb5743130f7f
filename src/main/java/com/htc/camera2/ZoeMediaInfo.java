/*
 * Final subclass of MediaInfo that adds no members of its own.
 */
package com.htc.camera2;

import com.htc.camera2.media.MediaInfo;

public final class ZoeMediaInfo extends MediaInfo {
	
}
