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

/**
 * Shows option dialogs from any thread and blocks the caller until the dialog is closed.
 */
public class NStarterOptionPane {

	/**
	 * Shared by all callers, so showOptionDialog results from concurrent calls can overwrite each
	 * other.
	 */
	protected static int fReturnValue;

	protected static Object fLock = new Object();

	public static void showMessageDialog(final Component parent, final String message, final String title, final int messageType) {
		// Off the event thread, the dialog is posted to it and the caller waits on fLock until it
		// closes. On the event thread the dialog is shown directly, because waiting there would
		// block the dialog itself.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					JOptionPane.showMessageDialog(parent, message, title, messageType);
					synchronized (fLock) {
						fLock.notify();
					}
				}
			});
			synchronized (fLock) {
				try {
					// An interrupt ends the wait early and returns while the dialog may still be
					// open.
					fLock.wait();
				} catch (InterruptedException e) {
				}
			}
		} else {
			JOptionPane.showMessageDialog(parent, message, title, messageType);
		}
	}

	public static void showMessageDialog(final Component parent, final String message) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					JOptionPane.showMessageDialog(parent, message);
					synchronized (fLock) {
						fLock.notify();
					}
				}
			});
			synchronized (fLock) {
				try {
					fLock.wait();
				} catch (InterruptedException e) {
				}
			}
		} else {
			JOptionPane.showMessageDialog(parent, message);
		}
	}

	public static void showMessageDialog(final Component parent, final Object[] message, final String title) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					JOptionPane optionPane = new JOptionPane();
					optionPane.setMessage(message);
					JDialog dialog = optionPane.createDialog(parent, title);
					dialog.setVisible(true);
					synchronized (fLock) {
						fLock.notify();
					}
				}
			});
			synchronized (fLock) {
				try {
					fLock.wait();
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
						fLock.notify();
					}
				}
			});
			synchronized (fLock) {
				try {
					fLock.wait();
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

	public static int showOptionDialog(final Component parent, final String message, final String title, final int optionType, final int messageType, final Icon icon, final Object[] options, final Object initialValue) {
		// Stays CANCEL_OPTION if the wait is interrupted before the dialog sets a result.
		fReturnValue = JOptionPane.CANCEL_OPTION;
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					fReturnValue = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue);
					synchronized (fLock) {
						fLock.notify();
					}
				}
			});
			synchronized (fLock) {
				try {
					fLock.wait();
				} catch (InterruptedException e) {
				}
			}
		} else {
			fReturnValue = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue);
		}
		return fReturnValue;
	}

	/**
	 * Logs the throwable, then shows its stack trace read-only in a scroll pane, using a fresh
	 * frame as parent.
	 */
	public static void showException(String title, Throwable ex) {
		Log.error("Exception occurs while downloading file from server.", ex);
		JScrollPane scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JTextArea message = new JTextArea(Core.getStackTrace(ex));
		message.setEditable(false);
		message.setSize(80, 25);
		scroll.setViewportView(message);
		showMessageDialog(new JFrame(), new Object[] { scroll }, title, JOptionPane.ERROR_MESSAGE);
	}

}
