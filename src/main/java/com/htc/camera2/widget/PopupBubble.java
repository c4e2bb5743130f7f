package com.htc.camera2.widget;

import com.htc.lib1.cc.widget.PopupBubbleWindow;

/**
 * PopupBubble is the UI of guides or trainings for user.
 */
public final class PopupBubble {
	/** The m_ window. */
	private PopupBubbleWindow m_Window;

	/**
	 * Close.
	 */
	public void close() {
		// Does nothing when no window is set or it is not showing.
		if (m_Window != null) {
			if (m_Window.isShowing()) {
				m_Window.setContentView(null);
				m_Window.dismiss();
			}
		}
	}
}
