/*
 * Presents a filtered view of UserModel. rows holds the model index of each shown row, and every
 * read or write is passed to UserModel after mapping the view row. rebuild recomputes rows from
 * the registry but does not fire, so setFilter and removeUser fire after it. A listener on the
 * model forwards header changes as structure changes and single-row updates as cell updates. Any
 * other change triggers a rebuild and a full data change.
 */
package com.teltavan.window.panels;

import com.teltavan.MessageSink;
import com.teltavan.user.AppConfig;
import com.teltavan.user.ProfileRegistry;
import com.teltavan.user.UserRecord;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The user table's model: the UserModel rows whose user matches the filter text and, while
 * AppConfig.isInactiveUsersShown() is false, only active users.
 */
public class UserTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private final UserModel model;
    private final MessageSink sink;
    /** Model index of each view row. */
    private Vector<Integer> rows = new Vector<>();
    /**
     * The empty filter matches every user, since every string contains the empty string.
     */
    private String filter = "";

    /** A filtered view of the model that re-fires the model's changes. */
    public UserTableModel(UserModel model) {
        this(model, new MessageSink(false));
    }

    UserTableModel(UserModel model, MessageSink sink) {
        this.model = model;
        this.sink = sink;
        model.addTableModelListener(e -> {
            // A header event means the columns changed, so the view must reread its structure.
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                fireTableStructureChanged();
            } else if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == e.getLastRow()) {
                int row = rowForIndex(e.getFirstRow());
                if (row >= 0) {
                    fireTableCellUpdated(row, e.getColumn());
                }
            } else {
                rebuild();
                fireTableDataChanged();
            }
        });
        // Fills rows once at construction so the first getRowCount is already right.
        rebuild();
    }

    /** Recomputes the shown rows from the registry; it does not fire. */
    public void rebuild() {
        Vector<Integer> shown = new Vector<>();
        boolean all = AppConfig.getInstance().isInactiveUsersShown();
        String text = filter.toLowerCase();
        ProfileRegistry registry = ProfileRegistry.getInstance();
        synchronized (registry) {
            for (int i = 0; i < registry.size(); i++) {
                UserRecord user = registry.get(i);
                // The fields are joined with newlines so a match cannot span two fields. For
                // example, the filter "ab" does not match a name ending in "a" followed by a unit
                // starting with "b".
                String values = user.getDisplayName() + "\n" + user.getSubjectAltName() + "\n"
                        + user.getOrganisationalUnit() + "\n" + user.getOrganisation();
                // Both sides are lowercased, so the search ignores case.
                if ((all || user.isActive()) && values.toLowerCase().contains(text)) {
                    shown.add(i);
                }
            }
        }
        rows = shown;
    }

    /** Sets the search text, rebuilds and fires. */
    public void setFilter(String text) {
        filter = text;
        rebuild();
        fireTableDataChanged();
    }

    /** Removes the user from the registry and the store, rebuilds and fires. */
    public void removeUser(UserRecord user) {
        ProfileRegistry.getInstance().remove(user, sink);
        rebuild();
        fireTableDataChanged();
    }

    /** The model index of a view row, -1 outside the rows. */
    public int modelRowFor(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : -1;
    }

    /** The view row of a model index, -1 when not shown. */
    public int rowForIndex(int index) {
        // A linear search over the shown rows.
        return rows.indexOf(index);
    }

    /** The view row of the user (by identity), -1 when absent. */
    public int rowForUser(UserRecord user) {
        for (int row = 0; row < rows.size(); row++) {
            // Users are compared by identity, so an equal but distinct UserRecord gives -1.
            if (user != null && model.getUser(rows.get(row)) == user) {
                return row;
            }
        }
        return -1;
    }

    /** The user of a view row, null for -1. */
    public UserRecord userAt(int row) {
        // For a row outside the view, modelRowFor gives -1 and UserModel.getUser returns null for
        // it.
        return model.getUser(modelRowFor(row));
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // A view row outside the range maps to -1. UserModel then returns null values for it and
        // ignores writes to it.
        return model.isCellEditable(modelRowFor(row), column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(modelRowFor(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, modelRowFor(row), column);
    }
}
