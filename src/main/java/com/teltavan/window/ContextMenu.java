/*
 * Builds the access table's pop-up menu from six items that the field initialisers create and
 * append in declaration order, so View Details comes first and Remove last. Callers take items
 * from the accessors to bind their actions, and call updateItems on every selection change to
 * enable or disable them. The menu itself runs no actions and keeps no state beyond the items.
 */
package com.teltavan.window;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The access (certificate) table's pop-up menu.
 */
public class ContextMenu extends JPopupMenu {

    private static final long serialVersionUID = 1L;
    /**
     * JPopupMenu.add(String) creates the item and appends it at once, so reordering these
     * declarations reorders the menu.
     */
    private final JMenuItem viewItem = add("View Details");
    private final JMenuItem copyItem = add("Copy");
    private final JMenuItem exportItem = add("Export...");
    private final JMenuItem exportCertItem = add("Export With Key...");
    private final JMenuItem renameItem = add("Rename...");
    private final JMenuItem removeCertItem = add("Remove");

    /**
     * Enables the items for the access table selection: copy, export and view need a selection,
     * export with key needs exportable, rename and remove need editable.
     */
    public void updateItems(boolean selection, boolean exportable, boolean editable) {
        // Each flag drives only its own items and the flags are not combined, so any link between
        // them, such as editable implying a selection, is up to the caller.
        copyItem.setEnabled(selection);
        exportItem.setEnabled(selection);
        viewItem.setEnabled(selection);
        exportCertItem.setEnabled(exportable);
        renameItem.setEnabled(editable);
        removeCertItem.setEnabled(editable);
    }

    /** Shows the selected certificate's details. */
    public JMenuItem viewItem() { return viewItem; }

    /** Copies the selected certificates. */
    public JMenuItem copyItem() { return copyItem; }

    /** Exports the selected certificates. */
    public JMenuItem exportItem() { return exportItem; }

    /** Exports the selected certificate with its key. */
    public JMenuItem exportCertItem() { return exportCertItem; }

    /** Renames the selected certificate. */
    public JMenuItem renameItem() { return renameItem; }

    /** Removes the selected certificates. */
    public JMenuItem removeCertItem() { return removeCertItem; }
}
