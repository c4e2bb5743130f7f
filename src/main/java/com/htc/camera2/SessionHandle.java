package com.htc.camera2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handle of session.
 */
public class SessionHandle extends Handle
{
	/// CONSTANTS ///

	// Format of date-time.
    private static final DateFormat m_DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");


    /// PUBLIC CONSTRUCTOR ///

    /**
     * Initialize new SessionHandle instance.
     */
    public SessionHandle() 
    { 
		this("Session"); 
	}

    /**
     * Initialize new SessionHandle instance.
     * @param prefix Prefix of session name.
     */
    public SessionHandle(String prefix) 
    { 
		this(prefix, System.currentTimeMillis()); 
	}

    // Initialize new SessionHandle instance with given creation time.
    private SessionHandle(String prefix, long time) 
    { 
    	// The name joins the prefix and creation time to the millisecond. Two handles with one
    	// prefix created in the same millisecond get the same name.
    	super(prefix + "-" + m_DateTimeFormat.format(new Date(time)));
		// Kept as epoch milliseconds alongside the formatted name.
		this.creationTime = time;
	}


    /// PUBLIC VARIABLE ///

    /**
     * Creation time.
     */
    public final long creationTime;


    /// PUBLIC OVERRIDE ///

	@Override
    public String toString() 
    { 
		// Quotes keep empty names and edge spaces visible.
		return "'" + this.name + "'"; 
	}
}
