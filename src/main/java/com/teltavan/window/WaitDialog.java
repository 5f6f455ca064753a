/*
 * Shows a modeless wait window with one padded message label, centred on its frame or dialog
 * owner. Both constructors pass non-modal to the superclass and share build, so the caller keeps
 * running while the window is up.
 */
package com.teltavan.window;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * A modeless "please wait" window with a message; the caller disposes it.
 */
public class WaitDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Creates the dialog over a frame. */
    public WaitDialog(Frame owner, String message) {
        super(owner, "Please Wait", false);
        build(message);
    }

    /** Creates the dialog over a dialog. */
    public WaitDialog(Dialog owner, String message) {
        super(owner, "Please Wait", false);
        build(message);
    }

    private void build(String message) {
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(label);
        // The close button is ignored, so the window stays until the caller disposes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(getOwner());
    }
}
