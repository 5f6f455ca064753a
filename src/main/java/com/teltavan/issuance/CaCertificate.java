/*
 * Holds one certificate record: a user certificate, built from its X509 certificate with mode
 * ROOT, or a CA record, built from a name, PKCS#12 data and a mode. The name falls back to the
 * subject's common name. Revocation is recorded as a date and reason, and a non-null date means
 * revoked. storeKey, checkPassword and updatePassword all work on the PKCS#12 bytes through a BC
 * PKCS12 key store, and toBytes serialises the result. isIssuedBy and isFromCurrentCa check the
 * issuer name and signature against a CA record.
 */
package com.teltavan.issuance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.teltavan.ca.CertificateMode;
import com.teltavan.storage.Pkcs12Reader;
import com.teltavan.user.AppConfig;
import com.teltavan.user.repository.CaRepository;
import com.teltavan.util.AppLogger;

/**
 * One stored certificate record, a user's or a CA's, with its optional PKCS#12 data and its
 * revocation state.
 */
public class CaCertificate {
    /**
     * Null until setId is called.
     */
    private String id;
    private String name;
    private final CertificateMode mode;
    private X509Certificate certificate;
    private byte[] pkcs12Data;
    private PrivateKey privateKey;
    private Date revocationDate;
    /**
     * A CRL reason code; it is kept only alongside a revocation date.
     */
    private Integer revocationReason;

    /** Creates a user certificate record. */
    public CaCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        this.mode = CertificateMode.ROOT;
    }

    /** Creates a CA record from its name, PKCS#12 data and mode. */
    public CaCertificate(String name, byte[] pkcs12Data, CertificateMode mode) {
        this.name = name;
        this.pkcs12Data = pkcs12Data;
        this.mode = mode;
    }

    /** Returns the store identifier, null while unstored. */
    public String getId() {
        return id;
    }

    /** Sets the store identifier. */
    public void setId(String id) {
        this.id = id;
    }

    /** Returns the friendly name, by default the subject's common name. */
    public String getName() {
        // For example, a user record for "CN=web01,O=Example" with no name set returns "web01".
        return name == null && certificate != null ? getSubjectDisplayName() : name;
    }

    /** Sets the friendly name. */
    public void setName(String name) {
        this.name = name;
    }

    /** Returns where the key is kept (ROOT for user certificates). */
    public CertificateMode getMode() {
        return mode;
    }

    /** Returns the certificate, null while a CA record's certificate is unknown. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Sets the certificate. */
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** Returns the PKCS#12 data, null when none. */
    public byte[] getPkcs12Data() {
        return pkcs12Data;
    }

    /** Sets the PKCS#12 data. */
    public void setKey(byte[] pkcs12) {
        this.pkcs12Data = pkcs12;
    }

    /** Returns the private key of a device CA (held in memory only). */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** Sets the private key of a device CA. */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /** Returns the certificate's subject, null without a certificate. */
    public X500Name getSubjectName() {
        // Re-encodes the JDK principal as a BouncyCastle X500Name so its RDNs can be looked up by
        // BCStyle attribute.
        return certificate == null ? null : X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
    }

    /** Returns the subject's common name, else the whole subject. */
    public String getSubjectDisplayName() {
        X500Name subject = getSubjectName();
        if (subject == null) {
            // getName calls this only when a certificate exists, so the two methods never call
            // each other in a loop.
            return name;
        }
        RDN[] commonNames = subject.getRDNs(BCStyle.CN);
        // Only the first CN is used. A subject without one, such as "O=Example,C=DE", is returned
        // whole.
        return commonNames.length > 0 ? IETFUtils.valueToString(commonNames[0].getFirst().getValue())
                : subject.toString();
    }

    /** Returns the end of the validity period. */
    public Date getNotAfter() {
        // Requires a certificate; a CA record without one throws NullPointerException.
        // getExpiryDate and getIssueDate behave the same way.
        return certificate.getNotAfter();
    }

    /** Returns the expiry date (the end of the validity period). */
    public Date getExpiryDate() {
        return certificate.getNotAfter();
    }

    /** Returns the issue date (the start of the validity period). */
    public Date getIssueDate() {
        return certificate.getNotBefore();
    }

    /** Returns true when now is within the validity period. */
    public boolean isValid() {
        try {
            // Expired and not-yet-valid certificates both throw a CertificateException subclass,
            // so either gives false.
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /** Returns true when the certificate is revoked. */
    public boolean isRevoked() {
        return revocationDate != null;
    }

    /** Returns the revocation date, null when not revoked. */
    public Date getRevocationDate() {
        return revocationDate;
    }

    /** Returns the CRL reason code of the revocation. */
    public Integer getRevocationReason() {
        return revocationReason;
    }

    /** Marks the certificate revoked at the date for the reason. */
    public void setRevoked(Date date, Integer reason) {
        revocationDate = date;
        revocationReason = reason;
    }

    /** Returns true when the issuer is the CA's subject and the CA's key verifies the signature. */
    public boolean isIssuedBy(CaCertificate ca) {
        // The name comparison rejects unrelated CAs before the costlier signature check; a null CA
        // or a missing certificate gives false.
        if (certificate == null || ca == null || ca.getCertificate() == null
                || !certificate.getIssuerX500Principal().equals(ca.getCertificate().getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(ca.getCertificate().getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Returns true when issued by the CA the configuration names. */
    public boolean isFromCurrentCa() {
        String caName = AppConfig.getInstance().getCaName();
        // With no CA name configured the result is false. A null from find also gives false
        // through isIssuedBy.
        return caName != null && isIssuedBy(CaRepository.getInstance().find(caName));
    }

    /** Returns true when the record holds a private key. */
    public boolean canExport() {
        // True whenever PKCS#12 data are present.
        return pkcs12Data != null;
    }

    /** Returns true when revoked: the record stays for the CRL. */
    public boolean isProtected() {
        return isRevoked();
    }

    /** Returns the key store alias: the serial number in hex for style "serial", else the name. */
    public String getAlias(String style) {
        // For example, serial number 255 with style "serial" gives the alias "ff".
        return "serial".equals(style) ? certificate.getSerialNumber().toString(16) : getName();
    }

    /** Keeps the key and chain as PKCS#12 data protected by the password; true when done. */
    public boolean storeKey(PrivateKey key, X509Certificate[] chain, char[] password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            // Loading with null creates an empty store to put the single entry into.
            keyStore.load(null, null);
            // The entry key and the store file are both protected with the same password.
            keyStore.setKeyEntry(getAlias(AppConfig.getInstance().getAliasStyle()), key, password, chain);
            pkcs12Data = toBytes(keyStore, password);
            return true;
        } catch (IOException | GeneralSecurityException e) {
            AppLogger.getLogger().warning("Unable to store a private key: " + e.getMessage());
            return false;
        }
    }

    /** Returns true when the password opens the PKCS#12 data. */
    public boolean checkPassword(char[] password) {
        try {
            // A null from the reader or an IOException both give false; a record without data is
            // always false.
            return pkcs12Data != null && new Pkcs12Reader().load(pkcs12Data, password) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Re-protects the PKCS#12 data that {@code opening} opens under {@code target}; true when done. */
    public boolean updatePassword(char[] opening, char[] target) {
        if (pkcs12Data == null) {
            return false;
        }
        try {
            // A wrong opening password throws here, and pkcs12Data keeps its old bytes.
            KeyStore source = new Pkcs12Reader().load(pkcs12Data, opening);
            KeyStore result = KeyStore.getInstance("PKCS12", "BC");
            result.load(null, null);
            for (String alias : Collections.list(source.aliases())) {
                if (source.isKeyEntry(alias)) {
                    // Key entries are re-protected under target. Certificate-only entries, such as
                    // a device CA's, are copied unchanged.
                    result.setKeyEntry(alias, source.getKey(alias, opening), target, source.getCertificateChain(alias));
                } else {
                    result.setCertificateEntry(alias, source.getCertificate(alias));
                }
            }
            // The data is replaced only after every entry has been copied.
            pkcs12Data = toBytes(result, target);
            return true;
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] toBytes(KeyStore keyStore, char[] password) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password);
        return out.toByteArray();
    }
}
