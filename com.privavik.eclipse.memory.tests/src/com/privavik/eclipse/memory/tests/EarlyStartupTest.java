/*
 * Checks that early startup alone activates the plug-in bundle and that its monitor job appears,
 * then that stopping the bundle removes the job. The bundle is restarted afterwards.
 * MemoryMonitorJobTest reuses the helpers.
 */
package com.privavik.eclipse.memory.tests;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Runs first and loads no class of the plug-in, so only early startup can have activated it.
 */
public class EarlyStartupTest {

	static Job monitorJob() {
		for (Job job : Job.getJobManager().find(null)) {
			// Matching on the class name string means the lookup loads no plug-in class.
			if (job.getClass().getName().equals("com.privavik.eclipse.memory.MemoryMonitorJob")) {
				return job;
			}
		}
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Waits at most 60 seconds. It pumps UI events on the current display so asynchronous
			// UI work can run while the test waits, and sleeps 20 ms only when no event was
			// pending.
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void earlyStartupActivatesThePluginWhichSchedulesTheJobUntilItStops() throws Exception {
		Bundle bundle = Platform.getBundle("com.privavik.eclipse.memory");
		waitFor(() -> bundle.getState() == Bundle.ACTIVE && monitorJob() != null);
		bundle.stop();
		try {
			assertNull(monitorJob());
		}
		finally {
			bundle.start();
		}
	}
}
