/*
 * Buffers saved-media events and announces new pictures and videos to other apps with the standard
 * NEW_PICTURE or NEW_VIDEO broadcast. Each save event is stored in a fixed array, and `counter`
 * counts the entries stored since the last flush. A flush sends a broadcast for every stored
 * entry, and it runs at four points: when the last item of a capture arrives and no action screen
 * will be shown, when the action screen closes for any reason other than a delete, when the
 * activity is pausing, and after a delete finishes on the last media. Deleted media are removed
 * from the buffer so they are never announced.
 */
package com.htc.camera2.component;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaEventArgs;
import com.htc.camera2.UIState;
import com.htc.camera2.Util;
import com.htc.camera2.actionscreen.ActionScreenCloseReason;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.event.Event;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.trigger.Trigger;
import com.htc.lib1.mediamanager.MediaManager;

/**
 * The class that broadcast new media.
 */
public final class NewMediaBroadcaster extends UIComponent
{
    private enum MEDIATYPE {
        Picture,
        Video,
    }
    /**
     * Capacity of the pending buffer, and the bound of every scan over it.
     */
    private final int COUNT = 99;
    /**
     * Same value as the Android N API level; flushing only broadcasts below it.
     */
    private final int BUILD_VERSION_CODES_N = 24;
    /**
     * Number of events buffered since the last flush, and the next free slot for
     * `saveEventArgsinBuffer`.
     */
    private int counter = 0;
    MediaSaveEventArgs [] eventArgs = new MediaSaveEventArgs[COUNT];

	// [Constructor]
	public NewMediaBroadcaster(HTCCamera cameraActivity)
	{
		super("New Media Broadcaster", true, cameraActivity, 0);
	}
	
	
	// [Initialize]
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// link legacy event
		final CameraThread cameraThread = this.getCameraThread();
		this.getCameraActivity().addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, new EventHandler<MediaSaveEventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e)
			{
                // Buffer first, so that a flush triggered just below already includes this item.
                saveEventArgsinBuffer(e);
				if (e.isLastMediaInCapture)
				{
					if (!NewMediaBroadcaster.this.getCameraActivity().needsActionScreen()
						|| NewMediaBroadcaster.this.getCameraActivity().isActivityPaused.getValue()
                        || ( counter > 1 ))
					{
						checkAndBroadcastIntent();
					}
				}
			}
		});
		com.htc.camera2.event.EventHandler<MediaEventArgs> m_DeletedFinishedEventHandler = new com.htc.camera2.event.EventHandler<MediaEventArgs>()
		{
			@Override
			public void onEventReceived(Event<MediaEventArgs> event, Object sender, final MediaEventArgs e)
            {
				// The work is queued on this component's thread; if queueing fails, the event is
				// only logged and the buffer is left untouched.
				if(!invokeAsync(new Runnable(){
					@Override
					public void run(){
						if(e.isSuccessful()){
                            for (int i = 0; i < COUNT; i++)
                            {
                                // Matches by content URI and clears only the first hit, so the
                                // deleted item is never broadcast.
                                if(eventArgs[i] != null && eventArgs[i].mediaInfo.contentUri.equals(e.contentUri))
                                {
                                    eventArgs [i] = null;
                                    break;
                                }
                            }
                        }
                        // Flushes after the last deleted item regardless of success, so the
                        // surviving buffered items are still announced.
                        if ( e.isLastMedia )
                            checkAndBroadcastIntent();
                    }
				}))LOG.E(TAG, "Cannot handle event '" + event.name + "'");

			}
		};

		cameraThread.invokeAsync(new Runnable() {
			public void run() {

				// The handler is registered from the camera thread, because that is where
				// `mediaDeletedEvent` is accessed.
				cameraThread.mediaDeletedEvent.addHandler(m_DeletedFinishedEventHandler);
			}
		});
		this.legacyTriggers.add(new Trigger(this.getCameraActivity().actionScreenState, UIState.Closed) {

			@Override
			protected void onEnter()
			{
				// A close caused by deleting media is skipped here; that path flushes through the
				// delete handler instead.
				if(NewMediaBroadcaster.this.getCameraActivity().actionScreenCloseReason.getValue() != ActionScreenCloseReason.DeleteMedia)
					NewMediaBroadcaster.this.checkAndBroadcastIntent();
			}
		});

		// broadcast intent when activity pausing
		this.getCameraActivity().addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) 
			{
				// Pausing flushes everything that is pending, so items still waiting behind the
				// action screen are announced.
				NewMediaBroadcaster.this.checkAndBroadcastIntent();
			}
		});
	}

    //save all EventArgs
    private void saveEventArgsinBuffer(MediaSaveEventArgs e){
        // Buffers the event unless its file name matches a numbered ZOE or BURST jpg, for example
        // "IMG_BURST001.jpg", so those frames are never announced individually.
        if ( e == null || e.mediaInfo.filePath == null ||
                ( !( e.mediaInfo.filePath.fileName.matches(".*(ZOE)\\d+\\.jpg")  ||
                     e.mediaInfo.filePath.fileName.matches(".*(BURST)\\d+\\.jpg"))))
            this.eventArgs[counter++] = e;

    }

	private void checkAndBroadcastIntent()
	{
	    // On API 24 and above nothing is broadcast and buffered entries stay in place; only
	    // `counter` is reset.
	    if (Build.VERSION.SDK_INT < BUILD_VERSION_CODES_N ) {
            for (int i = 0; i < COUNT; i++) {
                if (this.eventArgs[i] != null) {
                    Uri contenturi = this.eventArgs[i].mediaInfo.contentUri;
                    if (this.eventArgs[i].mediaInfo.fileFormat.isImage()) {
                        this.broadcastIntent(contenturi, MEDIATYPE.Picture);
                    } else {
                        this.broadcastIntent(contenturi, MEDIATYPE.Video);
                    }
                    LOG.V(TAG, i + " " + contenturi.toString());
                    // Each slot is cleared after its broadcast, so a later flush does not announce
                    // it again.
                    this.eventArgs[i] = null;
                }
            }
        }
		// `counter` is reset on every flush, so the next save writes from slot 0 again.
		counter = 0;
	}

	private void broadcastIntent(Uri uri, MEDIATYPE mediatype)
	{
		// check intent mode
		if (this.getCameraActivity().isServiceMode() && this.getCameraActivity().cameraMode.isValueEquals(CameraMode.Photo))
		{
			return;
		}
		
		//check is mediamanager enabled
		//check is htc gallery enabled : htcmediamanager is enabled
		Uri mpUri;
		if(Util.isHtcGalleryEnabled(this.getCameraActivity())){
			// When the HTC gallery is enabled, the URI is converted by MediaManager; a null result
			// falls back to the original URI just below.
			mpUri = MediaManager.convertURI_MMPtoMP(uri);
		} else {
			mpUri = uri;
		}
		if(mpUri == null){
			mpUri = uri;
		}
		String newMediaIntent;
		if (mediatype == MEDIATYPE.Picture)
		{
			newMediaIntent = "android.hardware.action.NEW_PICTURE";
		}
		else
		{
			newMediaIntent = "android.hardware.action.NEW_VIDEO";
		}
		Intent builder = new Intent(newMediaIntent);
		builder.setData(mpUri);
		this.getCameraActivity().sendBroadcast(builder);
	}
}
