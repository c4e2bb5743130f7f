package com.htc.camera2.actionscreen;

/// <summary>
/// Get closing reason of action screen.
/// </summary>
public enum ActionScreenCloseReason
{
	/// <summary>
	/// Unknown.
	/// </summary>
	Unknown,
	/// <summary>
	/// Automatic closing.
	/// </summary>
	AutoClose,
	/// <summary>
	/// Cancel of action screen for capture.
	/// </summary>
	Capture,
	/// <summary>
	/// Cancel of action screen since the captured file has been deleted.
	/// </summary>
	DeleteMedia,
}
