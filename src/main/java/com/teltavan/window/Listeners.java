/*
 * Builds every listener MainFrame attaches, in one constructor, and each one just forwards to a
 * frame method. The four detail fields and the search field share onChange, which defers the frame
 * call with invokeLater. The two tables share onMouse, which handles both the pop-up trigger and a
 * left double click. Menus and actions are fetched from the frame when an event fires, not when
 * the listener is built.
 */
package com.teltavan.window;

import com.teltavan.MessageSink;
import com.teltavan.user.AppConfig;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.function.Supplier;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

/**
 * The listeners MainFrame attaches to its window, tables and fields; each one calls the frame.
 */
public class Listeners {

    /** Saves the edits and the window bounds on closing, then exits. */
    public final WindowListener windowListener;
    /** Reacts to the user table selection. */
    public final ListSelectionListener userSelectionListener;
    /** Reacts to the access table selection. */
    public final ListSelectionListener accessSelectionListener;
    /** Reselects the user after the access list changes. */
    public final TableModelListener accessModelListener;
    /** Commits the typed common name. */
    public final DocumentListener commonNameListener;
    /** Commits the typed e-mail address. */
    public final DocumentListener emailListener;
    /** Commits the typed organisational unit. */
    public final DocumentListener organisationalUnitListener;
    /** Commits the typed organisation. */
    public final DocumentListener organisationListener;
    /** Filters the user table by the search text. */
    public final DocumentListener searchListener;
    /** Pop-up menu and double click (edit) on the user table. */
    public final MouseListener userMouseListener;
    /** Context menu and double click (view) on the access table. */
    public final MouseListener accessMouseListener;

    /**
     * Creates every listener for the frame.
     */
    public Listeners(MainFrame frame, MessageSink sink) {
        windowListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Edits and window geometry are stored first because System.exit(0) ends the
                // process and nothing after it runs.
                frame.saveEdits();
                AppConfig.getInstance().setWindowSize(frame.getSize());
                AppConfig.getInstance().setWindowLocation(frame.getLocation());
                System.exit(0);
            }
        };
        userSelectionListener = frame::onUserSelectionChanged;
        accessSelectionListener = frame::onRowSelectionChanged;
        // Reads the access table's selected row at the moment the model changes and passes that
        // index to restoreSelection; with no selection the index is -1.
        accessModelListener = e -> frame.restoreSelection(
                frame.getContentPanel().accessTable().getSelectedRow());
        commonNameListener = onChange(frame::commitName);
        emailListener = onChange(frame::commitEmail);
        organisationalUnitListener = onChange(frame::commitOrganisationalUnit);
        organisationListener = onChange(frame::commitOrganisation);
        // The search text uses the same deferred path, so saveAndReselect runs once for every
        // insert, remove or attribute change in the field.
        searchListener = onChange(frame::saveAndReselect);
        // The menus are passed as suppliers and read on each trigger, so the menu shown is
        // whatever frame.popupMenu or frame.contextMenu holds at click time.
        userMouseListener = onMouse(() -> frame.popupMenu, () -> frame.getActions().editSelected());
        accessMouseListener = onMouse(() -> frame.contextMenu,
                () -> frame.getActions().viewCertificate());
    }

    /**
     * Runs the action after the document's notification, so the document is not changed inside it.
     */
    private static DocumentListener onChange(Runnable action) {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // invokeLater queues the action behind the current event, so the document finishes
                // its notification before the frame reads or changes it; typing three characters
                // queues three separate calls.
                SwingUtilities.invokeLater(action);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                SwingUtilities.invokeLater(action);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Attribute changes also trigger the commit, so all three document events lead to
                // the same deferred action.
                SwingUtilities.invokeLater(action);
            }
        };
    }

    /**
     * Shows the menu on the platform's pop-up trigger (press or release) and runs the action on a
     * left double click.
     */
    private static MouseListener onMouse(Supplier<JPopupMenu> menu, Runnable doubleClick) {
        return new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click count of exactly 2 with the left button qualifies; a triple click
                // reports count 3 and runs nothing.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    doubleClick.run();
                }
            }

            private void showMenu(MouseEvent e) {
                // isPopupTrigger is set on the press on some platforms and on the release on
                // others, which is why both mousePressed and mouseReleased call this method.
                if (e.isPopupTrigger()) {
                    // Shows the menu at the click point, in the clicked component's coordinates.
                    menu.get().show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
    }
}
