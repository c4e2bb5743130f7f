/*
 * Hands a saved image to an external editing activity through a send intent, using one shared
 * instance. getInst has to run before start, because each call replaces the shared context that
 * start uses to resolve the file path and to launch the activity. The trigger flag is only stored
 * and read back here.
 */
package com.htc.camera2.sina;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.camera2.LOG;

public class SinaWeiboStarter {

	private static final String TAG_SINA_WEIBO_STARTER = "SinaWeiboStarter";

	private static SinaWeiboStarter sWeiboStarter = null;
	private static Context sContext = null;
	private boolean mTrigger = false;
	
	private SinaWeiboStarter(){
	
	}
	
	/**
	 * Double-checked creation yields a single instance, and the context is overwritten on every
	 * call, so the most recent caller's context wins.
	 */
	public static SinaWeiboStarter getInst(Context context){
		if (sWeiboStarter == null) {
			synchronized (SinaWeiboStarter.class) {
				if (sWeiboStarter == null) {
					sWeiboStarter = new SinaWeiboStarter();
				}
			}
		}
		
		sContext = context;
		
		return sWeiboStarter;
	}
	
	public boolean start(Uri uri){
		boolean result = false;
		
		// Any exception from resolving the path or launching the activity is logged, and start
		// then returns false.
		try {
			String photoFilePath = AlbumGifStarter.getAbsoluteImagePathFromUri(sContext, uri);
			
			Intent intent = new Intent(Intent.ACTION_SEND);  
			intent.setClassName("com.sina.mfweibo", "com.sina.mfweibo.EditActivity");  
			Bundle bundle = new Bundle();  
			// The URI is resolved to a plain file path and wrapped again as a file URI for the
			// stream extra.
			String imgUri = "file://"+photoFilePath;  
			bundle.putParcelable(Intent.EXTRA_STREAM, Uri.parse(imgUri));  
			intent.setType("image/*");  
			intent.putExtras(bundle);
			
			if (sContext != null) {
				sContext.startActivity(intent);
				LOG.V(TAG_SINA_WEIBO_STARTER, "SinaWeiboStarter start()");
				result = true;
			}else{
				LOG.E(TAG_SINA_WEIBO_STARTER, "SinaWeiboStarter start() sContext == null");
			}
		} catch (Exception e) {
			LOG.E(TAG_SINA_WEIBO_STARTER, "SinaWeiboStarter start() with exception: ", e);
		}
		
		return result;
	}
	
	public void setTrigger(boolean trigger){
		mTrigger = trigger;
	}
	
	public boolean getTrigger(){
		return mTrigger;
	}
}
