/*
 * Holds one extension as an OID, a critical flag and DER bytes. The byte array is kept as given,
 * not copied.
 */
package com.teltavan.issuance;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * One extension a caller adds to a certificate.
 */
public class CertExtension {
    private final ASN1ObjectIdentifier oid;
    private final boolean critical;
    private final byte[] value;

    /** Creates the extension from its OID, critical flag and DER value. */
    public CertExtension(ASN1ObjectIdentifier oid, boolean critical, byte[] value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    /** Returns the extension OID. */
    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    /** Returns true when the extension is critical. */
    public boolean isCritical() {
        return critical;
    }

    /** Returns the DER-encoded value. */
    public byte[] getValue() {
        return value;
    }
}
