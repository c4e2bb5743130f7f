/*
 * Static helpers for an Android app: reading assets and little-endian ints from byte arrays,
 * finding image files on external storage, asking the media scanner to index files, reading
 * package, device and storage details, and decoding or cropping bitmaps. Most methods catch their
 * own exceptions, log them through MTDebug.PrintError and return a fallback such as null, an empty
 * string or list, 0 or -1, so callers must check results rather than expect exceptions. Two chains
 * work together: getPhotoPath walks DCIM through getRecentFileList and getFileList, and getSDPic3
 * queries MediaStore and groups the image paths into ListFolderPic entries through DirNumName.
 */
package com.mt.mtgif;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.mt.image.ImageProcess;
import com.mt.operate.ListFolderPic;
import com.mt.tools.MTDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class MyPro {
	
	
	/**
	 * Sizes the buffer from available() and fills it with a single read. Returns null if the asset
	 * cannot be opened or read.
	 */
	public static byte[] getBytesFromAssets(String path,Context context) {
		byte[] buffer=null;
		try {
		    AssetManager assets = context.getResources().getAssets();
		    InputStream in = assets.open(path);
		    try {
		    int lenght = in.available();
		    buffer = new byte[lenght];
		    in.read(buffer);
		    } finally { in.close(); }
		} 
		catch (Exception e) { MTDebug.PrintError(e);}
		return buffer;
		
	}
	
	public static List<String> getSD() {
		
		List<String> fileList=new ArrayList<String>();
		
		try{
			// listFiles returns null if the directory cannot be listed. The NullPointerException
			// on the next line is caught, so the result is then an empty list.
			File fl=new File("/sdcard/");
			File[] fs=fl.listFiles();
			int len=fs.length;
			for(int i=0;i<len;i++)
			{
				File f=fs[i];
				String path=f.getPath();
				if(getImageFile(path))
				{
					fileList.add(path);
				}
			}
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}	
		return fileList;
	}
	/**
	 * Lists only the direct children of dir whose extension is an image type, with no recursion.
	 * Returns an empty Vector if listing fails.
	 */
	public static Vector<String> getFile(String dir) {
		
		Vector<String> fileList=new Vector<String>();
		
		try{
			File fl=new File(dir);
			File[] fs=fl.listFiles();
			int len=fs.length;
			for(int i=0;i<len;i++)
			{
				File f=fs[i];
				String path=f.getPath();
				if(getImageFile(path))
				{
					fileList.add(path);
				}
			}
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}		
		return fileList;
	}
	
	/**
	 * Returns each asset entry under path prefixed with "path/", so the result can be passed
	 * straight to AssetManager.open. Returns null if listing throws.
	 */
	public static String[] getAssertsFile(String path,AssetManager am)
	{
		
		String[] files=null;
		
		try {
			files = am.list(path);
			
			for(int i=0;i<files.length;i++)
			{
				files[i]=path+"/"+files[i];
			}
		} catch (IOException e) {
		    MTDebug.PrintError(e);
		}
		return files;
	}

	/**
	 * Takes the text after the last dot, lowercased. With no dot, lastIndexOf gives -1 and the
	 * whole name is compared, so a bare "jpg" also counts. Example: "a/B.JPEG" gives "jpeg", which
	 * returns true.
	 */
	public static boolean getImageFile(String fName){  
	    boolean re = false;
	    
	    try
	    {
		  String end=fName.substring(fName.lastIndexOf(".") + 1,fName.length()).toLowerCase();   
		  if (end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")){   
		     re = true;  
		  } 
	    }catch(Exception e)
	    {
	    	MTDebug.PrintError(e);
	    }
	    return re;   
	} 
	
	public static int MessageBox(String message, String info, Context context)
	{
		return 0;
	}
	
	public static int MessageBox(String message, Context context)
	{
		return 0;
	}
	
	/**
	 * Converts radians to whole degrees, truncating toward zero; 6.2831852 is 2π. Example:
	 * 1.5707963 gives 90.
	 */
	public static int toAngle(float ang) {
		return (int)(360*ang/6.2831852);
	}

	/**
	 * Copies len bytes to the start of dst and returns len. Returns -1 when src is too short, or
	 * when the copy throws, for example because dst is too small or an index is negative.
	 */
	public static int arraycopy(byte[] src, int srcPos, byte[] dst, int len) {
		try
		{
			if(src.length>=srcPos+len)
			{
				System.arraycopy(src, srcPos, dst, 0, len);
				return len;
			}
		}
		catch(Exception e){MTDebug.PrintError(e);}
		return -1;
	}
	
	/**
	 * Same as above, but also checks that dst has room from dstPos on. Example: src of length 10,
	 * srcPos 8, len 4 fails the check and returns -1.
	 */
	public static int arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
		try
		{
			if(src.length>=srcPos+len&&dst.length>=dstPos+len)
			{
				System.arraycopy(src, srcPos, dst, dstPos, len);
				return len;
			}
		}
		catch(Exception e){MTDebug.PrintError(e);}
		return -1;
	}

	
	// Reads a little-endian 32-bit int from the first four bytes
	public static int bytesToInt(byte[] bytes)
	   {
		   // Example: bytes {0x01, 0x02, 0x00, 0x00} give 0x0201 = 513. Each mask strips the sign
		   // extension that Java applies when it promotes a byte to int. Fewer than four bytes
		   // throw, the exception is caught, and the partly built value is returned.
		   int num=0;
		   try
		   {
			   num = bytes[0] & 0x000000FF;
			   num |= ((bytes[1] << 8) & 0x0000FF00);
			   num |= ((bytes[2] << 16) & 0x00FF0000);
			   num |= ((bytes[3] << 24) & 0xFF000000);
		   }catch(Exception e){MTDebug.PrintError(e);}
		   return num;
		}

	/**
	 * Returns 0 both for "0" and for null or text that is not a number, so callers cannot tell a
	 * failure apart from a real zero.
	 */
	public static int stringToInt(String str)
	{
		int n=0;
		try
		{
			n= Integer.valueOf(str).intValue();
		}catch(Exception e){MTDebug.PrintError(e);}
		return n;
	}
		   
	public static void allScan(Context context)
	{
		try {
			long lastTime=System.currentTimeMillis();
	    	MTDebug.Print("___________________allScan  lastTime="+lastTime);
		} 
		catch (Exception e) {MTDebug.PrintError(e);}
        
	}
	
	/**
	 * Asks the system media scanner to index one file through a broadcast; this returns before any
	 * scanning has been done.
	 */
	public static void fileScan(String path,Context context)
	{
		try
		{
			Uri uri = Uri.parse("file://" + path);
	        
	        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
	        context.sendBroadcast(intent);  
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
	}
	
	
	/**
	 * Walks the tree recursively and scans each file whose name contains ".jpg" or ".png"
	 * anywhere. The match is case-sensitive, so ".JPG" is skipped. Every non-file entry is
	 * recursed into, and the isDirectory check makes non-directories return at once.
	 */
	public static void folderScan(String name,Context context)
	{
		File file = new File(name);
		if(file.isDirectory())
		{
			File[] array = file.listFiles();
			if(array==null) return;
			MTDebug.Print("____folderScan array num="+array.length+" name="+name);
			for (int i = 0; i < array.length; i++) 
			{
				File f = array[i];
				if (f.isFile()==true) 
				{
					String fName=f.getName();
					if(fName.contains(".jpg")||fName.contains(".png"))
		        	   fileScan(f.getAbsolutePath(), context);
				}
				else
					folderScan(f.getAbsolutePath(), context);
			}
		}
	}
	
	public static String getProductModel()
	{
		return Build.MODEL;
	}
	
	public static String getSDKVersion()
	{

		return Build.VERSION.SDK;
	}
	
	public static String getReleaseVersion()
	{
		return Build.VERSION.RELEASE;
	}
    /**
     * Each of the three package lookups below queries this app's own package and falls back to ""
     * or 0 if the lookup fails.
     */
    public static String getPackageName(Context context)
    {
		
    	String pgn="";
    	PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			pgn = info.packageName;
			
		} catch (final PackageManager.NameNotFoundException e) { MTDebug.PrintError(e);}
		return pgn;
		
    }
    public static int getVersionCode(Context context)
    {
		int vis=0;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			vis = info.versionCode;
			
		} catch (final PackageManager.NameNotFoundException e) {MTDebug.PrintError(e);}
		return vis;
		
    }
    public static String getVersionName(Context context)
    {
		String verName="";
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			verName = info.versionName;
			
		} catch (final PackageManager.NameNotFoundException e) {MTDebug.PrintError(e);}
		return verName;
		
    }
    
    
    /**
     * Returns the newest image under DCIM (the folder itself and one level of subfolders), but
     * only if its modification time is less than 5 seconds before this call started; otherwise it
     * returns "".
     */
    public static String getPhotoPath()
	{
    	String path="";
		try{		
			long lastTimeT=System.currentTimeMillis();
			List<String> fl=new ArrayList<String>();
			File fName = new File("/sdcard/DCIM");
			if (fName.exists()) {
				// Depth 2 means DCIM's own images and those of its direct subfolders; deeper
				// folders are not listed.
				getRecentFileList(fl, fName, 2);
				
				long n=0;
				long lastTime=0;
				String lastPath="";
				for (int i = 0; i < fl.size(); i++) 
				{
					n=getFileModifyTime(fl.get(i));
					if(lastTime< n)
					{
						lastTime=n;
						lastPath=fl.get(i);
					}
				}
				MTDebug.Print("new Pic="+lastPath);
				MTDebug.Print("cur="+lastTimeT+"  n="+lastTime);
				// Example: if the start time is 100000 and the newest file was modified at 97000,
				// cha is 3000, which is under 5000, so that path is returned.
				long cha=lastTimeT-lastTime;
				MTDebug.Print("cha="+cha);
				MTDebug.Print("used time="+(System.currentTimeMillis()-lastTimeT));
				if(cha<5*1000)
				{
					path=lastPath;
				}
			}else path="";
		}
		catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
		return path;
	}
    
    /**
     * Formats epoch milliseconds in the default time zone with the pattern "dd/MM/yyyy
     * hh:mm:ss.SSS"; hh is the 1–12 hour field.
     */
    public static String toDate(long cha)
	{
		String dd="";
		try
		{
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(cha) ;
			dd = df.format(cal.getTime());
			
		}catch(Exception e){MTDebug.PrintError(e);}
		return dd;	
	}
    
    
    /**
     * Decrements layer before the check, so a folder is listed only if layer is still at least 0
     * afterwards and its name does not start with '.'. Calling with layer 1 lists the folder's own
     * images and sub-folders, and those sub-folders then receive 0, become -1 and add nothing.
     * Results are appended to fl.
     */
    public static void getFileList(List<String> fl, File fName, int layer) {
		try {
			
			File[] files = fName.listFiles();
			layer--;
			if (fName.getName().charAt(0) != '.' && layer >= 0) {
				for (int i = 0; i < files.length; i++) {
					File newfFile = files[i];
					 if (newfFile.isFile()) {
						 if(getImageFile( newfFile.getPath()))
							fl.add(newfFile.getPath());
		                } else if (newfFile.isDirectory()){
		                    	getFileList(fl, newfFile, layer);
		                }
				}
			}
		} catch (Exception e) {
			MTDebug.PrintError(e);
		}
	}
	/**
	 * Like getFileList, but keeps only images modified within the last 50000 ms. It descends only
	 * into subfolders whose own modification time falls in that window. Those subfolders are then
	 * listed in full by getFileList, with no time filter.
	 */
	public static void getRecentFileList(List<String> fl, File fName, int layer) {
		try {
			
			long lastTime=System.currentTimeMillis();
			long nn=0;
			File[] files = fName.listFiles();
			layer--;
			if (fName.getName().charAt(0) != '.' && layer >= 0) {
				for (int i = 0; i < files.length; i++) {
					File newfFile = files[i];
					 if (newfFile.isFile()) {
						 if(getImageFile( newfFile.getPath()))
						 {
							 nn=getFileModifyTime(newfFile.getPath());
								if((nn+50000)>lastTime)
									fl.add(newfFile.getPath());
						 }
		                } else if (newfFile.isDirectory()){
		                	nn=getFileModifyTime(newfFile.getPath());
							if((nn+50000)>lastTime)
								getFileList(fl, newfFile, layer);
		                }
				}
			}
		} catch (Exception e) {
			MTDebug.PrintError(e);
		}
	}
	
	public static long getFileModifyTime(String path)
	{ 
		long timeModify=0;
		try
		{
	        File f = new File(path); 
	        timeModify=f.lastModified();
		}catch(Exception e){MTDebug.PrintError(e);}
		return timeModify; 
	}
	
	/**
	 * Recycles the bitmap if it is non-null and not already recycled; the return value is false in
	 * every case.
	 */
	public static boolean releaseBitmap(Bitmap bmp)
	{
		try
		{
			if (bmp != null && !bmp.isRecycled()) 
				bmp.recycle();
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
		return false;
	}
	
	
	/**
	 * Rounds half-up to newScale decimal places. BigDecimal(float) uses the float's exact binary
	 * value. Example: 0.125f with scale 2 gives 0.13. Any exception returns the input unchanged.
	 */
	public static float getFloatValue(float min,int newScale)
	{
		float mm=min;
		try {
			
		    BigDecimal big = new BigDecimal(min);
		    big = big.setScale(newScale, BigDecimal.ROUND_HALF_UP);
		    mm=big.floatValue();
		} catch (Exception e) {MTDebug.PrintError(e);}
		return mm;
	}
	public static double getDoubleValue(double min,int newScale)
	{
		return min;
	}
	/**
	 * Treats values within ±0.000001, bounds included, as zero.
	 */
	public static boolean isFloatEquals0(float dd)
	{
		if(dd>=-0.000001f&&dd<=0.000001f)
			return true;
		else return false;
	}
	
	/**
	 * Returns the total size of external storage in KB, or -1 when it is not mounted or the query
	 * throws. The available space is only logged.
	 */
	public static long readSDCard() {    
	        long bb=-1;    
	        
	        try
	        {
		        String state = Environment.getExternalStorageState();
		        if (Environment.MEDIA_MOUNTED.equals(state)) {    
		        
		            File sdcardDir = Environment.getExternalStorageDirectory();    
		            StatFs sf = new StatFs(sdcardDir.getPath());    
		            long BLOCK_SIZE = sf.getBlockSize();  
		            long BLOCK_COUNT=sf.getBlockCount();
		            long AVAILABLE_BLOCK_COUNT = sf.getAvailableBlocks(); 
		            
		            // Example: 4096-byte blocks × 1000000 blocks / 1024 = 4000000 KB.
		            bb=BLOCK_SIZE*BLOCK_COUNT/1024;
		            MTDebug.Print("block大小:" + BLOCK_SIZE + ",block数目:" + BLOCK_COUNT  
		                          + ",总大小:" + (BLOCK_SIZE*BLOCK_COUNT/1024) + "KB");   
		            MTDebug.Print("可用的block数目：:" + AVAILABLE_BLOCK_COUNT + ",剩余空间:"   
		                          + ((BLOCK_SIZE*AVAILABLE_BLOCK_COUNT)/1024)+ "KB");    
		            
		        }
		    } catch (Exception e) 
		    {
		 	 MTDebug.Print("SD卡不可用");
		 	 MTDebug.PrintError(e);
			}
			return bb;  
	}
	
	/**
	 * Only logs the size and free space of the system partition; nothing is returned.
	 */
	public static void readSystem() {
        File root = Environment.getRootDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize(); 
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();
        MTDebug.Print("block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:" + blockSize
                * blockCount / 1024+"KB");
        MTDebug.Print("可用的block数目：:" + availCount + ",可用大小:"
                + availCount * blockSize / 1024+"KB");
	}
	 /**
	  * True when total external storage is at least 10240 KB, that is 10 MB; an unmounted card
	  * gives -1 and therefore false.
	  */
	 public static boolean isSDCardCanUse()
	    {
	    	long sd=MyPro.readSDCard();
	    	return sd>=10*1024;
	    }
		/**
		 * Ends the current process by its own pid.
		 */
		public static boolean closeSelf() {
		android.os.Process.killProcess(android.os.Process.myPid());
		return true;
	}
	// Reads a little-endian 32-bit int starting at offset
	public static int getIntData(byte[] data,int offset)
	   {
		   // pos is always 0, so the bytes read are offset through offset+3. An index past the end
		   // is caught and the partly built value is returned.
		   int value=0;
		   int pos=0;
		   try
		   {
		   {
			   value = data[pos + offset] & 0x000000FF;
			   value |= ((data[pos + offset+1] << 8) & 0x0000FF00);
			   value |= ((data[pos + offset+2] << 16) & 0x00FF0000);
			   value |= ((data[pos + offset+3] << 24) & 0xFF000000);
		   }
		   }catch(Exception e){MTDebug.PrintError(e);}
		   return value;
	   }
	
	/**
	 * Builds the image folder list from MediaStore and times the query with MTDebug's counter.
	 */
	public static ArrayList<ListFolderPic> getSDPic3(ContentResolver cr)
	{    
		MTDebug.startCount();
		ArrayList<ListFolderPic> folders=new ArrayList<ListFolderPic>();
		getImageFolder3(cr,folders);
		
		MTDebug.stopCount("TEMP", "getSDPic");
		return  folders;	 
	}
	
	
	/**
	 * Returns false only when the query gives no cursor; otherwise it returns true, even when the
	 * cursor is empty or an exception was caught. Rows arrive in ascending DATE_ADDED order.
	 * Because addFolderDir inserts at index 0, each folder's mImageList ends up with the most
	 * recently added image first.
	 */
	private static boolean getImageFolder3(ContentResolver cr, List<ListFolderPic> folders) {

		
		try {
			     Cursor cur = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,null,
					MediaStore.Images.Media.DATE_ADDED);
			     if(cur==null) return false;
			     
			     try {
			     DirNumName folderRecoder = new DirNumName(folders);
				  if (cur.moveToFirst()) {
					cur.getString(1);
						do{

							  // A null MIME type is accepted along with JPEG, PNG and BMP.
							  String type = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE ));
							  if(type==null||type.equals("image/jpeg")
							  ||type.equals("image/png")||type.equals("image/x-ms-bmp"))
							  {
								  // Column 1 of the full-projection cursor is treated as the file
								  // path.
								  String temp = cur.getString(1);
								    folderRecoder.addFolderDir(temp);
							  }
					    }while(cur.moveToNext());
					
					// Each folder holds at least one image, because addFolderDir only creates a
					// folder when it adds a path, so get(0) is safe. It takes the most recently
					// added image.
					for (int i = 0; i < folderRecoder.mFolderList.size(); i++)
					{
						folderRecoder.mFolderList.get(i).mFirstPic=folderRecoder.mFolderList.get(i).mImageList.get(0);
					}
					
					folderRecoder.folderFilterALL();
			     }
			     } finally { cur.close(); }
			} 
			catch (Exception e) {MTDebug.PrintError(e);}
			return true;
	}
   
	/**
	 * Groups image paths by parent directory into the caller's list; the list is shared, not
	 * copied, so changes show up in the caller's result.
	 */
	public static class DirNumName{
        public List<ListFolderPic> mFolderList;
        public DirNumName(List<ListFolderPic> folders)
        {
        	mFolderList=folders;
        }
        /**
         * Ignores paths with no '/' and any folder whose path has a component starting with '.'.
         * An existing folder gets its count incremented and the path prepended. Returns true only
         * when a new folder entry is created.
         */
        public boolean addFolderDir(String path)
        {
        	boolean isAdded=false;
        	int lastindex=path.lastIndexOf("/");
        	if(lastindex<0) return false;
        	String dir=path.substring(0, lastindex);
        	
    		if(dir.indexOf("/.")!=-1) return false;
    		
    		int i=0;
        	// Linear search by exact path; if the loop ends without a break, i equals size and a
        	// new folder is created.
        	for( i=0;i<mFolderList.size();i++){
        		if(mFolderList.get(i).mPath.equals(dir)){
        			mFolderList.get(i).mPicNum++;
        			mFolderList.get(i).mImageList.add(0,path); 
        			break; 
        		}
        	}
        	if(i==mFolderList.size())
        	{
        		ListFolderPic tempdir=new ListFolderPic();
        		tempdir.mPath=dir;
        		tempdir.mFolderName=dir.substring(dir.lastIndexOf("/")+1);
        		tempdir.mLastModifyTime=new File(dir).lastModified();
        		tempdir.mImageList.add(0,path);
        		
        		tempdir.mPicNum=1;
        		
        		// Folders whose path contains "MTXX" or "DCIM" go to the front of the list; all
        		// others are appended in the order they are first seen.
        		if(dir.indexOf("MTXX")==-1&&dir.indexOf("DCIM")==-1)
        			mFolderList.add(tempdir);
        		else
        			mFolderList.add(0, tempdir);
        		isAdded=true;
        	}
        	
        	
        	return isAdded;
        }
        
        /**
         * Copies the paths first because folderFilter removes entries from mFolderList, which
         * would shift indices during a direct loop. Only paths without "/mnt" are checked.
         */
        public void folderFilterALL()
        {
            String[] path =new String[mFolderList.size()];
            for( int i=0;i<mFolderList.size();i++)
            {
            	path[i]=mFolderList.get(i).mPath;
            }
            	
        	for(int i=0;i<path.length;i++)
        	{
        		if(path[i].indexOf("/mnt")==-1)
        			folderFilter(path[i]);
        	}
            
        	
        }
        
        // Drops the folder if the same folder is also listed under "/mnt"
        public void folderFilter(String foldername)
        {
        	if(mFolderList==null) return;
        	int sdindex=0;
    		int sdnum=0;
        	// Counts the plain path and its "/mnt"-prefixed twin together. sdindex keeps the last
        	// index of the plain path. Example: "/sdcard/DCIM" and "/mnt/sdcard/DCIM" give sdnum
        	// 2, so "/sdcard/DCIM" is removed.
        	for( int i=0;i<mFolderList.size();i++)
        	{
        		if(mFolderList.get(i).mPath.equals(foldername))
        		{
        			sdindex=i;
        			sdnum++;
        		}
        		if(mFolderList.get(i).mPath.equals("/mnt"+foldername))
            		sdnum++;
        	}
        	if(sdnum==2)
        		mFolderList.remove(sdindex);

        }
    }

	/**
	 * Decodes a small preview in two passes: the first reads only the dimensions, the second
	 * decodes at a power-of-two sample size into RGB_565, then the result is rotated or mirrored
	 * by the JPEG orientation tag. Returns null if the file is missing or cannot be opened.
	 */
	public static Bitmap PreviewBigPic200(String path) {
        File f = null;
        Bitmap b = null;
        f=new File(path);
        try {
            if(f.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                FileInputStream fis = new FileInputStream(f);
                try { BitmapFactory.decodeStream(fis, null, options); } finally { closeStream(fis); }
                
                
                int width_tmp = 0,height_tmp = 0, scale = 1;  
			    width_tmp = options.outWidth;  
			    height_tmp = options.outHeight;  
			    
                // Halves until both sides are below 200. Example: 1600×1200 goes to 800×600,
                // 400×300, 200×150 and then 100×75, so scale is 16.
                while (true) {  
			         if(width_tmp >= 200|| height_tmp >= 200) {  
			           width_tmp /= 2;  
			           height_tmp /= 2;  
			           scale *= 2;  
			         } else {  
			           break;  
			         }  
			       } 
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale;
                options2.inJustDecodeBounds = false;
                options2.inDither = false;
                options2.inPreferredConfig = Bitmap.Config.RGB_565;
                
				FileInputStream fis2 = new FileInputStream(f);
				try { b = BitmapFactory.decodeStream(fis2, null, options2); } finally { closeStream(fis2); }
				
                {
            		String outt="";
            		// Before Eclair the orientation is taken as "1", so the bitmap is returned as
            		// decoded. Unreadable text becomes 0 through stringToInt.
            		if(Integer.valueOf(Build.VERSION.SDK).intValue()>=Build.VERSION_CODES.ECLAIR)
            		{
            			outt=ImageProcess.getJpgOritation(path);
            		}
            		else outt="1";
            		int oin=MyPro.stringToInt(outt);
            		// Apply the EXIF orientation
            		 switch (oin)
                     {
                         case 6:
                         return ImageProcess.rotate(b, 90,true);
                         case 3:
                         return ImageProcess.rotate(b, 180,true);
                         case 8:
                         return ImageProcess.rotate(b, 270,true);
                         // Orientation 0 and any unlisted value fall through to return the bitmap
                         // unchanged.
                         case 0:
                         break;
                         case 1:
                         return b;
                         case 2:
                         return ImageProcess.mirror(b, 1,true);
                         
                         case 4:
                         return ImageProcess.mirror(b, 2,true);
                         
                         case 5:
                         	 // Orientations 5 and 7 combine a 90-degree rotation with mirror mode
                         	 // 1, in opposite orders.
                         	 return ImageProcess.mirror(ImageProcess.rotate(b,90,true),1,true);
                         	  
                         case 7:
                         	return ImageProcess.rotate(ImageProcess.mirror(b, 1, true),90,true);
                         default:
                         break;
                     }
                    
				}
            	
                return b;
            }else
            {
            	Log.e("PreviewBigPic", "path="+path);
            	return null;
            }
        } catch (FileNotFoundException e) {
        	Log.e("PreviewBigPic", "path="+path);
        	MTDebug.PrintError(e);
            return null;
            
        }
    }
	
	private static void closeStream(InputStream in) {
		try { in.close(); } catch (IOException e) { MTDebug.PrintError(e); }
	}
	
	/**
	 * Crops the centred square whose side is the shorter edge. Example: 400×300 gives dx 50 and a
	 * 300×300 result. A square input is returned as the same object, and only a cropped source is
	 * recycled when isNeadRecycle is set. Returns null if the crop throws.
	 */
	public static Bitmap FittingSquare(Bitmap bmp,boolean isNeadRecycle)
	{
		Bitmap bmpDst=null;
		try {
			int w=bmp.getWidth();
			int h=bmp.getHeight();
			
			int dw=0;
			int dh=0;
			int dx=0;
			int dy=0;
			if(w!=h)
			{
				if(w>h)
				{
					dx=(w-h)/2;
					dy=0;
					dw=h;
					dh=h;
				}
				else
				{
					dx=0;
					dy=(h-w)/2;
					dw=w;
					dh=w;
				}
				Bitmap bmpD=Bitmap.createBitmap( bmp,dx,dy,dw,dh);
				if(isNeadRecycle)
					bmp.recycle();
				return bmpD;
			}
			else
			{
				return bmp;
			} 
		} catch (Exception e) {
			MTDebug.PrintError(e);
			return bmpDst;
		} 
		
		
	}
	
	public static boolean FileExist(String path)
	{
		File f=new File(path);
		return f.exists();
	}
	
	/**
	 * Reads a string from this app's manifest meta-data. Returns "" if the lookup throws, for
	 * example when there is no meta-data bundle, and null when the bundle lacks the key.
	 */
	public static String getMetaData(String key,Context ct)
	{
		ApplicationInfo appInfo = null;
		String myApiKey="";
		try {
			appInfo = ct.getPackageManager()
			        .getApplicationInfo(ct.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			myApiKey = bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			MTDebug.PrintError(e);
		}
		catch (Exception e) {
			MTDebug.PrintError(e);
		}
		return myApiKey;
	}

}
