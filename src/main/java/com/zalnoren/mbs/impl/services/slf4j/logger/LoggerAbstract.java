/*
 * Maps the slf4j Logger interface onto two protected hooks that a subclass supplies: a level check
 * and a single method that formats and outputs a message. Each public method is final and maps its
 * slf4j level to a fixed integer, from 1 for ERROR up to 5 for TRACE. It then calls either the
 * level check or one of two log overloads. Calls with one or two loose arguments go through the
 * five-argument log, which packs them into a per-instance two-slot array while holding that
 * array's lock. Calls with only a message, or with an argument array, go straight to logInner. No
 * level filtering happens here, so the subclass decides whether a disabled message is dropped.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Abstract implementation of a Logger, implementing all the abstract methods of the slf4j interface.
 */
public abstract class LoggerAbstract  implements Logger
{
  /**
   * Levels rise with verbosity, from ERROR at 1 to TRACE at 5, so a subclass can treat a level as
   * enabled when it is at or below a configured maximum. The same numbers reach isLevelEnabled and
   * logInner unchanged.
   */
  private static final int LEVEL_TRACE = 5;
  private static final int LEVEL_DEBUG = 4;
  /**
   * INFO sits at 3, the cutoff that the subclasses in this package fall back to when no other
   * level is known.
   */
  private static final int LEVEL_INFO  = 3;
  private static final int LEVEL_WARN  = 2;
  private static final int LEVEL_ERROR = 1;
  

  /** 
   * Instance name for this logger 
   */
  private final String name;


  /** 
   * Construct a new logger with the given name.
   * 
   * @param name log instance name.
   */
  protected LoggerAbstract( String name )
  { 
    // Stored as given, null included; subclasses read it through getName, for example as the key
    // for their level lookup.
    this.name = name;
  }


  /**
   * Get the name of the logger.
   * 
   * @return the name of the logger.
   */
  public final String getName()
  { 
    // Because this method is final, every level lookup keyed by name in a subclass sees the
    // constructor's value.
    return this.name;
  }
  
  /**
   * Is the logger instance enabled for the TRACE level?
   * 
   * @return True if this Logger is enabled for the TRACE level, false otherwise.
   */
  public final boolean isTraceEnabled()
  {
    // Passes a null marker, so a subclass cannot tell this call apart from isTraceEnabled(null).
    return isLevelEnabled( LEVEL_TRACE, null );
  }


  /**
   * Log a message at the TRACE level.
   * 
   * @param msg - The message
   */
  public final void trace( String msg )
  {
    // Four arguments select the array overload with a null array. The message therefore skips the
    // null-format check of the two-argument path and reaches logInner with no arguments to
    // substitute.
    log( LEVEL_TRACE, null, msg, null );
  }


  /** 
   * Log a message at the TRACE level according to the specified format and argument.
   * 
   * @param format - The format string.
   * @param arg - The argument.
   */
  public final void trace( String format, Object arg )
  {
    // Goes through the two-slot path: trace("x={}", 7) reaches logInner as the array [7, null].
    log( LEVEL_TRACE, null, format, arg, null );
  }

  
  /**
   * Log a message at the TRACE level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
  public final void trace( String format, Object arg1, Object arg2 )
  {
    // Both arguments fill the two shared slots; a null format makes the call return without
    // reaching logInner.
    log( LEVEL_TRACE, null, format, arg1, arg2 );
  }

  
  /**
   * Log a message at the TRACE level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param args - The arguments.
   */
   public final void trace( String format, Object[] args )
  {
    // The caller's array, even a null one, is handed on as is, with neither the lock nor the
    // null-format check used for loose arguments.
    log( LEVEL_TRACE, null, format, args );
  }

  
  /**
   * Log an exception (throwable) at the TRACE level with an accompanying message.
   * 
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
  public final void trace( String msg, Throwable t )
  {
    // The throwable travels as format argument 0 with slot 1 null, because logInner has no
    // separate throwable parameter; the subclass must pick it out of the array.
    log( LEVEL_TRACE, null, msg, t, null );
  }

  
  /**
   * Is the logger instance enabled for the TRACE level and the specified marker?
   * 
   * @param marker - The marker data.
   * @return True if this Logger is enabled for the level TRACE and the specified marker,
   *         false otherwise.
   */
  public final boolean isTraceEnabled( Marker marker )
  {    
    // The marker is forwarded untouched; whether it changes the answer is up to the subclass.
    return isLevelEnabled( LEVEL_TRACE, marker );
  }

  
  /**
   * Log a message with the specific Marker at the TRACE level.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message.
   */
   public final void trace( Marker marker, String msg )
  {
    // Same route as trace(String): the array overload with a null argument array, plus the marker.
    log( LEVEL_TRACE, marker, msg, null );
  }


  /** 
   * Log a message with the specific Marker at the TRACE level according to the specified format and argument.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg - The argument.
   */
   public final void trace( Marker marker, String format, Object arg )
  {
    // One argument plus the marker: slot 0 holds the argument and slot 1 stays null.
    log( LEVEL_TRACE, marker, format, arg, null );
  }

   
  /**
   * Log a message with the specific Marker at the TRACE level according to the specified format and
   * arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
   public final void trace( Marker marker, String format, Object arg1, Object arg2 )
  {
    // The marker and both arguments reach logInner through the shared array, which is cleared as
    // soon as logInner returns.
    log( LEVEL_TRACE, marker, format, arg1, arg2 );
  }

   
  /**
   * Log a message with the specific Marker at the TRACE level according to the specified format and arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void trace( Marker marker, String format, Object[] args )
  {
    // Skips the shared array, so calls that pass an argument array do not wait on this logger's
    // lock.
    log( LEVEL_TRACE, marker, format, args );
  }


  /**
   * Log an exception (throwable) at the TRACE level with an accompanying message.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
   public final void trace( Marker marker, String msg, Throwable t )
  {
    // The throwable lands in slot 0 beside the marker, exactly as in the variant without a marker.
    log( LEVEL_TRACE, marker, msg, t, null );
  }

    
  /**
   * Is the logger instance enabled for the DEBUG level?
   * 
   * @return True if this Logger is enabled for the DEBUG level, false otherwise.
   */
  public final boolean isDebugEnabled()
  {
    // Asks about level 4 with no marker.
    return isLevelEnabled( LEVEL_DEBUG, null );
  }


  /**
   * Log a message at level DEBUG.
   * @param msg - the message string to be logged
   */
   public final void debug( String msg )
  {
    // A null argument array reaches logInner, and the format is not null-checked on this route.
    log( LEVEL_DEBUG, null, msg, null );
  }


  /** 
   * Log a message at the DEBUG level according to the specified format and argument.
   * 
   * @param format - The format string.
   * @param arg - The argument.
   */
   public final void debug(String format, Object arg )
  {
    // Arrives at logInner as [arg, null] at level 4.
    log( LEVEL_DEBUG, null, format, arg, null );
  }

  
  /**
   * Log a message at the DEBUG level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
   public final void debug(String format, Object arg1, Object arg2 )
  {
    // Both arguments share the locked two-slot array; a null format drops the call.
    log( LEVEL_DEBUG, null, format, arg1, arg2 );
  }

  
  /**
   * Log a message at the DEBUG level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void debug(String format, Object[] args )
  {
    // The array is passed through unchanged, with no lock taken.
    log( LEVEL_DEBUG, null, format, args );
  }

  
  /**
   * Log an exception (throwable) at the DEBUG level with an accompanying message.
   * 
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
  public final void debug( String msg, Throwable t )
  {
    // The throwable becomes argument 0 for level 4; logInner must detect it by type.
    log( LEVEL_DEBUG, null, msg, t, null );
  }

  
  /**
   * Is the logger instance enabled for the DEBUG level and the specified marker?
   * 
   * @param marker - The marker data specific to this log statement.
   * @return True if this Logger is enabled for the level DEBUG and the specified marker,
   *         false otherwise.
   */
  public final boolean isDebugEnabled( Marker marker )
  {    
    // Level 4 with the caller's marker, unchanged.
    return isLevelEnabled( LEVEL_DEBUG, marker );
  }

  
  /**
   * Log a message with the specific Marker at the DEBUG level.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message.
   */
  public final void debug(Marker marker, String msg )
  {
    // Marker plus message, with a null argument array and no format check.
    log( LEVEL_DEBUG, marker, msg, null );
  }


  /** 
   * Log a message with the specific Marker at the DEBUG level according to the specified format and argument.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg - The argument.
   */
  public final void debug(Marker marker, String format, Object arg )
  {
    // The marker goes along with [arg, null].
    log( LEVEL_DEBUG, marker, format, arg, null );
  }

   
  /**
   * Log a message with the specific Marker at the DEBUG level according to the specified format and
   * arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
  public final void debug(Marker marker, String format, Object arg1, Object arg2 )
  {
    // The locked two-slot route at level 4, with the marker.
    log( LEVEL_DEBUG, marker, format, arg1, arg2 );
  }

   
  /**
   * Log a message with the specific Marker at the DEBUG level according to the specified format and arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void debug(Marker marker, String format, Object[] args )
  {
    // Direct route; the marker and the array go to logInner as given.
    log( LEVEL_DEBUG, marker, format, args );
  }

   
  /**
   * Log an exception (throwable) at the DEBUG level with an accompanying message.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
  public final void debug(Marker marker, String msg, Throwable t )
  {
    // Marker plus the throwable in slot 0 at level 4.
    log( LEVEL_DEBUG, marker, msg, t, null );
  }


  /**
   * Is the logger instance enabled for the INFO level?
   * 
   * @return True if this Logger is enabled for the INFO level, false otherwise.
   */
  public final boolean isInfoEnabled()
  {
    // Level 3 with no marker; this is the default cutoff the subclasses here use.
    return isLevelEnabled( LEVEL_INFO, null );
  }


  /**
   * Log a message at the INFO level.
   * 
   * @param msg - The message
   */
  public final void info( String msg )
  {
    // The array overload with null arguments, so a null msg is not stopped here.
    log( LEVEL_INFO, null, msg, null );
  }


  /** 
   * Log a message at the INFO level according to the specified format and argument.
   * 
   * @param format - The format string. 
   * @param arg - The argument.
   */
  public final void info(String format, Object arg )
  {
    // Reaches logInner as [arg, null] at level 3.
    log( LEVEL_INFO, null, format, arg, null );
  }

  
  /**
   * Log a message at the INFO level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
  public final void info( String format, Object arg1, Object arg2 )
  {
    // Both arguments go through the shared array; a null format ends the call early.
    log( LEVEL_INFO, null, format, arg1, arg2 );
  }

  
  /**
   * Log a message at the INFO level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void info( String format, Object[] args )
  {
    // The caller's array reaches logInner unchanged.
    log( LEVEL_INFO, null, format, args );
  }

  
  /**
   * Log an exception (throwable) at the INFO level with an accompanying message.
   * 
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
  public final void info( String msg, Throwable t )
  {
    // At level 3 the throwable is argument 0, and the subclass finds it by its type.
    log( LEVEL_INFO, null, msg, t, null );
  }

  
  /**
   * Is the logger instance enabled for the INFO level and the specified marker?
   * 
   * @param marker - The marker data specific to this log statement.
   * @return True if this Logger is enabled for the level INFO and the specified marker,
   *         false otherwise.
   */
  public final boolean isInfoEnabled( Marker marker )
  {    
    // Level 3 with the marker passed on untouched.
    return isLevelEnabled( LEVEL_INFO, marker );
  }

  
  /**
   * Log a message with the specific Marker at the INFO level.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message.
   */
  public final void info( Marker marker, String msg )
  {
    // Marker and message go to logInner with no arguments.
    log( LEVEL_INFO, marker, msg, null );
  }


  /** 
   * Log a message with the specific Marker at the INFO level according to the specified format and argument.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg - The argument.
   */
  public final void info( Marker marker, String format, Object arg )
  {
    // The single argument fills slot 0, with slot 1 null, alongside the marker.
    log( LEVEL_INFO, marker, format, arg, null );
  }

   
  /**
   * Log a message with the specific Marker at the INFO level according to the specified format and
   * arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
  public final void info( Marker marker, String format, Object arg1, Object arg2 )
  {
    // Marker with both loose arguments, under the instance lock.
    log( LEVEL_INFO, marker, format, arg1, arg2 );
  }

   
  /**
   * Log a message with the specific Marker at the INFO level according to the specified format and arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void info( Marker marker, String format, Object[] args )
  {
    // Marker and array reach logInner without locking.
    log( LEVEL_INFO, marker, format, args );
  }

   
  /**
   * Log an exception (throwable) at the INFO level with an accompanying message.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
  public final void info( Marker marker, String msg, Throwable t )
  {
    // Marker and throwable at level 3, with the throwable in slot 0.
    log( LEVEL_INFO, marker, msg, t, null );
  }


  /**
   * Is the logger instance enabled for the WARN level?
   * 
   * @return True is this Logger is enabled for the WARN level, false otherwise.
   */
  public final boolean isWarnEnabled()
  {
    // Level 2 with no marker.
    return isLevelEnabled( LEVEL_WARN, null );
  }


  /**
   * Log a message at the WARN level.
   * 
   * @param msg - The message
   */
  public final void warn( String msg )
  {
    // Null argument array and no null-format check on this route.
    log( LEVEL_WARN, null, msg, null );
  }


  /** 
   * Log a message at the WARN level according to the specified format and argument.
   * 
   * @param format - The format string.
   * @param arg - The argument.
   */
  public final void warn( String format, Object arg )
  {
    // Arrives as [arg, null] at level 2.
    log( LEVEL_WARN, null, format, arg, null );
  }

  
  /**
   * Log a message at the WARN level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void warn( String format, Object[] args )
  {
    // The array is forwarded unchanged and unlocked.
    log( LEVEL_WARN, null, format, args );
  }

  
  /**
   * Log a message at the WARN level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
  public final void warn( String format, Object arg1, Object arg2 )
  {
    // Two loose arguments use the shared array; a null format drops the call.
    log( LEVEL_WARN, null, format, arg1, arg2 );
  }

  
  /**
   * Log an exception (throwable) at the WARN level with an accompanying message.
   * 
   * @param msg - The message accompanying the exception
   * @param t - The exception (throwable) to log.
   */
  public final void warn( String msg, Throwable t )
  {
    // At level 2 the throwable rides in argument slot 0.
    log( LEVEL_WARN, null, msg, t, null );
  }

  
  /**
   * Is the logger instance enabled for the WARN level and the specified marker?
   * 
   * @param marker - The marker data specific to this log statement.
   * @return True if this Logger is enabled for the level WARN and the specified marker,
   *         false otherwise.
   */
  public final boolean isWarnEnabled( Marker marker )
  {    
    // Level 2 with the marker as given.
    return isLevelEnabled( LEVEL_WARN, marker );
  }

  
  /**
   * Log a message with the specific Marker at the WARN level.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - the message string to be logged
   */
  public final void warn( Marker marker, String msg )
  {
    // Marker plus message, with a null argument array.
    log( LEVEL_WARN, marker, msg, null );
  }


  /** 
   * Log a message with the specific Marker at the WARN level according to the specified format and argument.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg - The argument.
   */
  public final void warn( Marker marker, String format, Object arg )
  {
    // The marker goes along with [arg, null].
    log( LEVEL_WARN, marker, format, arg, null );
  }

   
  /**
   * Log a message with the specific Marker at the WARN level according to the specified format and
   * arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
  public final void warn( Marker marker, String format, Object arg1, Object arg2 )
  {
    // The locked two-slot route at level 2, with the marker.
    log( LEVEL_WARN, marker, format, arg1, arg2 );
  }

   
  /**
   * Log a message with the specific Marker at the WARN level according to the specified format and arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void warn( Marker marker, String format, Object[] args )
  {
    // Direct route with the marker and the caller's array.
    log( LEVEL_WARN, marker, format, args );
  }

   
  /**
   * Log an exception (throwable) at the WARN level with an accompanying message.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
  public final void warn( Marker marker, String msg, Throwable t )
  {
    // Marker plus the throwable in slot 0 at level 2.
    log( LEVEL_WARN, marker, msg, t, null );
  }


  /**
   * Is the logger instance enabled for the ERROR level?
   * 
   * @return True is this Logger is enabled for the ERROR level, false otherwise.
   */
  public final boolean isErrorEnabled()
  {
    // Level 1, the least verbose level, with no marker.
    return isLevelEnabled( LEVEL_ERROR, null );
  }


  /**
   * Log a message at the ERROR level.
   * 
   * @param msg - the message string to be logged
   */
  public final void error( String msg )
  {
    // Null argument array; a null msg still reaches logInner.
    log( LEVEL_ERROR, null, msg, null );
  }


  /** 
   * Log a message at the ERROR level according to the specified format and argument.
   * 
   * @param format - The format string.
   * @param arg - The argument.
   */
  public final void error( String format, Object arg )
  {
    // Arrives as [arg, null] at level 1.
    log( LEVEL_ERROR, null, format, arg, null );
  }

  
  /**
   * Log a message at the ERROR level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param arg1 - The first argument.
   * @param arg2 - The second argument.
   */
  public final void error( String format, Object arg1, Object arg2 )
  {
    // Shared-array route; a null format ends the call before logInner.
    log( LEVEL_ERROR, null, format, arg1, arg2 );
  }

  
  /**
   * Log a message at the ERROR level according to the specified format and arguments.
   * 
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void error(String format, Object[] args )
  {
    // The array reaches logInner as given, without locking.
    log( LEVEL_ERROR, null, format, args );
  }

  
  /**
   * Log an exception (throwable) at the ERROR level with an accompanying message.
   * 
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
  public final void error( String msg, Throwable t )
  {
    // At level 1 the throwable is argument 0, not a separate parameter.
    log( LEVEL_ERROR, null, msg, t, null );
  }


  /**
   * Is the logger instance enabled for the ERROR level and the specified marker?
   * 
   * @param marker - The marker data specific to this log statement.
   * @return True if this Logger is enabled for the level ERROR and the specified marker,
   *         false otherwise.
   */
  public final boolean isErrorEnabled( Marker marker )
  {    
    // Level 1 with the marker passed through.
    return isLevelEnabled( LEVEL_ERROR, marker );
  }

  
  /**
   * Log a message with the specific Marker at the ERROR level.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message.
   */
  public final void error( Marker marker, String msg )
  {
    // Marker and message with no arguments, on the route that does no format check.
    log( LEVEL_ERROR, marker, msg, null);
  }


  /** 
   * Log a message with the specific Marker at the ERROR level according to the specified format and argument.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg - The argument.
   */
  public final void error( Marker marker, String format, Object arg )
  {
    // The marker goes along with [arg, null].
    log( LEVEL_ERROR, marker, format, arg, null );
  }

   
  /**
   * Log a message with the specific Marker at the ERROR level according to the specified format and
   * arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param arg1 - The first argument
   * @param arg2 - The second argument
   */
  public final void error( Marker marker, String format, Object arg1, Object arg2 )
  {
    // The locked two-slot route at level 1, with the marker.
    log( LEVEL_ERROR, marker, format, arg1, arg2 );
  }

   
  /**
   * Log a message with the specific Marker at the ERROR level according to the specified format and arguments.
   * 
   * @param marker - The marker specific to this log statement.
   * @param format - The format string.
   * @param args - The arguments.
   */
  public final void error( Marker marker, String format, Object[] args )
  {
    // Direct route with the marker and the caller's array.
    log( LEVEL_ERROR, marker, format, args );
  }

   
  /**
   * Log an exception (throwable) at the ERROR level with an accompanying message.
   * 
   * @param marker - The marker specific to this log statement.
   * @param msg - The message accompanying the exception.
   * @param t - The exception (throwable) to log.
   */
  public final void error( Marker marker, String msg, Throwable t )
  {
    // Marker plus the throwable in slot 0 at level 1.
    log( LEVEL_ERROR, marker, msg, t, null );
  }

  /**
   * Is the logger instance enabled for the specified level and marker.
   * 
   * @param level the level to check.
   * @param marker for checking.
   * 
   * @return True if this Logger is enabled for the <code>level</code> and marker, false otherwise.
   */
  protected abstract boolean isLevelEnabled( int level, Marker marker );

  /**
   * Log a message with the specific Marker at the specified level.
   * 
   * @param level log level
   * @param marker The marker specific to this log statement.
   * @param format - The format string, that parts are replaced with the provided arguments.
   * @param args - the arguments.
   */
  protected abstract void logInner( int level, Marker marker, String format, Object[] args );


  /**
   * Auxiliary parameters wrapper array. Should be used as synchronized.
   */
  private final Object [] paramsWrapper = new Object [2];


  /**
   * Log a message with the specific Marker at the specified level.
   * 
   * @param level log level
   * @param marker The marker specific to this log statement.
   * @param format - The format string, that parts are replaced with the provided arguments.
   * @param param1 - 1st parameter to replace
   * @param param2 - 2nd parameter to replace
   */
  public final void log( int level, Marker marker, String format, Object param1, Object param2 )
  {
    // A null format ends the call before the lock is taken, so nothing reaches logInner; the array
    // overload below has no such check.
    if( format == null )
    {
      return ;
    }

    // Every two-argument call on the same logger instance waits here, because the one shared array
    // is in use while logInner runs.
    synchronized( paramsWrapper )
    {
      try
      {
        paramsWrapper[ 0 ] = param1;
        paramsWrapper[ 1 ] = param2;
        // logInner receives the shared array itself, so it must be done with the contents before
        // it returns; a reference kept past that point sees nulls or another thread's arguments.
        logInner( level, marker, format, paramsWrapper );
      } finally
      {
        // Clearing in finally, even when logInner throws, drops this array's references to the
        // arguments once the call ends.
        paramsWrapper[ 1 ] = null;
        paramsWrapper[ 0 ] = null;
      }
    }
  }


  /**
   * Log a message with the specific Marker at the specified level.
   * 
   * @param level log level
   * @param marker The marker specific to this log statement.
   * @param format - The format string, that parts are replaced with the provided arguments.
   * @param params - the parameters array.
   */
  public final void log( int level, Marker marker, String format, Object[] params )
  {
    // No null check, no copy and no lock: the params array, or null, and the format go straight to
    // the subclass.
    logInner( level, marker, format, params );
  }

}
