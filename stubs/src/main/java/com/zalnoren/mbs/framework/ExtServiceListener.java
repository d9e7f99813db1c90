/*
 * Stand-in for the mBS framework type: a ServiceListener that the mBS framework also tells of
 * services that are already unregistered (event type 0x14). Felix sends it the standard events.
 */
package com.zalnoren.mbs.framework;

import org.osgi.framework.ServiceListener;

public interface ExtServiceListener extends ServiceListener {
}
