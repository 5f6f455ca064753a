/*
 * Lists the subject name attributes a certificate type can name in its dn key. Each one carries
 * the Bouncy Castle OID it is encoded with and whether a subject may hold several values of it.
 */
package com.teltavan.issuance;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * The attributes a subject name can hold.
 */
public enum DnAttribute {
    /**
     * Constant names are part of the certificate types resource format: CertificateType looks them
     * up with valueOf, so renaming one breaks stored types.
     */
    COMMON_NAME(BCStyle.CN, false),
    /** The e-mail address attribute. */
    SUBJECT_ALT_NAME(BCStyle.EmailAddress, false),
    SERIAL_NUMBER(BCStyle.SERIALNUMBER, false),
    DN_QUALIFIER(BCStyle.DN_QUALIFIER, false),
    ORGANISATIONAL_UNIT(BCStyle.OU, true),
    ORGANISATION(BCStyle.O, false),
    LOCALITY(BCStyle.L, false),
    STATE_PROVINCE(BCStyle.ST, false),
    COUNTRY_CODE(BCStyle.C, false),
    DOMAIN_COMPONENT(BCStyle.DC, true);

    private final ASN1ObjectIdentifier oid;
    private final boolean multiValued;

    DnAttribute(ASN1ObjectIdentifier oid, boolean multiValued) {
        this.oid = oid;
        this.multiValued = multiValued;
    }

    /** Returns the attribute OID. */
    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    /** Returns true when the attribute may hold several values (organisational unit, domain component). */
    public boolean isMultiValued() {
        return multiValued;
    }
}
