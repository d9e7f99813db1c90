/*
 * Front end for one named logger, which checks levels against the level LogStackConfig holds for
 * its name and falls back to a default when none is set. log turns a pattern and its parameters
 * into an Entry and passes it to config.append. Every call appends an entry, and the entry carries
 * a flag saying whether its level is currently enabled.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The logger stores its name and serves as an interface
 * to the underlying log stack configuration.
 */
public class BaseLogger {

  /**
   * Copied from Activator.DEFAULT_LOG_LEVEL once, when this class initialises, so later changes to
   * that field are not seen here.
   */
  private static final int DEFAULT_LEVEL = Activator.DEFAULT_LOG_LEVEL;
  
  private static final String NO_MESSAGE = ""; // $NON-NLS-1$

  /**
   * The logger's name
   */
  private String name;

  /**
   * The underlying context
   */
  private LogStackConfig config;
  
  /**
   * Instantiates a new logger delegate.
   *
   * @param name the name of the logger
   * @param config the underlying layer
   */
  public BaseLogger(String name, LogStackConfig config) {
    this.name = name;
    this.config = config;
  }
  
  /**
   * Returns true if the specified level is enabled.
   * 
   * @param level The level to be checked.
   * @return true if the specified level is enabled.
   */
  public boolean isLevelEnabled(int level) {

    // Example: if the config holds 2 for this name, levels 1 and 2 pass and LOG_INFO (3) fails. A
    // null result means the default applies.
    Number max = config.getLevel(name);
    int maxLevel = null == max ? DEFAULT_LEVEL : max.intValue();

    return level <= maxLevel;
  }

  public boolean isInfoEnabled() {
    return isLevelEnabled(LogService.LOG_INFO);
  }
  
  public boolean isDebugEnabled() {
    return isLevelEnabled(LogService.LOG_DEBUG);
  }
  
  public boolean isWarningEnabled() {
    return isLevelEnabled(LogService.LOG_WARNING);
  }
  
  public void log(int level, String pattern, Object[] params, 
      Bundle bundle, ServiceReference<?> ref) {
    // A timestamp of -1 means none was given, so the Entry keeps the timestamp it sets itself.
    log(level, pattern, params, bundle, ref, -1);
  }

  /**
   * Enhances a log entry with environmental data and finally delegates
   * it to the underlying context.
   * 
   * @param level An integer value that identifies the severity of an entry.
   * @param pattern A single message or message pattern.
   * @param params A set of message parameters which values are subsequently
   * inserted into the pattern 'message' argument. The number of of elements
   * within the arguments array should match the number of place holders 
   * within the 'message' string.
   * @param bundle A reference to the bundle that issued the entry.
   * @param ref A reference to the service associated with the entry.
   * @param timestamp The timestamp of the event (number of milliseconds 
   * since January 1, 1970, 00:00:00 GMT) 
   */
  public void log(int level, String pattern, Object[] params, 
      Bundle bundle, ServiceReference<?> ref, long timestamp) {

    Throwable throwable = null;
    if (null != params) {
      int last = params.length - 1;
      // Scanning from the end means the last Throwable in params wins. It stays in the array, so
      // the formatter also receives it.
      for (int i = last; i >= 0; i--) {
        if (params[i] instanceof Throwable) { 
          throwable = (Throwable) params[i];
          break;
        }
      }
    }
    
    String message;
    // The pattern is formatted only when both pattern and params are present; a null pattern
    // becomes the empty message.
    if (null != params && null != pattern) {
      message = NLS.fmt(pattern, params);
    } else {
      message = pattern != null ? pattern : NO_MESSAGE;
    }

    // Delegate logging.
    config.enhance();
    
    // The level check is stored on the entry rather than used as a filter, so disabled entries are
    // still appended.
    Entry entry = new Entry(name, bundle, ref, level, message, throwable, 
        isLevelEnabled(level));
    
    if (timestamp != -1) {
      entry.setTimestamp(timestamp);
    }
    config.append(entry, null);
  }
}
