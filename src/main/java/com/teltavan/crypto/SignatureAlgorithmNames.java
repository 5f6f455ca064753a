/*
 * Pairs each digest with its RSA and ECDSA signature OIDs. The JCA name is built from the
 * constant's name, so the enum names must stay as digest names.
 */
package com.teltavan.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * The digests certificates are signed with, naming the signature for RSA and EC keys.
 */
public enum SignatureAlgorithmNames {
    SHA256(PKCSObjectIdentifiers.sha256WithRSAEncryption, X9ObjectIdentifiers.ecdsa_with_SHA256),
    SHA384(PKCSObjectIdentifiers.sha384WithRSAEncryption, X9ObjectIdentifiers.ecdsa_with_SHA384),
    SHA512(PKCSObjectIdentifiers.sha512WithRSAEncryption, X9ObjectIdentifiers.ecdsa_with_SHA512);

    private final ASN1ObjectIdentifier rsaOid;
    private final ASN1ObjectIdentifier ecOid;

    SignatureAlgorithmNames(ASN1ObjectIdentifier rsaOid, ASN1ObjectIdentifier ecOid) {
        this.rsaOid = rsaOid;
        this.ecOid = ecOid;
    }

    /** Returns the JCA signature name, e.g. "SHA256withRSA" or "SHA256withECDSA". */
    public String getAlgorithmName(KeyAlgorithms.KeyAlgorithm keyAlgorithm) {
        // For example, SHA384 with RSA gives "SHA384withRSA". Any key algorithm other than EC,
        // including null, gets the RSA form.
        return name() + (keyAlgorithm == KeyAlgorithms.KeyAlgorithm.EC ? "withECDSA" : "withRSA");
    }

    /** Returns the signature algorithm OID for the given key algorithm. */
    public ASN1ObjectIdentifier getAlgorithmOid(KeyAlgorithms.KeyAlgorithm keyAlgorithm) {
        // Follows the same rule as getAlgorithmName: only EC selects the ECDSA OID.
        return keyAlgorithm == KeyAlgorithms.KeyAlgorithm.EC ? ecOid : rsaOid;
    }
}
