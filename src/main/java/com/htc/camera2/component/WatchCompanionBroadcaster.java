/*
 * Tells a paired watch app about camera events by sending explicit broadcasts to one fixed
 * receiver class, each guarded by a permission. initializeOverride wires everything up and must
 * run first, because it reads the requested thumbnail size from the launch intent. It then adds
 * handlers for media deletion, media saving, activity pause, preview start, photo capture and
 * recording start. A saved photo is turned into a raw RGB_565 thumbnail inside the camera-thread
 * event handler, and onMediaSaved then broadcasts it through the component's invokeAsync.
 * m_LastContentUri holds the last saved item until a delete drops it or a pause reports it as
 * accepted.
 */
package com.htc.camera2.component;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaEventArgs;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

import java.nio.ByteBuffer;

/**
 * Camera component to communicate with companion watch app.
 */
final class WatchCompanionBroadcaster extends CameraComponent
{
    // Private members
    private boolean m_IsOpenIntentSent;
    /**
     * Content URI of the last saved media. It is set by onMediaSaved and cleared either after a
     * DROPPED broadcast or after an ACCEPTED broadcast on pause, so at most one ACCEPTED follows
     * each save.
     */
    private Uri m_LastContentUri;
    /**
     * Requested thumbnail bounds, written once in initializeOverride and read by
     * createThumbnailImage inside the camera-thread event handler, hence volatile.
     */
    private volatile int m_ThumbnailImageHeight;
    private volatile int m_ThumbnailImageWidth;
    
    
    // Constructor
    WatchCompanionBroadcaster(HTCCamera cameraActivity)
    {
        super("Watch-Companion Intent Broadcaster", true, cameraActivity);
    }
    
    
    // Create thumbnail image.
    private byte[] createThumbnailImage(MediaSaveEventArgs e, Size thumbSize)
    {
        // check file information
        if(e.mediaInfo.filePath == null || e.mediaInfo.fileFormat == null || e.mediaInfo.fileFormat == FileFormat.Unknown)
        {
            // Without a path and a known format the media cannot be classified, so no thumbnail is
            // made and the SAVED broadcast goes out without thumbnail extras.
            LOG.E(TAG, "createThumbnailImage() - No file information");
            return null;
        }
        
        // check size
        if(thumbSize == null)
        {
            LOG.E(TAG, "createThumbnailImage() - Cannot return thumbnail image size");
            return null;
        }
        
        // create thumbnail image
        Bitmap thumbBitmap = null;
        // Only still images get a thumbnail; any other media type returns null at the else branch
        // below.
        boolean isImage = e.mediaInfo.isImage();
        if(isImage)
        {
            // get JPEG raw data
            byte[] jpegData = getCameraThread().getJpegData();
            // The thumbnail is built from the JPEG bytes the camera thread still holds rather than
            // by reading the saved file back; if those are gone, no thumbnail is made.
            if(jpegData != null)
            {
                // get image size
                Size jpegSize = ImageUtility.getPixelSize(jpegData);
                // Source pixel size is needed to compute the scale factor; a missing or empty size
                // would divide by zero below.
                if(jpegSize == null || jpegSize.isEmpty())
                {
                    LOG.E(TAG, "createThumbnailImage() - Cannot get image size");
                    return null;
                }
                // get thumbnail image size
                {
                    // Scales by the larger of the two ratios, so the result covers the requested
                    // box and is never smaller than it in either dimension. Example: a 300x300
                    // request on a 4000x3000 JPEG gives sx 0.075 and sy 0.1, so s is 0.1 and the
                    // thumbnail is 400x300. The caller's thumbSize object is filled in place so it
                    // can report these dimensions.
                    double sx = (double)m_ThumbnailImageWidth / jpegSize.width;
                    double sy = (double)m_ThumbnailImageHeight / jpegSize.height;
                    double s = Math.max(sx, sy);
                    thumbSize.width = (int)(s * jpegSize.width);
                    thumbSize.height = (int)(s * jpegSize.height);
                }
                
                // get orientation
                int orientation = ImageUtility.getJpegImageOrientation(jpegData);
                
                // create thumbnail image
                LOG.V(TAG, "createThumbnailImage() - Thumbnail image size is ", thumbSize);
                if(isImage)
                    thumbBitmap = ThumbnailUtility.createThumbnailImage(jpegData, jpegSize, thumbSize, orientation);
            }
            else
            {
                LOG.E(TAG, "createThumbnailImage() - No JPEG raw data");
                return null;
            }
        }
        else
        {
            LOG.W(TAG, "createThumbnailImage() - Unsupported media type");
            return null;
        }
        // ThumbnailUtility may fail to produce a bitmap; null propagates to the caller as "no
        // thumbnail".
        if(thumbBitmap == null)
            return null;
        
        // ensure configuration
        if(thumbBitmap.getConfig() != Bitmap.Config.RGB_565)
        {
            // RGB_565 uses 2 bytes per pixel, which is what the byte array size below assumes. The
            // original bitmap is recycled right away to release its pixel memory.
            Bitmap oldBitmap = thumbBitmap;
            thumbBitmap = oldBitmap.copy(Bitmap.Config.RGB_565, false);
            oldBitmap.recycle();
        }
        
        // convert to RAW thumbnail image
        byte[] thumbnailImage = new byte[thumbBitmap.getWidth() * thumbBitmap.getHeight() * 2];
        // For the 400x300 example the array is 400*300*2 = 240000 bytes. copyPixelsToBuffer fills
        // it straight from the bitmap, with no header, so the receiver needs the width and height
        // extras to read it.
        ByteBuffer buffer = ByteBuffer.wrap(thumbnailImage);
        thumbBitmap.copyPixelsToBuffer(buffer);
        // The pixels are already copied into the array, so the bitmap can be recycled before
        // returning.
        thumbBitmap.recycle();
        
        // complete
        return thumbnailImage;
    }
    
    
    // Initialize.
    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
        
        // get camera activity
        final HTCCamera cameraActivity = this.getCameraActivity();
        
        // get thumbnail size from intent
        {
            Intent intent = cameraActivity.getIntent();
            // The launching intent may carry the watch's preferred thumbnail size; if the extras
            // are absent, 300x300 is used.
            m_ThumbnailImageWidth = intent.getIntExtra("watch-companion-thumb-width", 300);
            m_ThumbnailImageHeight = intent.getIntExtra("watch-companion-thumb-height", 300);
            LOG.V(TAG, "initializeOverride() - Request thumbnail image size is ", m_ThumbnailImageWidth, " x ", m_ThumbnailImageHeight);
        }
        
        // handle media deleted event
        cameraActivity.mediaDeletedEvent.addHandler(new EventHandler<MediaEventArgs>()
        {
            @Override
            public void onEventReceived(Event<MediaEventArgs> ev, Object sender, MediaEventArgs e)
            {
                // send intent
                Intent intent = new Intent("com.htc.camera2.intent.action.TAKEN_MEDIA_DROPPED");
                if(e.contentUri != null)
                    intent.setData(e.contentUri);
                else if(e.filePath != null)
                    intent.setData(Uri.parse("file://" + e.filePath));
                else
                    return;
                sendBroadcast(intent);
                m_LastContentUri = null;
            }
        });
        
        // handle media saving done event
        this.getCameraThread().invokeAsync(new Runnable()
        {
            @Override
            public void run() 
            {
                // Registration is posted to the camera thread, so the handler is added from that
                // thread and thumbnail decoding happens inside the handler rather than on the
                // component's thread.
                getCameraThread().addEventHandler(CameraThread.EVENT_MEDIA_SAVED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>()
                {
                    @Override
                    public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) 
                    {
                        final MediaSaveEventArgs _e = e;
                        
                        // create thumbnail image
                        final Size thumbSize = new Size();
                        byte[] rawThumb; 
                        // Throwable is caught (for example an out-of-memory error while decoding)
                        // so that a failed thumbnail still lets the SAVED broadcast go out, just
                        // without extras.
                        try
                        {
                            rawThumb = createThumbnailImage(e, thumbSize);
                        }
                        catch(Throwable ex)
                        {
                            LOG.E(TAG, "onEventReceived() - Fail to create thumbnail image", ex);
                            rawThumb = null;
                        }
                        final byte[] _rawThumb = rawThumb;
                        
                        // send broadcast to watch
                        invokeAsync(new Runnable()
                        {
                            @Override
                            public void run() 
                            {
                                // Hands off to the component's own thread, so m_LastContentUri is
                                // written there, alongside the triggers that read and clear it.
                                onMediaSaved(_e, _rawThumb, thumbSize);
                            }
                        });
                    }
                });
            }
        });
        
        // create send accepted media and clear last content URI trigger
        legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
        {
            @Override
            protected void onEnter() 
            {
                // When the activity pauses, the last saved item that was not deleted counts as
                // accepted; it is reported once and then forgotten.
                if(m_LastContentUri != null)
                {
                    Intent intent = new Intent("com.htc.camera2.intent.action.TAKEN_MEDIA_ACCEPTED");
                    intent.setData(m_LastContentUri);
                    sendBroadcast(intent);
                    m_LastContentUri = null;
                }
            }
        });
        
        // create send open intent trigger
        legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true)
        {
            @Override
            protected void onEnter() 
            {
                // The preview can start again after each resume, so the flag limits
                // LAUNCH_COMPLETED to the first preview start of this component instance.
                if(!m_IsOpenIntentSent)
                {
                    m_IsOpenIntentSent = true;
                    sendBroadcast("com.htc.camera2.intent.action.LAUNCH_COMPLETED");
                }
            }
        });
        
        // create taken valid media intent trigger
        legacyTriggers.add(new Trigger(cameraActivity.takingPictureState, TakingPictureState.TakingPicture)
        {
            @Override
            protected void onEnter() 
            {
                sendBroadcast("com.htc.camera2.intent.action.TAKING_MEDIA");
            }
        });
        
        // create taken valid media intent trigger (video)
        cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
        {
            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e) 
            {
                // Only the Starting-to-Started transition counts, so TAKING_MEDIA is sent once per
                // recording and not on stop or other state changes.
                if(e.oldValue == RecordingState.Starting && e.newValue == RecordingState.Started)
                    sendBroadcast("com.htc.camera2.intent.action.TAKING_MEDIA");
            }
        });
    }
    
    
    // Called when media saved.
    private void onMediaSaved(MediaSaveEventArgs e, byte[] rawThumb, Size thumbSize)
    {
        LOG.V(TAG, "onMediaSaved() - ", e.mediaInfo.contentUri);
        {
            // Remembered so that a later pause sends ACCEPTED for this item, unless a delete first
            // sends DROPPED and clears it.
            m_LastContentUri = e.mediaInfo.contentUri;
            Intent intent = new Intent("com.htc.camera2.intent.action.TAKEN_MEDIA_SAVED");
            intent.setData(m_LastContentUri);
            // Extras are attached only when a thumbnail was produced. Its width and height travel
            // with it because the raw RGB_565 bytes carry no dimensions of their own.
            if(rawThumb != null && thumbSize != null)
            {
                Bundle bundle = new Bundle();
                bundle.putByteArray("thumbnail-image", rawThumb);
                bundle.putInt("thumbnail-image-width", thumbSize.width);
                bundle.putInt("thumbnail-image-height", thumbSize.height);
                
                LOG.V(TAG, "onMediaSaved() - Thumbnail image size is ", thumbSize);
                intent.putExtras(bundle);
            }
            sendBroadcast(intent);
            
        }
    }
    
    
    // Send broadcast.
    private void sendBroadcast(String action)
    {
        // Convenience overload for broadcasts that carry only an action; routing and permission
        // are added by the Intent overload.
        Intent intent = new Intent(action);
        this.sendBroadcast(intent);
    }
    
    
    // Send broadcast.
    private void sendBroadcast(Intent intent)
    {
        // set class name
        intent.setClassName("com.htc.watch.companion",
                    "com.htc.watch.companion.service.CameraStatusReceiver");
        
        // send intent
        try 
        {
            // The permission argument restricts delivery to receivers that hold it. Any exception
            // is logged and swallowed so that event handlers and triggers never fail because of a
            // broadcast.
            this.getCameraActivity().sendBroadcast(intent, "com.htc.camera2.permission.RECEIVE_STATE_CHANGE");
        }
        catch (Throwable ex)
        {
            LOG.E(TAG, "sendBroadcast() - Fail to send broadcast", ex);
        }
    }
}
