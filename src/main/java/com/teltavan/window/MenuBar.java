/*
 * Builds the main menu bar through field initialisers that create each item and append it to its
 * menu as it is created, so declaration order is menu order. The View menu gets its twelve check
 * boxes first; the constructor then adds a separator and the six command items. The constructor
 * sets the check marks from AppConfig, and MainFrame binds actions through the accessors.
 * updateCaMenus rebuilds the Authority menu each time it is called. The setters only move check
 * marks or change enabled state and store nothing in AppConfig.
 */
package com.teltavan.window;

import com.teltavan.MessageSink;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertificateList;
import com.teltavan.user.AppConfig;
import com.teltavan.util.AppLogger;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * The main window's menus: User, Certificate, Authority and View. MainFrame binds the items.
 */
public class MenuBar extends JMenuBar {

    private static final long serialVersionUID = 1L;
    /**
     * Each JMenu is added to the bar when its field is initialised, so the bar reads User,
     * Certificate, Authority, View from left to right.
     */
    private final JMenu userMenu = add(new JMenu("User"));
    private final JMenuItem addItem = item(userMenu, "Add User");
    private final JMenuItem saveItem = item(userMenu, "Save");
    private final JMenuItem commitNameItem = item(userMenu, "Apply Name");
    private final JMenuItem restoreItem = item(userMenu, "Restore");
    private final JMenuItem editItem = item(userMenu, "Edit Details");
    private final JMenuItem removeItem = item(userMenu, "Remove User");
    private final JMenuItem importItem = item(userMenu, "Import Certificates...");
    private final JMenuItem showItem = item(userMenu, "Show Summary...");
    private final JMenuItem refreshUsersItem = item(userMenu, "Refresh Users");
    /**
     * The Certificate menu is added only after all nine User items exist, so those items stay
     * under User.
     */
    private final JMenu certMenu = add(new JMenu("Certificate"));
    private final JMenuItem newCertificateItem = item(certMenu, "New Certificate");
    private final JMenuItem renewItem = item(certMenu, "Renew");
    private final JMenuItem revokeItem = item(certMenu, "Revoke...");
    private final JMenuItem deleteItem = item(certMenu, "Delete");
    private final JMenuItem saveCertItem = item(certMenu, "Save Certificate...");
    private final JMenuItem exportSelectedItem = item(certMenu, "Export Selected...");
    private final JMenuItem exportCertItem = item(certMenu, "Export With Key...");
    private final JMenuItem copyItem = item(certMenu, "Copy");
    private final JMenuItem renameItem = item(certMenu, "Rename...");
    private final JMenuItem viewDetailsItem = item(certMenu, "View Details");
    private final JMenuItem editCertItem = item(certMenu, "Edit Certificate Type...");
    private final JMenuItem addEntryItem = item(certMenu, "Add Entry...");
    private final JMenuItem removeEntryItem = item(certMenu, "Remove Entry");
    private final JMenuItem refreshAccessItem = item(certMenu, "Refresh Certificates");
    private final JMenuItem showAccessItem = item(certMenu, "Show Certificates");
    /**
     * Only Open CA is kept as a field, because updateCaMenus clears this menu and puts Open CA
     * back first on every rebuild.
     */
    private final JMenu caMenu = add(new JMenu("Authority"));
    private final JMenuItem openCaItem = item(caMenu, "Open CA...");
    private final JMenu viewMenu = add(new JMenu("View"));
    /**
     * check() appends to viewMenu, so every check-box field must be declared after viewMenu; one
     * declared earlier would find the field still null.
     */
    private final JCheckBoxMenuItem toolBarItem = check("Tool Bar");
    private final JCheckBoxMenuItem advancedFieldsItem = check("Advanced Fields");
    private final JCheckBoxMenuItem autoFillEmailItem = check("Auto-fill E-mail Column");
    private final JCheckBoxMenuItem autoFillOrganisationalUnitItem = check("Auto-fill Organisational Unit Column");
    private final JCheckBoxMenuItem autoFillOrganisationItem = check("Auto-fill Organisation Column");
    private final JCheckBoxMenuItem daysSinceIssuedItem = check("Days Since Issued");
    private final JCheckBoxMenuItem daysUntilExpiryItem = check("Days Until Expiry");
    private final JCheckBoxMenuItem certificateCountItem = check("Certificate Count");
    private final JCheckBoxMenuItem issuerItem = check("Issuer Column");
    private final JCheckBoxMenuItem showInactiveUsersItem = check("Show Inactive Users");
    private final JCheckBoxMenuItem showRevokedItem = check("Show Revoked");
    private final JCheckBoxMenuItem showExpiredItem = check("Show Expired");
    /**
     * These items are created here but added only in the constructor, after a separator, so they
     * come below every check box.
     */
    private final JMenuItem refreshItem = new JMenuItem("Refresh");
    private final JMenuItem maximizedItem = new JMenuItem("Maximise");
    private final JMenuItem fullScreenItem = new JMenuItem("Full Screen");
    private final JMenuItem bringToFrontItem = new JMenuItem("Bring to Front");
    private final JMenuItem logsItem = new JMenuItem("Logs...");
    private final JMenuItem resetItem = new JMenuItem("Forget CA Keys");

    /**
     * Builds the menus; the check-box items start from the stored settings.
     */
    public MenuBar(MainFrame frame) {
        // Only the twelve check boxes take a stored state; the command items have nothing to
        // restore.
        AppConfig config = AppConfig.getInstance();
        toolBarItem.setSelected(config.isToolBarVisible());
        advancedFieldsItem.setSelected(config.isAdvancedFieldsShown());
        autoFillEmailItem.setSelected(config.isAutoFillEmail());
        autoFillOrganisationalUnitItem.setSelected(config.isAutoFillOrganisationalUnit());
        autoFillOrganisationItem.setSelected(config.isAutoFillOrganisation());
        daysSinceIssuedItem.setSelected(config.isDaysSinceIssuedShown());
        daysUntilExpiryItem.setSelected(config.isDaysUntilExpiryShown());
        certificateCountItem.setSelected(config.isCertificateCountShown());
        issuerItem.setSelected(config.isIssuerShown());
        showInactiveUsersItem.setSelected(config.isInactiveUsersShown());
        showRevokedItem.setSelected(config.isRevokedShown());
        showExpiredItem.setSelected(config.isExpiredShown());
        // The separator goes in after the check boxes, because field initialisers run before the
        // constructor body, and it divides toggles from commands.
        viewMenu.addSeparator();
        viewMenu.add(refreshItem);
        viewMenu.add(maximizedItem);
        viewMenu.add(fullScreenItem);
        viewMenu.add(bringToFrontItem);
        viewMenu.add(logsItem);
        viewMenu.add(resetItem);
    }

    /**
     * JMenu.add(JMenuItem) returns the same item it was given, so each field holds the exact item
     * that is on the menu.
     */
    private static JMenuItem item(JMenu menu, String text) {
        return menu.add(new JMenuItem(text));
    }

    /**
     * Unlike item, this is an instance method, because it adds to the viewMenu field.
     */
    private JCheckBoxMenuItem check(String text) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
        viewMenu.add(item);
        return item;
    }

    /**
     * Rebuilds the Authority menu: Open CA, one radio item per CA (current one selected) and
     * Change CA Password.
     */
    public void updateCaMenus(CertificateList cas, CaCertificate current, MainFrame frame) {
        // One non-headless sink is made per rebuild and shared by every radio item and the
        // password item built in this call.
        MessageSink sink = new MessageSink(false);
        // removeAll drops the previous radio items together with their listeners, so calling this
        // again never duplicates entries.
        caMenu.removeAll();
        caMenu.add(openCaItem);
        // A new group on each rebuild makes only the CA items built now mutually exclusive; with
        // no CAs it stays empty.
        ButtonGroup group = new ButtonGroup();
        // With a null or empty list the menu ends up as Open CA, a separator and Change CA
        // Password, with no radio items.
        if (cas != null && !cas.isEmpty()) {
            caMenu.addSeparator();
            for (CaCertificate ca : cas) {
                // A CA is checked if it is the very object passed as current or its name matches
                // by AppLogger.areEqual, so a reloaded copy of the current CA is still checked.
                // When current is null, nothing is checked. If two CAs match, ButtonGroup.add
                // clears the later one, and the first stays checked.
                boolean selected = current != null && (ca == current
                        || AppLogger.areEqual(ca.getName(), current.getName()));
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(ca.getName(), selected);
                // The lambda captures this iteration's ca, so each radio item switches to its own
                // CA through CaKeyManager and then has the frame refresh its controls.
                item.addActionListener(e -> {
                    CaKeyManager.getInstance().updateCa(frame, sink, ca);
                    frame.updateControls();
                });
                group.add(item);
                caMenu.add(item);
            }
        }
        caMenu.addSeparator();
        // The password item is made fresh on each rebuild, because removeAll above discarded the
        // previous one.
        JMenuItem passwordItem = caMenu.add(new JMenuItem("Change CA Password..."));
        // The item is enabled only when a current CA was passed in, and it keeps that state until
        // the next rebuild.
        passwordItem.setEnabled(current != null);
        passwordItem.addActionListener(e -> CaKeyManager.getInstance().updatePassword(frame, sink));
    }

    /** Enables renew, revoke and import only for an active user. */
    public void setUserActive(boolean active) {
        // Only these three items follow the user's active state; every other item keeps whatever
        // state it already had.
        renewItem.setEnabled(active);
        revokeItem.setEnabled(active);
        importItem.setEnabled(active);
    }

    /** Checks or unchecks the tool bar item. */
    public void setToolBarChecked(boolean checked) {
        toolBarItem.setSelected(checked);
    }

    /** Checks or unchecks the advanced fields item. */
    public void setAdvancedFieldsChecked(boolean checked) {
        advancedFieldsItem.setSelected(checked);
    }

    /** Checks or unchecks the inactive users item (checked: all users shown). */
    public void setShowInactiveUsersChecked(boolean checked) {
        showInactiveUsersItem.setSelected(checked);
    }

    /** Checks or unchecks the show revoked item. */
    public void setShowRevokedChecked(boolean checked) {
        showRevokedItem.setSelected(checked);
    }

    /** Checks or unchecks the show expired item. */
    public void setShowExpiredChecked(boolean checked) {
        showExpiredItem.setSelected(checked);
    }

    /** User menu: Add User. */
    public JMenuItem addItem() { return addItem; }

    /** User menu: Save. */
    public JMenuItem saveItem() { return saveItem; }

    /** User menu: Apply Name. */
    public JMenuItem commitNameItem() { return commitNameItem; }

    /** User menu: Restore. */
    public JMenuItem restoreItem() { return restoreItem; }

    /** User menu: Edit Details. */
    public JMenuItem editItem() { return editItem; }

    /** User menu: Remove User. */
    public JMenuItem removeItem() { return removeItem; }

    /** User menu: Import Certificates. */
    public JMenuItem importItem() { return importItem; }

    /** User menu: Show Summary. */
    public JMenuItem showItem() { return showItem; }

    /** User menu: Refresh Users. */
    public JMenuItem refreshUsersItem() { return refreshUsersItem; }

    /** Certificate menu: New Certificate. */
    public JMenuItem newCertificateItem() { return newCertificateItem; }

    /** Certificate menu: Renew. */
    public JMenuItem renewItem() { return renewItem; }

    /** Certificate menu: Revoke. */
    public JMenuItem revokeItem() { return revokeItem; }

    /** Certificate menu: Delete. */
    public JMenuItem deleteItem() { return deleteItem; }

    /** Certificate menu: Save Certificate. */
    public JMenuItem saveCertItem() { return saveCertItem; }

    /** Certificate menu: Export Selected. */
    public JMenuItem exportSelectedItem() { return exportSelectedItem; }

    /** Certificate menu: Export With Key. */
    public JMenuItem exportCertItem() { return exportCertItem; }

    /** Certificate menu: Copy. */
    public JMenuItem copyItem() { return copyItem; }

    /** Certificate menu: Rename. */
    public JMenuItem renameItem() { return renameItem; }

    /** Certificate menu: View Details. */
    public JMenuItem viewDetailsItem() { return viewDetailsItem; }

    /** Certificate menu: Edit Certificate Type. */
    public JMenuItem editCertItem() { return editCertItem; }

    /** Certificate menu: Add Entry. */
    public JMenuItem addEntryItem() { return addEntryItem; }

    /** Certificate menu: Remove Entry. */
    public JMenuItem removeEntryItem() { return removeEntryItem; }

    /** Certificate menu: Refresh Certificates. */
    public JMenuItem refreshAccessItem() { return refreshAccessItem; }

    /** Certificate menu: Show Certificates. */
    public JMenuItem showAccessItem() { return showAccessItem; }

    /** Authority menu: Open CA. */
    public JMenuItem openCaItem() { return openCaItem; }

    /** View menu: Tool Bar. */
    public JCheckBoxMenuItem toolBarItem() { return toolBarItem; }

    /** View menu: Advanced Fields. */
    public JCheckBoxMenuItem advancedFieldsItem() { return advancedFieldsItem; }

    /** View menu: Auto-fill Organisational Unit Column. */
    public JCheckBoxMenuItem autoFillOrganisationalUnitItem() { return autoFillOrganisationalUnitItem; }

    /** View menu: Auto-fill Organisation Column. */
    public JCheckBoxMenuItem autoFillOrganisationItem() { return autoFillOrganisationItem; }

    /** View menu: Auto-fill E-mail Column. */
    public JCheckBoxMenuItem autoFillEmailItem() { return autoFillEmailItem; }

    /** View menu: Days Since Issued. */
    public JCheckBoxMenuItem daysSinceIssuedItem() { return daysSinceIssuedItem; }

    /** View menu: Days Until Expiry. */
    public JCheckBoxMenuItem daysUntilExpiryItem() { return daysUntilExpiryItem; }

    /** View menu: Certificate Count. */
    public JCheckBoxMenuItem certificateCountItem() { return certificateCountItem; }

    /** View menu: Issuer Column. */
    public JCheckBoxMenuItem issuerItem() { return issuerItem; }

    /** View menu: Show Inactive Users. */
    public JCheckBoxMenuItem showInactiveUsersItem() { return showInactiveUsersItem; }

    /** View menu: Show Revoked. */
    public JCheckBoxMenuItem showRevokedItem() { return showRevokedItem; }

    /** View menu: Show Expired. */
    public JCheckBoxMenuItem showExpiredItem() { return showExpiredItem; }

    /** View menu: Refresh. */
    public JMenuItem refreshItem() { return refreshItem; }

    /** View menu: Maximise (toggles the maximized state). */
    public JMenuItem maximizedItem() { return maximizedItem; }

    /** View menu: Full Screen (toggles the full-screen window). */
    public JMenuItem fullScreenItem() { return fullScreenItem; }

    /** View menu: Bring to Front. */
    public JMenuItem bringToFrontItem() { return bringToFrontItem; }

    /** View menu: Logs. */
    public JMenuItem logsItem() { return logsItem; }

    /** View menu: Forget CA Keys. */
    public JMenuItem resetItem() { return resetItem; }
}
