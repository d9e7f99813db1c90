/*
 * Brings up and tears down the log service. start0 opens trackers for introspector plugins and the
 * configuration admin, reads system properties, and builds the shared LogStackConfig. It then
 * registers a framework appender, a default file appender and per-group file appenders read from a
 * groups file, and registers the LogService factory last. The slf4j and jul extensions are loaded
 * reflectively, either at once or when their bundles resolve, behind flags guarded by the instance
 * lock. start and stop pass through SecurityUtil.doPrivileged with codes 0 and 1, which call back
 * into dispatchPrivileged.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.SystemEventsTracker;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.impl.services.log.service.LogReaderFactory;
import com.zalnoren.mbs.impl.services.log.service.LogServiceFactory;
import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.log.LogIntrospectorPlugin;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The Log Service bundle activator. All necessary objects
 * are created in bundles activator start() method.
 */
public final class Activator implements BundleActivator,
  SynchronousBundleListener, 
  PrivilegedDispatcher, 
  ServiceTrackerCustomizer<ExtConfigurationAdmin, ExtConfigurationAdmin> {
  
  /**
   * Symbolic names matched against installed bundles and bundle events to decide when the slf4j
   * and jul extensions are loaded or unloaded.
   */
  private static final String SLF4J_NAME = "com.zalnoren.mbs.osgi.log.slf4j";
  
  private static final String JUL_NAME = "com.zalnoren.mbs.osgi.log.jul";
  
  private static final String SLF4J_ACTIVATOR =
    "com.zalnoren.mbs.impl.services.slf4j.SLF4JActivator"; // NOI18N
  
  private static final String JUL_HANDLER_CLASS =  
    "com.zalnoren.mbs.impl.services.log.jul.LogHandler"; // NOI18N
  
  /**
   * A bundle symbolic name ending in this suffix selects the bundled variant: no bundle listener
   * is added, and both extensions are started directly.
   */
  private static final String BUNDLE_SUFF = ".bundle";
  
  /**
   * System property naming the groups file; readLogGroups falls back to ../log_groups.prs,
   * resolved against the working directory.
   */
  private static final String LOG_GROUPS_FILE_PROP = "mbs.log.groups.file";
  
  /**
   * Keys recognised in the groups file. Name, dir and bundles are all required for a group to
   * become an appender; file base may be absent.
   */
  private static final String LOG_GROUP_NAME = "log.group.name";
  
  private static final String LOG_GROUP_DIR = "log.dir";
  
  private static final String LOG_GROUP_FILE_BASE = "log.file.base";
  
  private static final String LOG_GROUP_BUNDLES = "bundle.symbolicNames";
  
  /**
   * start0 overwrites this with mbs.log.level.default when that property parses to a value from 1
   * to 4; otherwise it stays 3.
   */
  static int DEFAULT_LOG_LEVEL = LogService.LOG_INFO;

  private LogExtensionActivator slf4JActivator;
  
  private LogExtensionActivator julLogHandler;
  
  private LogStackConfig logStackConfig;
  
  private ServiceRegistration<LogService> logServiceReg;
  
  private LogServiceFactory logFactory; 
  
  private LogReaderFactory logReader;
  
  private LogContextTracker lTracker;
  
  private FileLogAppenderFactory fileAppenderFactory;

  private FrameworkLogAppender fwAppender;
  
  /**
   * Set only after the extension started without an exception. The add and remove methods check
   * it, so repeated events neither load nor unload twice.
   */
  private boolean slf4j = false;

  private boolean jul = false;
  
  private boolean logAppenderStrict;
  
  private BundleContext context;
  
  private BaseLogger logger;
  
  private SecurityUtil su = new SecurityUtil(false);
  
  private ServiceReference<ResourceManager> resmanRef;
  
  public static ResourceManager resman;
  
  private ServiceReference<SystemEventsTracker> systemEventsTrackerRef;
  
  public static ServiceTracker<LogIntrospectorPlugin, LogIntrospectorPlugin> tracker = null;
  
  /**
   * Stays null when log.skipped.bundles is unset; otherwise holds the trimmed, comma-separated
   * names.
   */
  public static List<String> skippedBundleNames = null;
  
 
  /**
   * Uses this activator as its customizer, so the file appender factory follows the configuration
   * admin as it appears and disappears.
   */
  static ServiceTracker<ExtConfigurationAdmin, ExtConfigurationAdmin> cmTracker;
  
  public void start(BundleContext context) throws Exception {
    try {
      // Code 0 makes dispatchPrivileged run start0; what it set up before an exception is taken
      // down again by stop, and the exception reaches the framework.
      su.doPrivileged(this, 0, context);
    } catch (Exception e) {
      stop(context);
      throw e;
    }
  }
  
  private void start0(BundleContext context) throws Exception {
    this.context = context;
    
    tracker  = new ServiceTracker(
        context, LogIntrospectorPlugin.class, null);
    tracker.open();
    
    
    // Because this activator is the customizer, addingService can run inside open() before
    // fileAppenderFactory exists. addingService skips the factory in that case, and the getService
    // call further down makes up for it.
    cmTracker = new ServiceTracker(
        context, ExtConfigurationAdmin.class, this);
    cmTracker.open();
    
    // Check if there is a list with bundle to skip.
    String prop = System.getProperty("log.skipped.bundles"); 
    if (prop != null) {
      // Example: " a, b ,c" yields [a, b, c]. StringTokenizer returns no empty token between two
      // adjacent commas.
      StringTokenizer st = new StringTokenizer(prop, ",", false);
      skippedBundleNames = new ArrayList<String>(st.countTokens());
      while (st.hasMoreTokens()) {
        skippedBundleNames.add(st.nextToken().trim());
      }
    }
    
    // Only the text true, in any letter case, turns strict mode on; an unset or different value
    // leaves it false.
    logAppenderStrict = "true".equalsIgnoreCase(System.getProperty("mbs.log.appender.default.strict"));
    
    resmanRef = context.getServiceReference(ResourceManager.class);
    if (resmanRef != null) {
      resman = context.getService(resmanRef);
    }
    
    StackIntrospector.createStackIntrospector(context);
    
    logStackConfig = new LogStackConfig(context);
    
    // set default log level. 
    // mbs.log.level.default is an option set by the user of the framework:
    int defaultLogLevel = LogService.LOG_INFO;
    // Example: 4 is accepted. "abc" is swallowed by the catch, and 0 or 5 fails the 1 to 4 check;
    // each of these leaves the level at 3.
    try {
      String propToCheck = System.getProperty("mbs.log.level.default");
      if (propToCheck != null) {
        defaultLogLevel = Integer.parseInt(propToCheck);
      }
    } catch(NumberFormatException ne) {
      // ignored
    }
    if (defaultLogLevel >= LogService.LOG_ERROR && defaultLogLevel <= LogService.LOG_DEBUG) {
      DEFAULT_LOG_LEVEL = defaultLogLevel;
    }
    // Built only after DEFAULT_LOG_LEVEL is settled, because BaseLogger copies that value into a
    // constant when its class initialises.
    logger = new BaseLogger(getClass().getName(), logStackConfig);
    
    // Published statically here and reset to null in stop0 before logStackConfig is closed.
    LogContextBundle.globalConfig = logStackConfig;
    
    // Create and register the framework appender; failures are ignored
    try {
      fwAppender = new FrameworkLogAppender(context);
      fwAppender.register();
    } catch(Throwable th) {
      // ignore exception
    }
    
    fileAppenderFactory = new FileLogAppenderFactory(context, logStackConfig);
    // Picks up a configuration admin that addingService saw while the factory was still null.
    ExtConfigurationAdmin ext = cmTracker.getService();
    if (ext != null) {
    	fileAppenderFactory.setConfigAdmin(ext);
    }
    
    // creates the default appender to catch all logs
    FileLogAppender.defaultAppender =
        createFileAppender("Default", null, null, null);
    
    // create file appenders from configuration 
    readLogGroups();
    fileAppenderFactory.register();
    
    lTracker = new LogContextTracker(context);
    
    // create the stack enhancer depending on slf4j bundle:
    // add listener for slf4j bundle and check at the
    // moment if slf4j bundle is already resolved.
    if (!context.getBundle().getSymbolicName().endsWith(BUNDLE_SUFF)) {
      context.addBundleListener(this);
      
      // The bundle listener is added before this scan, so a bundle that resolves during the scan
      // is still reported. The added flags stop it from being started twice.
      Bundle[] bundles = context.getBundles();
      for (Bundle bundle : bundles) {
        if (bundle.getState() == Bundle.RESOLVED) {
          if (SLF4J_NAME.equals(bundle.getSymbolicName())) {
            slf4jAdded();
          } else if (JUL_NAME.equals(bundle.getSymbolicName())) {
            julAdded();
          }
        }
      }
    } else {
      // the bundled variant starts the extensions directly
      slf4jAdded();
      julAdded();
    }
    
    logReader = new LogReaderFactory(context, logStackConfig); 
    
    logFactory = new LogServiceFactory(logStackConfig, lTracker);
    // The LogService is registered only after the config, the appenders and the extensions are in
    // place.
    logServiceReg = context.registerService(LogService.class, logFactory, null);

    systemEventsTrackerRef = context.getServiceReference(SystemEventsTracker.class);
    SystemEventsTracker systemEventsTracker = null;
    if (systemEventsTrackerRef != null) {
      systemEventsTracker = context.getService(systemEventsTrackerRef);
    }
    // systemEventsTracker is null here when no such service was registered at this moment.
    logFactory.initEventListener(context, systemEventsTracker);
  }
  
  /**
   * Groups are blocks of key=value lines ended by a blank line or a # line. For example,
   * log.group.name=A, log.dir=logs/a and bundle.symbolicNames=x.y followed by a blank line create
   * one appender. Lines without =, or with an empty value, are skipped. A read error ends parsing
   * but keeps the groups already created.
   */
  private void readLogGroups() {
    String logGroupsFile = System.getProperty(LOG_GROUPS_FILE_PROP, "../log_groups.prs"); // $NON-NLS-1$
    
    File file = new File(logGroupsFile);
    // A missing path, or one that names a directory, means there are no groups to read.
    if (!file.isFile()) {
      return;
    }

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      
      String line = null;
      String groupName = null;
      String groupDir = null;
      String groupFile = null;
      String groupBundles = null;      
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // A comment line also ends a group, so a # line placed between keys flushes or drops
        // whatever was read before it.
        if (line.length() == 0 || line.charAt(0) == '#') {
          // end of group
          if (groupName != null && groupDir != null && groupBundles != null) {
            createFileAppender(groupName, groupDir, groupFile, groupBundles);
          }
          groupName = null;
          groupDir = null;
          groupFile = null;
          groupBundles = null;
          continue;
        }

        int ind = line.indexOf('=');
        if (ind == -1) {
          continue;
        }

        // read group settings
        String key = line.substring(0, ind);
        String val = line.substring(ind + 1);
        if (val.length() == 0) {
          continue;
        }

        // Inside one group, a later line with the same key replaces the earlier value.
        if (LOG_GROUP_NAME.equals(key)) {
          groupName = val;
        } else if (LOG_GROUP_DIR.equals(key)) {
          groupDir = val;
        } else if (LOG_GROUP_FILE_BASE.equals(key)) {
          groupFile = val;
        } else if (LOG_GROUP_BUNDLES.equals(key)) {
          groupBundles = val;
        }
      }
      
      // for last
      if (groupName != null && groupDir != null && groupBundles != null) {
        createFileAppender(groupName, groupDir, groupFile, groupBundles);
      }
    } catch (IOException ioe) {     
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ioe) { 
      }
    }
  }
  
  public void stop(BundleContext bc) throws Exception {
    try {
      // Code 1 makes dispatchPrivileged run stop0; exceptions are swallowed.
      su.doPrivileged(this, 1, context);
    } catch (Exception e) {
      // ignored
    }
  }
  
  private void stop0(BundleContext bc) throws Exception {
    // Mirrors start0, which added the bundle listener only for the non-bundled variant.
    if (!bc.getBundle().getSymbolicName().endsWith(BUNDLE_SUFF)) {
      bc.removeBundleListener(this);
    }
    
    // The extensions are stopped first, while the appenders and the config they were initialised
    // with are still open.
    slf4jRemoved();
    julRemoved();
    
    if (null != logReader) {
      logReader.close();
      logReader = null;
    }

    if (null != logServiceReg) {
      logServiceReg.unregister();
      logServiceReg = null;
    }
    
    if (lTracker != null) {
      lTracker.dispose();
    }

    if (systemEventsTrackerRef != null) {
      context.ungetService(systemEventsTrackerRef);
    }
    
    if (null != logFactory) {
      bc.removeFrameworkListener(logFactory);
      bc.removeBundleListener(logFactory);
      bc.removeServiceListener(logFactory);
      logFactory = null;
    }

    if (null != fwAppender) {
      fwAppender.close();
      fwAppender = null;
    }
    
    if (fileAppenderFactory != null) {
      fileAppenderFactory.dispose();
    }
    
    LogContextBundle.globalConfig = null;
    
    if (null != logStackConfig) {
      logStackConfig.close();
      logStackConfig = null;
    }
    
    if (cmTracker != null) {
      cmTracker.close();
      cmTracker = null;
    }
    
    if (tracker != null) {
      tracker.close();
      tracker = null;
    }
    
    if (resmanRef != null) {
      context.ungetService(resmanRef);
      resmanRef = null;
      resman = null;
    }
  }
  
  /**
   * Only RESOLVED and UNRESOLVED events for the two extension bundles act; the flags make a
   * repeated event do nothing.
   */
  public void bundleChanged(BundleEvent event) {
    Bundle bundle = event.getBundle();
    int type = event.getType();

    if (SLF4J_NAME.equals(bundle.getSymbolicName())) {
      if (type == BundleEvent.RESOLVED) {
        slf4jAdded();
      } else if (type == BundleEvent.UNRESOLVED) {
        slf4jRemoved();
      }
    } else if (JUL_NAME.equals(bundle.getSymbolicName())) {
      if (type == BundleEvent.RESOLVED) {
        julAdded();
      } else if (type == BundleEvent.UNRESOLVED) {
        julRemoved();
      }
    }
  }
  
  /**
   * Synchronized with the other three extension methods, so bundle events and start or stop cannot
   * interleave on the flags. It loads the activator by class name, initialises it with the shared
   * config and tracker, and starts it. It then hooks its appender into the framework appender and
   * has the file factory create extension appenders. On an exception the error is logged and slf4j
   * stays false, so a later RESOLVED event tries again.
   */
  private synchronized void slf4jAdded() {
    if (slf4j) {
      return;
    }
    
    try {
      Class<?> activatorClass = 
          Class.forName(SLF4J_ACTIVATOR);
      slf4JActivator = (LogExtensionActivator) activatorClass.newInstance();
      slf4JActivator.init(logStackConfig, lTracker);
      slf4JActivator.start(context);
      
      // add the slf4j appender to fwAppender, which is null when its creation failed in start0
      if (fwAppender != null) {
        fwAppender.extAppenderAdded(slf4JActivator.getExtensionAppender(fwAppender));
      }
      
      fileAppenderFactory.createExtAppenders(slf4JActivator);
      
      slf4j = true;
    } catch (Exception e) {
      logger.log(LogService.LOG_ERROR, "Cannot activate slf4j fragment", 
          new Object[] {e}, context.getBundle(), null);
    }
  }
  
  private synchronized void slf4jRemoved() {
    if (!slf4j) {
      return;
    }
    
    try {
      if (slf4JActivator != null) {
        // Copied into locals and null-checked because fwAppender is null when its creation failed
        // in start0.
        FrameworkLogAppender fwApp = fwAppender;
        if (fwApp != null) {
          fwApp.extAppenderRemoved();
        }
        FileLogAppenderFactory fAppFactory = fileAppenderFactory;
        if (fAppFactory != null) {
          fAppFactory.clearExtAppenders();
        }
        
        // The extension appenders are detached before the activator is stopped. If stopping
        // throws, the flag stays true and the exception is logged.
        slf4JActivator.stop(context);
        slf4JActivator = null;
      }
      
      slf4j = false;
    } catch (Exception e) {
      logger.log(LogService.LOG_ERROR, "Error deactivating slf4j fragment", 
          new Object[] {e}, context.getBundle(), null);
    }
  }
  
  /**
   * Follows slf4jAdded, but builds the handler through its public no-argument constructor and
   * attaches no appenders. On failure the exception itself is not passed to the log entry.
   */
  private synchronized void julAdded() {
    if (jul) {
      return;
    }
    
    try {
      Class<?> clazz = 
          Class.forName(JUL_HANDLER_CLASS);
      julLogHandler = 
          (LogExtensionActivator) clazz.getConstructor().newInstance();
      julLogHandler.init(logStackConfig, lTracker);
      julLogHandler.start(context);
      jul = true;
    } catch (Exception e) {
      logger.log(LogService.LOG_ERROR, "Cannot activate jul fragment", 
          null, context.getBundle(), null);
    }
  }
  
  private synchronized void julRemoved() {
    // Also returns when no handler was ever created.
    if (!jul || julLogHandler == null) {
      return;
    }
    
    try {
      julLogHandler.stop(context);
      jul = false;
    } catch (Exception e) {
      logger.log(LogService.LOG_ERROR, "Error deactivating jul fragment", 
          new Object[] {e}, context.getBundle(), null);
    }
  }
  
  /**
   * Type 0 runs start0 and type 1 runs stop0; any other type does nothing, and null is always
   * returned. The context parameter hides the field of the same name.
   */
  public Object dispatchPrivileged(int type, Object context, 
      Object arg1, Object arg2, Object arg3) throws Exception {
    switch (type) {
      case 0: {
        start0((BundleContext) context);
        break;
      }
      case 1: {
        stop0((BundleContext) context);
        break;
      }
    }
    return null;
  }

  /**
   * Logs an error and returns null when the directory fails verifyLogsDir. Otherwise it adds the
   * appender to the factory, then registers it.
   */
  private FileLogAppender createFileAppender(String groupName, String groupDir, 
      String groupFile, String groupBundles) {
    if (!verifyLogsDir(groupDir)) {
      logger.log(LogService.LOG_ERROR, "Logs folder outside allowed storage", 
          new Object[] {groupDir}, context.getBundle(), null);
      return null;
    }
    
    FileLogAppender appender = new FileLogAppender(context, groupName, 
        groupDir, groupFile, groupBundles, logAppenderStrict);
    fileAppenderFactory.addAppender(appender);
    appender.register();
    return appender;
  }
  
  /**
   * Checks if log directory lies in allowed storage. The allowed storage is 
   * the current working directory and its subfolders.
   * 
   * @param logsDir The name of the log directory.
   * @return true if the log directory is the current working directory or one of its subfolders. 
   */
  private boolean verifyLogsDir(String logsDir) {
    // Example: with the working directory /opt/app, logs/a becomes /opt/app/logs/a, whose parent
    // chain reaches /opt/app, so the result is true. ../other climbs to the root without meeting
    // it, so the result is false. Canonical paths resolve .. before the walk, and an IOException
    // counts as outside.
    if (logsDir != null && logsDir.length() != 0) {
      File base = null;
      try {
        base = new File(".").getCanonicalFile();
        File current = new File(logsDir).getCanonicalFile();
        while (current != null) {
          if (current.equals(base)) {
            return true;
          }
          
          current = current.getParentFile();
        }
      } catch (IOException ioe) {
      }
      
      return false;
    }
    
    // default if no logs dir is specified
    return true;
  }

  @Override
  public ExtConfigurationAdmin addingService(
      ServiceReference<ExtConfigurationAdmin> reference) {
    // The service is returned even when the factory is still null, so the tracker keeps it tracked
    // and calls removedService for it later.
    ExtConfigurationAdmin ext = context.getService(reference);
    if (ext != null && fileAppenderFactory != null) {
      fileAppenderFactory.setConfigAdmin(ext);
    }
    return ext;
  }

  @Override
  public void modifiedService(
      ServiceReference<ExtConfigurationAdmin> reference,
      ExtConfigurationAdmin service) {
    // ignored
  }

  @Override
  public void removedService(
      ServiceReference<ExtConfigurationAdmin> reference,
      ExtConfigurationAdmin service) {
    if (fileAppenderFactory != null) {
    	// Clears the factory's admin before the tracked service is released.
    	fileAppenderFactory.setConfigAdmin(null);
    }
    context.ungetService(reference);
  }
}
