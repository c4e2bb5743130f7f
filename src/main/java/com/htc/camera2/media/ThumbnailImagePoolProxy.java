/*
 * Forwards every IThumbnailImagePool call to the pool component found through ProxyComponent, so
 * callers can use the pool before it is bound. Each method fetches the target with
 * getTargetComponent on every call. While the target is missing, creation calls are handed to
 * beginInvokeTargetMethod and return its handle, queries return null or false, and clearUri does
 * nothing. A handle from such a deferred creation can later be passed with a file path and time to
 * createThumbnailImage(Handle, Path, long), which replays it as the path-taking overload. When the
 * target is not found, targetComponentNoFound waits, at most once per proxy, for a pool component
 * to initialize and then rebinds.
 */
package com.htc.camera2.media;

import android.graphics.Bitmap;
import android.net.Uri;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.ComponentEventArgs;
import com.htc.camera2.component.ComponentManager;
import com.htc.camera2.component.ProxyComponent;
import com.htc.camera2.io.Path;

import java.util.LinkedList;

final class ThumbnailImagePoolProxy extends ProxyComponent<IThumbnailImagePool> implements IThumbnailImagePool
{
	
	// Private fields
	private boolean mRetried = false;
	
	
	// Constructor
	ThumbnailImagePoolProxy(HTCCamera cameraActivity)
	{
		// Registers under the same display name as its builder, on the activity's camera thread,
		// with IThumbnailImagePool as the proxied interface.
		super("Thumbnail Image Pool (Proxy)", cameraActivity, cameraActivity.getCameraThread(), IThumbnailImagePool.class);
	}
	
	
	@Override
	public Handle createThumbnailImage(Bitmap image, int type)
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		// A bound pool gets the call directly. Otherwise the method name and exact parameter
		// classes, with int.class for the primitive, are recorded with the arguments so
		// beginInvokeTargetMethod can pick this overload, and its handle is returned.
		return ((impl != null) ? impl.createThumbnailImage(image, type) : this.beginInvokeTargetMethod("createThumbnailImage", new Class[] { Bitmap.class, int.class }, image, type));
	}
	@Override
	public Handle createThumbnailImage(Bitmap image, Path filePath, long fileTime, int type) 
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		return ((impl != null) ? impl.createThumbnailImage(image, filePath, fileTime, type) : this.beginInvokeTargetMethod("createThumbnailImage", new Class[] { Bitmap.class, Path.class, long.class, int.class }, image, filePath, fileTime, type));
	}
	@Override
	public Handle createThumbnailImage(byte[] jpegRawData, int type)
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		return ((impl != null) ? impl.createThumbnailImage(jpegRawData, type) : this.beginInvokeTargetMethod("createThumbnailImage", new Class[] { byte[].class, int.class }, jpegRawData, type));
	}
	@Override
	public Handle createThumbnailImage(byte[] jpegRawData, int fakeOrientation, int type) 
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		// The orientation sits in the middle of the argument list, so the type stays last, which
		// the Handle overload below relies on.
		return ((impl != null) ? impl.createThumbnailImage(jpegRawData, fakeOrientation, type) : this.beginInvokeTargetMethod("createThumbnailImage", new Class[] { byte[].class, int.class, int.class }, jpegRawData, fakeOrientation, type));
	}
	@Override
	public Handle createThumbnailImage(byte[] jpegRawData, Path filePath, long fileTime, int type)
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		return ((impl != null) ? impl.createThumbnailImage(jpegRawData, filePath, fileTime, type) : this.beginInvokeTargetMethod("createThumbnailImage", new Class[]{ byte[].class, Path.class, long.class, int.class}, jpegRawData, filePath, fileTime, type));
	}
	@Override
	public void createThumbnailImage(Handle handle, Path filePath, long fileTime) 
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		// Only handles from a deferred creation carry recorded arguments; any other handle is
		// passed to a bound pool unchanged.
		if (handle instanceof ProxyComponent.DelayedInvokeHandle)
		{
			DelayedInvokeHandle delayedHandle = (DelayedInvokeHandle)handle;
			// the thumbnail type is always the last argument of the delayed call
			Object typeArgument = delayedHandle.arguments[delayedHandle.arguments.length - 1];
			// The first recorded parameter class picks the path-taking overload used for the
			// replay. Only the first argument and the last argument are reused, so a deferred
			// (byte[], orientation, type) call contributes its bytes and its final int, and its
			// orientation is not passed on.
			if(delayedHandle.parameterTypes[0] == Bitmap.class)
			{
				if(impl != null)
				{
					impl.createThumbnailImage((Bitmap)delayedHandle.arguments[0], filePath, fileTime, ((Integer)typeArgument).intValue());
				}
				else
				{
					// If the pool is still missing, the replay is itself deferred, with the type
					// kept boxed as it was recorded.
					this.beginInvokeTargetMethod("createThumbnailImage", new Class[]{Bitmap.class, Path.class, long.class, int.class}, delayedHandle.arguments[0], filePath, fileTime, typeArgument);
				}				
			}
			else if(delayedHandle.parameterTypes[0] == byte[].class)
			{
				if(impl != null)
				{
					impl.createThumbnailImage((byte[])delayedHandle.arguments[0], filePath, fileTime, ((Integer)typeArgument).intValue());
				}
				else
				{
					this.beginInvokeTargetMethod("createThumbnailImage", new Class[]{byte[].class, Path.class, long.class, int.class}, delayedHandle.arguments[0], filePath, fileTime, typeArgument);
				}
			}
			else
			{
				// A deferred call whose first parameter is neither type, such as the Path-first
				// overload, reaches this branch and is only logged.
				LOG.E(TAG, "createThumbnailImage() - Unknown delay invocation");
			}
			// The delayed handle is closed on every branch once it has been replayed or rejected.
			delayedHandle.close();
		}
		else 
		{
			if (impl != null)
			{
				impl.createThumbnailImage(handle, filePath, fileTime);
			}
			else
			{
				LOG.E(TAG, "IThumbnailImagePool() - Cannot find target interface");
			}			
		}
	}
	@Override
	public Handle createThumbnailImage(Path filePath, long fileTime, int type)
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		return ((impl != null) ? impl.createThumbnailImage(filePath, fileTime, type) : this.beginInvokeTargetMethod("createThumbnailImage", new Class[]{Path.class, long.class, int.class}, filePath, fileTime, type));
		
	}
	@Override
	public LinkedList<Uri> getSavedUrisWhenKeyGuardLocked() 
	{
		LinkedList<Uri> uriList = null;
		IThumbnailImagePool impl = this.getTargetComponent();
		// An unbound pool yields null rather than an empty list, and a rebind is requested for
		// later calls.
		if(impl != null)
		{
			uriList = impl.getSavedUrisWhenKeyGuardLocked();
		}
		else
		{
			this.rebind();
		}
		
		return uriList;
	}
	
	@Override
	public boolean addUriWhenKeyGuardLocked(Uri contentUri) 
    {
		IThumbnailImagePool impl = this.getTargetComponent();
		// Without a pool the URI is not recorded and false is returned.
		return impl != null ? impl.addUriWhenKeyGuardLocked(contentUri) : false;
	}

	@Override
	public Bitmap getThumbnailImage(Path filePath,int type) 
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		return (impl != null) ? impl.getThumbnailImage(filePath,type) : null; 
	}

	@Override
	public void clearUri() 
	{
		IThumbnailImagePool impl = this.getTargetComponent();
		if(impl != null)
		{
			impl.clearUri();
		}
	}

	@Override
	protected void targetComponentNoFound()
	{
		// mRetried is set once and never cleared, so only the first failure registers a listener;
		// later failures just log.
		if (mRetried)
			LOG.W(TAG, "targetComponentNoFound - Retried, ignore.");
		else
		{
			this.mRetried = true;
			// Registration is posted to the camera thread, and the component manager is read
			// there.
			this.getCameraThread().invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					final ComponentManager componentManager = getCameraThread().getComponentManager();
					if (componentManager == null)
						LOG.E(TAG, "targetComponentNoFound - Null camera thread cmpt manager.");
					else
					{
						// invoke after component initialized
						componentManager.addEventHandler(ComponentManager.EVENT_COMPONENT_INITIALIZED, new EventHandler<ComponentEventArgs>()
						{
							@Override
							public void onEventReceived(Object sender, EventKey<ComponentEventArgs> key, ComponentEventArgs e)
							{
								// Events for other components are ignored and leave the handler
								// registered. The first initialized component implementing
								// IThumbnailImagePool triggers rebind, and the handler then
								// removes itself.
								if( e != null && e.component != null)
								{
									if(e.component instanceof IThumbnailImagePool)
									{
										LOG.W(TAG, "targetComponentNoFound - rebind.");
										rebind();
										
										// Remove event handler
										componentManager.removeEventHandler(ComponentManager.EVENT_COMPONENT_INITIALIZED, this);
									}
								}
							}
						});
					}
				}
			});
		}
	}	
}
