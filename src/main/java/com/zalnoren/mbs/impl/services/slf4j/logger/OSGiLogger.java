/*
 * Turns slf4j calls into log entries for a LogStackConfig, or into console lines when no config is
 * set. The level check compares the call's level with the maximum that the LogContext holds for
 * this logger's name, or with 3 (INFO) when none is stored. logInner picks any throwable out of
 * the arguments and formats the message with NLS. With a config, it then builds an Entry carrying
 * the bundle, level, marker and enabled flag, wraps it in an SLF4JEntry and appends it.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.mbs.impl.services.log.LogContext;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.slf4j.SLF4JEntry;
import com.zalnoren.mbs.services.slf4j.spi.Entry;
import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * The OSGi logger implementation for Slf4j.
 */
public final class OSGiLogger extends LoggerAbstract
{
  /**
   * The default level for a logger that doesn't have a log level is INFO
   */
  private static final int DEFAULT_LEVEL = 3;
  
  /**
   * A special marker for console logging
   */
  private static final String CONSOLE_MARKER = "console";
  
  /**
   * The empty log message
   */
  private static final String NO_MESSAGE = "";
  
  /**
   * Handles the logging levels
   */
  private LogContext context;
  
  /** 
   * The LogStackConfig to deliver the messages 
   */
  private LogStackConfig config;
  
  /**
   * The OSGi bundle this logger is working with
   */
  private Bundle bundle;
  
  /**
   * Constructor for a new logger that can process log messages further
   */
  public OSGiLogger( String name, LogContext context, Bundle bundle, LogStackConfig config )
  {
    super( name );    
    this.context = context;
    this.config = config;
    this.bundle = bundle;
  }
  
  /**
   * Checks the level against the maximum level of the log context for this logger's name,
   * falling back to the default level when the context has none.
   */
  @Override
  protected final boolean isLevelEnabled(int level, Marker marker ) 
  {
    Number max = context.getLevel( this.getName() );
    int maxLevel = null == max ? DEFAULT_LEVEL : max.intValue();
    // Enabled means at or below the maximum. With a stored maximum of 2, levels 1 (ERROR) and 2
    // (WARN) pass and 3 (INFO) fails; the marker plays no part.
    return level <= maxLevel;
  }


  /**
   * Constructs a Log Entry and delivers it to the LogStackConfig: enhances the config,
   * includes the OSGi bundle and the service reference in the log Entry, if they are available.
   * Adds console marker if tracing is enabled.
   * 
   * @see com.zalnoren.mbs.impl.services.slf4j.logger.LoggerAbstract#logInner(int, org.slf4j.Marker, java.lang.String, java.lang.Object[])
   */
  @Override
  protected final void logInner( int level, Marker marker, String format, Object[] params )
  {
    // No bundle or service reference is known at this point, so both are null; the logger's own
    // bundle is filled in further down.
    log( level, marker, format, params, null, null );
  }


  private final void log( int level, Marker marker, String format, Object[] params, Bundle bundle, ServiceReference<?> ref )
  {
    // checks if there is throwable between the parameters passed to the log statement.
    Throwable throwable = null;
    if( null != params )
    {
      // Scans from the end and stops at the first Throwable, so with [e1, e2] the entry carries
      // e2. The throwable also stays in the array and is still handed to the formatter.
      for( int last = params.length-1, i = last; i>=0; i-- )
      {
        if( params[ i ] instanceof Throwable )
        {
          throwable = (Throwable)params[ i ];
          break;
        }
      }
    }
    
    // fills the message format with parameters.
    String message;
    if( null != params && null != format )
    {
      message = NLS.fmt( format, params );
    } else
    {
      // With no arguments the format is used verbatim, and a null format becomes the empty
      // message.
      message = format != null ? format : NO_MESSAGE;
    }
    
    // if we do not have a config, we log the message to console, according to level.
    if( null == config )
    {
      // Only this console branch drops disabled levels itself.
      if( isLevelEnabled( level, marker ))
      {
        System.out.println( message );
      }
    } else
    {
      config.enhance();
     
      if( null == bundle )
      {
        // Falls back to the bundle given at construction, which may itself be null.
        bundle = this.bundle;
      }
      
      // construct the Entry to be appended and include whether the level is enabled, as config will remove if needed.
      Entry entry = new Entry( this.getName(), bundle, ref, level, message, throwable, marker, isLevelEnabled( level, marker ) );
      SLF4JEntry slf = new SLF4JEntry( entry );
      
      // append the entry
      if( isTraceEnabled( marker ))
      {
        // with tracing enabled the entry also goes to the console
        Marker console = MarkerFactory.getMarker( CONSOLE_MARKER );
        // Tracing here means the context allows level 5. In that case the caller's own marker
        // object gains a reference to the console marker through add, and that change persists on
        // the marker.
        if( null != marker )
        {
          marker.add( console );
        } else
        {
          marker = console;
        }
      }
      // Without tracing and without a caller marker, null is passed.
      config.append( slf, marker );
    }    
  }  
  
}
