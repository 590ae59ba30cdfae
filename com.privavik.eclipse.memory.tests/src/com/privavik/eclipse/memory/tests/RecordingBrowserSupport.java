package com.privavik.eclipse.memory.tests;

import java.net.URL;

import org.eclipse.ui.browser.AbstractWebBrowser;
import org.eclipse.ui.browser.AbstractWorkbenchBrowserSupport;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * Test stand-in for the user's browser: the workbench takes it over its default browser support,
 * and it records the last URL it was asked to open instead of opening it.
 */
public class RecordingBrowserSupport extends AbstractWorkbenchBrowserSupport {

	static volatile String openedUrl;

	public IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) {
		return new AbstractWebBrowser(browserId) {
			public void openURL(URL url) {
				openedUrl = url.toString();
			}
		};
	}

	public IWebBrowser createBrowser(String browserId) {
		return createBrowser(AS_EXTERNAL, browserId, null, null);
	}
}
