/*
 * Builds and runs a system-tray icon with a popup menu for the starter, and passes menu choices on
 * to the parent NorneRaStarter. createSystemTray must run first: it builds the popup inside a
 * hidden, undecorated JDialog, which places the popup and hides it again on focus loss, then adds
 * the icon. A single left click is delayed by a one-shot Timer, and a flag shared under fLock lets
 * a double click open the dialog instead of the menu. Session and connection items call the public
 * focus and connect methods by name through reflection. addSession, removeSession and
 * refreshPreviousConnections keep the submenus current, and each entry is labelled "user@address".
 */
package net.nornera.starter;

import common.utils.Log;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.Timer;

import support.starter.Helper;
import support.starter.NorneRaStarter;

public class NStarterSystemTray
{
    /**
     * Delay in milliseconds before a single left click shows the popup; a second click inside this
     * window takes the shared flag first, so the menu is skipped.
     */
    public static final int MOUSE_DOUBLE_CLICK_TIMEOUT = 300;

    /**
     * Set to this in the constructor and used as the target object for the reflective calls made
     * by the inner menu listeners.
     */
    protected NStarterSystemTray fStarterTray;
    private NorneRaStarter     fParent;
    private SystemTray         fSystemTray;
    private TrayIcon           fTrayIcon;
    // fake dialog to let popup disappear only when focus is lost
    protected JDialog            fMenuParent;
    protected JPopupMenu         fPopup;
    private JMenu                fActiveSessionsMenu;
    private JMenu                fPreviousConnectionsMenu;
    /**
     * Set once the current click gesture has been acted on; each single left click resets it and
     * handleMouseEvent takes it, always while holding fLock.
     */
    protected boolean            fMouseEventHandled;
    /**
     * Monitor for every read and write of fMouseEventHandled.
     */
    protected Object             fLock;
    private NStarterSession          fStarterSession;
    /**
     * Last connection list given to createSystemTray or refreshPreviousConnections; connect hands
     * it to the parent.
     */
    private Vector<NStarterConnection> fConnections;

    /**
     * Only stores the parent and creates the lock; no menu or icon exists until createSystemTray
     * runs, so the other methods must be called after it.
     */
    public NStarterSystemTray(NorneRaStarter parent)
    {
        fParent = parent;
        fStarterTray = this;

        fLock = new Object();
    }

    /**
     * If the platform has no tray support it only logs an error and leaves every UI field null.
     * Menu order: Active sessions, Quick Connect to, Open Starter dialog, Memory Usage Info (only
     * when enabled), a separator, then Exit.
     */
    public void createSystemTray(NStarterSession session, Vector<NStarterConnection> connections)
    {
        fStarterSession = session;
        fConnections = connections;

        if (SystemTray.isSupported())
        {
            fSystemTray = SystemTray.getSystemTray();

            // fake dialog for real JPopupMenu placement and disappear on focus lost
            fMenuParent = new JDialog();
            fMenuParent.setUndecorated(true);
            // build popup menu
            fPopup = new JPopupMenu();
            // session MenuItems
            fActiveSessionsMenu = new JMenu("Active sessions");
            // The "user@address" label is also the key removeSession matches on, so both places
            // must build it the same way.
            JMenuItem activeMenuItem = new JMenuItem(session.fConfig.fUser + "@" + session.fConfig.fAddress);
            activeMenuItem.addActionListener(new SessionMenu(session, "focus"));
            fActiveSessionsMenu.add(activeMenuItem);
            fPopup.add(fActiveSessionsMenu);
            fPreviousConnectionsMenu = new JMenu("Quick Connect to");
            // A null list leaves the Quick Connect submenu empty but still adds it.
            if (connections != null)
            {
                Iterator<NStarterConnection> it = connections.iterator();
                while (it.hasNext())
                {
                    NStarterConnection c = it.next();
                    JMenuItem quickMenuItem = new JMenuItem(c.getUser() + "@" + c.getHost());
                    quickMenuItem.addActionListener(new ConnectionMenu(c, "connect"));
                    fPreviousConnectionsMenu.add(quickMenuItem);
                }
            }
            fPopup.add(fPreviousConnectionsMenu);
            JMenuItem openMenuItem = new JMenuItem("Open Starter dialog");
            openMenuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showDialog();
                }
            });
            fPopup.add(openMenuItem);

            // check memory usage
            if (fParent.isMemInfoEnabled())
            {
                openMenuItem = new JMenuItem("Memory Usage Info");
                openMenuItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        meminfo();
                    }
                });
                fPopup.add(openMenuItem);
            }
            openMenuItem = new JMenuItem("Exit");
            openMenuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    exit();
                }
            });
            fPopup.add(new JSeparator());
            fPopup.add(openMenuItem);
            // The popup lives in the fake dialog, which stays hidden until a click shows both next
            // to the pointer.
            fMenuParent.add(fPopup);
            fMenuParent.setVisible(false);

            ImageIcon icon = NStarterIconFactrory.getImageIcon(NStarterWhiteLabelingManager.getMapping("STARTER_SYSTEM_TRAY_ICON"));

            fTrayIcon = new TrayIcon(icon.getImage());
            // The literal ints join the string one after the other, so with the default mapping
            // the tooltip reads "Starter V2.103".
            fTrayIcon.setToolTip(NStarterWhiteLabelingManager.getMapping("STARTER_PRODUCT_NAME") + " V" + 2 + "." + 103);
            fTrayIcon.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(final MouseEvent e)
                {
                    // The modifiers are compared exactly, so a click with Shift or Ctrl held
                    // matches neither branch and is ignored.
                    if (e.getModifiers() == InputEvent.BUTTON1_MASK)
                    {
                        // Trace: click 1 at 0 ms resets the flag and starts the timer; click 2 at
                        // 150 ms has count 2, takes the flag and opens the dialog; at 300 ms the
                        // timer finds the flag taken and shows no menu.
                        if (e.getClickCount() == 2)
                        {
                            if (handleMouseEvent())
                            {
                                showDialog();
                            }
                        }
                        else
                        {
                            synchronized (fLock)
                            {
                                fMouseEventHandled = false;
                            }
                            // One-shot timer; if no double click has taken the flag within the
                            // delay, the popup appears at the first click's coordinates.
                            Timer timer = new Timer(MOUSE_DOUBLE_CLICK_TIMEOUT, new ActionListener()
                            {
                                public void actionPerformed(ActionEvent evt)
                                {
                                    if (handleMouseEvent())
                                    {
                                        fMenuParent.setVisible(true);
                                        fPopup.show(fMenuParent, e.getX(), e.getY());
                                    }
                                }
                            });
                            timer.setRepeats(false);
                            timer.start();
                        }
                    }
                    else if (e.getModifiers() == InputEvent.BUTTON3_MASK)
                    {
                        fMenuParent.setVisible(true);
                        fPopup.show(fMenuParent, e.getX(), e.getY());
                    }
                }
            });
            // The tray icon's own action event also opens the Starter dialog.
            fTrayIcon.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    showDialog();
                }
            });
            // Losing focus hides both the popup and its fake dialog, so clicking elsewhere closes
            // the menu.
            fPopup.addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent e)
                {
                }

                public void focusLost(FocusEvent e)
                {
                    Log.debug("focusLost");
                    hidePopup();
                }
            });

            // If adding fails, only an error is logged; fSystemTray and fTrayIcon stay set.
            try
            {
                fSystemTray.add(fTrayIcon);
                Log.debug("SystemTray is supported and added.");
            }
            catch (AWTException e)
            {
                Log.error("Can't add to tray: " + e.getLocalizedMessage());
            }
        }
        else
        {
            Log.error("SystemTray is NOT supported");
        }
    }

    /**
     * Test-and-set under fLock: after a reset only the first caller gets true, so one gesture
     * shows at most one of the menu or the dialog.
     */
    protected boolean handleMouseEvent()
    {
        synchronized (fLock)
        {
            if (!fMouseEventHandled)
            {
                fMouseEventHandled = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Removes the icon only when both fields are set, then clears them, so a second call does
     * nothing.
     */
    public void removeSystemTray()
    {
        if (fSystemTray != null && fTrayIcon != null)
        {
            fSystemTray.remove(fTrayIcon);
            fTrayIcon = null;
            fSystemTray = null;
        }
    }

    /**
     * No duplicate check is made: adding the same user and address twice gives two identical
     * items.
     */
    public void addSession(NStarterSession session)
    {
        JMenuItem activeMenuItem = new JMenuItem(session.fConfig.fUser + "@" + session.fConfig.fAddress);
        activeMenuItem.addActionListener(new SessionMenu(session, "focus"));
        fActiveSessionsMenu.add(activeMenuItem);
    }
    
    /**
     * Matches on the label text, removes the first matching item and stops, so sessions with the
     * same user and address can't be told apart.
     */
    public void removeSession(NStarterSession session)
    {
        if (fActiveSessionsMenu != null)
        {
            String label = session.fConfig.fUser + "@" + session.fConfig.fAddress; 
            for (int i=0;i<fActiveSessionsMenu.getItemCount(); i++)
            {
                JMenuItem item = fActiveSessionsMenu.getItem(i);
                if (item.getText().equals(label))
                {
                    fActiveSessionsMenu.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the Quick Connect submenu from scratch; items of connections that are gone are
     * dropped with removeAll.
     */
    public void refreshPreviousConnections(Vector<NStarterConnection> connections)
    {
        fConnections = connections;
        // remove all previous Items
        fPreviousConnectionsMenu.removeAll();
        // add new ones
        if (connections != null)
        {
            Iterator<NStarterConnection> it = connections.iterator();
            while (it.hasNext())
            {
                NStarterConnection c = it.next();
                JMenuItem quickMenuItem = new JMenuItem(c.getUser() + "@" + c.getHost());
                quickMenuItem.addActionListener(new ConnectionMenu(c, "connect"));
                fPreviousConnectionsMenu.add(quickMenuItem);
            }
        }
    }

    /**
     * Hides the popup and its carrier dialog together.
     */
    protected void hidePopup()
    {
        fPopup.setVisible(false);
        fMenuParent.setVisible(false);
    }

    /**
     * Stores a method name that is looked up on every click; for example "focus" resolves to
     * focus(NStarterSession).
     */
    private class SessionMenu implements ActionListener
    {
        private NStarterSession fSession;
        private String              fMethod;

        public SessionMenu(NStarterSession session, String method)
        {
            fSession = session;
            fMethod = method;
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                hidePopup();
                // getMethod finds only public methods whose single parameter is NStarterSession; a
                // lookup or invocation failure is logged, not rethrown.
                Method m = NStarterSystemTray.class.getMethod(fMethod, NStarterSession.class);
                m.invoke(fStarterTray, fSession);
            }
            catch (Exception ex)
            {
                Log.error("Error while invoking sessionMenu: " + fMethod, ex);
            }
        }
    }

    /**
     * Same reflective dispatch as SessionMenu, for methods taking an NStarterConnection, such as
     * "connect".
     */
    private class ConnectionMenu implements ActionListener
    {
        private NStarterConnection fConnection;
        private String                 fMethod;

        public ConnectionMenu(NStarterConnection connection, String method)
        {
            fConnection = connection;
            fMethod = method;
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                hidePopup();
                Method m = NStarterSystemTray.class.getMethod(fMethod, NStarterConnection.class);
                m.invoke(fStarterTray, fConnection);
            }
            catch (Exception ex)
            {
                Log.error("Error while invoking connectionMenu: " + fMethod, ex);
            }
        }
    }

    /**
     * Closes the menu before passing the request to the parent.
     */
    public void meminfo()
    {
        hidePopup();
        fParent.meminfo();
    }

    public void showDialog()
    {
        hidePopup();
        fParent.showDialog();
    }

    /**
     * Reached through SessionMenu with the method name "focus".
     */
    public void focus(NStarterSession session)
    {
        hidePopup();
        fParent.focus(session);
    }

    /**
     * Builds an Observer configuration from a saved connection, checks the client environment,
     * then gives the start parameters to the parent. The maximum window bounds are passed shrunk
     * by 10 and 35 pixels; 1920 by 1040 gives 1910 and 1005. The reconnect count is taken from the
     * current session's configuration.
     */
    public void connect(NStarterConnection connection)
    {
        hidePopup();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle rect = ge.getMaximumWindowBounds();

        NStarterConfiguration config = new NStarterConfiguration(
            NStarterApplication.ApplicationType.Observer, "default",
            connection.getHost(), connection.isUseSecureConnection(),
            NStarterIconFactrory.getImageIcon(NStarterWhiteLabelingManager.getMapping("STARTER_OBSERVER_ICON32")),
            connection.getUser(), connection.getPasswd(), true, connection.getAlternativeConfig(), connection.isAlternativeNotification(), true, rect.width-10, rect.height-35, 0, 0, "", true, true, true, true, false, fStarterSession.getConfig().getReconnectCount());

        String host = config.fAddress.trim();
        Helper helper = new Helper(false);
        helper.setServerAddress(host);
        helper.setUseSecureConnection(config.fUseSecureConnection);
        helper.setAutomaticClientDownloadEnabled(config.isAutomaticClientDownloadEnabled());
        int error = helper.checkClientEnvironment(false);
        // Any nonzero result returns before the parent is told, and this method shows no message.
        if (error != 0)
        {
            return;
        }

        // A fixed positional array of 11 entries; index 8 joins one letter per disabled feature,
        // so no decoration with OP disabled gives "wy".
        String[] params = new String[11];
        params[0] = config.fUser.trim();
        params[1] = config.fPassword.trim();
        params[2] = helper.getServerAddress();
        params[3] = Boolean.toString(config.fUseSecureConnection);
        params[4] = Integer.toString(config.fWidth);
        params[5] = Integer.toString(config.fHeight);
        params[6] = Integer.toString(config.fULX);
        params[7] = Integer.toString(config.fULY);
        // one flag letter per disabled window feature
        params[8] = (!config.fDecoration ? "w" : "") +
                        (!config.fTBCVisible ? "m" : "") +
                        (!config.fEBVisible ? "e" : "") +
                        (!config.fOMCBVisible ? "o" : "") +
                        (!config.fOPEnabled ? "y" : "");

        params[9] = config.fIName.trim();
        params[10] = config.fName;

        // The application ID and parameters are set on the helper before it is passed on together
        // with the same params array.
        int appID = config.getAppID();
        helper.setApplicationID(appID);
        helper.setStartParams(params);
        fParent.dialogHasBeenOKed(helper, params, config, fConnections);
    }

    /**
     * Asks for confirmation, listing every active session label; on Quit it removes the tray icon
     * and shuts the parent down, while Cancel or closing the dialog leaves everything running.
     */
    protected void exit()
    {
        hidePopup();
        Object[] options =
        { "Quit", "Cancel" };
        StringBuilder sb = new StringBuilder("Do you really want to quit Starter and close all its active sessions?\n\n");
        for (int i=0;i<fActiveSessionsMenu.getItemCount();i++)
        {
            JMenuItem item = fActiveSessionsMenu.getItem(i);
            sb.append(item.getText() + "\n");
        }
        sb.append("\n");
        // The check short-circuits: with no active sessions it quits without showing the dialog.
        if (fActiveSessionsMenu.getItemCount() == 0 || NStarterOptionPane.showOptionDialog(null, sb.toString(), "Starter - Exit", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == JOptionPane.YES_OPTION)
        {
            fSystemTray.remove(fTrayIcon);
            fParent.shutdown();
        }
    }
}
