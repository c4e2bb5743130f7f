package com.htc.camera2.debug;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Debugger helper.
 */
public abstract class Debugger
{
	// Constants
	
	/**
	 * Debug level for generic usage.
	 */
	public static final int GENERIC_DEBUG_LEVEL = 2;
	/**
	 * Debug level for routine method call-back log.
	 */
	public static final int METHOD_DEBUG_LEVEL = 2;
	
	// Private static fields
	private static final Hashtable<Class, Hashtable<Integer, String>> m_MessageNames = new Hashtable<>();
	
	
	/**
	 * Get the name of a message ID which is declared in given class.
	 * 
	 * @param clazz
	 *            Class which contains message ID declaration.
	 * @param msg
	 *            Message ID.
	 * @return Name of the message ID.
	 */
	public static String getMessageName(Class clazz, int msg)
	{
		// A null class is not cached and yields the plain numeric form, e.g. msg 5 gives "MSG_5".
		if (clazz == null)
		{
			printArgumentNullLog("clazz");
			return "MSG_" + msg;
		}
		
		// load all message IDs
		Hashtable<Integer, String> messageNames;
		// The lock covers both the lookup and the scan, so each class is scanned by at most one
		// thread. Entries are never evicted.
		synchronized (m_MessageNames)
		{
			if (!m_MessageNames.containsKey(clazz))
			{
				messageNames = new Hashtable<>();
				Field[] fields = clazz.getDeclaredFields();
				// Fields are walked from last to first and later puts overwrite. When two MSG_
				// fields share a value, the one earlier in getDeclaredFields() order is kept.
				for (int i = fields.length - 1; i >= 0; --i)
				{
					Field field = fields[i];
					String fieldName = field.getName();
					// Only static final int fields whose name starts with "MSG_" and has at least
					// one more character are taken. A field named just "MSG_" is skipped.
					if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == (Modifier.STATIC | Modifier.FINAL) && field.getType() == int.class && fieldName.length() > 4 && fieldName.substring(0, 4).equals("MSG_"))
					{
						try
						{
							field.setAccessible(true);
							// getInt(null) is valid here because the filter above only admits
							// static fields.
							messageNames.put(field.getInt(null), fieldName);
						}
						catch (IllegalAccessException ex)
						{
							Log.e("Debugger", "getMessageName() - Illegal access occurs");
						}
					}
				}
				// The map is cached even when empty, so a class without MSG_ fields is scanned
				// only once.
				m_MessageNames.put(clazz, messageNames);
			}
			else
			{
				messageNames = m_MessageNames.get(clazz);
			}
		}
		
		// find name
		Integer key = Integer.valueOf(msg);
		if (messageNames.containsKey(key))
		{
			return messageNames.get(key);
		}
		Class superClass = clazz.getSuperclass();
		// Falls back through superclasses, each with its own cache entry, and stops before Object.
		// If no class declares the ID, the result is "MSG_" plus the number.
		return (superClass != Object.class && superClass != null ? Debugger.<String>getMessageName(superClass, msg) : "MSG_" + key);
	}
	
	
	/**
	 * Get the name of the method which calls the method which calls this function.
	 * @param levels
	 *                  The levels of method to trace back.
	 *                  Positive value will specify the maximum number of method call,
	 *                  negative value means trace back to the oldest method in the stack.
	 * @return A list of stack trace for traced-back method which calls the method which calls this function(the first element).
	 *                  The last element is oldest method in the stack.
	 *                  The first element is a method which calls the method which calls this function.
	 *                  NULL will be return if failure occurred.
	 */
	public static StackTraceElement[] getMethodCallers(int levels)
	{
		// check parameter
		if(levels == 0)
		{
			Log.e("Debugger", "levels is 0 in getMethodCallers()");
			return null;
		}
		
		// obtain method stack
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		// found offset of index
		int offset = stackTrace.length;
		for(int i = 0 ; i < stackTrace.length ; ++i)
		{
			// Finds this method's own frame. Adding 2 skips it and its direct caller. For a stack
			// of getStackTrace, getMethodCallers, A, B, C, the offset is 3 and the result starts
			// at B. If the frame is not found, the offset stays at the length and null is
			// returned.
			if(stackTrace[i].getMethodName().equals("getMethodCallers"))
			{
				offset = i + 2;
				break;
			}
		}
		
		// calculate size
		int endPos;
		if(levels > 0)
		{
			// A positive level caps the count, e.g. levels 2 gives at most two frames even if more
			// exist.
			endPos = Math.min(offset + levels, stackTrace.length);
		}
		else
		{
			endPos = stackTrace.length;
		}
		// Null is returned when no frame remains past the offset.
		if(endPos <= offset)
		{
			Log.e("Debugger", "size of stack trace is " + stackTrace.length);
			return null;
		}
		
		// copy stack trace
		final StackTraceElement[] callerStackTrace = new StackTraceElement[endPos - offset];
		System.arraycopy(stackTrace, offset, callerStackTrace, 0, endPos - offset);
		return callerStackTrace;		
	}
	
	
	/**
	 * Get string of StackTraceElement.
	 * @param element
	 *           Element to retrieve string.
	 * @param withPackageName
	 *           Flag to display full class name(include package name) or not.
	 * @param withLineNumber
	 *           Flag to display line number of source file or not.
	 * @return String of the given StackTraceElement.
	 */
	public static String getStackTraceElementString(StackTraceElement element, boolean withPackageName, boolean withLineNumber)
	{
		// check parameter
		if(element == null)
		{
			Log.e("Debugger", "element = NULL in getStackTraceElementString()");
			return "Unknown";
		}
		
		// get string
		StringBuilder sb = new StringBuilder();
		if(withPackageName)
		{
			sb.append(element.getClassName() + ".");
		}
		sb.append(element.getMethodName());
		if(withLineNumber)
		{
			// check native method
			if(element.isNativeMethod())
			{
				sb.append(" (Native Method)");
			}
			else
			{
				// check file name
				String fileName = element.getFileName();
				// Without a file name the line number is dropped too, and no parentheses are
				// added.
				if(fileName == null)
				{
					return sb.toString();
				}
				
				// append line number
				sb.append(" (" + fileName);
				int lineNumber = element.getLineNumber();
				// Non-positive line numbers mean unknown and are left out.
				if(lineNumber > 0)
				{
					sb.append(":" + lineNumber);
				}
				sb.append(')');
			}			
		}
		return sb.toString();
	}
	
	
	/**
	 * Print log about method call-back with argument is null.
	 * @param argName Name of the null argument.
	 */
	public static void printArgumentNullLog(String argName)
	{
		// check parameter
		if(argName == null)
		{
			Log.e("Debugger", "argName = NULL in printArgumentNullLog()");
			return;
		}
		
		// get method stack
		StackTraceElement[] methodCallerStack = getMethodCallers(-1);
		
		// print log
		String methodStr = getStackTraceElementString(methodCallerStack[0], true, false);
		Log.e("Debugger", "'" + argName + "' is NULL in " + methodStr);
		for(int i = 1 ; i < methodCallerStack.length ; ++i)
		{
			Log.e("Debugger", "    called by " + getStackTraceElementString(methodCallerStack[i], true, true));
		}
	}
	
	
	/**
	 * Print stack trace by a simple format, similar to what printStackTrace doing.
	 * @param header Additional message to display before stack trace.
	 */
	public static final void printStackTrace(String header)
	{
		// print header
		if (header != null)
		{
			Log.d("Debugger", header + " :");
		}
		
		// get thread
		Thread currentThread = Thread.currentThread();
		Log.d("Debugger", "[ Thread : " + currentThread.getName() + " ]");
		
		// print stack trace
		StackTraceElement[] stackTraces = Debugger.getMethodCallers(-1);
		// Element 0 is the method that called printStackTrace.
		for (int i = 0; i < stackTraces.length; ++i)
		{
			Log.d("Debugger", "    at " + Debugger.getStackTraceElementString(stackTraces[i], true, true));
		}
	}
}
