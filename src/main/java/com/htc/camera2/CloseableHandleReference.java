/*
 * Wraps a possibly null CloseableHandle in an immutable holder. closeHandle closes it through
 * CloseableHandle.close with the given flag, 0 by default, and returns the shared EMPTY reference,
 * whose handle is null.
 */
package com.htc.camera2;

@Deprecated
public final class CloseableHandleReference {

	public static final CloseableHandleReference EMPTY = new CloseableHandleReference((CloseableHandle)null);

	public final CloseableHandle handle;

	public CloseableHandleReference(CloseableHandle p_Handle)
	{
		this.handle = p_Handle;
	}

	public CloseableHandleReference closeHandle()
	{
		return this.closeHandle(0);
	}
	public CloseableHandleReference closeHandle(int p_Flag)
	{
		if (this.handle != null)
		{
			CloseableHandle.close(this.handle, p_Flag);
		}
		return EMPTY;
	}

	@Override
	public String toString() {
		return (handle != null ? "[REF]" + handle.toString() : "[REF]null");
	}
}
