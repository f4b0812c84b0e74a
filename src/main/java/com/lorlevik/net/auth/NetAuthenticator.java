package com.lorlevik.net.auth;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The authenticator HttpURLConnection consults when a server asks for credentials. It keeps the
 * credentials per host, port and realm, and asks the user for missing ones in a Swing dialog. Its
 * static helpers and nested label and listener classes serve the other login dialogs as well.
 */
public class NetAuthenticator extends Authenticator {

    /** Stored credentials, keyed by host, port and realm. */
    private final Map<String, Credentials> credentialsMap = new HashMap<>();

    /** One stored entry. */
    private static final class Credentials {
        final String userName;
        final boolean remember;
        final String password;
        /** Handed out by getPasswordAuthentication: a further request for them means they were refused. */
        boolean handedOut;

        Credentials(String userName, boolean remember, String password) {
            this.userName = userName;
            this.remember = remember;
            this.password = password;
        }
    }

    private static String getKey(String host, int port, String realm) {
        return host + ':' + port + ':' + realm;
    }

    /**
     * Fills index 0 of each non-null holder from the stored credentials, if there are any;
     * otherwise leaves the holders untouched.
     */
    public synchronized void getCredentials(String host, int port, String realm,
                                            String[] userNameOut, boolean[] rememberOut,
                                            String[] passwordOut) {
        final Credentials credentials = credentialsMap.get(getKey(host, port, realm));
        if (null == credentials) {
            return;
        }
        if (null != userNameOut) {
            userNameOut[0] = credentials.userName;
        }
        if (null != rememberOut) {
            rememberOut[0] = credentials.remember;
        }
        if (null != passwordOut) {
            passwordOut[0] = credentials.password;
        }
    }

    /**
     * Stores or replaces the credentials for the host, port and realm.
     */
    public synchronized void setCredentials(String host, int port, String realm, String userName,
                                            boolean remember, String password) {
        credentialsMap.put(getKey(host, port, realm),
                           new Credentials(userName, remember, password));
    }

    /**
     * Answers from the store, or else asks the user; null if there is no display or the user
     * cancels. Stored credentials asked for again were refused: they are dropped, and the user is
     * asked, with the user name filled in.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        final String host = getRequestingHost();
        final int port = getRequestingPort();
        final String realm = getRequestingPrompt();
        final String key = getKey(host, port, realm);
        final String userName;
        synchronized (this) {
            final Credentials credentials = credentialsMap.get(key);
            if ((null != credentials) && (null != credentials.userName) && !credentials.handedOut) {
                credentials.handedOut = true;
                return new PasswordAuthentication(credentials.userName,
                    (null != credentials.password) ? credentials.password.toCharArray() : new char[0]);
            }
            credentialsMap.remove(key);
            userName = (null != credentials) ? credentials.userName : null;
        }
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }

        final AtomicReference<PasswordAuthentication> result = new AtomicReference<>();
        final Component parentComponent = getParentComponent();
        invokeGuiAndWait(() -> {
            final ResourceBundle rb = ResourceBundle.getBundle(authResource.class.getName());
            final JPanel panel = new JPanel(new GridBagLayout());
            final JTextField userNameField = new JTextField(userName, 20);
            final JPasswordField passwordField = new JPasswordField(20);
            final String labels[] = {rb.getString("0"), rb.getString("2"), rb.getString("4"),
                                     rb.getString("1"), rb.getString("3")};
            final Component values[] = {null, new PlainTextLabel(host + ':' + port),
                                        new PlainTextLabel(realm), userNameField, passwordField};
            for (int i = 0; i < labels.length; ++i) {
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(3, 0, 3, 0);
                if (null == values[i]) {
                    gbc.gridwidth = GridBagConstraints.REMAINDER;
                }
                panel.add((i == 0 || i > 2) ? new BoldTextLabel(labels[i])
                                            : new PlainTextLabel(labels[i]), gbc);
                if (null != values[i]) {
                    gbc = new GridBagConstraints();
                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.gridwidth = GridBagConstraints.REMAINDER;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    gbc.insets = new Insets(3, 15, 3, 0);
                    panel.add(values[i], gbc);
                }
            }
            final JButton okButton = new JButton(rb.getString("12"));
            setMnemonic(okButton, rb.getString("13"));
            final JButton cancelButton = new JButton(rb.getString("14"));
            setMnemonic(cancelButton, rb.getString("15"));
            final JOptionPane optionPane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[] {okButton, cancelButton});
            optionPane.setValue(null);
            final JDialog dialog = optionPane.createDialog(parentComponent, rb.getString("11"));
            final OptionActionListener listener = new OptionActionListener(dialog, optionPane);
            okButton.addActionListener(listener);
            cancelButton.addActionListener(listener);
            dialog.getRootPane().setDefaultButton(okButton);
            dialog.setVisible(true);
            dialog.dispose();
            if (optionPane.getValue() == okButton) {
                result.set(new PasswordAuthentication(userNameField.getText(),
                                                      passwordField.getPassword()));
            }
        });
        final PasswordAuthentication passwordAuthentication = result.get();
        if (null != passwordAuthentication) {
            final Credentials credentials = new Credentials(passwordAuthentication.getUserName(), false,
                                                            new String(passwordAuthentication.getPassword()));
            credentials.handedOut = true;
            synchronized (this) {
                credentialsMap.put(key, credentials);
            }
        }
        return passwordAuthentication;
    }

    /**
     * Runs the runnable on the event dispatch thread and waits for it to finish; its unchecked
     * exceptions and errors are rethrown here.
     */
    public static void invokeGuiAndWait(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Gets the component to parent dialogs on: the active window, or null if there is none.
     */
    public static Component getParentComponent() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * Sets the button's mnemonic to the first character of the string, if it has one.
     */
    public static void setMnemonic(AbstractButton button, String mnemonic) {
        if ((null != mnemonic) && (mnemonic.length() > 0)) {
            button.setMnemonic(mnemonic.charAt(0));
        }
    }

    /**
     * Returns the root cause of reflection and initializer wrappers, rethrowing it if it is a
     * VirtualMachineError.
     */
    public static Throwable unwrapAndRethrowVirtualMachineErrors(Throwable throwable) {
        Throwable t = throwable;
        while (((t instanceof InvocationTargetException)
                    || (t instanceof ExceptionInInitializerError))
                && (null != t.getCause())) {
            t = t.getCause();
        }
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError)t;
        }
        return t;
    }

    /**
     * Label in a bold font.
     */
    public static class BoldTextLabel extends JLabel {
        private static final long serialVersionUID = 1L;

        public BoldTextLabel(String text) {
            super(text);
            setFont(getFont().deriveFont(Font.BOLD));
        }
    }

    /**
     * Label in a plain font.
     */
    public static class PlainTextLabel extends JLabel {
        private static final long serialVersionUID = 1L;

        public PlainTextLabel(String text) {
            super(text);
            setFont(getFont().deriveFont(Font.PLAIN));
        }
    }

    /**
     * Sets the pressed button as the option pane's value and hides the dialog.
     */
    public static class OptionActionListener implements ActionListener {
        private final JDialog dialog;
        private final JOptionPane optionPane;

        public OptionActionListener(JDialog dialog, JOptionPane optionPane) {
            this.dialog = dialog;
            this.optionPane = optionPane;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            optionPane.setValue(e.getSource());
            dialog.setVisible(false);
        }
    }
}
