/*
 * A Vector of certificate records whose methods lock the list itself. That is the same lock
 * KeyEncryptor holds while iterating. The user constructor loads the records from CaRepository by
 * the user's identifier.
 */
package com.teltavan.issuance;

import java.util.Date;
import java.util.Vector;

import com.teltavan.user.UserRecord;
import com.teltavan.user.repository.CaRepository;

/**
 * A list of certificate records, such as a user's stored certificates.
 */
public class CertificateList extends Vector<CaCertificate> {

    /** Creates an empty list. */
    public CertificateList() {
    }

    /** Creates the list of the user's stored certificate records. */
    public CertificateList(UserRecord user) {
        super(CaRepository.getInstance().loadCertificates(user.getIdentifier()));
    }

    /** Marks the certificate revoked and stores it; false if it already was revoked or not stored. */
    public synchronized boolean revoke(CaCertificate certificate, Date date, Integer reason) {
        // A second revocation leaves the first date and reason untouched.
        if (certificate.isRevoked()) {
            return false;
        }
        certificate.setRevoked(date, reason);
        // The revocation stays set on the object even when the store update fails.
        return CaRepository.getInstance().update(certificate);
    }

    /** Returns the record at the index, null outside the list. */
    public synchronized CaCertificate getCertificate(int index) {
        // An index outside the list gives null instead of an exception.
        return index >= 0 && index < size() ? get(index) : null;
    }
}
