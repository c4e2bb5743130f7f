package com.htc.camera2.mainbar;

import android.graphics.drawable.Drawable;

import com.htc.camera2.Duration;
import com.htc.camera2.Resolution;

import java.util.HashMap;
import java.util.List;

/**
 * Information class for icon menu button item.
 */
public class IconMenuButtonInfo 
{
	/**
	 * Type for value of menu item.
	 */
	public enum Type
	{
		/**
		 * Used for resolution related icon button.
		 */
		Resolution,
		/**
		 * Used for timer related icon button.
		 */
		Timer,
		/**
		 * Unknown type.
		 */
		Unknown
	}
	
	
	// Private fields.
	private final HashMap<String, Drawable> mDrawablesMap;
	private final List mValuesList;
	private final Type mType;
	
	
	// Constructor.
	public IconMenuButtonInfo(HashMap<String, Drawable> drawablesMap, List values)
	{
		mDrawablesMap = drawablesMap;
		mValuesList = values;
		// The type is computed once here; the list is kept by reference, so later edits to it do
		// not update mType.
		mType = getValueType();
	}
	
	
	/**
	 * The first element decides: Resolution gives Resolution, Duration gives Timer, and anything
	 * else, including null, gives Unknown. A null or empty list also gives Unknown.
	 */
	private Type getValueType()
	{
		Type type = Type.Unknown;
		
		if (mValuesList == null || mValuesList.isEmpty())
			return type;
		
		int len = mValuesList.size();
		for (int i = 0; i < len; i++) {
			Object o = mValuesList.get(i);
			if (type == Type.Unknown) {
				if (o instanceof Resolution)
					type = Type.Resolution;
				else if (o instanceof Duration)
					type = Type.Timer;
				else
					return type;
			} else {
				// A later mismatched element stops the scan but keeps the first element's type;
				// for example, [Resolution, Duration] yields Resolution.
				if (type == Type.Resolution && !(o instanceof Resolution) ||
						type == Type.Timer && !(o instanceof Duration))
						break;
			}
		}
		
		return type;
	}
	
	
	/**
	 * Get available drawables.
	 */
	public HashMap<String, Drawable> getAvailableDrawables()
	{
		return mDrawablesMap;
	}
	
	
	/**
	 * Get available values.
	 */
	public List getAvailableValues()
	{
		return mValuesList;
	}
	
	
	/**
	 * Type for values of item.
	 */
	public Type getType()
	{
		return mType;
	}
	
	
	/**
	 * Check whether the class is illegal or not.
	 * The class is legal if (1)the available drawables are not null or empty (2)the available values are not null,
	 * (3)the size of available drawables should be equal or less than available values, and 
	 * (4)the value type should be known
	 */
	public boolean isIllegal()
	{
		// Having fewer drawables than values is allowed. For example, 3 drawables with 2 values is
		// illegal, while 2 drawables with 3 values is legal.
		return mDrawablesMap == null || mDrawablesMap.isEmpty() ||
				mValuesList == null ||
				mDrawablesMap.size() > mValuesList.size() ||
				mType == Type.Unknown;
	}
}
