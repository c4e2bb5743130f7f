/*
 * Test activity that loads the native GIF library, then on creation encodes three fixed JPEGs from
 * a folder on external storage into one GIF at 160 by 120 with delay 5.
 */
package com.mt.gifencoder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import java.util.ArrayList;

public class MTGIFEncoderActivity extends Activity {
	static {
		System.loadLibrary("cimagegif-jni");
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		String strPath = Environment.getExternalStorageDirectory() + "/..JqTest/";
		
		ArrayList<String> jpeg_path = new ArrayList<String>();
		jpeg_path.add(strPath + "testpic1.jpg");
	    jpeg_path.add(strPath + "testpic2.jpg");
	    jpeg_path.add(strPath + "testpic3.jpg");
	    Bundle gif_parma = new Bundle();
	    gif_parma.putInt(MTGIFEncoder.BUNDLEKEY_HEIGHT, 120);
		gif_parma.putInt(MTGIFEncoder.BUNDLEKEY_WIDTH, 160);
		gif_parma.putInt(MTGIFEncoder.BUNDLEKEY_TIMEDELAY, 5);
		MTGIFEncoder.GIFEncoder(jpeg_path, Environment.getExternalStorageDirectory().toString() + "/..JqTest/" + "tt.gif" ,gif_parma);
	}

}
