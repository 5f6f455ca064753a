/*
 * Maps each alternative-name kind to a BouncyCastle GeneralName tag and builds the name from plain
 * text.
 */
package com.teltavan.ca;

import org.bouncycastle.asn1.x509.GeneralName;

import com.teltavan.crypto.GeneralNameConverter;

/**
 * How the alternative names a user holds become general names.
 */
public enum CustomExtension implements GeneralNameConverter {
    EMAIL(GeneralName.rfc822Name),
    DNS_NAME(GeneralName.dNSName),
    URI(GeneralName.uniformResourceIdentifier),
    /** An e-mail address that is also put into the subject. */
    SAN_IN_SUBJECT(GeneralName.rfc822Name);

    private final int tag;

    CustomExtension(int tag) {
        this.tag = tag;
    }

    /** Returns the general name of this kind for the given text. */
    public GeneralName toGeneralName(String value) {
        return new GeneralName(tag, value);
    }
}
