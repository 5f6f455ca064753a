/*
 * Lazily creates one shared SecureRandom. The synchronized getInstance ensures concurrent first
 * calls still produce a single instance.
 */
package com.teltavan.crypto;

import java.security.SecureRandom;

/**
 * Shares one random source among key generation and signing.
 */
public class SecureRandomProvider {
    private static SecureRandomProvider instance;
    private final SecureRandom secureRandom = new SecureRandom();

    private SecureRandomProvider() {
    }

    /** Returns the singleton instance. */
    public static synchronized SecureRandomProvider getInstance() {
        if (instance == null) {
            instance = new SecureRandomProvider();
        }
        return instance;
    }

    /** Returns the shared random source. */
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }
}
