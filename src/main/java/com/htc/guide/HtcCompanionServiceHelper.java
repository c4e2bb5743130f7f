/*
 * Keeps one shared client for a remote landmark-identification service, reached by binding to an
 * explicit component, and relays the service's replies to a single IClientRequestCallBack. A
 * caller gets the instance, calls bindService, then waits for bindServiceResult(true); that
 * arrives from the connection once mCompanionAPI is set. Until then every request method returns
 * its default (false or -1) or does nothing. registerLandmarkCallbackListener hands the service
 * mLandmarkCallback, which forwards each result, error or cancellation, with its task id, to
 * whatever mCallBack holds at that moment. unbindService releases the binding and clears the
 * singleton.
 */
package com.htc.guide;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.aiclient.IhTCSenseCompanionAPIs;
import com.htc.aiclient.IonLandmarkCallbackListener;
import com.htc.aiclient.LandmarkObj;
import com.htc.camera2.LOG;

public class HtcCompanionServiceHelper {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile HtcCompanionServiceHelper mInstance = null;
    private Context mContext = null;
    /**
     * Remote proxy that stays null until onServiceConnected runs; every request method checks it
     * before calling.
     */
    private IhTCSenseCompanionAPIs mCompanionAPI = null;
    /**
     * Receives the relayed replies and the bind status; set by the constructor and replaced by
     * registerLandmarkCallbackListener.
     */
    private IClientRequestCallBack mCallBack = null;
    /**
     * Result of the last bindService call; unbindService only unbinds when this is true, and then
     * clears it.
     */
    private boolean IS_BIND_SUCCESS = false;
    private static final String TAG = "CompanionServiceHelper";
    /**
     * Binder object given to the remote service; each of its callbacks is dropped while mCallBack
     * is null.
     */
    private IonLandmarkCallbackListener.Stub mLandmarkCallback = new IonLandmarkCallbackListener.Stub() {

	    @Override
	    public void onSuccess(int nTaskId, LandmarkObj result, Bundle extra) throws RemoteException {
	        if (mCallBack != null) {
				LOG.W(TAG, "onSuccess: mCallBack.onSuccess");
	            mCallBack.onSuccess(nTaskId, result, extra);
	        }
	    }
	    
	    @Override
	    public void onError(int nTaskId, int nErrorCode, Bundle extra) throws RemoteException {
	        if (mCallBack != null) {
	        	LOG.E(TAG, "onError: mCallBack.onError");
	            mCallBack.onError(nTaskId, nErrorCode, extra);
	        }
	    }
	    
	    @Override
	    public void onCancelled(int nTaskId, Bundle extra) throws RemoteException {
	        if (mCallBack != null) {
	        	LOG.W(TAG, "onCancelled: mCallBack.onCancelled");
	            mCallBack.onCancelled(nTaskId, extra);
	        }
	    }
	};	

	private HtcCompanionServiceHelper(Context ctx, IClientRequestCallBack callback) {
		mContext = ctx;
	    mCallBack = callback;
	}

	/**
	 * Only the first call's ctx and callback are kept; later calls return the same object and
	 * ignore their arguments until unbindService clears it.
	 */
	public static HtcCompanionServiceHelper getInstance(Context ctx, IClientRequestCallBack callback) {
        if (mInstance == null) {
            synchronized (HtcCompanionServiceHelper.class) {
                if (mInstance == null) {
                    mInstance = new HtcCompanionServiceHelper(ctx, callback);
                }
            }
        }
        return mInstance;
	}

	public boolean bindService() {
	    boolean ret = false;
	    try {
	        Intent intent = new Intent();
	        intent.setComponent(new ComponentName("com.htc.aiclient" , 
	                "com.htc.aiclient.service.hTCSenseCompanionService"));

	        // True means the bind request was accepted, not that the service is connected yet; the
	        // proxy only arrives later, in onServiceConnected.
	        IS_BIND_SUCCESS = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	        ret = IS_BIND_SUCCESS;
	    } catch (Exception e) {
	        LOG.E(TAG, "bindService() - failed", e);
	    }
	    return ret;
	}

	public void unbindService() {
		LOG.W(TAG, "unbindService - IS_BIND_SUCCESS is " + IS_BIND_SUCCESS );
		if ((connection != null) && IS_BIND_SUCCESS) {
			mContext.unbindService(connection);
			IS_BIND_SUCCESS = false;
		} else {
			LOG.E(TAG, "UNBIND Failed");
		}
		
		// Clearing the singleton makes the next getInstance build a new helper with the context
		// and callback passed to it.
		if (mInstance != null)
			mInstance = null;
	}

    public boolean isServiceAvailable(int nFunc, Bundle extra) {
    	LOG.W(TAG, "isServiceAvailable");
    	boolean ret = false;
        // Only function code 1 with a non-null extra bundle reaches the service; any other input
        // returns false without a remote call.
        if (nFunc != 1) {
        	LOG.E(TAG, "isServiceAvailable() - mFunc is not available");
        	return ret;
        } else if (extra == null) {
        	LOG.E(TAG, "isServiceAvailable() - extra is not available");
        	return ret;
        }

        if (mCompanionAPI != null) {
            try {
                ret = mCompanionAPI.isServiceAvailable(nFunc, extra);
                Log.d(TAG, "isServiceAvailable: result=" + ret);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();

            }
        }

        return ret;
    }

    public int requestLandmarkIdentify(String lang, String iUrl) {
    	LOG.W(TAG, "requestLandmarkIdentify");
    	// -1 means no request was made, because an argument was null or the service is not
    	// connected yet; otherwise the service's own return value is passed back.
    	int ret = -1;
        if (lang == null || iUrl == null) {
        	LOG.E(TAG, "requestLandmarkIdentify() - request is not available");
        	return ret;
        }
        
        if (mCompanionAPI != null) {
            try {
                ret = mCompanionAPI.requestLandmarkIdentify(lang, iUrl);
                LOG.W(TAG, "requestLandmarkIdentify: result=" + ret );
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public void cancelLandmarkIdentify(int taskId) {
		LOG.W(TAG, "cancelLandmarkIdentify");
        if (mCompanionAPI != null) {
            try {
                mCompanionAPI.cancelLandmarkIdentify(taskId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void registerLandmarkCallbackListener(String lang, IClientRequestCallBack requestCallBack) {
    	LOG.W(TAG, "registerLandmarkCallbackListener");
    	if (lang == null || requestCallBack == null) {
    		LOG.E(TAG, "registerLandmarkCallbackListener() - do not registerLandmark");
    		return;
    	}

    	// The callback is stored even before the service connects, so it is also the one that
    	// receives bindServiceResult from the connection.
    	mCallBack = requestCallBack;
    	
        if (mCompanionAPI != null) {
            try {
                mCompanionAPI.registerLandmarkCallbackListener(lang, mLandmarkCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean showLandmark(String landMarkURI) {
    	LOG.W(TAG, "showLandmark");
    	// Stays false when the service is not connected or the remote call throws.
    	boolean ret = false;
        if (mCompanionAPI != null) {
            try {
                ret = mCompanionAPI.showLandmark(landMarkURI);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }        

        return ret;        	
    }
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			LOG.W(TAG,"onServiceConnected ");
	        mCompanionAPI = IhTCSenseCompanionAPIs.Stub.asInterface(obj);
	        
	        // bindServiceResult(true) is reported only when asInterface returned a proxy and a
	        // callback is set.
	        if ((mCompanionAPI != null) && (mCallBack != null))
	        	mCallBack.bindServiceResult(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			LOG.W(TAG,"onServiceDisconnected ");
			// Reports the lost connection to the callback as a false bind result.
			mCallBack.bindServiceResult(false);
		}
	};
}
