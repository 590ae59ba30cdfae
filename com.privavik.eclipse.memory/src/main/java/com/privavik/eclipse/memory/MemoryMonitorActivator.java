package com.privavik.eclipse.memory;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MemoryMonitorActivator extends AbstractUIPlugin implements IStartup {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.privavik.eclipse.memory"; //$NON-NLS-1$

	private MemoryMonitorJob memoryMonitorJob;
	
	/**
	 * The constructor
	 */
	public MemoryMonitorActivator() {
		// Set here so getDefault() works before start() runs.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// Start the base plug-in first so the monitor job can rely on it; the job's first run
		// starts at once.
		super.start(context);
		memoryMonitorJob = new MemoryMonitorJob();
		memoryMonitorJob.schedule();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cancel before super.stop so no later scheduled run can use this plug-in's log after it
		// stops.
		memoryMonitorJob.cancel();
		memoryMonitorJob = null;
		super.stop(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() {
		// We don't need to do anything. 
		// It's just being here forces this class to load earlier.
	}

	private static MemoryMonitorActivator plugin;
	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static MemoryMonitorActivator getDefault() {
		return plugin;
	}
}
