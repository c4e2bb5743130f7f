/*
 * Keeps the camera's minimum CPU core count and minimum CPU frequency raised for as long as
 * callers hold lock handles, by holding at most one HtcPMCpuCtrl per kind. Each kind has a list
 * used as a stack: a new lock is appended and applied at once, releasing the previous control
 * first, so only the newest handle's request is in force. Closing a handle routes through
 * unlockCpuCount or unlockCpuFrequency to the component's dependency thread, which removes it and
 * then applies the new top handle or drops to the baseline. Each time a control is acquired, a
 * self-scheduling refresh message is posted if none is pending, and it re-acquires the top handles
 * before the acquire timeout runs out.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICpuController;
import com.htc.camera2.LOG;
import com.htc.lib3.android.os.HtcPMCpuCtrl;

import java.util.LinkedList;

/**
 * Provide CPU control service
 */
final class CpuController extends CameraComponent implements ICpuController
{	
	// Constants
	private static final int MSG_REFRESH_CPU_CONTROL = 10001;
	/**
	 * The refresh runs every 9 seconds, 1 second before the 10-second acquire timeout, so a held
	 * lock is renewed before it lapses.
	 */
	private static final long REFRESH_CPU_Control_INTERVAL = 9000;
	private static final long ACQUIRE_TIMEOUT = 10000;
	
	
	/**
	 * Closeable handle to lock CPU count.
	 */
	final class CpuCountLockHandle extends CloseableHandle
	{
		/**
		 * Requested core count; lockCpuCountInternal rewrites any value other than 1 to 2.
		 */
		public int minCpuCount;
		
		protected CpuCountLockHandle()
		{
			// Closing the handle is what removes its lock; CpuController does not remove it any
			// other way except by clearing the lists in deinitializeOverride.
			super(null);
		}
		
		@Override
		protected void onClose(int flags)
		{
			unlockCpuCount(this, flags);
		}
	}
	
	
	/**
	 * Closeable handle to lock CPU frequency.
	 */
	final class CpuFrequencyLockHandle extends CloseableHandle
	{
		public ICpuController.CpuFrequency minFrequency;
		
		protected CpuFrequencyLockHandle()
		{
			super(null);
		}
		
		@Override
		protected void onClose(int flags)
		{
			unlockCpuFrequency(this, flags);
		}
	}
	
	
	// Private fields
	private HtcPMCpuCtrl m_CpuCountControl;
	private final LinkedList<CpuCountLockHandle> m_CpuCountLockHandles = new LinkedList<CpuCountLockHandle>();
	private HtcPMCpuCtrl m_CpuFrequencyControl;
	private final LinkedList<CpuFrequencyLockHandle> m_CpuFrequencyLockHandles = new LinkedList<CpuFrequencyLockHandle>();
	
	
	/**
	 * Initialize new CpuController instance.
	 * @param cameraActivity Camera activity.
	 */
	CpuController(HTCCamera cameraActivity)
	{
		super("CPU Controller", true, cameraActivity);
	}
	
	
	@Override
	protected void deinitializeOverride()
	{
		// The lists are cleared before the controls are released, so a refresh message still in
		// the queue finds both lists empty and re-acquires nothing.
		this.m_CpuCountLockHandles.clear();
		this.m_CpuFrequencyLockHandles.clear();
		this.releaseCpuCountControl();
		this.releaseCpuFrequencyControl();
		super.deinitializeOverride();
	}
	
	
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_REFRESH_CPU_CONTROL:
			{
				// Only the last handle in each list is re-applied, because it is the one in force;
				// passing false keeps it from being appended a second time.
				if(this.m_CpuCountLockHandles.size() > 0)
					this.lockCpuCountInternal(this.m_CpuCountLockHandles.getLast(), false);
				if(this.m_CpuFrequencyLockHandles.size() > 0)
					this.lockCpuFrequencyInternal(this.m_CpuFrequencyLockHandles.getLast(), false);
				break;
			}
			default:
			{
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	
	/**
	 * Try to lock CPU count.
	 * @param handle Handle.
	 * @param addToList True to add handle to lock list.
	 */
	private void lockCpuCountInternal(CpuCountLockHandle handle, boolean addToList)
	{
		LOG.V(TAG, "lockCpuCountInternal() - Minimum CPU count : ", handle.minCpuCount);

		// add to list
		if(addToList)
			this.m_CpuCountLockHandles.addLast(handle);

		// Any existing control is released before a new one is created, so the component never
		// holds two count controls at once.
		this.releaseCpuCountControl();
		try
		{
			switch(handle.minCpuCount)
			{
				case 1:
				{
					// A minimum of one core needs no control, so none is created and no refresh is
					// scheduled.
					this.setReadOnlyProperty(PROPERTY_MINIMUM_CPU_COUNT, 1);
					break;
				}
				default:
				{
					int minCPUCount = HtcPMCpuCtrl.CPU_NUM_DUAL();
					// Any other request, such as 4 or 0, is coerced to 2 so that the property
					// matches the dual-core minimum that is actually acquired.
					handle.minCpuCount = 2;
					this.m_CpuCountControl = new HtcPMCpuCtrl(this.getCameraActivity(), HtcPMCpuCtrl.FLAG_CPU_MIN_NUM(), minCPUCount, "HTC-Camera");
					this.m_CpuCountControl.acquire(ACQUIRE_TIMEOUT);
					// Only one refresh message is kept in the queue, even when both kinds of lock
					// are active.
					if(!hasMessages(MSG_REFRESH_CPU_CONTROL))
						sendMessage(this, MSG_REFRESH_CPU_CONTROL, REFRESH_CPU_Control_INTERVAL);
					this.setReadOnlyProperty(PROPERTY_MINIMUM_CPU_COUNT, handle.minCpuCount);
					break;
				}
			}
		}
		catch(com.htc.lib0.a e)
		{
			LOG.E(TAG, "lockCpuCountInternal() - Fail to create control", e);
			// On failure the partly created control is dropped and the property goes back to the
			// one-core baseline.
			this.releaseCpuCountControl();
			this.setReadOnlyProperty(PROPERTY_MINIMUM_CPU_COUNT, 1);
		}
	}
	
	
	/**
	 * Try to lock CPU frequency.
	 * @param handle Handle.
	 * @param addToList True to add handle to lock list.
	 */
	private void lockCpuFrequencyInternal(CpuFrequencyLockHandle handle, boolean addToList)
	{
		LOG.V(TAG, "lockCpuFrequencyInternal() - Minimum CPU frequency : ", handle.minFrequency);
		
		// add to list
		if(addToList)
			this.m_CpuFrequencyLockHandles.addLast(handle);
		
		this.releaseCpuFrequencyControl();
		try
		{
			int minCPUFrequency;
			// LOWEST and any other value take the default branch.
			switch(handle.minFrequency)
			{
				case HIGHEST:
				{
					minCPUFrequency = HtcPMCpuCtrl.CPU_FREQ_HIGHEST();
					break;
				}
				case HIGH:
				{
					minCPUFrequency = HtcPMCpuCtrl.CPU_FREQ_HIGH();
					break;
				}
				case MEDIUM:
				{
					minCPUFrequency = HtcPMCpuCtrl.CPU_FREQ_MEDIUM();
					break;
				}
				case LOW:
				{
					minCPUFrequency = HtcPMCpuCtrl.CPU_FREQ_LOW();
					break;
				}
				default:
				{
					minCPUFrequency = HtcPMCpuCtrl.CPU_FREQ_LOWEST();
					break;
				}
			}
			this.m_CpuFrequencyControl = new HtcPMCpuCtrl(this.getCameraActivity(), HtcPMCpuCtrl.FLAG_CPU_MIN_FREQ(), minCPUFrequency, "HTC-Camera");
			this.m_CpuFrequencyControl.acquire(ACQUIRE_TIMEOUT);
			if(!this.hasMessages(MSG_REFRESH_CPU_CONTROL))
				this.sendMessage(this, MSG_REFRESH_CPU_CONTROL, REFRESH_CPU_Control_INTERVAL);
			this.setReadOnlyProperty(PROPERTY_MINIMUM_CPU_FREQUENCY, handle.minFrequency);
		}
		catch(com.htc.lib0.a e)
		{
			LOG.E(TAG, "lockCpuFrequencyInternal() - Fail to create control", e);
			this.releaseCpuFrequencyControl();
			// On failure the property reports LOWEST, the same value used when no frequency lock
			// is held.
			this.setReadOnlyProperty(PROPERTY_MINIMUM_CPU_FREQUENCY, ICpuController.CpuFrequency.LOWEST);
		}
	}
	
	
	/**
	 * Release CPU count controller.
	 */
	private void releaseCpuCountControl()
	{
		if(this.m_CpuCountControl == null)
			return;
		try
		{
			LOG.V(TAG, "releaseCpuCountControl()");
			this.m_CpuCountControl.release();
		}
		catch(com.htc.lib0.a e)
		{
			LOG.E(TAG, "releaseCpuCountControl() - Fail to release control", e);
		}
		// The field is cleared even if release threw, so the same control is never released twice.
		this.m_CpuCountControl = null;
	}
	
	
	/**
	 * Release CPU frequency controller.
	 */
	private void releaseCpuFrequencyControl()
	{
		if(this.m_CpuFrequencyControl == null)
			return;
		try
		{
			LOG.V(TAG, "releaseCpuFrequencyControl()");
			this.m_CpuFrequencyControl.release();
		}
		catch(com.htc.lib0.a e)
		{
			LOG.E(TAG, "releaseCpuFrequencyControl() - Fail to release control", e);
		}
		this.m_CpuFrequencyControl = null;
	}

    final void unlockCpuCount(final Handle handle, final int flags)
	{
		if(handle == null)
		{
			LOG.W(TAG, "unlockCpuCount() - Null handle");
			return;
		}
		// The handle lists are only changed on the dependency thread; calls from other threads are
		// posted with invokeAsync and run later.
		if(this.isDependencyThread())
			this.unlockCpuCountInternal(handle, flags);
		else
		{
			LOG.V(TAG, "unlockCpuCount() - Called from another thread");
			if(!this.invokeAsync(new Runnable() { @Override public void run() { unlockCpuCountInternal(handle, flags); } }))
				LOG.E(TAG, "unlockCpuCount() - Fail to perform cross-thread operation");
		}
	}
	final void unlockCpuCountInternal(Handle handle, int flags)
	{
		LOG.V(TAG, "unlockCpuCountInternal() - Handle : ", handle);

		// get state
		boolean isLastHandle = (this.m_CpuCountLockHandles.size() > 0) && (this.m_CpuCountLockHandles.getLast() == handle);

		// remove handle
		if(!this.m_CpuCountLockHandles.remove(handle))
		{
			LOG.E(TAG, "unlockCpuCountInternal() - Invalid handle");
			return;
		}

		// update minimum CPU count
		if(isLastHandle)
		{
			// With no handles left, the control is released and the property drops to 1; otherwise
			// the next handle down, which is now on top, is applied.
			if(this.m_CpuCountLockHandles.size() == 0)
			{
				this.releaseCpuCountControl();
				this.setReadOnlyProperty(PROPERTY_MINIMUM_CPU_COUNT, 1);
			}
			else
				this.lockCpuCountInternal(this.m_CpuCountLockHandles.getLast(), false);
		}
	}

    final void unlockCpuFrequency(final Handle handle, final int flags)
	{
		if(handle == null)
		{
			LOG.W(TAG, "unlockCpuFrequency() - Null handle");
			return;
		}
		// Same thread routing as unlockCpuCount, so the frequency list is also changed on the
		// dependency thread only.
		if(this.isDependencyThread())
			this.unlockCpuFrequencyInternal(handle, flags);
		else
		{
			LOG.V(TAG, "unlockCpuFrequency() - Called from another thread");
			if(!this.invokeAsync(new Runnable() { @Override public void run() { unlockCpuFrequencyInternal(handle, flags); } }))
				LOG.E(TAG, "unlockCpuFrequency() - Fail to perform cross-thread operation");
		}
	}
	final void unlockCpuFrequencyInternal(Handle handle, int flags)
	{
		LOG.V(TAG, "unlockCpuFrequencyInternal() - Handle : ", handle);

		// get state
		boolean isLastHandle = (this.m_CpuFrequencyLockHandles.size() > 0) && (this.m_CpuFrequencyLockHandles.getLast() == handle);

		// remove handle
		if(!this.m_CpuFrequencyLockHandles.remove(handle))
		{
			LOG.E(TAG, "unlockCpuFrequencyInternal() - Invalid handle");
			return;
		}

		// update minimum CPU frequency
		if(isLastHandle)
		{
			if(this.m_CpuFrequencyLockHandles.size() == 0)
			{
				this.releaseCpuFrequencyControl();
				this.setReadOnlyProperty(PROPERTY_MINIMUM_CPU_FREQUENCY, ICpuController.CpuFrequency.LOWEST);
			}
			else
				this.lockCpuFrequencyInternal(this.m_CpuFrequencyLockHandles.getLast(), false);
		}
	}
}
