package com.htc.camera2;

import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/**
 * Provider for controlling CPU state.
 */
public interface ICpuController extends IComponent
{
	/**
	 * Represents the frequency of CPU.
	 */
	public static enum CpuFrequency
	{
		/**
		 * Lowest frequency of the range that CPU support.
		 */
		LOWEST,
		
		/**
		 * Low frequency.
		 */
		LOW,
		
		/**
		 * Medium frequency.
		 */
		MEDIUM,
		
		/**
		 * High frequency.
		 */
		HIGH,
		
		/**
		 * Highest frequency of the range that CPU support.
		 */
		HIGHEST,
	}

	/**
	 * Property to check or set count of minimum CPU cores.
	 * Default value is 1.
	 */
	public static final PropertyKey<Integer> PROPERTY_MINIMUM_CPU_COUNT = new PropertyKey<Integer>("MinimumCpuCount", Integer.class, ICpuController.class, 1);
	
	/**
	 * Property to check or set minimum CPU frequency.
	 * Default value is lowest frequency.
	 */
	public static final PropertyKey<CpuFrequency> PROPERTY_MINIMUM_CPU_FREQUENCY = new PropertyKey<CpuFrequency>("MinimumCpuFrequency", CpuFrequency.class, ICpuController.class, CpuFrequency.LOWEST); 
}
