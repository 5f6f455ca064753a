/*
 * Exposes every user in ProfileRegistry as a table row, in registry order, reading each cell live
 * from the UserRecord. The columns are not fixed: columns() rebuilds the list of shown column
 * kinds from AppConfig on every call, and each view column index is mapped to a kind through it.
 * Counts, names, classes and values therefore follow the settings as soon as they change. Only the
 * Active cell is editable in the table, though setValueAt also accepts the name and subject
 * columns and saves the user.
 */
package com.teltavan.window.panels;

import com.teltavan.user.AppConfig;
import com.teltavan.user.ProfileRegistry;
import com.teltavan.user.UserRecord;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over ProfileRegistry, one row per user in registry order. Besides Active and Name,
 * columns are shown while their auto-fill toggle or column toggle is on.
 */
public class UserModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private static final String[] NAMES = { "Active", "Name", "E-mail", "Organisational Unit",
            "Organisation", "Days Since Issued", "Days Until Expiry", "Certificates" };
    /**
     * Kinds are indexes into NAMES. The certificate count, kind 7, has no constant and is reached
     * through the default branches.
     */
    private static final int ACTIVE = 0, NAME = 1, EMAIL = 2, UNIT = 3, ORGANISATION = 4,
            ISSUED = 5, EXPIRY = 6;

    /**
     * The kinds (indexes into NAMES) of the columns shown under the current settings.
     */
    private Vector<Integer> columns() {
        AppConfig c = AppConfig.getInstance();
        // The entries line up with NAMES, and Active and Name are always true. For example, with
        // only the e-mail toggle on, the kinds are 0, 1, 2 and view column 2 is E-mail.
        boolean[] shown = { true, true, c.isAutoFillEmail(), c.isAutoFillOrganisationalUnit(),
                c.isAutoFillOrganisation(), c.isDaysSinceIssuedShown(), c.isDaysUntilExpiryShown(),
                c.isCertificateCountShown() };
        Vector<Integer> kinds = new Vector<>();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i]) {
                kinds.add(i);
            }
        }
        return kinds;
    }

    private int kind(int column) {
        // A column index past the shown kinds makes Vector.get throw.
        return columns().get(column);
    }

    /** Returns the user of a row, or null outside the rows. */
    public UserRecord getUser(int row) {
        ProfileRegistry registry = ProfileRegistry.getInstance();
        // The size check and the get run while holding the registry's lock, so code that also
        // locks the registry cannot remove the row between them.
        synchronized (registry) {
            return row >= 0 && row < registry.size() ? registry.get(row) : null;
        }
    }

    /** Tells the listeners that one row changed. */
    public void fireRowChanged(int row) {
        fireTableRowsUpdated(row, row);
    }

    /** Index of the name column. */
    public int commonNameColumn() {
        // Active and Name are always the first two kinds, so this is always 1.
        return columns().indexOf(NAME);
    }

    /** Index of the e-mail column, -1 while hidden. */
    public int emailColumn() {
        return columns().indexOf(EMAIL);
    }

    /** Index of the organisational unit column, -1 while hidden. */
    public int organisationalUnitColumn() {
        return columns().indexOf(UNIT);
    }

    /** Index of the organisation column, -1 while hidden. */
    public int organisationColumn() {
        return columns().indexOf(ORGANISATION);
    }

    @Override
    public int getRowCount() {
        return ProfileRegistry.getInstance().size();
    }

    @Override
    public int getColumnCount() {
        return columns().size();
    }

    @Override
    public String getColumnName(int column) {
        return NAMES[kind(column)];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        int k = kind(column);
        // Kinds 5 and up (days since issued, days until expiry, certificate count) are reported as
        // Integer; Active is Boolean for a checkbox.
        return k == ACTIVE ? Boolean.class : k >= ISSUED ? Integer.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return kind(column) == ACTIVE;
    }

    @Override
    public Object getValueAt(int row, int column) {
        UserRecord user = getUser(row);
        if (user == null) {
            return null;
        }
        switch (kind(column)) {
        case ACTIVE:
            return user.isActive();
        case NAME:
            return user.getCommonName();
        case EMAIL:
            return user.getSubjectAltName();
        case UNIT:
            return user.getOrganisationalUnit();
        case ORGANISATION:
            return user.getOrganisation();
        case ISSUED:
            return user.getDaysSinceIssued();
        case EXPIRY:
            return user.getDaysUntilExpiry();
        default:
            return user.getCertificates().size();
        }
    }

    /**
     * Writes the value into the user, saves the user and fires the cell.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        UserRecord user = getUser(row);
        if (user == null) {
            return;
        }
        switch (kind(column)) {
        case ACTIVE:
            user.setActive((Boolean) value);
            break;
        case NAME:
            user.setCommonName((String) value);
            break;
        case EMAIL:
            user.setSubjectAltName((String) value);
            break;
        case UNIT:
            user.setOrganisationalUnit((String) value);
            break;
        case ORGANISATION:
            user.setOrganisation((String) value);
            break;
        // The day and count columns are derived, so writes to them are ignored without saving or
        // firing.
        default:
            return;
        }
        user.save();
        // Fires a single-row update, which UserTableModel's listener maps to its own view row.
        fireTableCellUpdated(row, column);
    }
}
