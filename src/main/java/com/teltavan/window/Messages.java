/*
 * Routes a user message either to a modal JOptionPane dialog or, when the sink is headless, to the
 * sink's println, so the same call works with or without a display. showInfo calls show with no
 * title and the information message type.
 */
package com.teltavan.window;

import com.teltavan.MessageSink;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows messages to the user: a dialog, or the sink's output when headless.
 */
public final class Messages {

    /**
     * Shows the message in a dialog of the given JOptionPane message type over the parent;
     * a headless sink prints it instead.
     */
    public static void show(MessageSink sink, Component parent, String message, String title,
            int type) {
        // The headless branch ignores parent, title and type and prints only the message text.
        if (sink.isHeadless()) {
            sink.println(message);
        } else {
            JOptionPane.showMessageDialog(parent, message, title, type);
        }
    }

    /** Shows an information message. */
    public static void showInfo(MessageSink sink, Component parent, String message) {
        show(sink, parent, message, null, JOptionPane.INFORMATION_MESSAGE);
    }
}
