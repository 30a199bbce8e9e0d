/*
 * Shows JOptionPane dialogs from any thread and returns only after they close. Off the event
 * dispatch thread, each method queues the dialog with invokeLater and waits on the shared fLock
 * until the queued task sets that call's own done flag. On the event thread it shows the dialog
 * directly, where the modal dialog already blocks. The flags and the option result live in
 * one-element arrays, so the anonymous Runnable can write them and the caller can read them under
 * the same lock.
 */
package net.nornera.starter;

import common.ddf.Core;
import common.utils.Log;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class NStarterOptionPane {

	/**
	 * Shared by all callers; showOptionDialog keeps its result per call instead.
	 */
	protected static int fReturnValue;

	/**
	 * A single monitor serves every call, so notifyAll is needed: several threads may be waiting
	 * at once, each checks its own done flag, and only the matching one leaves its loop.
	 */
	protected static Object fLock = new Object();

	public static void showMessageDialog(final Component parent, final String message, final String title, final int messageType) {
		final boolean[] done = new boolean[1];
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					JOptionPane.showMessageDialog(parent, message, title, messageType);
					synchronized (fLock) {
						done[0] = true;
						fLock.notifyAll();
					}
				}
			});
			synchronized (fLock) {
				try {
					// The loop guards against spurious wakeups and against notifications meant for
					// other calls. An interrupt ends the wait early, and the method then returns
					// while the dialog may still be open.
					while (!done[0]) {
						fLock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		} else {
			JOptionPane.showMessageDialog(parent, message, title, messageType);
		}
	}

	public static void showMessageDialog(final Component parent, final String message) {
		final boolean[] done = new boolean[1];
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					JOptionPane.showMessageDialog(parent, message);
					synchronized (fLock) {
						done[0] = true;
						fLock.notifyAll();
					}
				}
			});
			synchronized (fLock) {
				try {
					while (!done[0]) {
						fLock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		} else {
			JOptionPane.showMessageDialog(parent, message);
		}
	}

	/**
	 * setVisible on the modal dialog from createDialog blocks until it closes, so done is set only
	 * after that. The array lets several components, such as a scroll pane, form the message.
	 */
	public static void showMessageDialog(final Component parent, final Object[] message, final String title) {
		final boolean[] done = new boolean[1];
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					JOptionPane optionPane = new JOptionPane();
					optionPane.setMessage(message);
					JDialog dialog = optionPane.createDialog(parent, title);
					dialog.setVisible(true);
					synchronized (fLock) {
						done[0] = true;
						fLock.notifyAll();
					}
				}
			});
			synchronized (fLock) {
				try {
					while (!done[0]) {
						fLock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		} else {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(message);
			JDialog dialog = optionPane.createDialog(parent, title);
			dialog.setVisible(true);
		}
	}

	public static void showMessageDialog(final Component parent, final Object[] message, final String title, final int messageType) {
		final boolean[] done = new boolean[1];
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					JOptionPane optionPane = new JOptionPane();
					optionPane.setMessage(message);
					optionPane.setMessageType(messageType);
					JDialog dialog = optionPane.createDialog(parent, title);
					dialog.setVisible(true);
					synchronized (fLock) {
						done[0] = true;
						fLock.notifyAll();
					}
				}
			});
			synchronized (fLock) {
				try {
					while (!done[0]) {
						fLock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		} else {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(message);
			optionPane.setMessageType(messageType);
			JDialog dialog = optionPane.createDialog(parent, title);
			dialog.setVisible(true);
		}
	}

	public static int showOptionDialog(final Component parent, final String message, final String title, final int optionType, final int messageType, final Icon icon, final Object[] options, final Object initialValue) {
		final boolean[] done = new boolean[1];
		// Starts at CANCEL_OPTION, which the caller gets back if an interrupt ends the wait before
		// the dialog returns.
		final int[] result = { JOptionPane.CANCEL_OPTION };
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					int value = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue);
					synchronized (fLock) {
						// Written under fLock, so the waiting thread sees the value once it holds
						// the same lock again.
						result[0] = value;
						done[0] = true;
						fLock.notifyAll();
					}
				}
			});
			synchronized (fLock) {
				try {
					while (!done[0]) {
						fLock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		} else {
			result[0] = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue);
		}
		return result[0];
	}

	/**
	 * Logs the throwable, then shows its stack trace in a read-only scrolling text area inside an
	 * error dialog. The temporary JFrame is the parent and is disposed only after
	 * showMessageDialog returns, which is after the dialog closes unless an interrupt ends the
	 * wait.
	 */
	public static void showException(String title, Throwable ex) {
		Log.error("Exception occurs while downloading file from server.", ex);
		JScrollPane scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JTextArea message = new JTextArea(Core.getStackTrace(ex));
		message.setEditable(false);
		message.setSize(80, 25);
		scroll.setViewportView(message);
		JFrame frame = new JFrame();
		showMessageDialog(frame, new Object[] { scroll }, title, JOptionPane.ERROR_MESSAGE);
		frame.dispose();
	}

}
