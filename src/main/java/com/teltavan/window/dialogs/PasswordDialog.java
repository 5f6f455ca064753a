/*
 * Asks for a single password in a modal dialog, built over a frame or a dialog, with a prompt
 * label and an optional message line above the field. The static arrange helper, shared with
 * NewPasswordDialog, adds OK and Cancel buttons, makes OK answer Enter, and packs and centres the
 * dialog. OK copies the field into password and disposes. Cancel or the close button dispose
 * without setting it, so a null from getPassword after the modal show means the user cancelled.
 */
package com.teltavan.window.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal dialog asking for one password.
 */
public class PasswordDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JPasswordField passwordField = new JPasswordField(20);
    /**
     * Null until OK is pressed, then the copy taken from the field.
     */
    private char[] password;

    /** Asks over a frame with a prompt. */
    public PasswordDialog(Frame owner, String prompt) {
        this(owner, prompt, null);
    }

    /** Asks over a frame with a prompt and a further message line. */
    public PasswordDialog(Frame owner, String prompt, String message) {
        super(owner, "Password", true);
        build(prompt, message);
    }

    /** Asks over a dialog with a prompt. */
    public PasswordDialog(Dialog owner, String prompt) {
        this(owner, prompt, null);
    }

    /** Asks over a dialog with a prompt and a further message line. */
    public PasswordDialog(Dialog owner, String prompt, String message) {
        super(owner, "Password", true);
        build(prompt, message);
    }

    private void build(String prompt, String message) {
        // One column with as many rows as components, so the optional message line simply adds a
        // row.
        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.add(new JLabel(prompt));
        if (message != null) {
            fields.add(new JLabel(message));
        }
        fields.add(passwordField);
        arrange(this, fields, () -> {
            password = passwordField.getPassword();
            dispose();
        });
    }

    /** The entered password, or null when the dialog was cancelled. */
    public char[] getPassword() {
        return password;
    }

    /**
     * Puts the fields above OK and Cancel buttons (OK is the default button, so Enter confirms),
     * packs the dialog and centres it on its owner. Cancel closes it.
     */
    static void arrange(JDialog dialog, JComponent fields, Runnable onOk) {
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        // OK delegates to the caller's action, which decides whether to dispose; Cancel always
        // disposes.
        ok.addActionListener(e -> onOk.run());
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        // Padding on the top and sides only; the button row follows directly below.
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        dialog.add(fields, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        // Enter in any field of the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
    }
}
