/*
 * Event data naming the preference that the event refers to.
 */
package com.htc.camera2;

import com.htc.camera2.base.EventArgs;

public class PreferenceEventArgs extends EventArgs {

	public PreferenceEventArgs(String prefName) {
		this.preferenceName = prefName;
	}
	
	final public String preferenceName;
}
