/*
 * Collects the current password and a new one typed twice, in a modal dialog whose buttons and
 * layout come from PasswordDialog.arrange. OK runs confirm, which compares the two new entries and
 * disposes the dialog only when they match. Cancel or the close button dispose it with confirmed
 * still false. Callers show the dialog, check isConfirmed, and only then read the passwords, which
 * are taken fresh from the fields on each call.
 */
package com.teltavan.window.dialogs;

import com.teltavan.util.AppLogger;

import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal dialog asking for the old password and a new one typed twice.
 */
public class NewPasswordDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JPasswordField oldField = new JPasswordField(20);
    private final JPasswordField newField = new JPasswordField(20);
    private final JPasswordField repeatField = new JPasswordField(20);
    /**
     * Set only by confirm on a match, so it stays false after Cancel or closing the window.
     */
    private boolean confirmed;

    /**
     * Builds the dialog over the frame; OK closes it only when both new passwords match.
     */
    public NewPasswordDialog(Frame owner) {
        super(owner, "Change Password", true);
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Current password:"));
        fields.add(oldField);
        fields.add(new JLabel("New password:"));
        fields.add(newField);
        fields.add(new JLabel("Repeat new password:"));
        fields.add(repeatField);
        PasswordDialog.arrange(this, fields, this::confirm);
    }

    private void confirm() {
        char[] first = newField.getPassword();
        char[] second = repeatField.getPassword();
        // The compared arrays are separate copies handed to AppLogger.wipe, so the new password is
        // read again later through getNewPassword.
        boolean same = Arrays.equals(first, second);
        AppLogger.wipe(first);
        AppLogger.wipe(second);
        // On a mismatch the dialog stays open so the user can retype.
        if (!same) {
            JOptionPane.showMessageDialog(this, "The new passwords do not match.", null,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        confirmed = true;
        dispose();
    }

    /** True when the dialog was closed with OK. */
    public boolean isConfirmed() {
        return confirmed;
    }

    /** The current password as typed. */
    public char[] getOldPassword() {
        // JPasswordField returns a new array on every call, so the caller owns it and may clear
        // it.
        return oldField.getPassword();
    }

    /** The new password as typed. */
    public char[] getNewPassword() {
        return newField.getPassword();
    }
}
