/*
 * Static helpers for reading typed values out of a Dictionary, plus a stack-trace scan that
 * reports the frame calling into the logging code. findLineNumber prints a shared Throwable into a
 * shared buffer under a lock. It then takes the frame line right after the last one belonging to
 * the logging packages and reduces it to "method():line" form.
 */
package com.zalnoren.mbs.impl.services.log.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Dictionary;

/**
 * Utils
 * 
 */
public class Util {

	private Util() { 
		// cannot be instantiated
	}

    public static final Number getNumber(String key, Dictionary properties) {
    
    	Number ret = null;
    	if (null != properties) {
	        // A Number value is returned as is. Any other non-null value is parsed with
	        // Integer.decode, so "42", "0x10" (16), "#10" (16) and "010" (8) all work. Unparsable
	        // text, a missing key or null properties give null.
	        Object val = properties.get(key);
	        if (val instanceof Number) {
	        	ret=(Number)val;
	        }
	        else if (null != val) {
	        	try {
	        		ret = Integer.decode(val.toString());
	        	}
	        	catch(NumberFormatException e) {
	        		//do nothing
	        	}
	        }
    	}
    	return ret;
    }
    
    
    public static final int getInteger(String key, Dictionary properties, int def) {
    	Number num = getNumber(key, properties);
    	// The default applies whenever getNumber returns null.
    	return (num != null) ? num.intValue() : def;
    }

    public static final boolean getBoolean(String key, Dictionary properties, boolean def) {
    
    	boolean ret = def;
    	
    	if (null != properties) {
        	Object val = properties.get(key);
        	if (val instanceof Boolean) {
        		ret = ((Boolean) val).booleanValue();
        	}
        	else if (null != val) {
        		// Non-Boolean values are parsed with Boolean.valueOf, so any string other than a
        		// case-insensitive "true" yields false rather than the default.
        		ret = Boolean.valueOf(val.toString()).booleanValue();
        	}
    	}
    	
    	return ret;
    }
    
    /**
     * Writer, print stream and Throwable are shared by all callers, and access to them is guarded
     * by locking on tStringWriter.
     */
    private static final StringWriter tStringWriter = new StringWriter();
    
    private static final PrintWriter tPrintWriter;
    
    private static final Throwable throwable = new Throwable();
    
    static
    {
        tPrintWriter = new PrintWriter(tStringWriter);
    }
    
    /**
     * Finds the log method class name in stack trace
     * @return the log method class name
     */
    public static final String findLineNumber() {
    	String strace;
        synchronized(tStringWriter) {
        	// fillInStackTrace re-captures the current thread's stack into the shared Throwable
        	// before printing.
        	throwable.fillInStackTrace();
            throwable.printStackTrace(tPrintWriter);
            strace = tStringWriter.toString();
            // The buffer is emptied after reading, so the next call does not see this trace.
            tStringWriter.getBuffer().setLength(0);
        }
        
        // Stack traces list the innermost frame first, so the last matching line is the outermost
        // frame from these packages. The first prefix takes priority over the other two.
        int start = strace.lastIndexOf("com.zalnoren.util.ref");
        if (-1 == start) {
        	start = Math.max(strace.lastIndexOf("com.zalnoren.mbs.impl.services.log"), 
        					 strace.lastIndexOf("com.zalnoren.mbs.impl.services.slf4j"));
        }
        if (-1 == start) {
        	return null;
        }
    	// Moving to the end of the matched line makes the following line the caller's frame. If
    	// that line does not exist, the result is null.
    	start = strace.indexOf('\n', start);
    	if (-1 == start || start == strace.length()-1) {
    		return null;
    	}
    	int end = strace.indexOf('\n', start+1);
    	if (-1 == end) {
    		return null;
    	}
    	
    	int offset;
    	
    	// skip the "at " prefix of the stack frame line
    	if (-1 != (offset = strace.indexOf("\tat ", start))) {
    		start = offset + 4;
    	}
    	else if (-1 != (offset = strace.indexOf("Stack trace:", start))) {
    		start = offset + 12;
    	}
    	strace = strace.substring(start, end).trim();
    	
    	// frame format is "methodName(Unknown Source)" or "methodName(ClassName.java:line)"
    	start = strace.indexOf('(');
    	if (start != -1) {
    		String lineNo = "";
    		if (-1 != (end = strace.indexOf(':', start))) {
        		int lineNoEnd = strace.indexOf(')', end);
    			lineNo = strace.substring(end, lineNoEnd);
    		} 
    		String method = strace.substring(0, start).replace('/', '.');
    		strace = method + "()" + lineNo;
    	}
    	
    	return strace;
    }

}
