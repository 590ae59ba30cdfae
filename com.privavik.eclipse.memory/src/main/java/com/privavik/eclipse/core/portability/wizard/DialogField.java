package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DialogField {

	/**
	 * Creates an empty label that fills span columns of the parent's GridLayout.
	 */
	public static void createEmptySpace(Composite parent, int span) {
		GridData gridData = new GridData();
		gridData.horizontalSpan = span;
		new Label(parent, SWT.NONE).setLayoutData(gridData);
	}

	public static void createEmptySpace(Composite parent) {
		createEmptySpace(parent, 1);
	}
}
