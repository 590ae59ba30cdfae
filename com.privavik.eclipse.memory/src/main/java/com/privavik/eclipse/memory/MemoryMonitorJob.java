/*
 * Watches JVM memory in a background system job and warns when little remains. Each run sums used
 * and maximum bytes over the memory pools, kept apart for heap and non-heap, and counts less than
 * 5% free as low. A low reading is checked again after System.gc(). Only a second low reading logs
 * the per-pool details and opens MemoryWarningDialog; otherwise the job reschedules itself unless
 * it was canceled. shouldWarn leaves lowType, lowMax and memUsage set for displayWarning to read.
 */
package com.privavik.eclipse.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class MemoryMonitorJob extends Job {
	
	/**
	 * Milliseconds passed to schedule, so checks repeat every 15 seconds.
	 */
	private static final int SCHEDULE_DELAY = 15000;

	/**
	 * Fraction of the maximum that must stay free; 0.05 means a warning below 5%.
	 */
	private static final double MEMORY_THRESHOLD_PERCENTAGE = 0.05;
	
	/**
	 * Written by shouldWarn when it finds low memory, and read later by the dialog runnable.
	 */
	MemoryType lowType = null;
	long lowMax = 0;
	
	private StringBuilder memUsage;

	public MemoryMonitorJob() {
		super(Messages.MemoryMonitorJob_taskname_memorymonitor);
		setPriority(LONG);
		setUser(false);
		setSystem(true);
	}
	
	/**
	 * Warn only if memory is still low after a full collection, so garbage that can be collected
	 * does not raise a warning. After a warning, or once the job is canceled, it is not scheduled
	 * again and monitoring ends.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		if (shouldWarn(monitor)) {
			System.gc();
			if (shouldWarn(monitor)) {
				displayWarning();
			}
			else if (!monitor.isCanceled()) {
				schedule(SCHEDULE_DELAY);
			}
		}
		else if (!monitor.isCanceled()) {
			schedule(SCHEDULE_DELAY);
		}
		return Status.OK_STATUS;
	}

	private boolean shouldWarn(IProgressMonitor monitor) {
		long heapUsed = 0;
		long heapMax = 0;
		long nHeapUsed = 0;
		long nHeapMax = 0;
		memUsage = new StringBuilder();
		
		for (MemoryPoolMXBean memoryPool: ManagementFactory.getMemoryPoolMXBeans()) {
			MemoryUsage usage = null;
			try {
				usage = memoryPool.getUsage();
			}
			catch (Throwable e) {
				
			}
			if (usage == null) {
				// If any pool's usage can't be read, the whole sample counts as not low.
				return false;
			}
			if (memoryPool.getType() == MemoryType.HEAP) {
				heapUsed += usage.getUsed();
				heapMax += usage.getMax();
			}
			else {
				nHeapUsed += usage.getUsed();
				nHeapMax += usage.getMax();
			}
			memUsage.append(memoryPool.getName());
			memUsage.append(" (").append(memoryPool.getType()).append(") "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			memUsage.append(usage.toString());
			memUsage.append("\n"); //$NON-NLS-1$
		}
		
		// Heap is checked first, so when both types are low only HEAP is reported.
		if (isBelowThreshold(heapMax, heapUsed)) {
			lowType = MemoryType.HEAP;
			lowMax = heapMax;
			return true;
		}
		if (isBelowThreshold(nHeapMax, nHeapUsed)) {
			lowType = MemoryType.NON_HEAP;
			lowMax = nHeapMax;
			return true;
		}
		return false;
	}

	private boolean isBelowThreshold(long max, long used) {
		// A zero total, as when no pool of that type was summed, counts as not low and avoids
		// dividing by zero.
		if (max != 0) {
			// Example: max 1000 and used 960 give 0.04, which is below 0.05, so memory is low;
			// used 950 gives exactly 0.05, which is not low.
			double percentageRemaining = (double) (max - used) / max;
			if (percentageRemaining  < MEMORY_THRESHOLD_PERCENTAGE) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	private void displayWarning() {
		// The details are logged before any window is looked up, so they are kept even when no
		// dialog can be shown.
		MemoryMonitorActivator.getDefault().getLog().log(new Status(
			IStatus.WARNING, 
			MemoryMonitorActivator.PLUGIN_ID, 
			MessageFormat.format("Available memory is low. Current memory usage details:\n{0}", memUsage.toString())) //$NON-NLS-1$
		);

		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
			if (windows != null && windows.length > 0) {
				window = windows[0];
			}
		}
		if (window == null) {
			return;
		}
		final Shell shell = window.getShell();
		Display display = shell.getDisplay();
		// The job runs off the UI thread, so opening the dialog is queued to the display thread.
		display.asyncExec(new Runnable() {
			public void run() {
				MemoryWarningDialog dialog = new MemoryWarningDialog(
					shell, 
					lowType, 
					lowMax, 
					MEMORY_THRESHOLD_PERCENTAGE
				);
				dialog.open();
			}
		});
	}
}
