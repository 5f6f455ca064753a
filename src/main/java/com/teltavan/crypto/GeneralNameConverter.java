package com.teltavan.crypto;

import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Turns one alternative name as the user typed it into a general name.
 */
public interface GeneralNameConverter {
    /** Returns the general name for the given text. */
    GeneralName toGeneralName(String value);
}
