/*
 * Holds the plug-in's user-visible strings: the static block has NLS load the properties bundle
 * and give each public static field the value whose key matches the field's name, before any field
 * is read.
 */
package com.privavik.eclipse.memory;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.privavik.eclipse.memory.messages"; //$NON-NLS-1$

	public static String MemoryMonitorJob_dialog_memorylow_message;

	public static String MemoryMonitorJob_dialog_memorylow_title;
	public static String MemoryMonitorJob_taskname_memorymonitor;

	public static String MemoryWarningDialog_memory_args;
	public static String MemoryWarningDialog_label_copyclipboard;

	public static String MemoryWarningDialog_label_close;

	public static String MemoryWarningDialog_link_faq;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
