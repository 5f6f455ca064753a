/*
 * Opens PKCS#12 bytes through the Bouncy Castle key store and reports every failure as one
 * IOException.
 */
package com.teltavan.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Opens PKCS#12 data as a key store.
 */
public class Pkcs12Reader {

    /** Loads the PKCS#12 data; a wrong password or unreadable data throws IOException. */
    public KeyStore load(byte[] data, char[] password) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            keyStore.load(new ByteArrayInputStream(data), password);
            return keyStore;
        } catch (GeneralSecurityException | RuntimeException e) {
            // Provider, format and runtime failures are wrapped so callers catch only IOException;
            // IOExceptions from KeyStore.load, such as for a wrong password, pass through
            // unchanged.
            throw new IOException("Unable to open the PKCS#12 data: " + e.getMessage(), e);
        }
    }
}
