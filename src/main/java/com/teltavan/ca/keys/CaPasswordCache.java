/*
 * Caches the CA password for the session. Headless runs take it from the sink; windowed runs show
 * a password dialog once and reuse the answer until clear is called. All methods lock the same
 * instance, so concurrent callers see one prompt.
 */
package com.teltavan.ca.keys;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import com.teltavan.MessageSink;
import com.teltavan.user.AppConfig;
import com.teltavan.util.AppLogger;
import com.teltavan.window.MainFrame;
import com.teltavan.window.dialogs.PasswordDialog;

/**
 * Keeps the CA password once entered, so that the user is asked only once.
 */
public class CaPasswordCache {
    private char[] password;
    private String caName;

    /**
     * Returns a copy of the cached password, else asks for it and caches it; headless, a copy of
     * the sink's password. Null when cancelled or unknown.
     */
    public synchronized char[] getPassword(Window window, MessageSink sink) {
        if (password == null) {
            // The headless path never caches, so every call reads the sink again.
            if (sink.isHeadless()) {
                char[] given = sink.getCaPassword();
                return given == null ? null : given.clone();
            }
            // A name set by setCaName takes precedence over the configured CA name in the prompt.
            String name = caName != null ? caName : AppConfig.getInstance().getCaName();
            String prompt = "Enter the password for the CA (" + name + ").";
            PasswordDialog dialog;
            // The dialog is parented to the caller's frame or dialog, falling back to the active
            // main frame for any other window or null.
            if (window instanceof Frame) {
                dialog = new PasswordDialog((Frame) window, prompt);
            } else if (window instanceof Dialog) {
                dialog = new PasswordDialog((Dialog) window, prompt);
            } else {
                dialog = new PasswordDialog(MainFrame.getActiveFrame(), prompt);
            }
            dialog.setVisible(true);
            password = dialog.getPassword();
            // A cancelled dialog leaves the cache empty, so the next call prompts again.
            if (password == null) {
                return null;
            }
        }
        // Callers get a copy, so wiping their array does not destroy the cached password.
        return password.clone();
    }

    /** Wipes and forgets the cached password. */
    public synchronized void clear() {
        AppLogger.wipe(password);
        password = null;
    }

    /** Sets the name of the CA that the prompt names. */
    public synchronized void setCaName(String name) {
        caName = name;
    }
}
