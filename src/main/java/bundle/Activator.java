/*
 * Starts five nested bundle activators in a fixed order and keeps each one whose start returned
 * normally. On stop it calls stop on each kept activator in that same start order, and it swallows
 * any failure so the rest still get stopped; a failed start stops the kept ones the same way.
 */
package bundle;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The default activator that starts and stops the embedded activators.
 */
public class Activator
implements BundleActivator {
  /**
   * Holds only the activators whose start returned without throwing, in the order they were
   * started.
   */
  private final List<BundleActivator> activators = new ArrayList<BundleActivator>();

  public void start(BundleContext context) throws Exception {
    try {
      BundleActivator activator = new com.zalnoren.mbs.impl.services.log.Activator();
      activator.start(context);
      activators.add(activator);

      activator = new com.zalnoren.mbs.impl.services.slf4j.eventadmin.Activator();
      activator.start(context);
      activators.add(activator);

      activator = new com.zalnoren.mbs.impl.services.slf4j.enhancer.transaction.Activator();
      activator.start(context);
      activators.add(activator);

      activator = new com.zalnoren.mbs.impl.services.slf4j.enhancer.resman.Activator();
      activator.start(context);
      activators.add(activator);

      activator = new com.zalnoren.mbs.impl.services.slf4j.enhancer.http.Activator();
      activator.start(context);
      activators.add(activator);
    } catch (Exception e) {
      // The framework calls no stop after a failed start, so the activators already started are
      // stopped here.
      stop(context);
      throw e;
    }
  }

  public void stop(BundleContext context) throws Exception {
    for (BundleActivator activator : activators) {
      try {
        activator.stop(context);
      } catch (Throwable e) {}
    }

    // Emptied so that a later start on the same instance begins from an empty list and no
    // activator is stopped twice.
    activators.clear();
  }
}
