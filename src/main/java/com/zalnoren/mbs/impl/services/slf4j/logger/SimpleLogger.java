/*
 * Answers slf4j calls before a real backend is attached and forwards them once one is. Without a
 * delegate, levels 1 to 3 count as enabled and messages go to ConsoleLogger, with any throwable
 * pulled from the arguments. With a delegate, both hooks pass straight through to it.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.propertiesfile.NLS;

import org.slf4j.Marker;

class SimpleLogger extends LoggerAbstract
{
  private LoggerAbstract delegate;

  protected SimpleLogger( String name )
  {
    super( name );
  }

  @Override
  protected boolean isLevelEnabled( int level, Marker marker )
  {
    LoggerAbstract delegate = this.delegate;
    // With no delegate, ERROR, WARN and INFO pass, while level 4 (DEBUG) and level 5 (TRACE) do
    // not.
    return delegate != null ? delegate.isLevelEnabled(level, marker) : level < 4;
  }

  @Override
  protected void logInner( int level, Marker marker, String format, Object[] params )
  {
    // The field is read once, so the null test and the call use the same reference even if
    // setDelegate runs in between.
    LoggerAbstract delegate = this.delegate;
    if( delegate != null )
    {
      delegate.logInner( level, marker, format, params );
    } else
    {
      // checks if there is throwable between the parameters passed to the log statement.
      Throwable throwable = null;
      // fills the message format with parameters.
      String message;
      if( null != params )
      {
        // Takes the last Throwable among the arguments, the same rule OSGiLogger uses.
        for( int last = params.length - 1, i = last; i >= 0; i-- )
        {
          if( params[ i ] instanceof Throwable )
          {
            throwable = (Throwable) params[ i ];
            break;
          }
        }

        message = NLS.fmt(format, params);
      } else
      {
        message = format;
      }
      
      ConsoleLogger.getInstance().log(level, System.currentTimeMillis(), 0L, message, throwable);
    }
  }

  void setDelegate( LoggerAbstract delegate )
  {
    this.delegate = delegate;
  }
}
