package com.htc.camera2;

import android.os.Handler;
import android.os.Message;

/**
 * Help class check and send message.
 */
public class MessageHandler
{
    /**
     * Returns true if the message queue contains the specified message type.
     * 
     * @param handler Target handler.
     * @param what MessageType
     * @return boolean Returns true if the message queue contains the message type from param what.
     */
    public static boolean hasMessages(Handler handler, int what)
    {
        // With a null handler this logs an error and returns false. A caller cannot tell that
        // apart from an empty queue.
        boolean result = false;
        if (null == handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            result = handler.hasMessages(what);
        }
        return result;
    }
        
    /**
     * Remove any pending messages with the specified type from the message queue.
     * 
     * @param handler Target handler.
     * @param what MessageType
     */
    public static void removeMessages(Handler handler, int what)
    {
        // Each helper logs and does nothing when the handler is null, instead of throwing.
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            handler.removeMessages(what);
        }
    }
    
    /**
     * Remove any pending posts of the callback that are in the message queue.
     * 
     * @param handler Target handler.
     * @param callback The runnable calls removeCallbacks
     */
    public static void removeCallbacks(Handler handler, Runnable callback)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else if (null ==  callback)
        {
            // A null callback is logged and nothing is removed.
            LOG.E("MessageHandler", "callback = null");
        }
        else
        {
            handler.removeCallbacks(callback);
        }
    }

    /**
     * Send empty message to the message queue.
     * 
     * @param handler Target handler.
     * @param what MessageType
     */
    public static void sendEmptyMessage(Handler handler, int what)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            handler.sendEmptyMessage(what);
        }
    }
    
    /**
     * Send an empty message to the message queue at a certain time with delay millis.
     * 
     * @param handler Target handler.
     * @param what MessageType
     * @param millis delay time
     */
    public static void sendEmptyMessageDelayed(Handler handler, int what, long millis)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            handler.sendEmptyMessageDelayed(what, millis);
        }
    }

    /**
     * Send an empty message to the message queue with a unique message's type in the message queue.
     * 
     * @param handler Target handler.
     * @param what The unique message's type that will be removed from the message queue.
     */
    public static void sendUniqueEmptyMessage(Handler handler, int what)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            // Removing before sending leaves at most one pending message of this type. Any earlier
            // pending one is dropped, including delayed ones.
            handler.removeMessages(what);
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Send an empty message to the message queue, at a certain time with a unique message's type
     * in the message queue. 
     * 
     * @param handler Target handler.
     * @param what The unique message's type.
     * @param delayMs The duration of delay time in millisecond.
     */
    public static void sendUniqueEmptyMessageDelayed(Handler handler, int what, long delayMs)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            // Repeated calls push delivery back. Calls at 0 ms and 300 ms with a 500 ms delay
            // deliver once, at 800 ms.
            handler.removeMessages(what);
            handler.sendEmptyMessageDelayed(what, delayMs);
        }
    }
    
    /**
     * Obtain a message with the message type and send it to the handler.
     * 
     * @param handler Target handler.
     * @param what Message type
     * @param arg1 The first additional integer arguments.
     * @param arg2 The second additional integer arguments.
     * @param obj The additional arguments for the message.
     */
    public static void sendObtainMessage(Handler handler, int what, int arg1, int arg2, Object obj)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            // Obtaining with the handler sets it as the target, which sendToTarget needs.
            Message msg = Message.obtain(handler, what, arg1, arg2, obj);
            msg.sendToTarget();
        }
    }

    /**
     * Send a message to the message queue, at a certain time. 
     * 
     * @param handler Target handler.
     * @param what Message type.
     * @param arg1 The first additional integer arguments.
     * @param arg2 The second additional integer arguments.
     * @param obj The additional arguments for the message.
     * @param delayMs The duration of delay time in millisecond.
     */
    public static void sendObtainMessageDelayed(Handler handler,
            int what, int arg1, int arg2, Object obj, long delayMs)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            Message msg = Message.obtain(handler, what, arg1, arg2, obj);
            handler.sendMessageDelayed(msg, delayMs);
        }
    }
    
    /**
     * Send an message to the message queue with a unique message's type in the message queue.
     * 
     * @param handler Target handler.
     * @param what Message type.
     * @param arg1 The first additional integer arguments.
     * @param arg2 The second additional integer arguments.
     * @param obj The additional arguments for the message.
     */
    public static void sendUniqueObtainMessage(Handler handler, int what, int arg1, int arg2, Object obj)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            // The message is obtained before removeMessages but not yet queued, so the removal
            // cannot drop it. Sending first would remove the new message too.
            Message msg = Message.obtain(handler, what, arg1, arg2, obj);
            handler.removeMessages(what);
            msg.sendToTarget();
        }
    }
    
    /**
     * Send a message to the message queue, at a certain time with a unique message's type
     * in the message queue. 
     * 
     * @param handler Target handler.
     * @param what The unique message's type.
     * @param arg1 The first additional integer arguments.
     * @param arg2 The second additional integer arguments.
     * @param obj The additional arguments for the message
     * @param delayMs The duration of delay time in millisecond.
     */
    public static void sendUniqueObtainMessageDelayed(Handler handler,
            int what, int arg1, int arg2, Object obj, long delayMs)
    {
        if (null ==  handler)
        {
            LOG.E("MessageHandler", "handler = null");
        }
        else
        {
            Message msg = Message.obtain(handler, what, arg1, arg2, obj);
            // Same order as above: remove the queued messages, then enqueue the new one.
            handler.removeMessages(what);
            handler.sendMessageDelayed(msg, delayMs);
        }
    }
}
