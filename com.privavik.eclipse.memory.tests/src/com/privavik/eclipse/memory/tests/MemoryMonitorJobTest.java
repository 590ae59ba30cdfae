/*
 * Drives the monitor job through a run with enough memory and a run with the heap nearly full. The
 * first run must log no warning and leave the job sleeping. For the second run the heap is filled
 * until OutOfMemoryError and then partly freed. A UI timer then catches the warning dialog,
 * records its parent and closes it. The test then checks that the dialog's parent is the first
 * workbench window, that the warning names every memory pool, and that the job stops.
 */
package com.privavik.eclipse.memory.tests;

import static com.privavik.eclipse.memory.tests.EarlyStartupTest.monitorJob;
import static com.privavik.eclipse.memory.tests.EarlyStartupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.privavik.eclipse.memory.MemoryWarningDialog;

public class MemoryMonitorJobTest {

	/**
	 * Copy-on-write lists let listener and timer callbacks add entries while the wait conditions
	 * read them, without locking.
	 */
	private final List<IStatus> warnings = new CopyOnWriteArrayList<>();
	private final List<Shell> dialogParents = new CopyOnWriteArrayList<>();

	@Test
	public void runsAgainWhileMemoryIsFineAndWarnsOnceWhenTheHeapStaysLow() throws Exception {
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.WARNING && "com.privavik.eclipse.memory".equals(status.getPlugin())) {
				warnings.add(status);
			}
		};
		Platform.addLogListener(listener);
		Job job = monitorJob();
		// A one-element array gives the lambda a counter it can increment.
		int[] runs = {0};
		job.addJobChangeListener(IJobChangeListener.onDone(event -> runs[0]++));
		job.wakeUp();
		waitFor(() -> runs[0] > 0 && job.getState() == Job.SLEEPING);
		assertTrue(warnings.isEmpty());

		Display display = Display.getCurrent();
		// Polls every 100 ms and reschedules itself until it finds a shell whose data is the
		// warning dialog. It then stops after recording the parent and closing the shell.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MemoryWarningDialog) {
						dialogParents.add((Shell) shell.getParent());
						shell.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		List<long[]> heap = new ArrayList<>();
		long max = Runtime.getRuntime().maxMemory();
		try {
			// Fill the heap until even a full collection finds no room, then free 2% of it. The
			// serial collector that the tests run on can fill the heap to the last percent.
			try {
				while (true) {
					heap.add(new long[8192]);
				}
			}
			catch (OutOfMemoryError e) {
				// Each array is 8192 longs, which is 65536 bytes, so max / 65536 arrays would fill
				// the heap and dividing by 50 frees about 2% of it. For a 256 MB heap that is
				// 268435456 / 65536 = 4096 arrays, so 81 are removed, about 5.3 MB.
				for (int i = 0; i < max / 65536 / 50; i++) {
					heap.remove(heap.size() - 1);
				}
			}
			job.wakeUp();
			waitFor(() -> !dialogParents.isEmpty());
		}
		finally {
			// Clearing in finally releases the filled heap even when waiting times out or an
			// assertion fails.
			heap.clear();
			Platform.removeLogListener(listener);
		}
		assertEquals(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), dialogParents.get(0));
		String message = warnings.get(0).getMessage();
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			assertTrue(message, message.contains(pool.getName()));
		}
		// After join, state NONE shows the job was not scheduled again after it warned.
		job.join();
		assertEquals(Job.NONE, job.getState());
	}
}
