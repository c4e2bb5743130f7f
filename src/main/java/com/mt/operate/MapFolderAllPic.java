package com.mt.operate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This is the root object of the all-pictures cache file: picture folders by folder path. It must
 * stay in this package to pass the class filter used on read.
 */
public class MapFolderAllPic implements Serializable {

	private static final long serialVersionUID = -2468402468351327752L;

	public HashMap<String, ListFolderPic> map_AllPic = new HashMap<String, ListFolderPic>();

}
