/*
 * Modal Swing dialog that gathers a web application URL, proxy servlet name, JMX target host and
 * port, and a console command, then launches the console through Main. Each edit to one of the
 * four URL-forming fields rebuilds the service URL with Main.getJmxServiceUrl and shows it in a
 * read-only text area. Text holding '<' or '>' is treated as an unfilled placeholder: that field
 * turns red and OK stays disabled. OK calls Main.launchConsole and records success in okay. run()
 * shows the dialog on the event dispatch thread and then exits the VM with a status based on okay.
 */
package com.lorlevik.jmx.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Also acts as the focus listener for every input field, so focusing a field selects its whole
 * text.
 */
public class ConsoleLauncher extends JDialog implements FocusListener {
  /**
   * Label, button and title strings are looked up by numeric message key in this bundle.
   */
  private static final ResourceBundle rb = ResourceBundle.getBundle(launcherResource.class.getName());

  /**
   * Set only after Main.launchConsole returns without throwing; run() turns it into exit status 0,
   * otherwise -1.
   */
  private boolean okay;

  /**
   * @param   parent
   * @param   modal
   * @param   argMap
   *            map containing words to be used as defaults for various
   *            textfields.
   */
  public ConsoleLauncher(Frame parent, boolean modal, Map<String,String> argMap) {
    super(parent, modal);
    // Must run before the listener and default-value steps below, because they use the fields it
    // creates.
    initComponents();

    // Document listeners are attached before the defaults are set, so each setText below already
    // triggers a recompute of the service URL and the OK button state.
    webAppField.getDocument().addDocumentListener(new TextFieldListener(webAppField));
    servletField.getDocument().addDocumentListener(new TextFieldListener(servletField));
    jmxHostField.getDocument().addDocumentListener(new TextFieldListener(jmxHostField));
    jmxPortField.getDocument().addDocumentListener(new TextFieldListener(jmxPortField));

    // With no -webapp argument the default holds '<', so this field starts red and the built URL
    // contains '<'. OK therefore stays disabled even after the servlet field sets its plain
    // default.
    setText(webAppField, argMap.get(Main.WEB_APP_URL_ARG_NAME), "http://<yourHostAndPort>/<yourWebAppName>");
    setText(servletField, argMap.get(Main.SERVLET_ARG_NAME), "JmxProxyServlet");
    setText(jmxHostField, argMap.get(Main.TARGET_HOST_ARG_NAME), "<targetHost>");
    setText(jmxPortField, argMap.get(Main.TARGET_PORT_ARG_NAME), "<targetPort>");
    // The command field has no document listener, so editing it does not change the service URL or
    // OK state.
    setText(jmxConsoleCmdField, argMap.get(Main.JMX_CONSOLE_CMD_ARG_NAME), "jconsole");
    // Only the presence of the key matters, matching how Main treats -pipeio.
    pipeStdioCheckbox.setSelected(argMap.containsKey(Main.PIPE_STDIO_ARG_NAME));

    webAppField.addFocusListener(this);
    servletField.addFocusListener(this);
    jmxHostField.addFocusListener(this);
    jmxPortField.addFocusListener(this);
    jmxConsoleCmdField.addFocusListener(this);
    // The service URL area is read-only but still takes focus, so its text gets selected for
    // copying.
    serviceUrlField.addFocusListener(this);

    JRootPane rootPane = getRootPane();
    // Enter anywhere in the dialog presses OK.
    rootPane.setDefaultButton(okButton);
        
    // Escape is bound at window level and routed through cancelButton.doClick, so it behaves
    // exactly like pressing Cancel.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "cancel_Action"
    );
    rootPane.getActionMap().put("cancel_Action", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        cancelButton.doClick();
      }
    });

    // Starts with the web app URL selected so typing replaces the placeholder.
    webAppField.requestFocusInWindow();
    webAppField.selectAll();
    setLocationRelativeTo(parent);
  }

  /**
   * A supplied value wins over the default. If both are null, the field keeps whatever text it
   * has.
   */
  private static void setText(JTextField field, String theValue, String defValue) {
    if(theValue != null) {
      field.setText(theValue);
    }
    else if(defValue != null) {
      field.setText(defValue);
    }
  }

  /**
   * @param   argMap
   *            map containing words to be used as defaults for various
   *            textfields.
   */
  public static void run(final Map<String,String> argMap) throws Exception {
    // The dialog is modal with no parent, so setVisible(true) blocks until the dialog is disposed
    // by OK, Cancel, Escape or closing the window.
    Runnable r = () -> {
      ConsoleLauncher dialog = new ConsoleLauncher(null, true, argMap);
      dialog.setVisible(true);
      // Success ends the VM with 0; cancelling or closing without a successful launch ends it with
      // -1.
      System.exit(dialog.okay ? 0 : -1);
    };

    // invokeAndWait cannot be called from the dispatch thread itself, so in that case the work
    // runs directly.
    if(EventQueue.isDispatchThread())
      r.run();
    else {
      try {
        EventQueue.invokeAndWait(r);
      }
      catch(InvocationTargetException x) {
        // Unwraps the failure: Errors and checked or unchecked Exceptions are rethrown unchanged;
        // any other Throwable is wrapped in a RuntimeException.
        Throwable t = x.getTargetException();

        if(t instanceof Error)
          throw (Error)t;
        if(t instanceof Exception)
          throw (Exception)t;
        else
          throw new RuntimeException(t);
      }
    }
  }

  private void initComponents() {
    overallPanel = new JPanel();
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    formPanel = new JPanel();
    webAppFieldLabel = new JLabel();
    webAppField = new JTextField();
    servletFieldLabel = new JLabel();
    servletField = new JTextField();
    jmxHostFieldLabel = new JLabel();
    jmxHostField = new JTextField();
    jmxPortFieldLabel = new JLabel();
    jmxPortField = new JTextField();
    jmxConsoleCmdFieldLabel = new JLabel();
    jmxConsoleCmdField = new JTextField();
    serviceUrlFieldLabel = new JLabel();
    serviceUrlField = new JTextArea();
    pipeStdioCheckbox = new JCheckBox();

    // Closing the window disposes it without setting okay, which releases the modal setVisible
    // call in run().
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setTitle(rb.getString("9"));
    overallPanel.setLayout(new BorderLayout());

    okButton.setText(rb.getString("16"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        okButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(okButton);

    cancelButton.setText(rb.getString("17"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(cancelButton);

    overallPanel.add(buttonPanel,BorderLayout.SOUTH);

    // Two-column grid: each label is anchored east with a 5-pixel right gap, and its field ends
    // the row (gridwidth REMAINDER) and stretches horizontally with weightx 1.
    formPanel.setLayout(new GridBagLayout());
    formPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    webAppFieldLabel.setLabelFor(webAppField);
    webAppFieldLabel.setText(rb.getString("10"));
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.anchor = GridBagConstraints.EAST;
    gridBagConstraints1.insets = new Insets(2,0,2,5);
    formPanel.add(webAppFieldLabel,gridBagConstraints1);
    webAppField.setColumns(40);
    // The same field constraints repeat for every text field below, so all fields share one column
    // and widen together when the dialog is resized.
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints3.weightx = 1.0D;
    gridBagConstraints3.insets = new Insets(2,0,2,0);
    formPanel.add(webAppField,gridBagConstraints3);
    servletFieldLabel.setLabelFor(servletField);
    servletFieldLabel.setText(rb.getString("11"));
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.anchor = GridBagConstraints.EAST;
    gridBagConstraints2.insets = new Insets(2,0,2,5);
    formPanel.add(servletFieldLabel,gridBagConstraints2);
    servletField.setColumns(40);
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints4.weightx = 1.0D;
    gridBagConstraints4.insets = new Insets(2,0,2,0);
    formPanel.add(servletField,gridBagConstraints4);
    jmxHostFieldLabel.setLabelFor(jmxHostField);
    jmxHostFieldLabel.setText(rb.getString("12"));
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.anchor = GridBagConstraints.EAST;
    gridBagConstraints5.insets = new Insets(2,0,2,5);
    formPanel.add(jmxHostFieldLabel,gridBagConstraints5);
    jmxHostField.setColumns(40);
    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints6.weightx = 1.0D;
    gridBagConstraints6.insets = new Insets(2,0,2,0);
    formPanel.add(jmxHostField,gridBagConstraints6);
    jmxPortFieldLabel.setLabelFor(jmxPortField);
    jmxPortFieldLabel.setText(rb.getString("13"));
    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.anchor = GridBagConstraints.EAST;
    gridBagConstraints7.insets = new Insets(2,0,2,5);
    formPanel.add(jmxPortFieldLabel,gridBagConstraints7);
    jmxPortField.setColumns(40);
    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints8.weightx = 1.0D;
    gridBagConstraints8.insets = new Insets(2,0,2,0);
    formPanel.add(jmxPortField,gridBagConstraints8);
    jmxConsoleCmdFieldLabel.setLabelFor(jmxConsoleCmdField);
    jmxConsoleCmdFieldLabel.setText(rb.getString("14"));
    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.anchor = GridBagConstraints.EAST;
    gridBagConstraints9.insets = new Insets(2,0,2,5);
    formPanel.add(jmxConsoleCmdFieldLabel,gridBagConstraints9);
    jmxConsoleCmdField.setColumns(40);
    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints10.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints10.weightx = 1.0D;
    gridBagConstraints10.insets = new Insets(2,0,2,0);
    formPanel.add(jmxConsoleCmdField,gridBagConstraints10);
    serviceUrlFieldLabel.setLabelFor(serviceUrlField);
    serviceUrlFieldLabel.setText(rb.getString("15"));
    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.anchor = GridBagConstraints.EAST;
    // Larger top and bottom insets set the service URL row apart from the input rows.
    gridBagConstraints11.insets = new Insets(10,0,10,5);
    formPanel.add(serviceUrlFieldLabel,gridBagConstraints11);
    serviceUrlField.setColumns(40);
    // Read-only, wrapped to 3 rows and non-opaque, so the long generated URL reads like a
    // multi-line label.
    serviceUrlField.setEditable(false);
    serviceUrlField.setLineWrap(true);
    serviceUrlField.setRows(3);
    serviceUrlField.setOpaque(false);
    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints12.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints12.weightx = 1.0D;
    // weighty 1 gives this row any extra vertical space.
    gridBagConstraints12.weighty = 1.0D;
    gridBagConstraints12.insets = new Insets(10,0,5,0);
    formPanel.add(serviceUrlField,gridBagConstraints12);
    pipeStdioCheckbox.setText(rb.getString("20"));
    pipeStdioCheckbox.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
    pipeStdioCheckbox.setMargin(new Insets(0,0,0,0));
    // The checkbox takes a full row of its own.
    GridBagConstraints gridyConstraints = new GridBagConstraints();
    gridyConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridyConstraints.weightx = 1.0D;
    gridyConstraints.insets = new Insets(10,0,10,5);
    formPanel.add(pipeStdioCheckbox,gridyConstraints);

    overallPanel.add(formPanel,BorderLayout.CENTER);
    getContentPane().add(overallPanel, BorderLayout.CENTER);
    // Sizes the dialog from the preferred sizes; the 40-column fields set its width.
    pack();
  }

  private void cancelButtonActionPerformed(ActionEvent evt) {
    // Disposing without setting okay makes run() exit with -1.
    dispose();
  }

  private void okButtonActionPerformed(ActionEvent evt) {
    try {
      // If the command field is blank, launchConsole prints the URL and exits the VM itself, so
      // control does not return here.
      Main.launchConsole(jmxConsoleCmdField.getText(), serviceUrlField.getText(),
                         pipeStdioCheckbox.isSelected());
    }
    catch(Exception x) {
      // A failed launch is reported in a warning box showing the exception. The early return
      // leaves the dialog open and okay false, so the user can correct the input.
      JOptionPane.showMessageDialog(
        this,
        x,
        rb.getString("18"),
        JOptionPane.WARNING_MESSAGE
      );
      return;
    }

    okay = true;
    dispose();
  }

  /**
   * One instance per URL-forming field. Insert, remove and attribute changes all go to update(),
   * so every edit recomputes the URL.
   */
  final class TextFieldListener implements DocumentListener {
    private final JTextField textField;

    TextFieldListener(JTextField theField) {
      textField = theField;
    }

    public void changedUpdate(DocumentEvent e) {
      update();
    }

    public void insertUpdate(DocumentEvent e) {
      update();
    }

    public void removeUpdate(DocumentEvent e) {
      update();
    }

    /**
     * Recomputes from all four fields at once, so the URL always reflects their current text,
     * whichever field changed.
     */
    private void update() {
      serviceUrlField.setText(
        Main.getJmxServiceUrl(webAppField.getText(), servletField.getText(),
                              jmxHostField.getText(), jmxPortField.getText())
      );

      // Only the edited field is recoloured; other fields keep the colour from their own last
      // edit.
      String text = textField.getText();
      if(text.indexOf('<') == -1 && text.indexOf('>') == -1) {
        textField.setForeground(Color.black);
        textField.setSelectedTextColor(Color.darkGray);

        // This field is clean, but OK is enabled only if the whole URL is free of '<' and '>'.
        // Example: port "9998" typed while host is still "<targetHost>" turns the port black but
        // leaves OK disabled.
        text = serviceUrlField.getText();
        okButton.setEnabled(text.indexOf('<') == -1 && text.indexOf('>') == -1);
      }
      else {
        // A placeholder in this field always disables OK, whatever the other fields hold.
        textField.setForeground(Color.red);
        textField.setSelectedTextColor(Color.red);
        okButton.setEnabled(false);
      }
    }
  } // TextFieldListener

  /**
   * Selecting on focus lets a single keystroke replace the whole field content.
   */
  public void focusGained(FocusEvent e) {
    Object component = e.getSource();
    if(component instanceof JTextComponent)
      ((JTextComponent)component).selectAll();
  }

  /**
   * Required by FocusListener; nothing happens on focus loss.
   */
  public void focusLost(FocusEvent e) {}

  // Variables declaration - do not modify                     
  private JButton okButton;
  private JTextArea serviceUrlField;
  private JLabel servletFieldLabel;
  private JButton cancelButton;
  private JTextField jmxConsoleCmdField;
  private JLabel serviceUrlFieldLabel;
  private JLabel jmxConsoleCmdFieldLabel;
  private JTextField servletField;
  private JLabel jmxPortFieldLabel;
  private JTextField jmxHostField;
  private JPanel overallPanel;
  private JPanel buttonPanel;
  private JLabel webAppFieldLabel;
  private JPanel formPanel;
  private JTextField webAppField;
  private JTextField jmxPortField;
  private JLabel jmxHostFieldLabel;
  private JCheckBox pipeStdioCheckbox;
  // End of variables declaration                   
}
