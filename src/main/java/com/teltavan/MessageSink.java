/*
 * Carries status output and, for a run without a window, the CA name and password that would
 * otherwise be asked for. The one-argument constructor never holds credentials. The two-argument
 * constructor is always headless. CaPasswordCache reads isHeadless and getCaPassword to choose
 * between a dialog and the stored password.
 */
package com.teltavan;

/**
 * Receives status messages. A headless sink also carries the CA name and password given to a
 * caller that runs without a window.
 */
public class MessageSink {

    private final boolean headless;
    private final String caName;
    private final char[] caPassword;

    /** Creates a sink; headless sinks print messages instead of showing dialogs. */
    public MessageSink(boolean headless) {
        this.headless = headless;
        // With no stored password, a headless sink built here makes CaPasswordCache return null
        // instead of prompting.
        this.caName = null;
        this.caPassword = null;
    }

    /** Creates a headless sink holding the CA name and password to use. */
    public MessageSink(String caName, char[] caPassword) {
        this.headless = true;
        this.caName = caName;
        // The sink keeps its own copy, so a caller that wipes its array afterwards does not empty
        // the sink.
        this.caPassword = caPassword == null ? null : caPassword.clone();
    }

    /** Returns true when no dialogs may be shown. */
    public boolean isHeadless() { return headless; }

    /** Returns the CA name given to a headless caller, or null. */
    public String getCaName() { return caName; }

    /** Returns true when a CA password was given. */
    public boolean hasCaPassword() { return caPassword != null; }

    /** Returns a copy of the CA password, or null. */
    public char[] getCaPassword() { return caPassword == null ? null : caPassword.clone(); }

    /** Returns true: status messages are always taken. */
    public boolean isEnabled() { return true; }

    /** Adds a status message (written to standard output). */
    public void addMessage(String message) { System.out.println(message); }

    /** Prints a line to standard output. */
    public void println(String line) { System.out.println(line); }
}
