package com.htc.camera2.io;

import com.htc.camera2.debug.Debugger;

/**
 * POJO which used to provide path combine/parsing/construction service.
 */
public class Path implements Comparable<Path>
{

    /**
     * Constructor.
     * @param dirPath Directory path.
     * @param fileName File name.
     */
    public Path(String dirPath, String fileName)
    {
        this.directoryPath = dirPath;
        this.fileName = fileName;
    }
    
    
    /**
     * Constructor.
     * @param fullPath Full Path.
     */
    public Path(String fullPath)
    {
        this.directoryPath = Path.getDirectoryPath(fullPath);
        this.fileName = Path.getFileName(fullPath);
    }
    
    
    /** Change extension name of specific path.
     * @param fromPath source path.
     * @param extension extension name.
     * @return Result path.
     */
    public static String changeExtension(String fromPath, String extension)
    {
        if (fromPath == null)
        {
            return null;
        }
        // The extension argument replaces everything from the last dot onward, so it must carry
        // its own dot, e.g. "a.jpg" with ".dng" gives "a.dng". A null extension strips the
        // extension.
        int idxDot = fromPath.lastIndexOf('.');
        if(idxDot > fromPath.lastIndexOf('/'))
        {
            if (extension != null)
                  return fromPath.substring(0, idxDot) + extension;
              else
                  return fromPath.substring(0, idxDot);
        }
        else
        {
            if (extension != null)
                return fromPath + extension;
            else
                return fromPath;
        }
    }
    
    
    /**
     * Change extension name of path.
     * @param extension Extension name.
     * @return Result path.
     */
    public Path changeExtension(String extension)
    {
        // Only the file name is changed, so dots in the directory part are never touched.
        return new Path(this.directoryPath, Path.changeExtension(this.fileName, extension));
    }
    
    
    /**
     * Combine 2 specific paths.
     * @param parentPath Parent path.
     * @param subPath Sub-path. Returned as is when parent path is null or empty.
     * @return Combined result.
     */
    public static String combine(String parentPath, String subPath)
    {
        // check parent path
        if (parentPath != null && parentPath.length() != 0)
        {
            // combine
            if (parentPath.charAt(parentPath.length() - 1) == '/')
                return parentPath + subPath;
            return parentPath + "/" + subPath;
        }
        
        // sub-path
        return subPath;
    }


    /*
     * (non-javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Path another) 
    {
    	// Ordering and equality use the combined full path, so Path("/a", "b") and Path("/a/b")
    	// compare as equal. A null argument sorts before any path.
    	if(another != null)
    		return this.getFullPath().compareTo(another.getFullPath());
    	else
    		return 1;
    }


    /*
     * (non-javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) 
    {
    	if(o instanceof Path)
    	{
    		Path path = (Path) o;
    		return this.getFullPath().equals(path.getFullPath());
    	}
    	else
    		return false;
    }


    /*
     * (non-javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
    	return this.getFullPath().hashCode();
    }


    /**
     * Get directory path from full path.
     * @param fullPath Full path.
     * @return Directory path which does not contain file name.
     */
    public static String getDirectoryPath(String fullPath)
    {
        if (fullPath == null)
        {
            Debugger.printArgumentNullLog("fullPath");
            throw new IllegalArgumentException("'fullPath' is null");
        }
        int strLen = fullPath.length();
        if (strLen == 0 || fullPath.equals("/"))
            return "/";
        // Scanning starts one before the last character so a trailing slash is skipped, e.g.
        // "/a/b/" gives "/a" and "/sdcard/DCIM/x.jpg" gives "/sdcard/DCIM".
        for (int i = strLen - 2 ; i >= 0 ; --i)
        {
            if (fullPath.charAt(i) == '/')
            {
                // A slash at index 0 means the file sits at the root, so "/x.jpg" gives "/" rather
                // than an empty string.
                if (i > 0)
                    return fullPath.substring(0, i);
                else
                    return "/";
            }
        }
        //Full path is :xxx.jpg
        return "";
    }
    

    /**
     * Get file extension.
     * @param path File path.
     * @return Extension name, e.g. .txt, .png.
     */
    public static String getExtension(String path) 
    {
        // check parameter
        if(path == null)
        {
            Debugger.printArgumentNullLog("path");
            throw new IllegalArgumentException();
        }
        
        // get extension
        int index = path.lastIndexOf(".");
        // The result includes the dot, e.g. ".jpg".
        if(index > path.lastIndexOf('/'))
            return path.substring(index);
        return "";
    }
    
    
    /**
     * Get file name from full path.
     * @param path Full path.
     * @return File name.
     */
    public static String getFileName(String path)
    {
        if (path == null)
        {
            Debugger.printArgumentNullLog("path");
            throw new IllegalArgumentException("'path' is null");
        }
        int strLen = path.length();
        for (int i = strLen - 2 ; i >= 0 ; --i)
        {
            if (path.charAt(i) == '/')
            {
                // A trailing slash is dropped from the name, so "/a/b/" gives "b".
                if (path.charAt(strLen - 1) == '/')
                    --strLen;
                return path.substring(i + 1, strLen);
            }
        }
        //Full path is :xxx.jpg..
        return path;
    }
    


    /**
     * Get full path.
     * @return Full path.
     */
    public final String getFullPath()
    {
        return Path.combine(this.directoryPath, this.fileName);
    }
    
    
    /**
     * Get file name without extension.
     * @param path file path.
     * @return file name without extension.
     */
    public static String getFileNameWithoutExtension(String path)
    {
        String result = Path.getFileName(path);
        // Only the last dot counts, e.g. "clip.tar.gz" gives "clip.tar".
        int extIndex = result.lastIndexOf(".");
        if(extIndex >= 0)
            return result.substring(0, extIndex);
        return result;
    }
    

    /**
     * Get directory path.
     */
    public final String directoryPath;
    
    
    /**
     * Get file name (include extension name).
     */
    public final String fileName;
    
    
    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
	{
		return getFullPath();
	}
}
