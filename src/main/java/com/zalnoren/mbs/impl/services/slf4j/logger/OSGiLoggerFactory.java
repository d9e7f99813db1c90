/*
 * Hands out OSGiLogger instances bound either to a bundle or to the shared configuration. It also
 * drops a bundle's log settings when that bundle is uninstalled. The one-argument getLogger finds
 * the calling bundle by walking the call stack past LoggerFactory and past bundles the
 * StackIntrospector lists to skip, then defers to the two-argument form. That form registers the
 * logger name with the bundle's LogContextBundle and creates a new logger on every call, with
 * nothing cached.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.mbs.impl.services.log.LogContext;
import com.zalnoren.mbs.impl.services.log.LogContextBundle;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.StackIntrospector;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OSGi logger factory for slf4j
 */
public class OSGiLoggerFactory implements ILoggerFactory, BundleListener
{
  /**
   * Property for turning on debug logging.
   */
  private static final boolean DEBUG = false;
  
  /**
   * The Internal configuration data
   */
  private final LogStackConfig config;
  
  /** 
   * The LogContext tracker contains log level mappings for all installed bundles
   */
  private final LogContextTracker lTracker;

  /**
   * Creates the factory with the given configuration and log context tracker.
   */
  public OSGiLoggerFactory( BundleContext context, LogStackConfig config, LogContextTracker lTracker )
  {
    this.config = config;
    this.lTracker = lTracker;
  }


  /** 
   * Returns an slf4j logger for the given name, bound to the given bundle if there is one.
   */
  public Logger getLogger(String name, Bundle bundle )
  {
    // without a bundle, the levels come from the configuration
    LogContext context = config;
    // With a bundle, the tracker's context for that bundle supplies the levels and records the
    // logger name.
    if( null != bundle )
    {
      // find the bundle to associate the logger
      LogContextBundle bundleContext = lTracker.getBundleLogContext( bundle );
      
      //create a binding in the bundle context
      bundleContext.addLogger( name );
      
      // use the bundle context to get only the levels for this bundle
      context = bundleContext;
    }    
    
    // return a logger that can append to the stacks
    return new OSGiLogger( name, context, bundle, config );
  }


  /**
   * Finds the calling bundle and returns a logger for that bundle.
   * 
   * @see org.slf4j.ILoggerFactory#getLogger(java.lang.String)
   */
  public Logger getLogger( String name ) 
  {
      StackIntrospector stackIntrospector = StackIntrospector.instance;
      // The skip list is fetched once for each lookup.
      List<String> toSkip = stackIntrospector != null ? stackIntrospector.trackSkippedBundleNames() : null;
      boolean correct = false;      
      Bundle bundle = null;
      
      if( stackIntrospector != null )
      {
        Class<?> caller = LoggerFactory.class;
        
        // walk up the callers, skipping the configured bundles
        while( !correct )
        {
          // Each pass searches after the previous caller, so a class from a skipped bundle is
          // passed over. The loop ends on a class from an unlisted bundle, a class with no bundle,
          // or no caller at all; the last two leave bundle null.
          caller = stackIntrospector.findCallerAfter( caller );
          bundle = caller != null ? FrameworkUtil.getBundle( caller ) : null;
          
          if( toSkip != null && bundle != null && toSkip.contains( bundle.getSymbolicName() ) )
          {
            correct = false;
          } else
          {
            correct = true;            
          }
        }
      }
      
      // A null bundle, including when no StackIntrospector is set, gives a logger that takes its
      // levels from the configuration.
      return getLogger( name, bundle );
  }
  
  /**
   * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
   */
  public void bundleChanged(BundleEvent event)
  {
    if( event.getType() == BundleEvent.UNINSTALLED )
    {
      // The bundle's context is removed by bundle id; other event types are ignored.
      lTracker.removeBundle( event.getBundle().getBundleId() );
    }
  }


}
