/*
 * Lays out the main tool bar: ten buttons, then a separator, a Search label and the search text
 * field. The buttons are created and appended by their field initialisers, which run before the
 * constructor body, so they always come first and in declaration order. The class binds no
 * actions; callers wire the buttons through the accessors and read or listen to the search field
 * through searchField().
 */
package com.teltavan.window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * The main window's tool bar: the buttons MainFrame binds and the user search field.
 */
public class ToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;
    private final JButton commitNameButton = button("Apply");
    private final JButton saveButton = button("Save");
    private final JButton removeButton = button("Remove");
    private final JButton importButton = button("Import");
    private final JButton copyButton = button("Copy");
    private final JButton exportButton = button("Export");
    private final JButton accessButton = button("Certificates");
    private final JButton editCertButton = button("Certificate Type");
    private final JButton refreshUsersButton = button("Refresh");
    private final JButton resetButton = button("Forget CA Keys");
    /**
     * 15 is the number of columns, which sets the field's preferred width; it does not limit how
     * much text can be typed.
     */
    private final JTextField searchField = new JTextField(15);

    /**
     * Lays out the buttons, then the search field.
     */
    public ToolBar() {
        // The button initialisers have already run by now, so the separator always falls between
        // the last button and the search label.
        addSeparator();
        add(new JLabel("Search: "));
        add(searchField);
    }

    /**
     * This is an instance method because it appends to this tool bar; it is already usable during
     * field initialisation, since the JToolBar constructor has run by then.
     */
    private JButton button(String text) {
        JButton button = new JButton(text);
        add(button);
        return button;
    }

    /** Applies the typed common name. */
    public JButton commitNameButton() { return commitNameButton; }

    /** Saves the selected user. */
    public JButton saveButton() { return saveButton; }

    /** Removes the selected users. */
    public JButton removeButton() { return removeButton; }

    /** Imports certificate files for the selected user. */
    public JButton importButton() { return importButton; }

    /** Copies the selected certificates. */
    public JButton copyButton() { return copyButton; }

    /** Exports the selected certificates. */
    public JButton exportButton() { return exportButton; }

    /** Shows the Certificates tab. */
    public JButton accessButton() { return accessButton; }

    /** Edits the user's certificate type. */
    public JButton editCertButton() { return editCertButton; }

    /** Reloads the users. */
    public JButton refreshUsersButton() { return refreshUsersButton; }

    /** Forgets the CA keys. */
    public JButton resetButton() { return resetButton; }

    /** The text that filters the user table. */
    public JTextField searchField() { return searchField; }
}
