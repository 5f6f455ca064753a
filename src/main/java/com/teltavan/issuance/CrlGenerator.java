/*
 * Builds and signs an X.509 v2 CRL for one CA by walking every user's certificate records and
 * listing those that are revoked and issued by that CA. canIssue is a separate check of the CA
 * certificate's key usage, and generate does not call it. generate locks the user registry and
 * then each certificate list, in that order, while collecting entries, then picks the signature
 * algorithm from the CA key type and the provider from the CA mode.
 */
package com.teltavan.issuance;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.teltavan.ca.CertificateMode;
import com.teltavan.crypto.KeyAlgorithms;
import com.teltavan.crypto.SignatureAlgorithmNames;
import com.teltavan.crypto.provider.HardwareProvider;
import com.teltavan.user.ProfileRegistry;
import com.teltavan.user.UserRecord;
import com.teltavan.util.AppLogger;

/**
 * Builds the revocation list of one CA from the revoked certificates of all users.
 */
public class CrlGenerator {
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms after thisUpdate.
     */
    private static final long NEXT_UPDATE_MS = 7L * 24 * 60 * 60 * 1000;
    private final CaCertificate ca;

    private CrlGenerator(CaCertificate ca) {
        this.ca = ca;
    }

    /** Returns the generator for the CA. */
    public static CrlGenerator forCa(CaCertificate ca) {
        return new CrlGenerator(ca);
    }

    /** Returns true when the CA certificate has the cRLSign key usage; the log says why not. */
    public boolean canIssue() {
        boolean[] keyUsage = ca.getCertificate() == null ? null : ca.getCertificate().getKeyUsage();
        // getKeyUsage returns null when the certificate has no key usage extension; index 6 is the
        // cRLSign bit in the X.509 KeyUsage bit order.
        if (keyUsage == null || !keyUsage[6]) {
            AppLogger.getLogger().warning("The CA (" + ca.getName() + ") cannot issue a CRL because "
                    + "its certificate does not have the cRLSign key usage");
            return false;
        }
        return true;
    }

    /** Returns the CRL signed with the CA's private key, null when it cannot be built. */
    public X509CRLHolder generate(PrivateKey privateKey) {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(ca.getSubjectName(), now);
        builder.setNextUpdate(new Date(now.getTime() + NEXT_UPDATE_MS));
        ProfileRegistry registry = ProfileRegistry.getInstance();
        // ProfileRegistry expects iterating callers to hold its lock; each CertificateList is
        // locked as well while it is walked.
        synchronized (registry) {
            for (UserRecord user : registry) {
                CertificateList certificates = user.getCertificates();
                synchronized (certificates) {
                    for (CaCertificate c : certificates) {
                        if (c.isRevoked() && c.isIssuedBy(ca)) {
                            Integer reason = c.getRevocationReason();
                            // A record with no stored reason is listed with the reason
                            // unspecified.
                            builder.addCRLEntry(c.getCertificate().getSerialNumber(), c.getRevocationDate(),
                                    reason == null ? CRLReason.unspecified : reason);
                        }
                    }
                }
            }
        }

        // Any key that is not an EC key is signed as RSA; this expects the CA certificate to be
        // present.
        KeyAlgorithms.KeyAlgorithm keyAlgorithm = ca.getCertificate().getPublicKey() instanceof ECPublicKey
                ? KeyAlgorithms.KeyAlgorithm.EC : KeyAlgorithms.KeyAlgorithm.RSA;
        // A HARDWARE_DEVICE CA signs through the hardware provider; every other mode uses Bouncy
        // Castle ("BC").
        String provider = CertificateMode.HARDWARE_DEVICE.equals(ca.getMode())
                ? HardwareProvider.getInstance().getProviderName() : "BC";
        try {
            // The current time in milliseconds serves as the CRL number, so a later CRL from the
            // same clock gets a larger number.
            builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(System.currentTimeMillis())));
            return builder.build(new JcaContentSignerBuilder(SignatureAlgorithmNames.SHA256.getAlgorithmName(keyAlgorithm))
                    .setProvider(provider).build(privateKey));
        } catch (CertIOException | OperatorCreationException e) {
            // Failures are only logged, so callers must handle the null result.
            AppLogger.getLogger().warning("Unable to generate the CRL: " + e.getMessage());
            return null;
        }
    }
}
