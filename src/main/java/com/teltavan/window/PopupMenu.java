/*
 * Builds the user table's pop-up menu from four items that the field initialisers create and
 * append top to bottom in declaration order. The class keeps no state and has no enabling method,
 * so actions and enabled state are set from outside through the accessors.
 */
package com.teltavan.window;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The user table's pop-up menu.
 */
public class PopupMenu extends JPopupMenu {

    private static final long serialVersionUID = 1L;
    private final JMenuItem saveItem = add("Save");
    private final JMenuItem importItem = add("Import Certificates...");
    private final JMenuItem deleteItem = add("Delete Certificates");
    private final JMenuItem removeItem = add("Remove User");

    /** Saves the selected user. */
    public JMenuItem saveItem() { return saveItem; }

    /** Imports certificate files for the selected user. */
    public JMenuItem importItem() { return importItem; }

    /** Deletes the selected certificates. */
    public JMenuItem deleteItem() { return deleteItem; }

    /** Removes the selected users. */
    public JMenuItem removeItem() { return removeItem; }
}
