package com.htc.camera2;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides synchronized for setting value and execution.
 *
 * @param <Key> Key.
 * @param <Value> Value.
 */
public class SynchronizedExecutor<Key, Value>
{
    // Constants.
    private static final String TAG = "SynchronizedExecutor";

    // Private members.
    private final Hashtable<Key, Value> mValueMappingTable = new Hashtable<Key, Value>();
    /**
     * An action runs once both a value and an action exist for its key, whichever arrives second,
     * and both entries are then removed. Hashtable rejects null keys and values with
     * NullPointerException, so setValue cannot cache null.
     */
    private final Hashtable<Key, Action<Value>> mActionMappingTable = new Hashtable<Key, Action<Value>>();

    /**
     * Synchronized used interface.
     *
     * @param <T> Type of value.
     */
    public interface Action<T>
    {
        /**
         * Triggered when the one of key becomes 'active'.
         *
         * @param value Cached value which be set by the same key.
         */
        void onExecute(T value);
    }

    /**
     * Set value for the key.
     *
     * @param key Key.
     * @param value Value.
     */
    public synchronized void setValue(Key key, Value value)
    {
        // Without a pending action the value is only cached, replacing any earlier one.
        LOG.V(TAG, String.format("setValue() - key: %s, value: %s", key, value));

        // Set value.
        //  NOTE: Override the value if it is already existed.
        mValueMappingTable.put(key, value);

        // Execute action if 'action' is exist.
        if (mActionMappingTable.containsKey(key))
        {
            Action<Value> action = mActionMappingTable.get(key);

            LOG.V(TAG, "onExecute() - key: " + key);
            // Runs on the caller's thread while holding this executor's lock. The lock is
            // reentrant, so the action may call back into the executor.
            action.onExecute(value);

            // Remove action and value.
            this.remove(key);
        }
    }

    /**
     * Set action for the key.
     *
     * @param key Key - executed while the cached value of the same key be 'active'.
     * @param action A delegate used for interruption and execution.
     */
    public synchronized void setAction(Key key, Action<Value> action)
    {
        // A pending action for the same key is replaced and never runs.
        LOG.V(TAG, String.format("setAction() - key: %s", key));

        // Set action.
        mActionMappingTable.put(key, action);

        // Execute action if value was been set.
        if (mValueMappingTable.containsKey(key))
        {
            Value value = mValueMappingTable.get(key);

            LOG.V(TAG, "onExecute() - key: " + key);
            action.onExecute(value);

            // Remove action and value.
            this.remove(key);
        }
    }

    /**
     * Remove all pairs.
     */
    public synchronized void clear()
    {
        // Pending actions are dropped without running; clearSafely runs them first.
        mValueMappingTable.clear();
        mActionMappingTable.clear();
    }

    /**
     * Remove all pairs safely.
     * Trigger all pending actions to ensure the callback always be triggerred.
     */
    public synchronized void clearSafely()
    {
        // Flush all actions before clean.
        this.flushAction();

        // clear action and value.
        this.clear();
    }

    /**
     * Flush(execute) all pending actions.
     */
    private synchronized void flushAction()
    {
        // Flush all actions.
        Enumeration<Key> keys = mActionMappingTable.keys();
        // The Enumeration from Hashtable.keys() is not fail-fast, so removing the current key
        // inside the loop does not throw. Actions receive null, meaning they were flushed without
        // a value.
        while (keys.hasMoreElements())
        {
            // Get delegate from table.
            Key key = keys.nextElement();
            Action<Value> action = mActionMappingTable.get(key);

            LOG.V(TAG, "flushAction() - key: " + key);

            // Execute delegate.
            action.onExecute(null);

            // Remove action and value.
            this.remove(key);
        }
    }

    /**
     * Remove value and action by the key.
     *
     * @param key Key of the removed value and action.
     */
    private void remove(Key key)
    {
        // Unsynchronized, and only called from synchronized methods that already hold the lock.
        mValueMappingTable.remove(key);
        mActionMappingTable.remove(key);
    }
}
