/*
 * Blocks the capture UI by counting outstanding handles. isCaptureUIBlocked is true while at least
 * one handle exists and is bound to the activity's own property. Flag bit 1 makes a block "hard":
 * it can be created while the activity is paused and survives the release that runs on pause.
 * Blocks without that bit are "soft" and are dropped by releaseSoftBlocks. Blocking and unblocking
 * both run threadAccessCheck and need the component to be running.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureUIBlockManager;
import com.htc.camera2.LOG;
import com.htc.camera2.property.Property;
import com.htc.camera2.trigger.Trigger;

import java.util.ArrayList;

/**
 * Capture-UI block manager class.
 */
class CaptureUIBlockManager extends UIComponent implements ICaptureUIBlockManager
{
	
	// Handle of blocking UI
	private final class BlockHandle extends Handle
	{
		/**
		 * Flags
		 */
		public final int flags;
		/**
		 * Initialize BlockHandle instance
		 * @param name Name.
		 * @param flags Flags.
		 */
		public BlockHandle(String name, int flags)
		{
			super(name);
			// releaseSoftBlocks and blockCaptureUI read only bit 1 of these flags.
			this.flags = flags;
		}
	}
	
	
	// Private members
	private final ArrayList<BlockHandle> m_Handles = new ArrayList<>();
	
	
	/**
	 * Whether Capture UI has been blocked or not.
	 */
	private final Property<Boolean> isCaptureUIBlocked;
	
	
	// Constructor
	CaptureUIBlockManager(HTCCamera cameraActivity)
	{
		super("Capture-UI Block Manager", true, cameraActivity, 0);
		this.disableFakeUIRotation();
		this.disableUIRotationChangeNotification();
		this.isCaptureUIBlocked = Property.create("CaptureUIBlockManager.IsCaptureUIBlocked", 2, this, false);
		this.isCaptureUIBlocked.enableLogs(4);
		this.initialize();
	}
	
	
	// Block capture UI temporarily
	// (flag bit 1 keeps the block alive while the activity is paused)
	@Override
	public Handle blockCaptureUI(String name, int flags)
	{
		LOG.V(TAG, "blockCaptureUI('", name, "', ", flags, ")");
		BlockHandle handle = null;
		this.threadAccessCheck();
		if(!this.isRunning())
		{
			LOG.E(TAG, "blockCaptureUI() - Component is not running");
			// Returns null here, and unblockCaptureUI turns a null handle into a logged false
			// result.
			return handle;
		}
		if(this.getCameraActivity().isActivityPaused.getValue())
		{
			// While paused, flags 0 returns null and adds no block; flags 1 adds the block and
			// only logs a warning.
			if((flags & 1) == 0)
				return handle;
			LOG.W(TAG, "blockCaptureUI() - Block capture UI after pausing activity");
		}
		handle = new BlockHandle(name, flags);
		m_Handles.add(handle);
		LOG.V(TAG, "blockCaptureUI() - New handle ID : ", handle.hashCode());
		LOG.V(TAG, "blockCaptureUI() - Handle count : ", m_Handles.size());
		// The property is set only when the count goes from 0 to 1; a second block leaves it
		// already true.
		if(m_Handles.size() == 1)
			this.isCaptureUIBlocked.setValue(this, true);
		return handle;
	}
	
	
	// Clean up
	@Override
	protected void deinitializeOverride()
	{
		// Forced to false on cleanup whatever the handle count is.
		this.isCaptureUIBlocked.setValue(this, false);
		Property.destroyAllProperties(this);
		super.deinitializeOverride();
	}
	
	
	// Initialize
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		HTCCamera cameraActivity = this.getCameraActivity();
		
		// bind properties
		cameraActivity.bindProperties(this.isCaptureUIBlocked, cameraActivity.isCaptureUIBlocked);
		
		// create legacy triggers
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
		{
			@Override
			protected void onEnter()
			{
				// The pause trigger posts the release through invokeAsync rather than running it
				// inside the trigger callback.
				invokeAsync(mReleaseBlocksRunnable);
			}
		});
	}
	
	
	// Release all soft blocks
	private final Runnable mReleaseBlocksRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			releaseSoftBlocks();
		}
	};
	private void releaseSoftBlocks()
	{
		LOG.V(TAG, "releaseSoftBlocks()");
		BlockHandle handle;
		// Walks backwards so removing index i does not shift entries still to be visited. For
		// example, [A(flags 0), B(flags 1), C(flags 0)] removes C and then A, leaving B, so the
		// property stays true.
		for(int i = m_Handles.size() - 1 ; i >= 0 ; --i)
		{
			handle = m_Handles.get(i);
			if((handle.flags & 1) == 0)
			{
				LOG.V(TAG, "releaseSoftBlocks() - Release block '", handle.name, "'[", handle.hashCode(), "]");
				m_Handles.remove(i);
			}
			else
				LOG.W(TAG, "releaseSoftBlocks() - Block '" + handle.name + "'[" + handle.hashCode() + "] is still active");
		}
		LOG.V(TAG, "releaseSoftBlocks() - Handle count : ", m_Handles.size());
		if(m_Handles.size() == 0)
			this.isCaptureUIBlocked.setValue(this, false);
	}
	
	
	// Unblock capture UI which blocked before.
	@Override
	public boolean unblockCaptureUI(Handle handle)
	{
		if(handle == null)
		{
			LOG.W(TAG, "unblockCaptureUI() - Null handle");
			return false;
		}
		// Handles of other Handle types are rejected before the thread check.
		if(!(handle instanceof BlockHandle))
		{
			LOG.W(TAG, "unblockCaptureUI() - Invalid handle");
			return false;
		}
		this.threadAccessCheck();
		if(!this.isRunning())
		{
			LOG.E(TAG, "unblockCaptureUI() - Component is not running");
			return false;
		}
		LOG.V(TAG, "unblockCaptureUI('", handle.name, "'[", handle.hashCode(), "])");
		// Removing a handle that is already gone fails, so unblocking the same handle twice
		// returns false the second time.
		if(!m_Handles.remove((BlockHandle)handle))
		{
			LOG.W(TAG, "unblockCaptureUI() - Invalid handle");
			return false;
		}
		LOG.V(TAG, "unblockCaptureUI() - Handle count : ", m_Handles.size());
		// Mirrors blockCaptureUI: the property clears only when the last handle goes.
		if(m_Handles.size() == 0)
			this.isCaptureUIBlocked.setValue(this, false);
		return true;
	}
}
