package com.privavik.eclipse.core.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class PlatformUtil {

	/**
	 * Opens the URL in the user's external web browser through the workbench's browser support.
	 */
	public static void openLink(String url) {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
		}
		catch (PartInitException | MalformedURLException e) {
			Platform.getLog(PlatformUtil.class).log(Status.error(e.getMessage(), e));
		}
	}
}
