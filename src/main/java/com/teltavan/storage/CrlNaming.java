/*
 * Derives the CRL file name from the CA name in the settings, read again on each call so a change
 * of CA is seen at once.
 */
package com.teltavan.storage;

import com.teltavan.user.AppConfig;

/**
 * Names the CRL file after the configured CA.
 */
public class CrlNaming {

    /** Returns "&lt;CA name&gt;.crl", or null while no CA name is configured. */
    public String getFileName() {
        String caName = AppConfig.getInstance().getCaName();
        return caName == null ? null : caName + ".crl";
    }
}
