/*
 * Keeps the file appenders: those of the log groups, added by the Activator, and those made from
 * the CM factory configurations under this class name, which take the keys of log_groups.prs plus
 * mdcEnabled and skipExceptions. A key a configuration lacks takes the default of the MetaType
 * definition, when the MetaTypeService has one. Once an extension is added, every appender writes
 * through the extension's appender.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;

public class FileLogAppenderFactory implements ManagedServiceFactory {

	private final BundleContext context;
	/**
	 * Every appender that follows the extension: those passed to addAppender, the configured ones
	 * among them.
	 */
	private final List<FileLogAppender> appenders = new CopyOnWriteArrayList<>();
	/**
	 * Configured appenders by CM pid, so updated and deleted find the one to replace or close.
	 */
	private final Map<String, FileLogAppender> configured = new HashMap<>();
	private final ServiceTracker<MetaTypeService, MetaTypeService> mtsTracker;
	private volatile ExtConfigurationAdmin configAdmin;
	private volatile MetaTypeService mts;
	private LogExtensionActivator extension;
	private ServiceRegistration<ManagedServiceFactory> reg;

	public FileLogAppenderFactory(BundleContext context, LogStackConfig config) {
		this.context = context;
		this.mtsTracker = new ServiceTracker<>(context, MetaTypeService.class, new MTSCustomizer(context, this));
		this.mtsTracker.open();
	}

	public void register() {

		final Hashtable<String, Object> props = new Hashtable<>(2);
		// Configuration Admin takes the service.pid of a ManagedServiceFactory as its factory pid,
		// so configurations made under this class name reach updated.
		props.put(Constants.SERVICE_PID, getClass().getName());
		this.reg = this.context.registerService(ManagedServiceFactory.class, this, props);
	}

	public void dispose() {

		// Unregistering first keeps Configuration Admin from making new appenders while the others
		// are being closed.
		if (this.reg != null) {
			this.reg.unregister();
			this.reg = null;
		}
		this.mtsTracker.close();
		for (FileLogAppender appender : this.appenders) {
			appender.close();
		}
		this.appenders.clear();
		this.configured.clear();
	}

	public void setConfigAdmin(ExtConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void setMTS(MetaTypeService mts) {
		this.mts = mts;
	}

	/**
	 * Synchronized with createExtAppenders and clearExtAppenders, so an appender added while the
	 * extension changes still ends up with the current extension appender.
	 */
	public synchronized void addAppender(FileLogAppender appender) {

		this.appenders.add(appender);
		if (this.extension != null) {
			appender.extAppender = this.extension.getExtensionAppender(appender);
		}
	}

	public synchronized void createExtAppenders(LogExtensionActivator activator) {

		// Kept so that appenders added later through addAppender get the extension appender too.
		this.extension = activator;
		for (FileLogAppender appender : this.appenders) {
			appender.extAppender = activator.getExtensionAppender(appender);
		}
	}

	public synchronized void clearExtAppenders() {

		this.extension = null;
		for (FileLogAppender appender : this.appenders) {
			appender.extAppender = null;
		}
	}

	@Override
	public String getName() {
		return "Log file appenders";
	}

	@Override
	public synchronized void updated(String pid, Dictionary<String, ?> properties) {

		// An update replaces the appender: the old one for this pid is closed and unregistered
		// before the new one is made.
		deleted(pid);
		final Dictionary<String, Object> props = withDefaults(properties);
		final Object name = props.get("log.group.name");
		final Object dir = props.get("log.dir");
		final Object fileBase = props.get("log.file.base");
		final Object bundles = props.get("bundle.symbolicNames");
		// The group name falls back to the pid; a null dir, file base or bundle list lets
		// FileLogAppender choose its own default.
		final FileLogAppender appender = new FileLogAppender(this.context, (name != null) ? name.toString() : pid,
				(dir != null) ? dir.toString() : null, (fileBase != null) ? fileBase.toString() : null,
				(bundles != null) ? bundles.toString() : null, false);
		appender.mdcEnabled = Util.getBoolean("mdcEnabled", props, false);
		// A value "3, 4" gives levels 3 and 4; with no key the result is null, and no level's
		// exceptions are skipped.
		appender.skipExceptions = FrameworkLogAppender.levels(props.get("skipExceptions"));
		this.configured.put(pid, appender);
		addAppender(appender);
		// Registered last, once its fields and any extension appender are set, so the first entry
		// it is handed finds it complete.
		appender.register();
	}

	/**
	 * Builds a new table: first the first default value of each attribute in this bundle's
	 * MetaType definition for this class name, then every configured key on top, so a configured
	 * value wins; a default x for log.dir with a configured y gives y.
	 */
	private Dictionary<String, Object> withDefaults(Dictionary<String, ?> properties) {

		final Hashtable<String, Object> props = new Hashtable<>();
		final MetaTypeService service = this.mts;
		// When the service, the information or the definition is missing, attributes stays null
		// and only the configured keys are copied.
		final MetaTypeInformation info = (service != null) ? service.getMetaTypeInformation(this.context.getBundle()) : null;
		final ObjectClassDefinition ocd = (info != null) ? info.getObjectClassDefinition(getClass().getName(), null) : null;
		final AttributeDefinition[] attributes = (ocd != null) ? ocd.getAttributeDefinitions(ObjectClassDefinition.ALL) : null;
		for (int i = 0; attributes != null && i < attributes.length; i++) {
			final String[] def = attributes[i].getDefaultValue();
			if (def != null && def.length > 0) {
				props.put(attributes[i].getID(), def[0]);
			}
		}
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			final String key = keys.nextElement();
			props.put(key, properties.get(key));
		}
		return props;
	}

	@Override
	public synchronized void deleted(String pid) {

		// A pid with no appender, such as one already removed by updated, changes nothing.
		final FileLogAppender appender = this.configured.remove(pid);
		if (appender != null) {
			this.appenders.remove(appender);
			appender.close();
		}
	}
}
