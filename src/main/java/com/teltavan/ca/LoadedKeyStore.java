/*
 * Opens a key store and keeps the private key and certificate of the first key entry that yields a
 * private key. Callers check isValid before using the getters.
 */
package com.teltavan.ca;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import com.teltavan.util.AppLogger;

/**
 * An opened key store with the first key entry its password unlocks.
 */
public class LoadedKeyStore {
    private PrivateKey privateKey;
    private X509Certificate certificate;

    /** Looks in the key store for a key entry that the password opens. */
    public LoadedKeyStore(KeyStore keyStore, char[] password) {
        try {
            // Aliases are tried in the store's enumeration order. Entries that hold only
            // certificates, and key entries whose key is not a private key, are skipped.
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    Key key = keyStore.getKey(alias, password);
                    if (key instanceof PrivateKey) {
                        privateKey = (PrivateKey) key;
                        certificate = (X509Certificate) keyStore.getCertificate(alias);
                        return;
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            AppLogger.getLogger().warning("Unable to read a key from the key store: " + e.getMessage());
        }
    }

    /** Returns true when a key entry was opened. */
    public boolean isValid() {
        return privateKey != null;
    }

    /** Returns the certificate of the opened key entry. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Returns the private key of the opened key entry. */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
