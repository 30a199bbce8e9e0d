package net.nornera.starter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A simple dialog with auto-closing message and button.
 * 
 */
public class NStarterAutoClosingInfoDialog extends JDialog {

	private int fAutoCloseSecs = 60;
	/**
	 * Set once from the initial 60 seconds. setAutoCloseSecs changes the count only at the next
	 * setVisible call, which resets it.
	 */
	private int fCountDown = fAutoCloseSecs;
	private String fCountdownMessage;
	private Timer fTimer;
	private int fDialogResult;

	public NStarterAutoClosingInfoDialog(Frame owner) {
		super(owner);
		initComponents();
		init();
	}

	public NStarterAutoClosingInfoDialog(Dialog owner) {
		super(owner);
		initComponents();
		init();
	}

	private void init() {
	}

	@Override
	public void setVisible(boolean b) {
		// Every call, including a call that hides the dialog, resets the countdown and refreshes
		// the label.
		fCountDown = fAutoCloseSecs;
		updateCountdownMessage();
		
		// Count down only while the dialog is being shown
		if (b) {
			// A new Swing timer is created for each show and ticks every 1000 ms on the event
			// dispatch thread. With 60 seconds, ticks 1 to 59 show 59 down to 1, and tick 60
			// closes the dialog.
			fTimer = new Timer(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					timerTick();
				}
			});
			
			fTimer.start();
		}

		super.setVisible(b);
	}

	@Override
	public void dispose() {
		if (fTimer != null) {
			fTimer.stop();
		}
		super.dispose();
	}

	protected void timerTick() {
		fCountDown--;
		
		// Only reaching exactly zero stops the timer and closes the dialog. A timeout gives a
		// result of -1.
		if (fCountDown == 0) {
			fTimer.stop();
			setDialogResult(-1);
			setVisible(false);
		}
		else {
			updateCountdownMessage();
		}
	}
	
	public void setAutoCloseSecs(int autoCloseSecs) {
		fAutoCloseSecs = autoCloseSecs;
	}

	public void setMessage(String message) {
		fMessageTxtArea.setText(message);
	}
	
	public void setCountdownMessage(String message) {
		fCountdownMessage = message;
		updateCountdownMessage();
	}

	/**
	 * Without a countdown message the label keeps its initial text, and the countdown still runs.
	 */
	private void updateCountdownMessage() {
		if (fCountdownMessage != null) {
			String[] params = { String.valueOf(fCountDown) };
			String text = substituteText(fCountdownMessage, params);
			fCountdownLbl.setText(text);
		}
	}
	
    /**
     * Substitutes pattern {0..n} of string with provided values
     * @param resource base string
     * @param args an array of values
     * 
     * @return	substituted string
     */
    
    public static String substituteText(String resource, String[] args) {
		// With null or empty args the resource comes back unchanged, even if it contains "{0}".
		if (args == null || args.length == 0)
			return resource ;
		
		return substituteParametersWithNewFormat(resource, args);
    }

    
    /**
     * Substitutes keys in MessageFormat format
     * @param text The text we want to make substitutions on
     * @param params A list of params to substitute with
     * @return The substituted text
     */
    private static String substituteParametersWithNewFormat(String text, String[] params) {
	    // For example, "Restart in {0} secs." with {"60"} gives "Restart in 60 secs.". A tag that
	    // is not numeric, is negative, is out of range or has inner spaces is kept literally.
	    // "{00}" counts as index 0.
	    StringBuilder sb = new StringBuilder();
	    int pos = 0;
	    int copyStartPos = 0;
	
	    // Parse
	    while ((pos = text.indexOf("{", pos)) != -1) {
			// Copies the text from the last copy point up to this "{". The tag itself is handled
			// below.
			sb.append(text.substring(copyStartPos, pos));
			copyStartPos = pos; // pos is the start of the {} tag
			
			// Get tag "{xx}" chars after this character
			int closePos = text.indexOf("}", pos);
			
			// No end tag found? Then finish here...
			if (closePos == -1) {
		    	// With no closing "}" anywhere after this point, the rest of the text is copied as
		    	// it is.
		    	if (copyStartPos < text.length()) {
					sb.append(text.substring(copyStartPos, text.length()));
		    	}
	
		    	return sb.toString();
			}
			
			// Get text inside {} tag
			String indexText = text.substring(pos + 1, closePos);
			
			// Try to get substitution index - must be numeric
		    Integer index = null;
			try {
				index = Integer.valueOf(indexText);
			} catch (NumberFormatException e) {
			}
			
			// If "{" is alone, just bypass it
		    if (index == null || index < 0 || params.length <= index) {
		    	// Only pos advances. copyStartPos stays put, so the unmatched "{" is copied
		    	// literally by a later append.
		    	pos++;
		    	continue;
		    }
	
		    // Apply substitution
		    sb.append(params[index]);
		    
		    // Move parsing to the next part after the "}"
		    pos = closePos + 1;
		    copyStartPos = pos;
	    }
	
	    // Add remaining of string (when more "{" are found, for example)
	    if (copyStartPos < text.length()) {
	    	sb.append(text.substring(copyStartPos, text.length()));
	    }
	
	    return sb.toString();
    }

    
	public void setButtonText(String string) {
		fCloseBtn.setText(string);
	}

	
	/**
	 * Clicking the button gives a result of 0, and a timeout gives -1. fTimer exists only after
	 * setVisible(true), and it is stopped before hiding so no later tick fires.
	 */
	protected void closeBtnActionPerformed(ActionEvent e) {
		fTimer.stop();
		setDialogResult(0);
		setVisible(false);
	}

	protected void setDialogResult(int dialogResult) {
		fDialogResult = dialogResult;
	}

	public int getDialogResult() {
		return fDialogResult;
	}

    /**
	 * Initialize components
	 */
    private void initComponents() {
        panel1 = new JPanel();
        fMessageTxtArea = new JTextArea();
        fCountdownLbl = new JLabel();
        fCloseBtn = new JButton();

        //======== this ========
        setMinimumSize(new Dimension(400, 38));
        setResizable(false);
        // Application-modal, so setVisible(true) blocks the caller until the dialog hides.
        // getDialogResult() is meaningful after that.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Closing through the window frame does not set the result; dispose() stops the timer.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== panel1 ========
        {
            panel1.setLayout(new GridBagLayout());

            //---- fMessageTxtArea ----
            fMessageTxtArea.setText("This is an older version of the Observer client. You may exit browser, logout or reset proxy server, or continue by clicking ok. ");
            fMessageTxtArea.setRows(3);
            fMessageTxtArea.setLineWrap(true);
            fMessageTxtArea.setWrapStyleWord(true);
            fMessageTxtArea.setBackground(SystemColor.control);
            fMessageTxtArea.setEditable(false);
            fMessageTxtArea.setFont(new Font("Dialog", Font.BOLD, 12));
            panel1.add(fMessageTxtArea, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 5, 10), 0, 0));

            //---- fCountdownLbl ----
            fCountdownLbl.setText("Client will restart in 60 secs.");
            fCountdownLbl.setFont(new Font("Dialog", Font.PLAIN, 12));
            fCountdownLbl.setHorizontalAlignment(SwingConstants.CENTER);
            panel1.add(fCountdownLbl, new GridBagConstraints(0, 1, 1, 1, 0.1, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 5, 10), 0, 0));

            //---- fCloseBtn ----
            fCloseBtn.setText("Restart");
            fCloseBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeBtnActionPerformed(e);
                }
            });
            panel1.add(fCloseBtn, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 10, 0), 0, 0));
        }
        contentPane.add(panel1, BorderLayout.CENTER);
        pack();
		setLocationRelativeTo(getOwner());
    }

    private JPanel panel1;
    private JTextArea fMessageTxtArea;
    private JLabel fCountdownLbl;
    private JButton fCloseBtn;
}
