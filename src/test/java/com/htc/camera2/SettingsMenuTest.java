/*
 * Drives the settings through the views the user taps: the slideable lists and the settings panel,
 * all of them ExpandableListViews whose items are ItemBase. find searches the view tree
 * depth-first for a view of a type. tap turns the first matching group, or child of an expanded
 * group, into a flat position and clicks it. id and title build the matchers that tap uses, and
 * openSettings opens the panel through the list item with id 778. Each test starts the camera with
 * Launcher and checks the effect on device parameters, preferences, components or files; the
 * camera is closed after every test.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.mainbar.ResolutionIconMenuButtonItem;
import com.htc.camera2.menu.RadioButtonMenuItem;
import com.htc.camera2.menu.SettingsMenu;
import com.htc.camera2.ui.ICameraPreviewGrid;
import com.htc.camera2.widget.ItemBase;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The settings jobs through the slideable menu and its settings panel, as the user taps them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class SettingsMenuTest
{
	// Runs after every test, including failing ones, so the camera that the test started is always
	// closed.
	@After
	public void tearDown()
	{
		Launcher.close();
	}

	// Pre-order search: it checks the view itself, then each child in index order, and returns the
	// first match, or null when there is none. ProModeTest also uses it to reach the white-balance
	// slider.
	static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		// The instanceof test is part of the loop condition, so a plain View ends the loop without
		// a cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			T found = find(((ViewGroup)view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the first item of the list (a group, or a child of an expanded group) that matches. */
	static void tap(ExpandableListView list, Predicate<Object> match) throws InterruptedException
	{
		ExpandableListAdapter items = list.getExpandableListAdapter();
		for (int i = 0; i < items.getGroupCount(); i++)
		{
			// A matching group takes the click before its children do. Children are tested only
			// while the group is expanded, because collapsed children have no flat position.
			long position = match.test(items.getGroup(i)) ? ExpandableListView.getPackedPositionForGroup(i) : ExpandableListView.PACKED_POSITION_VALUE_NULL;
			for (int j = 0; position == ExpandableListView.PACKED_POSITION_VALUE_NULL && list.isGroupExpanded(i) && j < items.getChildrenCount(i); j++)
				position = match.test(items.getChild(i, j)) ? ExpandableListView.getPackedPositionForChild(i, j) : ExpandableListView.PACKED_POSITION_VALUE_NULL;
			if (position != ExpandableListView.PACKED_POSITION_VALUE_NULL)
			{
				// performItemClick returns true only when an item click listener ran, so the
				// assert fails if the list ignores the click.
				assertTrue(list.performItemClick(null, list.getFlatListPosition(position), 0));
				Launcher.idleUntil(() -> false, 200);
				return;
			}
		}
		// Reached when no visible item matches, which includes the children of collapsed groups.
		throw new AssertionError("No such item");
	}

	static Predicate<Object> id(int id)
	{
		// Casts each item to ItemBase, so an item of any other type throws ClassCastException.
		return item -> ((ItemBase)item).getId() == id;
	}

	static Predicate<Object> title(int resId)
	{
		// Boxing the resource id lets equals match a title that is held as an Integer; a title of
		// any other type simply does not match.
		return item -> Integer.valueOf(resId).equals(((ItemBase)item).getTitle());
	}

	/** Opens the settings panel from the slideable menu's settings item. */
	static SettingsMenu openSettings(HTCCamera camera) throws InterruptedException
	{
		// After the item with id 778 is tapped, the panel is searched for in the whole window,
		// because it is not inside the list.
		tap(camera.findViewById(R.id.listview_test), id(778));
		SettingsMenu menu = find(camera.getWindow().getDecorView(), SettingsMenu.class);
		assertTrue(menu.isShown());
		return menu;
	}

	static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static Camera.Size pictureSize(HTCCamera camera)
	{
		// Reads the size from the device's current parameters, so it shows what reached the camera
		// rather than what the app stored.
		return camera.getCameraThread().getCameraController().getCamera().getParameters().getPictureSize();
	}

	@Test
	public void photoResolutionItemSetsThePictureSize() throws Exception
	{
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		ICaptureResolutionManager resolutions = camera.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		// The first icon item moves from 4000 wide to 3840x2160. The change has to reach the
		// device, the manager and the "pref_capture_resolution_photo_main" preference, and the
		// preview must be running again afterwards.
		assertEquals(4000, resolutions.photoResolution.getValue().getWidth());
		// the next one of the photo resolutions with an icon
		tap(camera.findViewById(R.id.listview_sublist), item -> item instanceof ResolutionIconMenuButtonItem);
		assertTrue(Launcher.idleUntil(() -> pictureSize(camera).width == 3840, 3000));
		assertEquals(2160, pictureSize(camera).height);
		assertEquals(3840, resolutions.photoResolution.getValue().getWidth());
		assertEquals(resolutions.photoResolution.getValue().getKeyName(), preferences().getString("pref_capture_resolution_photo_main", null));
		assertTrue(camera.isPreviewStarted.getValue());
	}

	@Test
	public void gridAndShutterSoundItemsReachTheGridAndTheCapture() throws Exception
	{
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		// this camera lets the app turn its shutter sound off, so the menu offers the item
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Copies the existing info for camera 0 and registers it again with the flag set. This is
		// done before openSettings, so the panel that is built afterwards includes item 40.
		Camera.getCameraInfo(0, info);
		info.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(0, info);
		SettingsMenu menu = openSettings(camera);
		ICameraPreviewGrid grid = camera.getComponentManager().getComponent(ICameraPreviewGrid.class);
		// The grid starts hidden; each tap on the grid title toggles both the preference and the
		// component.
		assertFalse(grid.getProperty(ICameraPreviewGrid.PROPERTY_IS_VISIBLE));
		tap(menu, title(R.string.settings_grid));
		assertTrue(preferences().getBoolean("pref_grid", false));
		assertTrue(grid.getProperty(ICameraPreviewGrid.PROPERTY_IS_VISIBLE));
		tap(menu, title(R.string.settings_grid));
		assertFalse(grid.getProperty(ICameraPreviewGrid.PROPERTY_IS_VISIBLE));

		assertTrue(camera.getCameraThread().isShutterSoundNeeded());
		// Item 40 turns the shutter sound off in both the preference and the camera thread.
		tap(menu, id(40));
		assertFalse(preferences().getBoolean("pref_play_shutter_sound", true));
		assertFalse(camera.getCameraThread().isShutterSoundNeeded());
	}

	@Test
	public void geoTagItemStartsAndStopsLocationUpdates() throws Exception
	{
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		CameraSettings settings = camera.getProperty(HTCCamera.PROPERTY_SETTINGS);
		LocationManager locations = camera.getSystemService(LocationManager.class);
		SettingsMenu menu = openSettings(camera);
		assertTrue(settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED));
		// Item 36 toggles geotagging: turning it off removes every location listener, and turning
		// it on registers at least one.
		tap(menu, id(36));
		assertFalse(settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		tap(menu, id(36));
		assertTrue(settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED));
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void storageItemMovesPicturesToTheSdCard() throws Exception
	{
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
		card.mkdirs();
		// The card is added as a removable, mounted volume before the camera starts. Its stats
		// report 1 << 20 = 1,048,576 blocks total, free and available, so it has room.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
			new StorageVolumeBuilder("sdcard", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		ShadowStatFs.registerStats(card, 1 << 20, 1 << 20, 1 << 20);
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		IStorageManager storages = camera.getComponentManager().getComponent(IStorageManager.class);
		SettingsMenu menu = openSettings(camera);
		// Tapping the storage title expands it, and its choices appear as children.
		tap(menu, title(R.string.storage));
		// the storages show as choices under the item: the phone's is checked, the card's not
		tap(menu, item -> item instanceof RadioButtonMenuItem && !((RadioButtonMenuItem)item).isChecked());
		IStorage storage = storages.getProperty(IStorageManager.PROPERTY_STORAGE);
		assertEquals(card.getPath(), storage.getProperty(IStorage.PROPERTY_DIRECTORY));
		assertEquals(storage.getProperty(IStorage.PROPERTY_KEY).toString(), preferences().getString("pref_storage", null));
		// the next picture goes to the card
		camera.findViewById(R.id.settingsmenu_back_button).performClick();
		assertTrue(Launcher.idleUntil(() -> camera.settingsMenuState.getValue() == UIState.Closed, 1000));
		assertTrue(camera.takePicture("Press Camera Button"));
		// The first picture on the card is saved as DCIM/100MEDIA/IMAG0001.jpg.
		assertTrue(Launcher.idleUntil(() -> Files.exists(card.toPath().resolve("DCIM/100MEDIA/IMAG0001.jpg")), 5000));
	}

	@Test
	public void resetToDefaultRestoresTheSettingsAndRestartsThePreview() throws Exception
	{
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		// The resolution is moved away from 4000 and the grid is turned on first, so the reset has
		// something to restore.
		tap(camera.findViewById(R.id.listview_sublist), item -> item instanceof ResolutionIconMenuButtonItem);
		SettingsMenu menu = openSettings(camera);
		tap(menu, title(R.string.settings_grid));
		assertTrue(preferences().getBoolean("pref_grid", false));
		// Item 60 asks for confirmation, and the positive button performs the reset.
		tap(menu, id(60));
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reset brings the width back to 4000, restarts the preview, turns the grid off in
		// both the settings and the component, and keeps the camera controller.
		assertTrue(Launcher.idleUntil(() -> camera.isPreviewStarted.getValue() && pictureSize(camera).width == 4000, 5000));
		assertFalse(camera.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_GRID_VISIBLE));
		assertFalse(camera.getComponentManager().getComponent(ICameraPreviewGrid.class).getProperty(ICameraPreviewGrid.PROPERTY_IS_VISIBLE));
		assertNotNull(camera.getCameraThread().getCameraController());
	}
}
