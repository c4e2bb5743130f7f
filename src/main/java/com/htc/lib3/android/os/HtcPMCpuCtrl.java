/*
 * Wraps a CPU performance control that is reached only through reflection on
 * android.os.PowerManager. The static initializer resolves the CPU constant fields once, and only
 * when getHDKBaseVersion() is positive; it also caches the five frequency levels in flagsArray.
 * The static accessors read those fields and throw a when a field was not resolved. The
 * constructor checks flags and number against those constants and then obtains the underlying
 * object from newHtcCpuCtrl on the power service. acquire and release forward to that object
 * through methods that are looked up once and then cached.
 */
package com.htc.lib3.android.os;

import android.content.Context;

import com.htc.lib0.HDKLib0Util;
import com.htc.lib0.a;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HtcPMCpuCtrl
{
	/**
	 * Stays null when getHDKBaseVersion() is not positive or the class lookup fails, which makes
	 * every accessor throw a.
	 */
	private static Class sHtcPM = null;
    private static Field sCPU_MIN_FREQ = null;
    private static Field sCPU_MIN_NUM = null;
    private static Field sCPU_FREQ_LOWEST = null;
    private static Field sCPU_FREQ_LOW = null;
    private static Field sCPU_FREQ_MEDIUM = null;
    private static Field sCPU_FREQ_HIGH = null;
    private static Field sCPU_FREQ_HIGHEST = null;
    private static Field sCPU_NUM_DUAL = null;

    /**
     * Shared by all instances: each is resolved on first use against the runtime class of the
     * object at hand, and later instances reuse it.
     */
    private static Method sMethod_newHtcCpuCtrl = null;
    private static Method sMethod_acquire_long = null;
    private static Method sMethod_release = null;
    private static Method sMethod_isHeld = null;
    
    /**
     * Each reflection failure is printed and swallowed, so fields resolved before the failing step
     * stay set and later ones stay null. For example, a missing CPU_FREQ_HIGH leaves CPU_NUM_DUAL
     * null and flagsArray at five zeros.
     */
    private static void init(){
    	// Allocated before the version check, so isValidFlags always has an array to scan, holding
    	// zeros when nothing was read.
    	flagsArray = new int[5];
    	try {
    		if(HDKLib0Util.getHDKBaseVersion()>0)
    		{
    			sHtcPM = Class.forName("android.os.PowerManager");
    	        sCPU_MIN_FREQ = sHtcPM.getDeclaredField("CPU_MIN_FREQ");
    	        sCPU_MIN_NUM = sHtcPM.getDeclaredField("CPU_MIN_NUM");
    	        sCPU_FREQ_LOWEST = sHtcPM.getDeclaredField("CPU_FREQ_LOWEST");
    	        sCPU_FREQ_LOW = sHtcPM.getDeclaredField("CPU_FREQ_LOW");
    	        sCPU_FREQ_MEDIUM = sHtcPM.getDeclaredField("CPU_FREQ_MEDIUM");
    	        sCPU_FREQ_HIGH = sHtcPM.getDeclaredField("CPU_FREQ_HIGH");
    	        sCPU_FREQ_HIGHEST = sHtcPM.getDeclaredField("CPU_FREQ_HIGHEST");
    	        sCPU_NUM_DUAL = sHtcPM.getDeclaredField("CPU_NUM_DUAL");
    	        
    	        // For a static field getInt ignores its object argument; a non-static field would
    	        // throw IllegalArgumentException, which the catch below swallows. Indices 0 to 4
    	        // go from the lowest to the highest level.
    	        flagsArray[0] = sCPU_FREQ_LOWEST.getInt(sHtcPM);
    	        flagsArray[1] = sCPU_FREQ_LOW.getInt(sHtcPM);
    	        flagsArray[2] = sCPU_FREQ_MEDIUM.getInt(sHtcPM);
    	        flagsArray[3] = sCPU_FREQ_HIGH.getInt(sHtcPM);
    	        flagsArray[4] = sCPU_FREQ_HIGHEST.getInt(sHtcPM);    	    
    		}   		
    	} catch (NoSuchFieldException ex) {
            ex.printStackTrace();
    	} catch (ClassNotFoundException ex) {
    		ex.printStackTrace();
    	}   catch (IllegalArgumentException ex) {
    		ex.printStackTrace();
    	} catch (IllegalAccessException ex) {
    		ex.printStackTrace();
    	}
    	
    }
    static {
    	// Must come after the declarations that initialize fields to null. Static initializers run
    	// in text order, so those would otherwise overwrite what init stored.
    	init();
    }
    
    /**
     * Reads the field again on each call instead of caching the int. The accessors below follow
     * the same pattern.
     */
    public static int FLAG_CPU_MIN_FREQ() throws a{
    	if(sCPU_MIN_FREQ == null || sHtcPM == null)
    		throw new a();
    	try {
    		return sCPU_MIN_FREQ.getInt(sHtcPM);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	}
	}

    public static int FLAG_CPU_MIN_NUM() throws a{
    	if(sCPU_MIN_NUM == null || sHtcPM == null)
    		throw new a();
    	try {
    		return sCPU_MIN_NUM.getInt(sHtcPM);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	}
    }
    
    public static int CPU_FREQ_LOWEST() throws a{
    	if(sCPU_FREQ_LOWEST == null || sHtcPM == null)
    		throw new a();
    	try {
    		return sCPU_FREQ_LOWEST.getInt(sHtcPM);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	}
    }
    
    public static int CPU_FREQ_LOW() throws a{
    	if(sCPU_FREQ_LOW == null || sHtcPM == null)
    		throw new a();
    	try {
    		return sCPU_FREQ_LOW.getInt(sHtcPM);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	}
    }
    
    public static int CPU_FREQ_MEDIUM() throws a{
    	if(sCPU_FREQ_MEDIUM == null || sHtcPM == null)
    		throw new a();
    	try {
    		return sCPU_FREQ_MEDIUM.getInt(sHtcPM);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	}
    	
    }

    public static int CPU_FREQ_HIGH() throws a{
    	if(sCPU_FREQ_HIGH == null || sHtcPM == null)
    		throw new a();
    	try {
    		return sCPU_FREQ_HIGH.getInt(sHtcPM);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	}
    }
    
    public static int CPU_FREQ_HIGHEST() throws a{
    	if(sCPU_FREQ_HIGHEST == null || sHtcPM == null)
    		throw new a();
    	try {
    		return sCPU_FREQ_HIGHEST.getInt(sHtcPM);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	}
    }
    
    public static int CPU_NUM_DUAL() throws a{
    	if(sCPU_NUM_DUAL == null || sHtcPM == null)
    		throw new a();
    	try {
    		return sCPU_NUM_DUAL.getInt(sHtcPM);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	}
    }
    
    
    
    
    
    private static int[] flagsArray;
    
    /**
     * Linear scan of the cached levels that stops at the first match. When init filled nothing,
     * only 0 matches.
     */
    private boolean isValidFlags(int flag){
    	boolean isHit = false;
    	
    	for(int f: flagsArray){
    		if(flag == f){
    			isHit = true;
    			break;
    		}
    	}
    	
    	return isHit;
    }
    
    /**
     * Each flag accessor throws a if its constant was not resolved, before any argument check. If
     * FLAG_CPU_MIN_FREQ() were 1, flags 3 gives 3 & 1 == 1 and takes the frequency branch even
     * when the minimum-number bits are also set. Flags with neither bit pattern always fail.
     */
    public HtcPMCpuCtrl(Context context, int flags, int number, String name) throws a{
    	Object pm = context.getSystemService(Context.POWER_SERVICE);
    	
    	// A minimum-frequency request needs a known frequency level, a minimum-number request the dual-core count
    	if(((FLAG_CPU_MIN_FREQ() & flags) == FLAG_CPU_MIN_FREQ())? 
    		!isValidFlags(number):
    		(((FLAG_CPU_MIN_NUM() & flags) == FLAG_CPU_MIN_NUM())?
    		number != CPU_NUM_DUAL():
    		true))
    	{
    		throw new IllegalArgumentException();
    	} else {
    		// Autoboxed to Integer; Method.invoke unboxes them to match the int parameters.
    		Object [] parameters = {flags, number, name};
	    	try {
	    		// Resolved on the runtime class of the service object, because the method is not
	    		// part of the compiled-against type.
	    		if(sMethod_newHtcCpuCtrl == null)
					sMethod_newHtcCpuCtrl = pm.getClass().getMethod("newHtcCpuCtrl", int.class, int.class, java.lang.String.class);
				mHtcCpuCtrl = sMethod_newHtcCpuCtrl.invoke(pm, parameters);
	    	} catch (IllegalAccessException e) {
				throw new a("Method Invoke failed with IllegalAccessException");
	    	} catch (IllegalArgumentException e) {
				throw new a("Method Invoke failed with IllegalArgumentException");
	    	} catch (InvocationTargetException e) {
				throw new a("Method Invoke failed with InvocationTargetException");
			} catch (NoSuchMethodException e) {
				throw new a();
			}
			// A null result is rejected here, so a constructed instance always holds a non-null
			// control.
			if(mHtcCpuCtrl == null)
				throw new a();
    	}
	}
	
	/**
	 * Example: 600000 passes the check and 600001 throws IllegalArgumentException. Negative values
	 * are not checked here.
	 */
	public void acquire (long timeout)throws a{
    	if(mHtcCpuCtrl == null)
    		throw new a();
    	if(timeout > 600*1000){
    		throw new IllegalArgumentException("timout should be smaller than 60 seconds.");
    	}
    	try {
    		if(sMethod_acquire_long == null)
    			sMethod_acquire_long = mHtcCpuCtrl.getClass().getMethod("acquire", long.class);
    		sMethod_acquire_long.invoke(mHtcCpuCtrl, timeout);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	} catch (InvocationTargetException e) {
    		throw new a("Method Invoke failed with InvocationTargetException");
		} catch (NoSuchMethodException e) {
    		throw new a();
		}
    }

	/**
	 * Must follow a successful construction; the wrapped object decides what happens without a
	 * prior acquire.
	 */
	public void release ()throws a{
    	if(mHtcCpuCtrl == null)
    		throw new a();
    	try {
    		if(sMethod_release == null)
    			sMethod_release = mHtcCpuCtrl.getClass().getMethod("release", null);
    		// A null argument array is treated as empty for a no-argument method.
    		sMethod_release.invoke(mHtcCpuCtrl, null);
    	} catch (IllegalAccessException e) {
    		throw new a("Method Invoke failed with IllegalAccessException");
    	} catch (IllegalArgumentException e) {
    		throw new a("Method Invoke failed with IllegalArgumentException");
    	} catch (InvocationTargetException e) {
    		throw new a("Method Invoke failed with InvocationTargetException");
		} catch (NoSuchMethodException e) {
    		throw new a();
		}
    }

    /**
     * Set only by the constructor, which throws rather than leave it null.
     */
    private Object mHtcCpuCtrl;
}
