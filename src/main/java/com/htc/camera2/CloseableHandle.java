/*
 * Gives a named handle a one-shot close. A validity flag starts true, and the first close through
 * any close method clears it and runs the subclass's onClose hook with the flag; later closes do
 * nothing. Every close returns the shared INVALID handle, so a caller can overwrite its reference
 * in one step.
 */
package com.htc.camera2;

public abstract class CloseableHandle extends Handle {

	public static final CloseableHandle INVALID = new InvalidHandle();

	protected CloseableHandle(final String p_Name)
	{
		super(p_Name);
	}

	private boolean m_IsValid = true;

	@Deprecated
	public final CloseableHandle close() {
		return this.close(0);
	}
	@Deprecated
	public final CloseableHandle close(int p_Flag) {
		if (m_IsValid) {
			m_IsValid = false;
			this.onClose(p_Flag);
		}
		return INVALID;
	}
	public static CloseableHandle close(CloseableHandle p_Handle) {
		return close(p_Handle, 0);
	}
	public static CloseableHandle close(CloseableHandle p_Handle, int p_Flag) {
		if (p_Handle != null && p_Handle.m_IsValid) {
			p_Handle.m_IsValid = false;
			p_Handle.onClose(p_Flag);
		}
		return INVALID;
	}
	public static boolean isValid(CloseableHandle p_Handle) {
		return (p_Handle != null && p_Handle.m_IsValid);
	}
	public static boolean isValid(Handle p_Handle) {
		return (p_Handle != null && p_Handle instanceof CloseableHandle && ((CloseableHandle)p_Handle).m_IsValid);
	}

	protected abstract void onClose(int p_Flag);


	// Class implementation
	private final static class InvalidHandle extends CloseableHandle
	{
		public InvalidHandle()
		{
			super("Invalid");
			// Closing itself in the constructor means INVALID reports invalid from the start.
			close(this);
		}
		@Override
		protected void onClose(int p_Flag)
		{
		}
	}
}
