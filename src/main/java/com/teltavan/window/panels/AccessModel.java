/*
 * Builds the rows of a read-only certificate table for one user. setUser picks the user, and reset
 * copies into a new list those of the user's certificates that pass the display settings;
 * getValueAt then reads that list. reset does not notify listeners, so callers must fire a change
 * after it, as ContentPanel.showUser does. The issuer column is counted only while AppConfig shows
 * issuers, and because it is last, dropping it needs no index remapping.
 */
package com.teltavan.window.panels;

import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertificateList;
import com.teltavan.user.AppConfig;
import com.teltavan.user.UserRecord;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * The access table's model: the current user's certificates, with revoked ones only while they
 * are shown and expired ones likewise. Not editable.
 */
public class AccessModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private static final String[] NAMES = { "Name", "Serial Number", "Expires", "Status", "Issuer" };
    private UserRecord user;
    /**
     * reset replaces this list as a whole and never edits it in place, so a list already returned
     * by getCertificates keeps its old rows after a reset.
     */
    private CertificateList certificates = new CertificateList();

    /** Sets the user whose certificates reset() shows. */
    public void setUser(UserRecord user) {
        this.user = user;
    }

    /** The user whose certificates are shown, or null. */
    public UserRecord getUser() {
        return user;
    }

    /** The certificates shown, in row order. */
    public CertificateList getCertificates() {
        return certificates;
    }

    /** Rebuilds the shown list from the user's certificates; does not fire. */
    public void reset() {
        CertificateList shown = new CertificateList();
        if (user != null) {
            AppConfig config = AppConfig.getInstance();
            CertificateList all = user.getCertificates();
            // Iterates while holding the list's lock, so code that synchronizes on the same list
            // cannot change it in mid-loop.
            synchronized (all) {
                for (CaCertificate c : all) {
                    // A revoked certificate passes only on the revoked toggle. Any other
                    // certificate passes when valid, or when expired ones are shown. For example,
                    // an expired, unrevoked certificate is dropped while the expired toggle is
                    // off.
                    if (c.isRevoked() ? config.isRevokedShown() : c.isValid() || config.isExpiredShown()) {
                        shown.add(c);
                    }
                }
            }
        }
        certificates = shown;
    }

    private static String status(CaCertificate c) {
        // Revoked takes precedence, so a revoked certificate past its date reads Revoked, not
        // Expired.
        return c.isRevoked() ? "Revoked" : c.isValid() ? "Valid" : "Expired";
    }

    @Override
    public int getRowCount() {
        return certificates.size();
    }

    @Override
    public int getColumnCount() {
        return AppConfig.getInstance().isIssuerShown() ? NAMES.length : NAMES.length - 1;
    }

    @Override
    public String getColumnName(int column) {
        return NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Column 2 holds the expiry date, and reporting Date lets JTable render it with its date
        // renderer.
        return column == 2 ? Date.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        CaCertificate c = certificates.getCertificate(row);
        if (c == null) {
            return null;
        }
        switch (column) {
        case 0:
            return c.getName();
        case 1:
            // The serial number is shown as uppercase hex, for example 255 becomes FF.
            return c.getCertificate().getSerialNumber().toString(16).toUpperCase();
        case 2:
            return c.getExpiryDate();
        case 3:
            return status(c);
        default:
            return c.getCertificate().getIssuerX500Principal().getName();
        }
    }
}
