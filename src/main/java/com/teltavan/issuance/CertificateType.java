/*
 * Reads one certificate profile out of a shared Properties object, looking up every setting as
 * "<identifier>.<key>" so several types can live in one resource. Presence getters test only
 * whether a key exists, critical getters parse that same key's value as a boolean, and value
 * getters parse lists, numbers, enum names, OIDs and key usage names on each call without caching.
 * Nothing is checked up front, so a missing or malformed key shows up only when its getter is
 * called.
 */
package com.teltavan.issuance;

import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.jce.X509KeyUsage;

import com.teltavan.ca.CustomExtension;
import com.teltavan.crypto.KeyAlgorithms;
import com.teltavan.crypto.SignatureAlgorithmNames;

/**
 * One certificate profile, read from the keys {@code <identifier>.*} of the certificate types
 * resource. An extension is on when its key is present; the key's value is its critical flag.
 */
public class CertificateType {
    private final String identifier;
    /**
     * Shared with every other type built from the same resource; only the keys under this
     * identifier are read.
     */
    private final Properties properties;

    CertificateType(String identifier, Properties properties) {
        this.identifier = identifier;
        this.properties = properties;
    }

    private String get(String key) {
        // A type "server" asking for "keySize" reads "server.keySize"; an absent key gives null.
        return properties.getProperty(identifier + "." + key);
    }

    private boolean isSet(String key) {
        // Boolean.parseBoolean accepts only "true" in any case, so a present key holding "yes" or
        // "" reads as false: the extension is written but not critical.
        return Boolean.parseBoolean(get(key));
    }

    private String[] list(String key) {
        // Items are not trimmed here, so each caller trims; an absent key gives an empty array,
        // while an empty value gives one empty item, which the caller then tries to parse.
        String value = get(key);
        return value == null ? new String[0] : value.split(",");
    }

    /** Returns the identifier. */
    @Override
    public String toString() {
        return identifier;
    }

    /** Returns the subject attributes in order, as a new Vector each call. */
    public Vector<DnAttribute> getDnAttributes() {
        Vector<DnAttribute> attributes = new Vector<DnAttribute>();
        for (String name : list("dn")) {
            // Enum.valueOf needs the exact constant name, so "COMMON_NAME, COUNTRY_CODE" yields
            // those two attributes in that order and an unknown name throws
            // IllegalArgumentException.
            attributes.add(DnAttribute.valueOf(name.trim()));
        }
        return attributes;
    }

    /** Returns true when the type has subject alternative names. */
    public boolean hasSubjectAltName() {
        return get("subjectAltName") != null;
    }

    /** Returns the critical flag of the subject alternative name extension. */
    public boolean getSubjectAltNameCritical() {
        // The subjectAltName key's value names the CustomExtension, so this extension keeps its
        // critical flag under a separate .critical key, unlike the other extensions.
        return isSet("subjectAltName.critical");
    }

    /** Returns true when the type names how alternative names are converted. */
    public boolean hasCustomExtension() {
        // getCustomExtension reads the same subjectAltName key, so this follows hasSubjectAltName.
        return getCustomExtension() != null;
    }

    /** Returns how alternative names are converted, null when the type has none. */
    public CustomExtension getCustomExtension() {
        return hasSubjectAltName() ? CustomExtension.valueOf(get("subjectAltName").trim()) : null;
    }

    /** Returns true when the common name is also written as a DNS alternative name. */
    public boolean hasCommonNameAsSan() {
        return isSet("commonNameAsSan");
    }

    /** Returns the algorithm of new keys. */
    public KeyAlgorithms.KeyAlgorithm getKeyAlgorithm() {
        // The key must be present: an absent key makes get return null and trim throw
        // NullPointerException, and a name that is no constant throws IllegalArgumentException.
        return KeyAlgorithms.KeyAlgorithm.valueOf(get("keyAlgorithm").trim());
    }

    /** Returns the size of new keys in bits. */
    public int getKeySize() {
        // Same precondition as getKeyAlgorithm; "2048" gives 2048 and a non-number throws
        // NumberFormatException.
        return Integer.parseInt(get("keySize").trim());
    }

    /** Returns the digest certificates of this type are signed with. */
    public SignatureAlgorithmNames getSignatureAlgorithm() {
        return SignatureAlgorithmNames.valueOf(get("signature").trim());
    }

    /** Returns true when the authority key identifier is written. */
    public boolean hasAuthorityKeyIdentifier() {
        return get("authorityKeyIdentifier") != null;
    }

    /** Returns the critical flag of the authority key identifier. */
    public boolean getAuthorityKeyIdentifierCritical() {
        return isSet("authorityKeyIdentifier");
    }

    /** Returns true when the subject key identifier is written. */
    public boolean hasSubjectKeyIdentifier() {
        return get("subjectKeyIdentifier") != null;
    }

    /** Returns the critical flag of the subject key identifier. */
    public boolean getSubjectKeyIdentifierCritical() {
        return isSet("subjectKeyIdentifier");
    }

    /** Returns true when key usage is written. */
    public boolean hasKeyUsage() {
        return get("keyUsage") != null;
    }

    /** Returns the critical flag of key usage. */
    public boolean getKeyUsageCritical() {
        return isSet("keyUsage");
    }

    /** Returns the key usage bits, named as the constants of X509KeyUsage. */
    public int getKeyUsageBits() {
        int bits = 0;
        for (String name : list("keyUsage.bits")) {
            try {
                // Each name is looked up as a public static field of X509KeyUsage and ORed in, so
                // "digitalSignature, keyCertSign" sets both bits; an absent key gives 0 and an
                // unknown name becomes an IllegalArgumentException naming this type.
                bits |= X509KeyUsage.class.getField(name.trim()).getInt(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unknown key usage " + name + " in type " + identifier, e);
            }
        }
        return bits;
    }

    /** Returns true when basic constraints (a CA certificate) are written. */
    public boolean hasBasicConstraints() {
        return get("basicConstraints") != null;
    }

    /** Returns the critical flag of basic constraints. */
    public boolean getBasicConstraintsCritical() {
        return isSet("basicConstraints");
    }

    /** Returns the path length constraint. */
    public int getPathLenConstraint() {
        // Read from its own key, which must hold a decimal integer whenever this getter is called.
        return Integer.parseInt(get("basicConstraints.pathLength").trim());
    }

    /** Returns true when extended key usage is written. */
    public boolean hasExtendedKeyUsage() {
        return get("extendedKeyUsage") != null;
    }

    /** Returns the critical flag of extended key usage. */
    public boolean getExtendedKeyUsageCritical() {
        return isSet("extendedKeyUsage");
    }

    /** Returns the extended key usage purposes. */
    public KeyPurposeId[] getExtendedKeyUsageOids() {
        String[] oids = list("extendedKeyUsage.oids");
        KeyPurposeId[] purposes = new KeyPurposeId[oids.length];
        for (int i = 0; i < oids.length; i++) {
            // Each trimmed item must be a dotted OID, or the ASN1ObjectIdentifier constructor
            // throws; an absent key gives an empty array.
            purposes[i] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(oids[i].trim()));
        }
        return purposes;
    }

    /** Returns true when a certificate policy is written. */
    public boolean hasCertificatePolicies() {
        return get("certificatePolicies") != null;
    }

    /** Returns the critical flag of the certificate policies. */
    public boolean getCertificatePoliciesCritical() {
        return isSet("certificatePolicies");
    }

    /** Returns the policy OID. */
    public ASN1ObjectIdentifier getPolicyOid() {
        return new ASN1ObjectIdentifier(get("certificatePolicies.oid").trim());
    }

    /** Returns the policy's CPS URI, null when none. */
    public String getPolicyCpsUri() {
        return get("certificatePolicies.cpsUri");
    }

    /** Returns the policy's user notice text, null when none. */
    public String getPolicyNoticeText() {
        return get("certificatePolicies.noticeText");
    }
}
