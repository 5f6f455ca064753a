/*
 * Tests certificate issuance and subject names directly, without the window. It issues a
 * self-signed CA certificate for an RSA key and for an EC key and checks its signature, CA
 * constraint and matching names. It also prints a UserRecord's subject name in BouncyCastle's
 * style to check field order and splitting. The data folder and the BC provider are set up once
 * before both tests.
 */
package com.teltavan.issuance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavan.TestSupport;
import com.teltavan.ca.CertificateMode;
import com.teltavan.crypto.SignatureAlgorithmNames;
import com.teltavan.user.UserRecord;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Self-signed certificates and the subject name rules, without the window. */
class CertificateIssuerTest {

    @BeforeAll
    static void provider() throws Exception {
        TestSupport.newDataFolder();
        // Needed because the key generators ask for the "BC" provider by name; without it
        // getInstance throws NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Test
    void selfSignedCertificatesVerifyWithTheirOwnRsaAndEcKeys() throws Exception {
        UserRecord ca = new UserRecord();
        ca.setCertificateType(CertificateTypeRegistry.getInstance().find("ca"));
        ca.setCommonName("Self");
        for (String algorithm : new String[] { "RSA", "EC" }) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "BC");
            generator.initialize(algorithm.equals("RSA") ? 2048 : 256);
            KeyPair keys = generator.generateKeyPair();
            Date now = new Date();
            // Each certificate is valid for one day (86,400,000 ms) from now, has serial number 1
            // and is signed with SHA-256.
            X509Certificate cert = new CertificateIssuer(CertificateMode.ROOT).issueSelfSignedCertificate(
                    keys.getPrivate(), ca, ca.buildSubjectName(), keys.getPublic(), now,
                    new Date(now.getTime() + 86400000L), BigInteger.ONE, SignatureAlgorithmNames.SHA256, null);
            cert.verify(keys.getPublic());
            // An ECDSA signature algorithm carries no parameters, so getSigAlgParams is null only
            // for the EC key.
            assertEquals(algorithm.equals("EC"), cert.getSigAlgParams() == null);
            // getBasicConstraints gives -1 for a non-CA. Here 0 means a CA whose path length is
            // limited to zero.
            assertEquals(0, cert.getBasicConstraints());
            assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        }
    }

    @Test
    void subjectNameSplitsMultiValuedFieldsAndTakesOneAlternativeName() {
        UserRecord user = new UserRecord();
        user.setCommonName("Ann");
        user.setDomainComponent("example.test");
        user.setOrganisationalUnit("Dev;Ops");
        user.setCountryCode("GB");
        user.setSubjectAltName("ann@example.test");
        // The DC value splits on dots and the OU value on semicolons, each listed in reverse
        // order. A single alternative name appears as E=, and C comes last.
        assertEquals("CN=Ann,DC=test,DC=example,OU=Ops,OU=Dev,E=ann@example.test,C=GB",
                new X500Name(org.bouncycastle.asn1.x500.style.BCStyle.INSTANCE, user.buildSubjectName()).toString());
        // With two alternative names neither is put in the subject, and an empty country code
        // drops C.
        user.setSubjectAltName("ann@example.test;ann@other.test");
        user.setCountryCode("");
        assertEquals("CN=Ann,DC=test,DC=example,OU=Ops,OU=Dev",
                new X500Name(org.bouncycastle.asn1.x500.style.BCStyle.INSTANCE, user.buildSubjectName()).toString());
    }
}
