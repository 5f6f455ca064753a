/*
 * Exercises the user list through the window's menus, tool bar, table and fields, and checks the
 * saved files under a fresh data folder. All ordered tests share one frame and table, so each
 * starts from the users, flags and column choices left by the test before it. Helpers read the
 * selected record, load a stored properties file in XML or plain form, and add a named user the
 * way a person would. The checks cover adding, dropping and removing users, saving and reverting,
 * searching and hiding inactive users, column and view toggles, and reloading from disk.
 */
package com.teltavan.window;

import static com.teltavan.TestSupport.answering;
import static com.teltavan.TestSupport.ok;
import static com.teltavan.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavan.TestSupport;
import com.teltavan.user.ProfileRegistry;
import com.teltavan.user.UserRecord;
import com.teltavan.window.panels.ContentPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The user-list jobs, driven through the window's menus, tool bar and fields. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserListTest {

    static File data;
    static MainFrame frame;
    static MenuBar menu;
    static ToolBar toolBar;
    static ContentPanel panel;
    /**
     * The user table; its rows follow the search and inactive filters, so row indexes shift as
     * those change.
     */
    static JTable table;

    @BeforeAll
    static void startProgram() throws Exception {
        data = TestSupport.newDataFolder();
        frame = TestSupport.start();
        menu = (MenuBar) frame.getJMenuBar();
        toolBar = TestSupport.find(frame.getContentPane(), ToolBar.class).get(0);
        panel = frame.getContentPanel();
        table = panel.getUserTable();
    }

    /**
     * The frame's selected index is looked up in the model, so the result is the record behind the
     * selected row.
     */
    static UserRecord selected() {
        return panel.getUserModel().getUser(frame.getSelectedIndex());
    }

    /**
     * Picks the loader by file extension: loadFromXML for .xml files, load otherwise; the stream
     * is closed either way.
     */
    static Properties stored(String file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(data, file))) {
            if (file.endsWith(".xml")) {
                p.loadFromXML(in);
            } else {
                p.load(in);
            }
        }
        return p;
    }

    /** Adds a user through the menu and names it as a user types. */
    static UserRecord addUser(String name) throws Exception {
        // The name is committed from the menu, as pressing Enter would, so it is applied and not
        // left as field text.
        onEdt(() -> menu.addItem().doClick());
        onEdt(() -> panel.commonNameField().setText(name));
        onEdt(() -> menu.commitNameItem().doClick());
        return selected();
    }

    @Test
    @Order(1)
    void startsWithOneUserNamedAfterTheLogin() throws Exception {
        assertEquals(1, table.getRowCount());
        assertEquals(0, table.getSelectedRow());
        // The first user is saved under folder users/1 with the login name as its common name.
        assertEquals(System.getProperty("user.name"), stored("users/1/UserProperties.xml").getProperty("commonName"));
    }

    @Test
    @Order(2)
    void anUntouchedNewUserIsDroppedWhenAnotherIsSelected() throws Exception {
        onEdt(() -> menu.addItem().doClick());
        assertEquals(2, table.getRowCount());
        assertEquals(1, table.getSelectedRow());
        // A freshly added user still matches the defaults, which is what lets it be dropped.
        assertTrue(selected().matchesDefaults());
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        assertEquals(1, table.getRowCount());
        // Moving away drops the untouched user and leaves no users/2 folder behind.
        assertFalse(new File(data, "users/2").exists());
    }

    @Test
    @Order(3)
    void editsAreAppliedSavedAndRevertedAndActiveIsStored() throws Exception {
        UserRecord alice = addUser("Alice");
        assertEquals("Alice", table.getValueAt(table.getSelectedRow(), 1));
        // Naming the user is enough to make it differ from the defaults, so it is kept.
        assertFalse(alice.matchesDefaults());
        onEdt(() -> panel.getDetailsForm().organisationField().setText("Sales"));
        onEdt(() -> toolBar.saveButton().doClick());
        String file = "users/" + alice.getIdentifier() + "/UserProperties.xml";
        // Only the save button writes the organisation to the file.
        assertEquals("Sales", stored(file).getProperty("organisation"));
        onEdt(() -> panel.getDetailsForm().organisationField().setText("Unsaved"));
        // Restore brings the fields back to the last saved values, dropping the unsaved text.
        onEdt(() -> menu.restoreItem().doClick());
        assertEquals("Sales", panel.getDetailsForm().organisationText());
        onEdt(() -> panel.getTabs().setSelectedIndex(1));
        onEdt(() -> menu.editItem().doClick());
        // Edit switches back to the first tab.
        assertEquals(0, panel.getTabs().getSelectedIndex());
        onEdt(() -> table.setValueAt(Boolean.FALSE, table.getSelectedRow(), 0));
        // Unticking the Active cell in column 0 writes isActive=false at once, with no save.
        assertEquals("false", stored(file).getProperty("isActive"));
    }

    @Test
    @Order(4)
    void onlyAnInactiveUserIsRemovedAndNeverTheLastRow() throws Exception {
        UserRecord bob = addUser("Bob");
        // Bob is active, so remove is disabled while he is selected.
        assertFalse(toolBar.removeButton().isEnabled());
        // Registry index 1 is Alice, left inactive by test 3, so selecting row 1 enables remove.
        UserRecord alice = ProfileRegistry.getInstance().get(1);
        onEdt(() -> table.setRowSelectionInterval(1, 1));
        assertTrue(toolBar.removeButton().isEnabled());
        onEdt(() -> toolBar.removeButton().doClick());
        assertEquals(2, table.getRowCount());
        // Removing a user also deletes its folder.
        assertFalse(new File(data, "users/" + alice.getIdentifier()).exists());
        onEdt(() -> table.setRowSelectionInterval(1, 1));
        onEdt(() -> table.setValueAt(Boolean.FALSE, 1, 0));
        assertTrue(toolBar.removeButton().isEnabled());
        // Unticking Bob at row 1 enables remove; save is disabled, as the tick was stored at once.
        assertFalse(toolBar.saveButton().isEnabled());
        onEdt(() -> menu.removeItem().doClick());
        assertEquals(1, table.getRowCount());
        // Once one row is left, remove is disabled even from the menu.
        assertFalse(menu.removeItem().isEnabled());
        assertFalse(ProfileRegistry.getInstance().get(0) == bob);
    }

    @Test
    @Order(5)
    void theLastUserCannotBeRemovedWhenInactive() throws Exception {
        onEdt(() -> table.setValueAt(Boolean.FALSE, 0, 0));
        // Setting and then clearing the search text makes the table filter again.
        onEdt(() -> toolBar.searchField().setText(" "));
        onEdt(() -> toolBar.searchField().setText(""));
        // The empty task queued on the event thread lets any updates queued by the last step
        // finish before the checks.
        onEdt(() -> { });
        assertEquals(0, table.getSelectedRow());
        // The only user stays selected but cannot be removed even though inactive.
        assertFalse(toolBar.removeButton().isEnabled());
        // Active is ticked again so later tests start from an active user.
        onEdt(() -> table.setValueAt(Boolean.TRUE, 0, 0));
    }

    @Test
    @Order(6)
    void searchActiveToggleAutoFillAndColumnToggles() throws Exception {
        addUser("Carol");
        addUser("Dave");
        // Lower-case car still matches Carol, so the search ignores case here.
        onEdt(() -> toolBar.searchField().setText("car"));
        onEdt(() -> { });
        assertEquals(1, table.getRowCount());
        assertEquals("Carol", table.getValueAt(0, 1));
        onEdt(() -> toolBar.searchField().setText(""));
        onEdt(() -> { });
        assertEquals(3, table.getRowCount());

        // Row 2 is made inactive while it is still shown; selecting row 0 keeps the selection on a
        // row that stays visible once inactive users are hidden.
        onEdt(() -> table.setValueAt(Boolean.FALSE, 2, 0));
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        onEdt(() -> menu.showInactiveUsersItem().doClick());
        assertEquals(2, table.getRowCount());
        onEdt(() -> menu.showInactiveUsersItem().doClick());
        assertEquals(3, table.getRowCount());
        for (int row = 0; row < 2; row++) {
            // Copied into an effectively final local so the lambda can use it.
            int r = row;
            onEdt(() -> table.setValueAt(Boolean.FALSE, r, 0));
        }
        // With every user inactive, hiding them shows a message instead, answered by ok().
        answering(() -> menu.showInactiveUsersItem().doClick(), ok());
        assertEquals("There are no active users.", TestSupport.MESSAGES.get(TestSupport.MESSAGES.size() - 1));
        // The menu item is selected after the click even though the message appeared.
        assertTrue(menu.showInactiveUsersItem().isSelected());

        onEdt(() -> menu.autoFillOrganisationalUnitItem().doClick());
        onEdt(() -> table.setRowSelectionInterval(1, 1));
        onEdt(() -> panel.getDetailsForm().organisationalUnitField().setText("Research"));
        onEdt(() -> { });
        assertEquals("Organisational Unit", table.getColumnName(2));
        // With auto fill on, column 2 shows the organisational unit typed for the selected user.
        assertEquals("Research", table.getValueAt(1, 2));
        onEdt(() -> menu.daysSinceIssuedItem().doClick());
        onEdt(() -> menu.daysUntilExpiryItem().doClick());
        onEdt(() -> menu.certificateCountItem().doClick());
        assertEquals("Certificates", table.getColumnName(table.getColumnCount() - 1));
        // The last column counts certificates, 0 for this user; the column before it reads -1 for
        // the same user.
        assertEquals(0, table.getValueAt(1, table.getColumnCount() - 1));
        assertEquals(-1, table.getValueAt(1, table.getColumnCount() - 2));
        // After the toggles config.properties holds flagC=true.
        assertEquals("true", stored("config.properties").getProperty("flagC"));

        onEdt(() -> menu.refreshUsersItem().doClick());
        assertEquals(0, table.getSelectedRow());
        // Refresh reloads from disk, selects row 0 and shows every registry entry, as inactive
        // users are shown again.
        assertEquals(ProfileRegistry.getInstance().size(), table.getRowCount());
        onEdt(() -> menu.refreshItem().doClick());
        assertEquals(0, table.getSelectedRow());
    }

    @Test
    @Order(7)
    void viewTogglesWindowStatesAndLogs() throws Exception {
        onEdt(() -> menu.toolBarItem().doClick());
        assertFalse(toolBar.isVisible());
        // The tool bar toggle is stored at once as toolBarVisible=false.
        assertEquals("false", stored("config.properties").getProperty("toolBarVisible"));
        JLabel serial = TestSupport.find(panel.getDetailsForm(), JLabel.class).stream()
                .filter(l -> l.getText().equals("Serial number")).findFirst().get();
        // The label's current state is read first, so the check holds whichever way advanced
        // fields start.
        boolean shown = serial.isVisible();
        onEdt(() -> menu.advancedFieldsItem().doClick());
        assertEquals(!shown, serial.isVisible());
        onEdt(() -> menu.fullScreenItem().doClick());
        // Full screen makes the frame the device's full-screen window; the second click leaves it
        // again.
        assertSame(frame, frame.getGraphicsConfiguration().getDevice().getFullScreenWindow());
        onEdt(() -> menu.fullScreenItem().doClick());
        onEdt(() -> menu.maximizedItem().doClick());
        // Without a window manager a maximised state is not applied, but it must not iconify.
        assertEquals(0, frame.getExtendedState() & java.awt.Frame.ICONIFIED);
        onEdt(() -> menu.bringToFrontItem().doClick());
        // A one-element array lets the dialog callback hand the log text back out of the lambda.
        String[] log = new String[1];
        answering(() -> menu.logsItem().doClick(), dialog -> {
            log[0] = TestSupport.find(dialog, JTextArea.class).get(0).getText();
            ok().accept(dialog);
        });
        // The log shown holds the Added user entries made by earlier tests.
        assertTrue(log[0].contains("Added user"));
    }

    @Test
    @Order(8)
    void untickingActiveWhileInactiveUsersAreHiddenKeepsTheSelection() throws Exception {
        onEdt(() -> table.setValueAt(Boolean.TRUE, 0, 0));
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        // Inactive users are now hidden while row 0 is selected.
        onEdt(() -> menu.showInactiveUsersItem().doClick());
        UserRecord user = selected();
        onEdt(() -> table.setValueAt(Boolean.FALSE, 0, 0));
        assertEquals(0, table.getSelectedRow());
        // Unticking Active on the selected row, even with inactive users hidden, keeps both the
        // row and the same record selected.
        assertSame(user, selected());
        onEdt(() -> menu.showInactiveUsersItem().doClick());
    }

    @Test
    @Order(9)
    void refreshKeepsAStoredEditOfAnUnchangedUserWithNoCountry() throws Exception {
        String file = "users/" + selected().getIdentifier() + "/UserProperties.xml";
        Properties p = stored(file);
        // The file is changed behind the program's back: a new locality, and the validity days key
        // removed.
        p.setProperty("locality", "Edited");
        p.remove("certificateValidityDays");
        try (OutputStream out = new FileOutputStream(new File(data, file))) {
            p.storeToXML(out, null);
        }
        onEdt(() -> menu.refreshUsersItem().doClick());
        // Refresh keeps the edited locality in the file instead of writing the loaded record back
        // over it.
        assertEquals("Edited", stored(file).getProperty("locality"));
        // With no stored validity the form falls back to 365 days.
        assertEquals(365, panel.getDetailsForm().validityDays());
    }

    @Test
    @Order(10)
    void refreshWithNoStoredUsersStartsAgainWithOne() throws Exception {
        // Every file in every user folder is deleted, but the folders are left in place.
        for (File user : new File(data, "users").listFiles()) {
            for (File f : user.listFiles()) {
                f.delete();
            }
        }
        onEdt(() -> menu.refreshUsersItem().doClick());
        // Refresh then finds no stored users and starts again with one named after the login.
        assertEquals(1, table.getRowCount());
        assertEquals(System.getProperty("user.name"), selected().getCommonName());
    }
}
