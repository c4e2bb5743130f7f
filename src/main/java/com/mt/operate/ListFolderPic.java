package com.mt.operate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One picture folder: its path and name, and the pictures found in it, newest first.
 */
public class ListFolderPic implements Serializable {

	private static final long serialVersionUID = 4170224436236468591L;

	public String mFolderName;
	public String mFirstPic;
	public String mPath;
	public long mLastModifyTime;
	public int mPicNum;
	public List<String> mImageList = new ArrayList<String>();

}
