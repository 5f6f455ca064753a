package com.teltavan.ca;

/**
 * Where a CA keeps its private key.
 */
public enum CertificateMode {
    /** In the CA record's PKCS#12 data. */
    ROOT,
    /** On a PKCS#11 hardware device. */
    HARDWARE_DEVICE
}
