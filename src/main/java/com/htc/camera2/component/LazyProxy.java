/*
 * Gives deferred access to a component of one class held by a ComponentManager. getComponent looks
 * it up only on the dependency thread and returns null elsewhere. invoke hands an existing
 * component to the callback at once. Otherwise it subscribes a one-shot listener on
 * retryPropertyKey with the manager's owner, either the camera activity or the camera thread. On
 * the next change, that listener looks the component up again, passes the result to the callback
 * and unsubscribes. The removal for the latest pending listener is kept in mPostInvokeCallback so
 * that afterInvoke can cancel it.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.BaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.debug.Debugger;

public class LazyProxy<T extends CameraComponent> extends BaseObject
{
    private Class<T> mClazz;
    private ComponentManager mComponentManager;
    private Callback mPostInvokeCallback;

    /**
     * Both arguments are required, and a null one is logged by name before the exception is
     * thrown.
     */
    public LazyProxy(Class<T> clazz, ComponentManager componentManager)
    {
        if (clazz == null)
        {
            Debugger.printArgumentNullLog("clazz");
            throw new IllegalArgumentException();
        }
        if (componentManager == null)
        {
            Debugger.printArgumentNullLog("componentManager");
            throw new IllegalArgumentException();
        }
        mClazz = clazz;
        mComponentManager = componentManager;
    }

    public T getComponent()
    {
        // Off the dependency thread, the lookup is skipped and null is returned, not the
        // component.
        if (!isDependencyThread())
        {
            return null;
        }
        return mComponentManager.getComponent(mClazz);
    }

    /**
     * Retrive target Component when it has been created successfully.
     * 
     * @param componentCallback The callback will be invoked when target Component has
     *            been initialized successfully.
     * @param retryPropertyKey The property whose change triggers the retry.
     */
    public <TValue> void invoke(final ComponentCallback<T> componentCallback, final PropertyKey<TValue> retryPropertyKey)
    {
        // A null callback or key is only logged; execution continues past these checks.
        if (componentCallback == null)
        {
            LOG.E(TAG, "invoke() - callback is null");
        }

        if (retryPropertyKey == null)
        {
            LOG.E(TAG, "invoke() - retryPropertyKey is null");
        }

        // Off the dependency thread, the callback is neither called nor scheduled.
        if (!isDependencyThread())
        {
            return;
        }

        final T component = getComponent();
        if (component != null)
        {
            componentCallback.invoke(component);
        }
        else
        {
            // If target component has not been created, register callback and
            // waiting attach target component.
            IComponentOwner owner = mComponentManager.getOwner();
            if (owner instanceof HTCCamera)
            {
                final HTCCamera cameraActivity = (HTCCamera) owner;
                PropertyChangedCallback<TValue> propertyChangedCallback = new PropertyChangedCallback<TValue>()
                {
                    @Override
                    public void onPropertyChanged(Object sender, PropertyKey<TValue> key, PropertyChangeEventArgs<TValue> e)
                    {
                        // The lookup is repeated on the first change of the key, and the callback
                        // gets whatever it returns, which can still be null if the component was
                        // not created by then.
                        T component = getComponent();
                        componentCallback.invoke(component);
                        cameraActivity.removePropertyChangedCallback(retryPropertyKey, this);
                    }
                };
                // Holds the removal for the latest pending retry; each listener removes itself when it fires.
                mPostInvokeCallback = new Callback()
                {

                    @Override
                    public void invoke()
                    {
                        cameraActivity.removePropertyChangedCallback(retryPropertyKey, propertyChangedCallback);
                    }
                };
                // The listener is added last, after the removal handle that refers to it is ready.
                cameraActivity.addPropertyChangedCallback(retryPropertyKey, propertyChangedCallback);
            }
            else if (owner instanceof CameraThread)
            {
                final CameraThread cameraThread = (CameraThread) owner;
                PropertyChangedCallback<TValue> propertyChangedCallback = new PropertyChangedCallback<TValue>()
                {
                    @Override
                    public void onPropertyChanged(Object sender, PropertyKey<TValue> key, PropertyChangeEventArgs<TValue> e)
                    {
                        T component = getComponent();
                        componentCallback.invoke(component);
                        cameraThread.removePropertyChangedCallback(retryPropertyKey, this);
                    }
                };

                // Each call overwrites the handle, so only the most recent pending listener can be
                // removed through afterInvoke.
                mPostInvokeCallback = new Callback()
                {

                    @Override
                    public void invoke()
                    {
                        cameraThread.removePropertyChangedCallback(retryPropertyKey, propertyChangedCallback);
                    }
                };
                cameraThread.addPropertyChangedCallback(retryPropertyKey, propertyChangedCallback);
            }
            else
            {
                // Only an activity or a camera thread can host the retry listener; any other owner
                // type is rejected.
                throw new RuntimeException("Component owner \'" + owner.getClass() + "' is invalid");
            }
        }
    }

    /**
     * Runs the stored removal at most once, then clears it so a second call does nothing.
     */
    private void afterInvoke()
    {
        if (mPostInvokeCallback == null)
        {
            return;
        }
        mPostInvokeCallback.invoke();
        mPostInvokeCallback = null;
    }

    /**
     * Receives the resolved component, either right away or after the retry property changes.
     */
    public interface ComponentCallback<T>
    {
        void invoke(T component);
    }

    private interface Callback
    {
        void invoke();
    }
}
