package com.htc.camera2;

import java.util.HashMap;

/**
 * Provides synchronized for multiple tasks.
 *
 * @param <T> Type of token key(use 'enum' mostly).
 */
public class SynchronizedManager<T extends Enum>
{
    // Constants.
    private static final String TAG = "SynchronizedManager";

    // Private values.
    private final HashMap<T, Object> mSyncTokenMap = new HashMap<T, Object>();

    // Determine should the method 'waitToken' be break. (true: completed, false: canceled).
    private HashMap<T, Boolean> mSyncTokenValueMap = new HashMap<T, Boolean>();

    // Number of Completed and Cancel notifications per key, so a waiter can tell a real notification.
    private final HashMap<T, Integer> mSyncTokenCompletedCountMap = new HashMap<T, Integer>();
    private final HashMap<T, Integer> mSyncTokenCanceledCountMap = new HashMap<T, Integer>();

    /**
     * State of token.
     */
    public enum TokenState
    {
        /**
         * This state indicates the task was finished.
         */
        Completed,

        /**
         * This state indicates the task was canceled.
         */
        Cancel,
    }

    /**
     * Initialize the manager with a type of token key to distinguish each task.
     *
     * @param cls A type of token key.
     */
    public SynchronizedManager(Class<T> cls)
    {
        //  Add all tokens by default.
        this.initialize(cls);
    }

    /**
     * Initialize all tokens by default.
     *
     * @param cls A type of token key.
     */
    private void initialize(Class<T> cls)
    {
        // Every enum constant gets a token here, so any non-null key has a lock and a value from
        // construction on.
        T[] ts = cls.getEnumConstants();
        for (T t : ts)
        {
            this.addToken(t);
        }
    }

    /**
     * Add a token to manage synchronize for the key.
     *
     * @param key Token key.
     */
    private void addToken(T key)
    {
        // Add a sync-token for the key with an initial value of false.
        mSyncTokenMap.put(key, new Object());
        // Starts false, so the first waitToken on a key blocks until notifyToken is called.
        mSyncTokenValueMap.put(key, false);
        mSyncTokenCompletedCountMap.put(key, 0);
        mSyncTokenCanceledCountMap.put(key, 0);
    }

    /**
     * Check the value belong to the token key, and wait if it was not ready.
     *
     * @param key Token key.
     * @return Is completed.
     */
    public boolean waitToken(T key)
    {
        // Returns true at once if the key is already Completed. Otherwise it waits for the next
        // notifyToken and returns true if a Completed arrived, false for Cancel. An
        // interrupt returns false.
        LOG.V(TAG, String.format("waitToken(%s)", key));

        // Get sync-token by key.
        Object token = mSyncTokenMap.get(key);

        // A null key finds no token, and synchronizing on null throws NullPointerException.
        synchronized (token)
        {
            // Wait for the sync-token if token-value was not 'true'.
            if (!mSyncTokenValueMap.get(key))
            {
                int completedCount = mSyncTokenCompletedCountMap.get(key);
                int canceledCount = mSyncTokenCanceledCountMap.get(key);
                try
                {
                    LOG.V(TAG, String.format("token.wait() - start"));
                    while (mSyncTokenCompletedCountMap.get(key) == completedCount
                            && mSyncTokenCanceledCountMap.get(key) == canceledCount)
                    {
                        token.wait();
                    }
                    LOG.V(TAG, String.format("token.wait() - end"));
                } catch (Exception e)
                {
                    LOG.E(TAG, String.format("waitToken(%s) throw exception: %s", key, e));
                    return false;
                }
                // A Completed since the wait began counts even if a Cancel followed it.
                return mSyncTokenCompletedCountMap.get(key) != completedCount || mSyncTokenValueMap.get(key);
            }

            // Read current token-value.
            return mSyncTokenValueMap.get(key);
        }
    }

    /**
     * Notify the token its new state changed.
     *
     * @param key Token key.
     * @param state Token state.
     * @return True if it notifies the token successfully, otherwise False.
     */
    public boolean notifyToken(T key, TokenState state)
    {
        LOG.V(TAG, String.format("notifyToken(%s, %s)", key, state));

        // Get sync-token by key.
        Object token = mSyncTokenMap.get(key);

        synchronized (token)
        {
            // Set token-value.
            switch (state)
            {
                case Completed:
                    // Completed stays set until a Cancel, so later waitToken calls do not block.
                    mSyncTokenValueMap.put(key, true);
                    mSyncTokenCompletedCountMap.put(key, mSyncTokenCompletedCountMap.get(key) + 1);
                    break;

                case Cancel:
                    // Cancel also wakes waiters, which read false and return without completing.
                    mSyncTokenValueMap.put(key, false);
                    mSyncTokenCanceledCountMap.put(key, mSyncTokenCanceledCountMap.get(key) + 1);
                    break;
            }

            try
            {
                LOG.V(TAG, String.format("token.notifyAll() - start"));
                token.notifyAll();
                LOG.V(TAG, String.format("token.notifyAll() - end"));
            } catch (Exception e)
            {
                LOG.E(TAG, "notifyToken() throw exception: " + e);
                return false;
            }
        }

        return true;
    }

    /**
     * Get token current value by key.
     *
     * @param key Token key.
     * @return Current value of token(false: canceled, true: completed).
     * @throws IllegalArgumentException If the key of token wasn't be added into manager before.
     */
    public boolean getTokenValue(T key)
    {
        // Non-blocking read. Every enum constant is added at construction, so only a null key
        // reaches this exception.
        if (!mSyncTokenValueMap.containsKey(key))
        {
            throw new IllegalArgumentException("Invalid token key: '" + key + "'");
        }

        return mSyncTokenValueMap.get(key);
    }
}
