/*
 * Drives the landscape share screen under Robolectric. One activity is registered with a send
 * filter for images. The screen then opens with an explicit send intent carrying a content Uri.
 * The test reads the single list row, clicks it, and inspects the intent the screen started and
 * whether it finished.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.camera2.share.ShareActivityLand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The landscape share screen: it lists the apps that take the shared picture and hands the picture to the one picked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class ShareTest
{
	@Test
	public void sharePictureListsTargetAndSendsToPicked() throws Exception
	{
		// the phone has one app that takes pictures
		ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The shadow package manager attaches filters only to activities it already knows, so the
		// activity is added before its filter.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);

		Uri picture = Uri.parse("content://media/external/images/media/1");
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture)
			.setClass(RuntimeEnvironment.getApplication(), ShareActivityLand.class);
		// setup() runs create, start, resume and visible, so the list is laid out with child rows
		// to inspect.
		ShareActivityLand screen = Robolectric.buildActivity(ShareActivityLand.class, share).setup().get();

		ListView list = screen.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// One adapter item and one laid-out row means no other activity was offered.
		assertEquals(1, list.getChildCount());
		assertEquals(target.getClassName(), ((TextView)list.getChildAt(0)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(target, sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(picture, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(screen.isFinishing());
	}
}
