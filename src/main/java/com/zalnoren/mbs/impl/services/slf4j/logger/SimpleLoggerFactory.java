/*
 * Caches one SimpleLogger per name until a logging facade is announced. At that point it binds
 * each cached logger to the facade's logger of the same name and from then on hands out facade
 * loggers directly. loggerFacadeDisposed unbinds the cached loggers again.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleLoggerFactory implements ILoggerFactory
{
  public final static SimpleLoggerFactory INSTANCE = new SimpleLoggerFactory();

  private Map<String, SimpleLogger> loggerMap;
  private volatile boolean facadeInit = false;

  public SimpleLoggerFactory()
  {
    this.loggerMap = new HashMap<String, SimpleLogger>();
  }

  @Override
  public synchronized Logger getLogger(String name)
  {
    // Loggers returned here are not put in the map, so loggerFacadeDisposed never unbinds them.
    if( facadeInit )
    {
      //If some other slf4j is there... just delegate
      return LoggerFactory.getLogger( name );
    }
    
    SimpleLogger slogger = loggerMap.get( name );

    if( slogger == null )
    {
      slogger = new SimpleLogger( name );
      loggerMap.put( name, slogger );
    }

    return slogger;
  }

  public synchronized void loggerFacadeInit()
  {
    for( Map.Entry<String, SimpleLogger> entry : loggerMap.entrySet() )
    {
      // The facade's logger must be a LoggerAbstract, or the cast throws ClassCastException.
      entry.getValue().setDelegate( (LoggerAbstract)LoggerFactory.getLogger( entry.getKey() ) );
    }
    
    facadeInit = true;
  }

  public synchronized void loggerFacadeDisposed()
  {
    for( SimpleLogger slogger : loggerMap.values() )
    {
      slogger.setDelegate( null );
    }
    
    facadeInit = false;
  }
}
