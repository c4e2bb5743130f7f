/*
 * Pins a direct buffer or a primitive array so that native code can reach it at a fixed address.
 * The constructor reduces an array-backed buffer to its backing array and records a type code.
 * getObjectAddress pins on its first call and caches the address. commit and release pass the
 * object, its type code and that address to native code, and release then drops the object. After
 * release, commit and getObjectAddress throw, and finalize calls release in case the caller never
 * did.
 */
package com.htc.camera2;

import com.htc.camera2.debug.Debugger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Class to pin an object in native layer and prevent GC from collecting it.
 *  Supported object types:<br>
 * <ul>
 *    <li>Direct buffers
 *    <li>Byte, short, int, long, float and double buffers backed by arrays
 *    <li>byte[], short[], int[], long[], float[], double[]
 * </ul>
 * 
 */
public final class PinnedObject<T>
{
    /**
     * Type codes handed to the native methods so that they know how to read the object.
     */
    private static final int OBJECT_TYPE_BUFFER = 1;
    private static final int OBJECT_TYPE_BYTE_ARRAY = 2;
    private static final int OBJECT_TYPE_DOUBLE_ARRAY = 7;
    private static final int OBJECT_TYPE_FLOAT_ARRAY = 6;
    private static final int OBJECT_TYPE_INT_ARRAY = 4;
    private static final int OBJECT_TYPE_LONG_ARRAY = 5;
    private static final int OBJECT_TYPE_SHORT_ARRAY = 3;
    
    /**
     * Zero means not pinned yet. getObjectAddress sets it and release resets it.
     */
    private long m_ObjectAddress;
    /**
     * Stays zero until the constructor classifies the object. The second check runs only while it
     * is zero, so a direct buffer keeps the buffer code.
     */
    private int m_ObjectType;
    /**
     * Becomes null after release. commit and getObjectAddress check it before doing anything.
     */
    private T m_Object;
    
    
    /**
     * Constructor.
     * 
     * @param obj Object to be pinned. 
     */
    public PinnedObject(T obj)
    {
        // check if input object is wrapping pinnable array
        Object canonicalObject = obj;
        if (canonicalObject instanceof Buffer)
        {
            // A direct buffer is kept as it is. A non-direct one is replaced by its backing array,
            // so the array is what gets pinned.
            if (((Buffer)canonicalObject).isDirect())
            {
                m_ObjectType = OBJECT_TYPE_BUFFER;
            }
            else if (canonicalObject instanceof ByteBuffer)
            {
                // array() throws if the buffer is read-only or has no accessible backing array.
                canonicalObject = ((ByteBuffer)canonicalObject).array();
            }
            else if (canonicalObject instanceof ShortBuffer)
            {
                canonicalObject = ((ShortBuffer)canonicalObject).array();
            }
            else if (canonicalObject instanceof IntBuffer)
            {
                canonicalObject = ((IntBuffer)canonicalObject).array();
            }
            else if (canonicalObject instanceof LongBuffer)
            {
                canonicalObject = ((LongBuffer)canonicalObject).array();
            }
            else if (canonicalObject instanceof FloatBuffer)
            {
                canonicalObject = ((FloatBuffer)canonicalObject).array();
            }
            else if (canonicalObject instanceof DoubleBuffer)
            {
                canonicalObject = ((DoubleBuffer)canonicalObject).array();
            }
            else
            {
                // Other non-direct Buffer subclasses, such as CharBuffer, are rejected.
                throw new IllegalArgumentException();
            }
        }
        
        // check object type
        if (m_ObjectType == 0)
        {
            if (canonicalObject instanceof byte[])
            {
                m_ObjectType = OBJECT_TYPE_BYTE_ARRAY;
            }
            else if (canonicalObject instanceof short[])
            {
                m_ObjectType = OBJECT_TYPE_SHORT_ARRAY;
            }
            else if (canonicalObject instanceof int[])
            {
                m_ObjectType = OBJECT_TYPE_INT_ARRAY;
            }
            else if (canonicalObject instanceof long[])
            {
                m_ObjectType = OBJECT_TYPE_LONG_ARRAY;
            }
            else if (canonicalObject instanceof float[])
            {
                m_ObjectType = OBJECT_TYPE_FLOAT_ARRAY;
            }
            else if (canonicalObject instanceof double[])
            {
                m_ObjectType = OBJECT_TYPE_DOUBLE_ARRAY;
            }
            else
            {
                // instanceof is false for null, so a null argument falls through to here and gets
                // its own log before the exception.
                if (canonicalObject == null)
                {
                    Debugger.printArgumentNullLog("obj");
                    throw new IllegalArgumentException();
                }
                throw new IllegalArgumentException("Unsupported object type");
            }
        }
        
        // save object
        m_Object = (T)canonicalObject;
    }
    
    
    /**
     * Commit modifications to object in native layer.
     */
    public final void commit()
    {
        if (m_Object == null)
        {
            throw new IllegalAccessError("Object is released");
        }
        // A zero address means nothing was pinned, so there is nothing to commit.
        if (m_ObjectAddress != 0)
        {
            commit(m_Object, m_ObjectType, m_ObjectAddress);
        }
    }
    
    
    /**
     * Releases the pinned object when collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        this.release();
        super.finalize();
    }
    
    
    /**
     * Get address of pinned object in native layer.
     * @return Address of pinned object in native layer.
     */
    public final long getObjectAddress()
    {
        if (m_Object == null)
        {
            throw new IllegalAccessError("Object is released");
        }
        // The first call pins the object and stores the address. Later calls return the stored
        // value without going back to native code.
        if (m_ObjectAddress == 0)
        {
            m_ObjectAddress = getObjectAddress(m_Object, m_ObjectType);
        }
        return m_ObjectAddress;
    }
    
    
    /**
     * Release pinned object.
     */
    public final void release()
    {
        if (m_Object != null)
        {
            if (m_ObjectAddress != 0)
            {
                release(m_Object, m_ObjectType, m_ObjectAddress);
                // Clearing the address ensures that native release runs at most once for this pin.
                m_ObjectAddress = 0;
            }
            // From here on, commit and getObjectAddress throw IllegalAccessError, and further
            // release or finalize calls do nothing.
            m_Object = null;
        }
    }
    
    /**
     * Native counterparts. Each takes the object and its type code, and commit and release also
     * take the cached address.
     */
    private native void commit(T object, int objectType, long objectAddress);
    private native long getObjectAddress(Object object, int objectType);
    private native void release(T object, int objectType, long objectAddress);
}
