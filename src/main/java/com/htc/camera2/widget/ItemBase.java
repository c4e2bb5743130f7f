package com.htc.camera2.widget;

import android.content.Context;

import com.htc.camera2.ThreadDependencyObject;

/**
 * Base class for items belong to various widgets.
 */
public abstract class ItemBase extends ThreadDependencyObject
{
    // Private fields
    private int m_Id;
    private Object m_Title;
    private boolean m_IsEnabled = true;
    private boolean m_IsVisible = true;
    private boolean m_IsSingleLine = true;
    private final Context m_Context;
    
    
    /**
     * Initialize.
     * @param context Context to obtain resource and other application-wide information.
     */
    protected ItemBase(Context context)
    {
    	// A null context is rejected at construction, so getContext never returns null.
    	if(context==null) throw new IllegalArgumentException();
    	m_Context = context;
    }
    
    
    /**
     * Get Context.
     * @return Context.
     */
    public final Context getContext()
    {
    	return m_Context;
    }
    
    
    /**
     * Get ID of this item.
     * @return ID.
     */
    public final int getId() { return m_Id; }
    
    
    /**
     * Get title of this item.
     * @return Title object, can be string ID, CharSequence or null.
     */
    public Object getTitle()
    {
        return m_Title;
    }

    
    /**
     * Check whether this item is enabled.
     * @return Whether this item is enabled.
     */
    public final boolean isEnabled()
    {
        return m_IsEnabled;
    }
    
    
    /**
     * Check whether this item is single-lined.
     * @return Whether this item is single-line.
     */
    public final boolean isSingleLine()
    {
    	return m_IsSingleLine;
    }
    
    
    /**
     * Check whether this item is visible.
     * @return Whether this item is visible.
     */
    public final boolean isVisible()
    {
        return m_IsVisible;
    }
    
    
    /**
     * Called when enabled state changed.
     * @param newState New enabled state.
     */
    protected void onEnabledChanged(boolean newState)
    {
    	// Do nothing
    }
    
    
    /**
     * Called when title has been changed by resource ID.
     * @param newResId New title resource ID.
     */
    protected void onTitleResourceChanged(int newResId)
    {
    	// Do nothing
    }
    
    
    /**
     * Called when title has been changed by CharSequence object.
     * @param newString New title string.
     */
    protected void onTitleStringChanged(CharSequence newString)
    {
    	// Do nothing
    }
    
    
    /**
     * Called when visibility changed.
     * @param newState New visibility.
     */
    protected void onVisibilityChanged(boolean newState)
    {
    	// Do nothing
    }
    
    
    /**
     * Change enabled state of this item.
     * @param isEnabled New enabled state.
     */
    public final void setEnabled(boolean isEnabled)
    {
        // Every setter runs the thread check before changing any state; the getters do not.
        this.threadAccessCheck();
        // The callback fires only on an actual change. Setting the current value again does
        // nothing.
        if(m_IsEnabled!=isEnabled)
        {
            m_IsEnabled = isEnabled;
            this.onEnabledChanged(isEnabled);
        }
    }
    
    
    /**
     * Set single line setting for this item.
     * @param isSingleLined Whether this item is single-lined or not.
     */
    public final void setSingleLine(boolean isSingleLined)
    {
    	// There is no change callback for single-line, so subclasses must read isSingleLine when
    	// they need it.
    	this.threadAccessCheck();
    	m_IsSingleLine = isSingleLined;
    }
    
    
    /**
     * Set title of this item.
     * @param title Title.
     */
    public final void setTitle(CharSequence title)
    {
        this.threadAccessCheck();
        // A null title, or a switch from a resource ID, always fires the callback. An equal string
        // already stored does not.
        if(!(m_Title instanceof CharSequence) || !m_Title.equals(title))
        {
            m_Title = title;
            this.onTitleStringChanged(title);
        }
    }
    
    
    /**
     * Set title of this item.
     * @param resId Resource ID of title.
     */
    public final void setTitle(int resId)
    {
        this.threadAccessCheck();
        // The instanceof check ensures the unboxing below never sees null. Switching from a string
        // title always fires the callback.
        if(!(m_Title instanceof Integer) || ((Integer)m_Title)!=resId)
        {
            m_Title = resId;
            this.onTitleResourceChanged(resId);
        }
    }
    
    
    /**
     * Set ID of item.
     * @param id ID.
     */
    public final void setId(int id) 
    {
    	// There is no change callback; the ID is simply stored.
    	this.threadAccessCheck();
    	m_Id = id;
    }
    
    
    /**
     * Set visibility.
     * @param isVisible Visibility.
     */
    public final void setVisibility(boolean isVisible)
    {
        this.threadAccessCheck();
        if(m_IsVisible!=isVisible)
        {
            m_IsVisible = isVisible;
            this.onVisibilityChanged(isVisible);
        }
    }
}
