/*
 * Stores folder picture indexes as files under MyData.strTempSDCardPath using Java object
 * serialization, even though the file names end in .xml. Each save method overwrites its file with
 * one object. Each read method returns that object, or null when the file is absent or cannot be
 * read. Reads go through openObjectStream, which limits which classes a stream may name. The
 * delete and existence checks use the same fixed file names, so callers can test, load, rebuild
 * and save in any order.
 */
package com.mt.operate;

import com.mt.mtgif.MyData;
import com.mt.tools.MTDebug;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class SealFolderPicTool {

	/**
	 * These names are appended to MyData.strTempSDCardPath, which is why each starts with a slash.
	 */
	public static final String FOLDER_FIRST_PIC = "/FolderFristPic.xml";
    public static final String FOLDER_ALL_PIC = "/FolderAllPic.xml";
    public static final String FOLDER_LIST_FILE = "/listFloders.xml";

	/**
	 * Class names are checked against three prefixes: java.lang., java.util. and this class's own
	 * package. The package prefix is taken from this class's name up to and including its last
	 * dot, which gives com.mt.operate.
	 */
	private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
		String ownName = SealFolderPicTool.class.getName();
		final String ownPackage = ownName.substring(0, ownName.lastIndexOf('.') + 1);
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// An array descriptor carries one '[' per dimension. For "[[Ljava.util.HashMap;",
				// start is 2 and the character there is 'L'. Stripping that 'L' and the trailing
				// ';' leaves "java.util.HashMap" to check. Primitive arrays such as "[B" resolve
				// directly.
				int start = name.lastIndexOf('[') + 1;
				if (start > 0) {
					if (name.charAt(start) != 'L') {
						return super.resolveClass(desc);
					}
					name = name.substring(start + 1, name.length() - 1);
				}
				if (!name.startsWith("java.lang.") && !name.startsWith("java.util.") && !name.startsWith(ownPackage)) {
					throw new InvalidClassException(desc.getName(), "class not allowed");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy class not allowed");
			}
		};
	}

	private static void closeStream(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			MTDebug.PrintError(e);
		}
	}

	/**
	 * Returns true only after the object is written and flushed; any exception is logged and
	 * yields false. FileOutputStream truncates an existing file, so the previous list is replaced.
	 */
	public static boolean saveFolderFirstPic(ListFolderFirstPic temp) {
		boolean result = false;
		FileOutputStream out = null;
		try {
			File f= new File(MyData.strTempSDCardPath+FOLDER_FIRST_PIC);
			if (!f.exists()) {
				f.createNewFile();
			}
			out = new FileOutputStream(MyData.strTempSDCardPath+FOLDER_FIRST_PIC);
			ObjectOutputStream s;
			s = new ObjectOutputStream(out);
			s.writeObject(temp);
			s.flush();
			result = true;

		} catch (Exception e) {
			MTDebug.PrintError(e);

		} finally {
			closeStream(out);
		}
		return result;

	}

	/**
	 * Returns null, not an empty list, when the file is missing, when a class is rejected, or when
	 * the stored object is not a ListFolderFirstPic.
	 */
	public static ListFolderFirstPic ReadFolderFirstPic() {
		ListFolderFirstPic temp = new ListFolderFirstPic();
		FileInputStream in = null;
		try {
			File f= new File(MyData.strTempSDCardPath+FOLDER_FIRST_PIC);
			if (!f.exists()) {
				return null;
			}
			in = new FileInputStream(MyData.strTempSDCardPath+FOLDER_FIRST_PIC);
			ObjectInputStream s;
			s = openObjectStream(in);
			temp = (ListFolderFirstPic) s.readObject();
		} catch (Exception e) {
			MTDebug.PrintError(e);
			return null;
		} finally {
			closeStream(in);
		}
		return temp;

	}
	
	public static void DeleteFolderFirstPic(){
		try {
			
			File f= new File(MyData.strTempSDCardPath+FOLDER_FIRST_PIC);  
			f.delete();
			
		} catch (Exception e) {
			MTDebug.PrintError(e);
		}
	}

	public static boolean saveFolderAllPic(MapFolderAllPic temp) {

		boolean result = false;
		FileOutputStream out = null;
		try {
			File f= new File(MyData.strTempSDCardPath+FOLDER_ALL_PIC);
			if (!f.exists()) {
				f.createNewFile();
			}
			out = new FileOutputStream(MyData.strTempSDCardPath+FOLDER_ALL_PIC);
			ObjectOutputStream s;
			s = new ObjectOutputStream(out);
			s.writeObject(temp);
			s.flush();
			result = true;

		} catch (Exception e) {
			MTDebug.PrintError(e);

		} finally {
			closeStream(out);
		}
		return result;

	}

	/**
	 * Mirrors ReadFolderFirstPic for the MapFolderAllPic file and gives null in the same cases.
	 */
	public static MapFolderAllPic ReadFolderPic() {
		MapFolderAllPic temp = new MapFolderAllPic();
		FileInputStream in = null;
		try {
			File f= new File(MyData.strTempSDCardPath+FOLDER_ALL_PIC);
			if (!f.exists()) {
				return null;
			}
			in = new FileInputStream(MyData.strTempSDCardPath+FOLDER_ALL_PIC);
			ObjectInputStream s;
			s = openObjectStream(in);
			temp = (MapFolderAllPic) s.readObject();
		} catch (Exception e) {
			MTDebug.PrintError(e);
			return null;
		} finally {
			closeStream(in);
		}
		return temp;

	}
	
	public static void DeleteFolderPic(){
		try {
			
			File f= new File(MyData.strTempSDCardPath+FOLDER_ALL_PIC);  
			f.delete();
			
		} catch (Exception e) {
			MTDebug.PrintError(e);
		}
	}
	
	public static boolean checkFileExists(String filePath){
		File file = new File(filePath);
		return file.exists();
	}

	public static boolean checkAllPicExists() {
		File file = new File(MyData.strTempSDCardPath+FOLDER_ALL_PIC);
		return file.exists();
	}
	
	public static boolean checkFirstPicExists() {
		File file = new File(MyData.strTempSDCardPath+FOLDER_FIRST_PIC);
		return file.exists();
	}
	
	/**
	 * Returns false for a missing path or a directory, and true after delete() runs on an existing
	 * file.
	 */
	public static boolean delSDFile(String filePath){
		boolean bResult = false;
		try{
			File file = new File(filePath);
			if (file == null || !file.exists() || file.isDirectory())
				return bResult;
			file.delete();
			bResult = true;
		} catch (Exception e) {
			MTDebug.Print("ee", "删除文件出现异常");
			MTDebug.PrintError(e);
		}
		return bResult;

	}
	
}
