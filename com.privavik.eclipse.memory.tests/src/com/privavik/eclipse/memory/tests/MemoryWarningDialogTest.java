/*
 * Opens the memory warning dialog without blocking before each test and closes it after. The
 * dialog is built from fixed arguments: the heap, 256 MB and 0.05. find walks the widget tree, and
 * select imitates a click by firing Selection on a matching Button or Link. The tests cover the
 * icon, message and arguments layout, copying to the clipboard, the FAQ link that
 * RecordingBrowserSupport records, and closing.
 */
package com.privavik.eclipse.memory.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.privavik.eclipse.memory.MemoryWarningDialog;
import com.privavik.eclipse.memory.Messages;

public class MemoryWarningDialogTest {

	/**
	 * The dialog as MemoryMonitorJob opens it for a 256 MB heap. A named class, used only under its
	 * own name: then verifying this class, when the test classes are scanned, loads no class of the
	 * plug-in, and EarlyStartupTest sees only what early startup activated.
	 */
	static class Dialog extends MemoryWarningDialog {
		Dialog() {
			// 256L << 20 is 268435456 bytes, which the message shows as 256 MB, and 0.05 appears
			// as 5%.
			super(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), MemoryType.HEAP, 256L << 20, 0.05);
		}
	}

	private Dialog dialog;
	private Shell shell;

	@Before
	public void openDialog() {
		dialog = new Dialog();
		// Without this, open would run its own event loop and not return until the dialog closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		shell = dialog.getShell();
	}

	@After
	public void closeDialog() {
		dialog.close();
	}

	/**
	 * Depth-first and including the starting control itself, so results come in creation order. It
	 * appends to found and returns that same list.
	 */
	private <T extends Control> List<T> find(Class<T> type, Control control, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(type, child, found);
			}
		}
		return found;
	}

	private void select(Class<? extends Control> type, String text) {
		for (Control control : find(type, shell, new ArrayList<>())) {
			// Any control that is not a Button is cast to Link, so type must be one of the two. If
			// no control has the text, nothing is fired and the later assertion fails instead.
			if (text.equals(control instanceof Button ? ((Button) control).getText() : ((Link) control).getText())) {
				control.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	@Test
	public void showsTheWarningIconTheMessageAndTheMemoryArguments() {
		// Compares by identity, since the display hands out one shared instance of each system
		// image.
		assertTrue(find(Label.class, shell, new ArrayList<>()).stream().anyMatch(label -> label.getImage() == shell.getDisplay().getSystemImage(SWT.ICON_WARNING)));
		List<Text> texts = find(Text.class, shell, new ArrayList<>());
		String message = texts.get(0).getText();
		assertTrue(message, message.contains("Heap memory") && message.contains("5%") && message.contains("256 MB"));
		assertEquals(Messages.MemoryWarningDialog_memory_args, texts.get(1).getText());
		// The empty cells keep the link under the memory arguments.
		assertEquals(texts.get(1).getBounds().x, find(Link.class, shell, new ArrayList<>()).get(0).getBounds().x);
	}

	@Test
	public void copyPutsTheMemoryArgumentsOnTheClipboardAndCloses() {
		select(Button.class, Messages.MemoryWarningDialog_label_copyclipboard);
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		assertEquals(Messages.MemoryWarningDialog_memory_args, clipboard.getContents(TextTransfer.getInstance()));
		clipboard.dispose();
		assertTrue(shell.isDisposed());
	}

	@Test
	public void faqLinkOpensInTheExternalBrowser() {
		select(Link.class, Messages.MemoryWarningDialog_link_faq);
		// RecordingBrowserSupport stores the URL instead of opening a browser.
		assertEquals("http://support.example/viewtopic-t-27215.html", RecordingBrowserSupport.openedUrl);
	}

	@Test
	public void closeClosesTheDialog() {
		select(Button.class, Messages.MemoryWarningDialog_label_close);
		assertTrue(shell.isDisposed());
	}
}
