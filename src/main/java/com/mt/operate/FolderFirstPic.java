/*
 * Plain serializable record for one picture folder: its name, first picture, path, picture count
 * and last-modified time. Instances are held in a ListFolderFirstPic, which SealFolderPicTool
 * writes to disk and reads back.
 */
package com.mt.operate;

import java.io.Serializable;

public class FolderFirstPic implements Serializable {

	private static final long serialVersionUID = -5328773444148779747L;
	
	public String mFolderName;
	public String mFirstPic;
	public String mPath;
	public String FirstPicPath;
	public long mLastModifyTime;
	public int PicCount;
	
	
	public String getFirstPicPath() {
		return FirstPicPath;
	}
	public void setFirstPicPath(String firstPicPath) {
		FirstPicPath = firstPicPath;
	}
	public long getmLastModifyTime() {
		return mLastModifyTime;
	}
	public void setmLastModifyTime(long mLastModifyTime) {
		this.mLastModifyTime = mLastModifyTime;
	}
	public int getPicCount() {
		return PicCount;
	}
	public void setPicCount(int picCount) {
		PicCount = picCount;
	}

}
