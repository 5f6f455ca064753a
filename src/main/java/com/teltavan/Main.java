/*
 * Registers BouncyCastle first, because later code asks for the "BC" provider by name. Then it
 * builds the main window on the Swing event thread with a sink that is not headless.
 */
package com.teltavan;

import com.teltavan.window.MainFrame;

import java.security.Security;

import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Starts the program.
 */
public class Main {

    /** Registers the BouncyCastle provider and opens the main window on the Swing thread. */
    public static void main(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        SwingUtilities.invokeLater(() -> new MainFrame(new MessageSink(false)).setVisible(true));
    }
}
