package com.htc.camera2;

import com.htc.camera2.debug.Debugger;

/**
 * Grant/revoke token for other low-level functionality, in order to make sure the functionality interacting with these components in runtime environment.
 */
public final class CameraToken
{
	//
	// FIELDS
	//

	/**
	 * Current issued token.
	 */
	private static volatile Object m_CurrentToken;


	//
	// PUBLIC METHODS
	//

	/**
	 * Get camera token allow caller to interact with camera related components.
	 * @return Token object if successful; <code>null</code> if token was already granted.
	 */
	public static synchronized Object getToken()
	{
        Object token;
		// Only one token can be outstanding; later callers get null until the holder releases it.
		if (m_CurrentToken == null)
		{
			m_CurrentToken = token = new Object();
		}
		else
			token = null;
		return token;
	}


	/**
	 * Release camera token, this will make camera component unable to interact caller in runtime environment.
	 * @param token Camera token. 
	 */
	public static synchronized void releaseToken(Object token)
	{
		// A token other than the current one is ignored, so a stale holder cannot release a newer
		// grant.
		if (token == null)
			Debugger.printArgumentNullLog("token");
		else if (token == m_CurrentToken)
			m_CurrentToken = null;
		return;
	}
}
