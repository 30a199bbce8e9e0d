/*
 * Asks for a username and password in an always-on-top window. OK, or Enter in the password field,
 * calls login(), which hides the window only when the username is non-empty and otherwise shows a
 * warning. Cancel and the close box call cancel(), which sets the cancelled flag and hides the
 * window. The window is only hidden, not disposed. After it closes, the caller reads
 * isCancelled(), getUsername() and getPassword(). OK is enabled only while the username field
 * holds text; every caret move or focus loss in either field checks this again.
 */
package net.nornera.starter;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class LoginDialog extends JDialog {

	private static final long serialVersionUID = 6107301972013582799L;
	/**
	 * Set by cancel() and never cleared, so showing the same instance again after a cancel still
	 * reports cancelled.
	 */
	private boolean fCancelled;


    /**
     * user may be null, in which case the username field stays empty.
     */
    public LoginDialog(Frame owner, String user) {
        super(owner);
        init(user);
    }


    public LoginDialog(Dialog owner, String user) {
        super(owner);
        init(user);
    }


    /**
     * Must run after initComponents, because it uses the fields that method creates.
     */
    private void init(String user) {
        initComponents();
        // Focus starts on the username field. When a username is supplied, the field is filled in
        // and focus moves on to the password, which is the field still to fill.
        fUserName.requestFocus();

        if (user != null) {
        	fUserName.setText(user);
        	fPassword.requestFocus();
        }
    }


    protected void cancel() {
        fCancelled = true;
        setVisible(false);
    }


    /**
     * Checks only the username; an empty password still closes the window. OK stays disabled
     * without a username, but Enter in the password field can still get here, so this check is
     * what guards that path.
     */
    protected void login() {
        if (fUserName.getText().length() > 0) {
            setVisible(false);
        }
        else {
            JOptionPane.showMessageDialog(this,
                                          "Type your creadentials to get a connection to the server, please!",
                                          "Invalid username or password", JOptionPane.WARNING_MESSAGE);
        }
    }


    /**
     * Keeps the OK button in step with the username field. For example, deleting the last
     * character fires a caret update, length becomes 0, and OK is disabled.
     */
    protected void checkInput() {
        if (fUserName.getText().length() > 0) {
            fOKButton.setEnabled(true);
        }
        else {
            fOKButton.setEnabled(false);
        }
    }


    public boolean isCancelled() {
        return fCancelled;
    }


    public String getUsername() {
        return fUserName.getText();
    }


    /**
     * Copies the password field's char array into a new String on each call.
     */
    public String getPassword() {
        return new String(fPassword.getPassword());
    }


    private void initComponents() {
        fInputPanel = new JPanel();
        fLoginPanel = new JPanel();
        fUserNameLabel = new JLabel();
        fUserName = new JTextField();
        fPasswordLabel = new JLabel();
        fPassword = new JPasswordField();
        fButtonPanel = new JPanel();
        fOKButton = new JButton();
        fCancelButton = new JButton();

        //======== this ========
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        setTitle("Login credentials");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        Container contentPane = getContentPane();
        // Stacks the input panel above the button panel vertically.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        //======== fInputPanel ========
        {
            fInputPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 15));

            //======== fLoginPanel ========
            {
                // Two-by-two grid: labels in column 0, fields in column 1. The 1.0E-4 weights on
                // the extra column and row take up any spare space.
                fLoginPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)fLoginPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
                ((GridBagLayout)fLoginPanel.getLayout()).rowHeights = new int[] {0, 0, 0};
                ((GridBagLayout)fLoginPanel.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0E-4};
                ((GridBagLayout)fLoginPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

                //---- fUserNameLabel ----
                fUserNameLabel.setText("User");
                fLoginPanel.add(fUserNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));

                //---- fUserName ----
                fUserName.setColumns(10);
                // Tab order runs from username to password to OK.
                fUserName.setNextFocusableComponent(fPassword);
                fUserName.addFocusListener(new FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        checkInput();
                    }
                });
                // Rechecks on every edit, so OK becomes enabled as soon as the first character is
                // typed.
                fUserName.addCaretListener(new CaretListener() {
                    public void caretUpdate(CaretEvent e) {
                        checkInput();
                    }
                });
                fLoginPanel.add(fUserName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- fPasswordLabel ----
                fPasswordLabel.setText("Password");
                fLoginPanel.add(fPasswordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- fPassword ----
                fPassword.setColumns(10);
                fPassword.setNextFocusableComponent(fOKButton);
                // Enter in the password field submits directly, even while OK is disabled; login()
                // then refuses an empty username.
                fPassword.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        login();
                    }
                });
                fPassword.addFocusListener(new FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        checkInput();
                    }
                });
                fPassword.addCaretListener(new CaretListener() {
                    public void caretUpdate(CaretEvent e) {
                        checkInput();
                    }
                });
                fLoginPanel.add(fPassword, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            fInputPanel.add(fLoginPanel);
        }
        contentPane.add(fInputPanel);

        //======== fButtonPanel ========
        {
            fButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 25, 5));

            //---- fOKButton ----
            fOKButton.setText("OK");
            // Starts disabled and is only enabled through checkInput() once the username field
            // holds text.
            fOKButton.setEnabled(false);
            fOKButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    login();
                }
            });
            fButtonPanel.add(fOKButton);

            //---- fCancelButton ----
            fCancelButton.setText("Cancel");
            fCancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });
            fButtonPanel.add(fCancelButton);
        }
        contentPane.add(fButtonPanel);
        pack();
        // Centres on whichever Frame or Dialog was given as owner, after pack() has fixed the
        // size.
        setLocationRelativeTo(getOwner());
    }


    private JPanel fInputPanel;
    private JPanel fLoginPanel;
    private JLabel fUserNameLabel;
    private JTextField fUserName;
    private JLabel fPasswordLabel;
    private JPasswordField fPassword;
    private JPanel fButtonPanel;
    private JButton fOKButton;
    private JButton fCancelButton;
}
