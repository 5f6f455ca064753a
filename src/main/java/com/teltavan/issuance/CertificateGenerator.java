/*
 * Issues a certificate for one user. It makes a key pair when none is given, saves a new user so
 * it has an identifier, and has CaKeyManager issue the certificate. If the key pair was made here,
 * it bundles the private key with the chain as PKCS#12 data. It then stores the record through
 * CaRepository and reports it. Any failing step returns null, and nothing is stored.
 */
package com.teltavan.issuance;

import java.awt.Window;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;

import com.teltavan.MessageSink;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.crypto.SecureRandomProvider;
import com.teltavan.user.UserRecord;
import com.teltavan.user.repository.CaRepository;
import com.teltavan.util.AppLogger;

/**
 * Issues certificates for one user, making a new key pair when the caller brings no public key.
 */
public class CertificateGenerator {
    private final UserRecord user;

    /** Creates the generator for the user. */
    public CertificateGenerator(UserRecord user) {
        this.user = user;
    }

    /**
     * Issues and stores a certificate for the subject; a null public key means a new key pair of
     * the user's type, whose private key is kept as PKCS#12 data. Returns null when any step fails.
     */
    public CaCertificate generate(Window window, MessageSink sink, X500Name subject, PublicKey publicKey,
            Vector<CertExtension> extensions, boolean updateSubject) {
        CaKeyManager keyManager = CaKeyManager.getInstance();
        PrivateKey privateKey = null;
        if (publicKey == null) {
            CertificateType type = user.getCertificateType();
            try {
                // The enum name gives the JCA algorithm, such as "RSA" or "EC", from the "BC"
                // provider registered at startup.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(type.getKeyAlgorithm().name(), "BC");
                generator.initialize(type.getKeySize(), SecureRandomProvider.getInstance().getSecureRandom());
                KeyPair keyPair = generator.generateKeyPair();
                publicKey = keyPair.getPublic();
                privateKey = keyPair.getPrivate();
            } catch (GeneralSecurityException e) {
                AppLogger.getLogger().warning("Unable to generate a key pair: " + e.getMessage());
                return null;
            }
        }
        // Saving first gives the user the identifier that addCertificate needs below.
        if (updateSubject && user.getIdentifier() == null) {
            user.save();
        }

        X509Certificate certificate = keyManager.issueUserCertificate(window, sink, user, subject, publicKey, extensions);
        if (certificate == null) {
            return null;
        }
        CaCertificate record = new CaCertificate(certificate);
        // Only a key pair generated here has its private key kept. With a caller-supplied public
        // key the record has no PKCS#12 data, and canExport is false.
        if (privateKey != null) {
            X509Certificate caCertificate = keyManager.loadCaCertificate(window, sink).getCertificate();
            byte[] pkcs12 = keyManager.exportPkcs12(window, sink,
                    new X509Certificate[] { certificate, caCertificate }, privateKey);
            if (pkcs12 == null) {
                // At this point the certificate has been issued but is not stored.
                return null;
            }
            record.setKey(pkcs12);
        }

        if (!CaRepository.getInstance().addCertificate(user.getIdentifier(), record)) {
            AppLogger.getLogger().warning("Failed to store a new certificate for user " + user.getDisplayName());
            return null;
        }
        String msg = "Issued a certificate for user " + record.getSubjectDisplayName();
        AppLogger.getLogger().info(msg);
        // isEnabled always returns true in MessageSink, so the message always goes to standard
        // output as well as the log.
        if (sink.isEnabled()) sink.addMessage("INFO: " + msg);
        return record;
    }
}
