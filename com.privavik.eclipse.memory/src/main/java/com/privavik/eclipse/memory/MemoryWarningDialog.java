/*
 * Builds the low-memory warning dialog: the warning icon, a message naming the low memory type,
 * the threshold and the maximum in MB, read-only text from the message bundle with a button that
 * copies it to the clipboard and closes, a link that opens a web page, and a Close button. All
 * widgets sit in one four-column grid made by createDialogArea. JFace builds that area before the
 * button bar, where no standard buttons are added and focus only moves to the message.
 */
package com.privavik.eclipse.memory;

import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.lang.management.MemoryType;
import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MemoryWarningDialog extends IconAndMessageDialog {
	
	private Text messageText;
	private MemoryType lowType;
	private long lowMax;
	/**
	 * Fraction of free memory below which the job warns, such as 0.05; it is shown in the message.
	 */
	private double theMemoryThresholdPercentage;
	private Text memoryText;

	/**
	 * Constructor
	 * 
	 * @param theParentShell
	 * @param lowType
	 * @param lowMax
	 * @param theMemoryThresholdPercentage
	 */
	protected MemoryWarningDialog(Shell theParentShell, MemoryType lowType, long lowMax, double theMemoryThresholdPercentage) {
		super(theParentShell);
		this.lowType = lowType;
		this.lowMax = lowMax;
		this.theMemoryThresholdPercentage = theMemoryThresholdPercentage;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite theParent) {
		// No OK or Cancel buttons are created; the dialog area holds its own Close and Copy
		// buttons. messageText is already set because the dialog area is built before the button bar.
		theParent.setLayout(new GridLayout());
		messageText.setFocus();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite theParent) {
		getShell().setText(Messages.MemoryMonitorJob_dialog_memorylow_title);
		Composite composite = new Composite(theParent, SWT.NONE);
		// The icon row and the memory text row each pair a one-column cell with a three-column
		// span; the later rows fill their cells with labels and DialogField spacers.
		composite.setLayout(new GridLayout(4, false));
		
		createMessageArea(composite).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		messageText = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
		// lowMax is in bytes and is integer-divided by 1048576 into whole MiB, so 536870912 shows
		// as 512 and anything under 1 MiB shows as 0.
		messageText.setText(MessageFormat.format(
			Messages.MemoryMonitorJob_dialog_memorylow_message, 
			lowType.toString(), 
			theMemoryThresholdPercentage, 
			lowMax / 1048576
		));
		messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		Label emptyLabel = new Label(composite, SWT.NONE);
		emptyLabel.setLayoutData(new GridData());
		
		memoryText = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
		memoryText.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// This is fixed text from the message bundle, not the pool usage sampled by the job, and
		// it is what the copy button copies.
		memoryText.setText(Messages.MemoryWarningDialog_memory_args);
		memoryText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		Label copySeparator = new Label(composite, SWT.NONE);
		copySeparator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Button copyButton = new Button(composite, SWT.NONE);
		copyButton.setText(Messages.MemoryWarningDialog_label_copyclipboard);
		copyButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		copyButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent theE) {
				// The clipboard holds a native resource, so it is disposed right after its
				// contents are set; closing the shell next means copying also dismisses the
				// dialog.
				Clipboard clipboard = 
					new Clipboard(getShell().getDisplay());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(
					new String[] {memoryText.getText()}, 
					new Transfer[] { textTransfer }
				);
				clipboard.dispose();
				getShell().close();
			}
	
			public void widgetDefaultSelected(SelectionEvent theE) {
			}
			
		});
		
		DialogField.createEmptySpace(composite, 2);
		DialogField.createEmptySpace(composite);
		Link link = new Link(composite, SWT.NONE);
		link.setText(Messages.MemoryWarningDialog_link_faq);
		link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Every click on the link opens the same fixed page, whatever part of the link
				// text was selected.
				PlatformUtil.openLink("http://support.example/viewtopic-t-27215.html"); //$NON-NLS-1$
			}
		});
		DialogField.createEmptySpace(composite, 3);
		
		Button closeButton = new Button(composite, SWT.NONE);
		closeButton.setText(Messages.MemoryWarningDialog_label_close);
		// SWT.END right-aligns the button in its cell without stretching it sideways.
		closeButton.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
		closeButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent theE) {
				getShell().close();
			}
	
			public void widgetDefaultSelected(SelectionEvent theE) {
			}
			
		});
		return composite;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#getImage()
	 */
	protected Image getImage() {
		// IconAndMessageDialog places this image in the cell created by createMessageArea.
		return getWarningImage();
	}
	
}
