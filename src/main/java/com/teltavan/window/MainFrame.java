/*
 * The main window of a certificate-authority tool. It assembles a menu bar, a tool bar and a
 * content panel that holds a user table, a details form and a table of access certificates. Every
 * menu item and button reports to one dispatcher, which hands the work to an Actions object. The
 * shared field selectedIndex names the user whose details are on the form. When the user selection
 * changes, the form is saved back to the previous user and then loaded with the next. The commit
 * methods copy field text into table cells while the user selection listener is briefly detached,
 * so that moving the selection to a row that has been re-sorted does not save and reload the form
 * in the middle of an edit.
 */
package com.teltavan.window;

import com.teltavan.util.AppLogger;
import com.teltavan.ca.CertificateMode;
import com.teltavan.MessageSink;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertificateList;
import com.teltavan.issuance.CertificateTypeRegistry;
import com.teltavan.user.AppConfig;
import com.teltavan.user.ProfileRegistry;
import com.teltavan.user.UserRecord;
import com.teltavan.user.repository.CaRepository;
import com.teltavan.window.panels.ContentPanel;
import com.teltavan.window.panels.DetailsForm;
import com.teltavan.window.panels.UserModel;
import com.teltavan.window.panels.UserTableModel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

/**
 * The frame is its own ActionListener for every menu item, popup item and button. It tells sources
 * apart by object identity in actionPerformed.
 */
public class MainFrame extends JFrame implements ActionListener {

    private static final long serialVersionUID = 1L;
    /**
     * A model index into userModel, not a view row of the table; tableModel.rowForIndex and
     * modelRowFor convert between the two. A value of -1 means no user is loaded into the form,
     * and saveEdits and the commit methods then do nothing.
     */
    private int selectedIndex = -1;
    private MessageSink sink;
    private ContentPanel contentPanel;
    private MenuBar menuBar;
    private ToolBar toolBar;
    private Actions actions;
    private Listeners listeners;
    /**
     * The popup menu for the user list; updateControls and onUserSelectionChanged change its save
     * item.
     */
    PopupMenu popupMenu;
    /**
     * The context menu for the access certificates; its items are enabled through updateItems from
     * the current certificate selection.
     */
    ContextMenu contextMenu;
    private AppConfig preferences;
    private UserModel userModel;
    private UserTableModel tableModel;
    private DetailsForm detailsForm;
    private JTable table;

    /**
     * Listeners is built before initialize because the binding steps inside initialize read its
     * listener fields. The window listener is added only after the whole frame exists.
     */
    public MainFrame(MessageSink s) {
        sink = s;
        listeners = new Listeners(this, s);
        initialize();
        addWindowListener(listeners.windowListener);
    }

    /**
     * Frame.getFrames returns every frame the application has created, so this gives the first of
     * those and not necessarily the focused one. It returns null when there are none.
     */
    public static Frame getActiveFrame() {
        Frame[] frames = JFrame.getFrames();
        if (frames == null || frames.length == 0) {
            return null;
        } else {
            return frames[0];
        }
    }

    /**
     * Each step here depends on the ones before it. The menu bar must exist before ContentPanel,
     * which takes it as an argument. The cached form, models and table must be set before the
     * listeners are bound. The popup menus must exist before updateControls touches their items.
     */
    private void initialize() {
        preferences = AppConfig.getInstance();
        setSize(preferences.getWindowSize());
        setLocation(preferences.getWindowLocation());
        setIconImage(AppLogger.getAppIcon());
        menuBar = new MenuBar(this);
        setJMenuBar(menuBar);
        // Binding happens straight after setJMenuBar, while the item getters already return the
        // items that actionPerformed compares against.
        bindMenuActions();
        contentPanel = new ContentPanel(sink, menuBar);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        toolBar = new ToolBar();
        getContentPane().add(toolBar, BorderLayout.NORTH);
        bindToolBarActions();
        // Visibility is restored from the saved preference, and toggleToolBar keeps that
        // preference up to date.
        toolBar.setVisible(preferences.isToolBarVisible());
        detailsForm = contentPanel.getDetailsForm();
        userModel = contentPanel.getUserModel();
        tableModel = contentPanel.getTableModel();
        table = contentPanel.getUserTable();
        // The returned value is ignored; the call is made so that the actions field is non-null
        // before the drop handler and the addUser call below use it.
        getActions();
        bindContentActions();
        installDropTarget();
        installPopupMenus();
        // With no stored users, one is created under the operating-system login name. Otherwise
        // row 0 is selected, which fires the user selection listener bound just above, and that
        // loads the first user into the form.
        if (ProfileRegistry.getInstance().size() == 0) {
            actions.addUser(System.getProperty("user.name"));
        } else {
            table.getSelectionModel().setSelectionInterval(0, 0);
        }
        // Runs last so that the popup menu, context menu and selection state it reads are all set
        // up.
        updateControls();
    }

    /**
     * Making the tool bar unfocusable keeps its buttons from taking keyboard focus back from the
     * content panel.
     */
    void focusContent() {
        toolBar.setFocusable(false);
        contentPanel.requestFocus();
    }

    ContentPanel getContentPanel() {
        return contentPanel;
    }

    public Actions getActions() {
        if (actions == null) {
            actions = new Actions(this, sink);
        }
        return actions;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Turns each selected view row into a model row, so callers can index the model even when
     * filtering or sorting reorders the view. For example, if view rows 0 and 2 show model rows 3
     * and 7, the result is [3, 7]. The array is empty when nothing is selected.
     */
    int[] getSelectedModelRows() {
        int[] rows = table.getSelectedRows();
        int[] selection = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            selection[i] = tableModel.modelRowFor(rows[i]);
        }
        return selection;
    }

    void clearSelectedIndex() {
        selectedIndex = -1;
    }

    private void bindContentActions() {
        contentPanel.commitNameButton().addActionListener(this);
        contentPanel.saveButton().addActionListener(this);
        contentPanel.getUserTable().getSelectionModel().addListSelectionListener(
                listeners.userSelectionListener);
        contentPanel.accessTable().getSelectionModel().addListSelectionListener(
                listeners.accessSelectionListener);
        contentPanel.accessTable().getModel().addTableModelListener(
                listeners.accessModelListener);
        // The Active box (column 0) changes what the user allows; a name or e-mail does not.
        contentPanel.getUserTable().getModel().addTableModelListener(e -> {
            // Events that cover the whole table or a span of rows carry -1 or differing first and
            // last rows, and a row-wide event reports column -1, so only a single-cell edit of
            // column 0 gets through.
            if (e.getFirstRow() >= 0 && e.getFirstRow() == e.getLastRow() && e.getColumn() == 0) {
                updateControls();
            }
        });
        contentPanel.commonNameField().getDocument().addDocumentListener(
                listeners.commonNameListener);
        detailsForm.emailField().getDocument().addDocumentListener(
                listeners.emailListener);
        detailsForm.organisationalUnitField().getDocument().addDocumentListener(
                listeners.organisationalUnitListener);
        detailsForm.organisationField().getDocument().addDocumentListener(
                listeners.organisationListener);
    }

    /**
     * The handler is wired to the drop area; the frame keeps no reference to it.
     */
    private void installDropTarget() {
        new FileDropHandler(
                contentPanel.certificateDropArea(),
                new FileDropHandler.Listener() {
                    @Override
                    public void filesDropped(File[] files) {
                        // The user comes from the table's selected row at the moment of the drop,
                        // not from selectedIndex.
                        int row = table.getSelectedRow();
                        // A drop made while no user row is selected is ignored.
                        if (row == -1) {
                            return;
                        }
                        UserRecord user = tableModel.userAt(row);
                        // Files are attached one at a time in the order the drop delivered them;
                        // each attachFile call is independent of the others.
                        for (int i = 0; i < files.length; i++) {
                            actions.attachFile(user, files[i]);
                        }
                    }
                });
    }

    /**
     * Both menus send their item events to actionPerformed. One mouse listener is put on both the
     * user list pane and the user table, and another on both the certificate drop area and the
     * access table, so a click on either surface reaches the same handler.
     */
    private void installPopupMenus() {
        popupMenu = new PopupMenu();
        popupMenu.saveItem().addActionListener(this);
        popupMenu.importItem().addActionListener(this);
        popupMenu.deleteItem().addActionListener(this);
        popupMenu.removeItem().addActionListener(this);
        contentPanel.userListPane().addMouseListener(listeners.userMouseListener);
        contentPanel.getUserTable().addMouseListener(listeners.userMouseListener);
        contextMenu = new ContextMenu();
        contextMenu.copyItem().addActionListener(this);
        contextMenu.exportItem().addActionListener(this);
        contextMenu.removeCertItem().addActionListener(this);
        contextMenu.exportCertItem().addActionListener(this);
        contextMenu.renameItem().addActionListener(this);
        contextMenu.viewItem().addActionListener(this);
        contentPanel.certificateDropArea().addMouseListener(listeners.accessMouseListener);
        contentPanel.accessTable().addMouseListener(listeners.accessMouseListener);
    }

    /**
     * actionPerformed matches sources by identity, so an item registered here does something only
     * if it also has a branch there.
     */
    private void bindMenuActions() {
        menuBar.saveItem().addActionListener(this);
        menuBar.commitNameItem().addActionListener(this);
        menuBar.editItem().addActionListener(this);
        menuBar.refreshItem().addActionListener(this);
        menuBar.removeItem().addActionListener(this);
        menuBar.addItem().addActionListener(this);
        menuBar.newCertificateItem().addActionListener(this);
        menuBar.importItem().addActionListener(this);
        menuBar.deleteItem().addActionListener(this);
        menuBar.renewItem().addActionListener(this);
        menuBar.revokeItem().addActionListener(this);
        menuBar.showItem().addActionListener(this);
        menuBar.openCaItem().addActionListener(this);
        menuBar.saveCertItem().addActionListener(this);
        menuBar.exportSelectedItem().addActionListener(this);
        menuBar.exportCertItem().addActionListener(this);
        menuBar.restoreItem().addActionListener(this);
        menuBar.renameItem().addActionListener(this);
        menuBar.viewDetailsItem().addActionListener(this);
        menuBar.refreshAccessItem().addActionListener(this);
        menuBar.toolBarItem().addActionListener(this);
        menuBar.advancedFieldsItem().addActionListener(this);
        menuBar.autoFillOrganisationalUnitItem().addActionListener(this);
        menuBar.autoFillOrganisationItem().addActionListener(this);
        menuBar.autoFillEmailItem().addActionListener(this);
        menuBar.daysSinceIssuedItem().addActionListener(this);
        menuBar.daysUntilExpiryItem().addActionListener(this);
        menuBar.certificateCountItem().addActionListener(this);
        menuBar.issuerItem().addActionListener(this);
        menuBar.showInactiveUsersItem().addActionListener(this);
        menuBar.showRevokedItem().addActionListener(this);
        menuBar.showExpiredItem().addActionListener(this);
        menuBar.fullScreenItem().addActionListener(this);
        menuBar.maximizedItem().addActionListener(this);
        menuBar.copyItem().addActionListener(this);
        menuBar.refreshUsersItem().addActionListener(this);
        menuBar.editCertItem().addActionListener(this);
        menuBar.bringToFrontItem().addActionListener(this);
        menuBar.showAccessItem().addActionListener(this);
        menuBar.resetItem().addActionListener(this);
        menuBar.addEntryItem().addActionListener(this);
        menuBar.removeEntryItem().addActionListener(this);
        menuBar.logsItem().addActionListener(this);
    }

    /**
     * The search field is watched through its document, which reports every insertion and removal,
     * rather than through an action event that would need Enter.
     */
    private void bindToolBarActions() {
        toolBar.commitNameButton().addActionListener(this);
        toolBar.removeButton().addActionListener(this);
        toolBar.saveButton().addActionListener(this);
        toolBar.copyButton().addActionListener(this);
        toolBar.exportButton().addActionListener(this);
        toolBar.importButton().addActionListener(this);
        toolBar.accessButton().addActionListener(this);
        toolBar.editCertButton().addActionListener(this);
        toolBar.refreshUsersButton().addActionListener(this);
        toolBar.resetButton().addActionListener(this);
        toolBar.searchField().getDocument().addDocumentListener(listeners.searchListener);
    }

    // Main dispatcher — routes all menu, toolbar and button events.
    @Override
    public void actionPerformed(ActionEvent e) {
        // Branches are tested in order and the first identity match wins. Several sources share an
        // action: saving is reached from the menu, the tool bar, the content button and the popup,
        // and import from the menu, the tool bar and the popup.
        Object source = e.getSource();
        if (source == menuBar.saveItem() || source == toolBar.saveButton()) {
            actions.saveSelected();
        } else if (source == menuBar.commitNameItem() || source == toolBar.commitNameButton()) {
            actions.commitName();
        } else if (source == menuBar.editItem()) {
            actions.editSelected();
        } else if (source == menuBar.refreshItem()) {
            actions.refreshView();
        } else if (source == menuBar.removeItem() || source == toolBar.removeButton()) {
            actions.removeSelected();
        } else if (source == menuBar.addItem()) {
            actions.addNew();
        } else if (source == menuBar.newCertificateItem()) {
            actions.newCertificate();
        } else if (source == menuBar.importItem()) {
            actions.importFiles();
        } else if (source == menuBar.deleteItem()) {
            actions.deleteSelected();
        } else if (source == menuBar.renewItem()) {
            actions.renew();
        } else if (source == menuBar.revokeItem()) {
            actions.revoke();
        } else if (source == menuBar.showItem()) {
            actions.showSelected();
        } else if (source == menuBar.openCaItem()) {
            actions.openCa();
        } else if (source == menuBar.saveCertItem()) {
            actions.saveCertificate();
        } else if (source == menuBar.exportSelectedItem()) {
            actions.exportSelected();
        } else if (source == menuBar.exportCertItem()) {
            actions.exportCertificate();
        } else if (source == menuBar.restoreItem()) {
            actions.restore();
        } else if (source == menuBar.renameItem()) {
            actions.rename();
        } else if (source == menuBar.viewDetailsItem()) {
            actions.viewDetails();
        } else if (source == toolBar.exportButton()) {
            actions.exportSelected();
        } else if (source == menuBar.refreshAccessItem()) {
            actions.refreshAccess();
        } else if (source == menuBar.toolBarItem()) {
            toggleToolBar();
        } else if (source == menuBar.advancedFieldsItem()) {
            toggleAdvancedFields();
        } else if (source == menuBar.autoFillOrganisationalUnitItem()) {
            // For each toggle item, the item's own isSelected state is passed as the new setting.
            // updateControls later sets the same items from the preferences, which keeps the two
            // in agreement.
            setAutoFillOrganisationalUnit(menuBar.autoFillOrganisationalUnitItem().isSelected());
        } else if (source == menuBar.autoFillOrganisationItem()) {
            setAutoFillOrganisation(menuBar.autoFillOrganisationItem().isSelected());
        } else if (source == menuBar.autoFillEmailItem()) {
            setAutoFillEmail(menuBar.autoFillEmailItem().isSelected());
        } else if (source == menuBar.daysSinceIssuedItem()) {
            setDaysSinceIssuedShown(menuBar.daysSinceIssuedItem().isSelected());
        } else if (source == menuBar.daysUntilExpiryItem()) {
            setDaysUntilExpiryShown(menuBar.daysUntilExpiryItem().isSelected());
        } else if (source == menuBar.certificateCountItem()) {
            setCertificateCountShown(menuBar.certificateCountItem().isSelected());
        } else if (source == menuBar.issuerItem()) {
            setIssuerShown(menuBar.issuerItem().isSelected());
        } else if (source == menuBar.showInactiveUsersItem()) {
            toggleShowInactiveUsers();
        } else if (source == menuBar.showRevokedItem()) {
            toggleShowRevoked();
        } else if (source == menuBar.showExpiredItem()) {
            toggleShowExpired();
        } else if (source == menuBar.maximizedItem()) {
            toggleMaximized();
        } else if (source == menuBar.fullScreenItem()) {
            toggleFullScreen();
        } else if (source == menuBar.copyItem() || source == toolBar.copyButton()) {
            actions.copySelected();
        } else if (source == menuBar.refreshUsersItem() || source == toolBar.refreshUsersButton()) {
            actions.refreshUsers();
        } else if (source == menuBar.editCertItem() || source == toolBar.editCertButton()) {
            actions.editCertificate();
        } else if (source == menuBar.bringToFrontItem()) {
            bringToFront();
        } else if (source == menuBar.showAccessItem() || source == toolBar.accessButton()) {
            actions.showAccess();
        } else if (source == menuBar.resetItem() || source == toolBar.resetButton()) {
            actions.reset();
        } else if (source == menuBar.addEntryItem()) {
            actions.addEntry();
        } else if (source == menuBar.removeEntryItem()) {
            actions.removeEntry();
        } else if (source == menuBar.logsItem()) {
            actions.showLogs();
        } else if (source == contentPanel.commitNameButton()) {
            actions.commitName();
        } else if (source == contentPanel.saveButton()) {
            actions.saveSelected();
        } else if (source == popupMenu.saveItem()) {
            actions.saveSelected();
        } else if (source == popupMenu.importItem() || source == toolBar.importButton()) {
            actions.importFiles();
        } else if (source == popupMenu.deleteItem()) {
            actions.deleteSelected();
        } else if (source == popupMenu.removeItem()) {
            actions.removeSelected();
        } else if (source == contextMenu.copyItem()) {
            actions.copySelected();
        } else if (source == contextMenu.exportItem()) {
            actions.exportSelected();
        } else if (source == contextMenu.removeCertItem()) {
            actions.removeCertificate();
        } else if (source == contextMenu.exportCertItem()) {
            actions.exportCertificate();
        } else if (source == contextMenu.renameItem()) {
            actions.renameCertificate();
        } else if (source == contextMenu.viewItem()) {
            actions.viewCertificate();
        }
    }

    /**
     * Writes the form back to the user at selectedIndex only when a field differs or the record is
     * already marked dirty. Comparing first means that simply moving between users does not save
     * or log records that were never edited.
     */
    void saveEdits() {
        if (selectedIndex == -1) {
            return;
        }
        UserRecord user = userModel.getUser(selectedIndex);
        // The chain short-circuits: once one field differs, the remaining comparisons are skipped.
        boolean unchanged = true;
        // The name is compared after trimming, the same way applyFormTo stores it, so trailing
        // spaces alone do not count as a change.
        unchanged = unchanged
                && AppLogger.equalsText(user.getCommonName(), contentPanel.commonNameField().getText().trim());
        unchanged = unchanged
                && AppLogger.equalsText(user.getSubjectAltName(), detailsForm.emailText());
        unchanged = unchanged
                && AppLogger.equalsText(user.getSerialNumber(), detailsForm.serialNumberText());
        unchanged = unchanged
                && AppLogger.equalsText(user.getDnQualifier(), detailsForm.dnQualifierText());
        unchanged = unchanged
                && AppLogger.equalsText(user.getOrganisationalUnit(), detailsForm.organisationalUnitText());
        unchanged = unchanged
                && AppLogger.equalsText(user.getOrganisation(), detailsForm.organisationText());
        unchanged = unchanged
                && AppLogger.equalsText(user.getLocality(), detailsForm.localityText());
        unchanged = unchanged
                && AppLogger.equalsText(user.getStateProvince(), detailsForm.stateProvinceText());
        unchanged = unchanged
                && AppLogger.equalsText(user.getCountryCode(), detailsForm.countryCodeText());
        unchanged = unchanged
                && AppLogger.equalsText(user.getDomainComponent(), detailsForm.domainComponentText());
        // The validity is compared as a number rather than as text, so it goes through == instead
        // of equalsText.
        unchanged = unchanged
                && (user.getCertificateValidityDays() == detailsForm.validityDays());
        unchanged = unchanged
                && (AppLogger.equalsText(user.getNotes(), detailsForm.notesText()));
        // The dirty flag is needed because the setAutoFill methods copy form values into the
        // record directly. The form then matches the record, but the record still has to be saved.
        if (unchanged && !user.isDirty()) {
            return;
        }
        applyFormTo(user);
    }

    /**
     * The active flag is read from column 0 of the user model at selectedIndex, so target must be
     * the user at that index. Every other field comes from the form, and then save persists the
     * record and a log line records the change.
     */
    private void applyFormTo(UserRecord target) {
        target.setActive(((Boolean) userModel.getValueAt(selectedIndex, 0)).booleanValue());
        target.setCommonName(contentPanel.commonNameField().getText().trim());
        target.setSubjectAltName(detailsForm.emailText());
        target.setSerialNumber(detailsForm.serialNumberText());
        target.setDnQualifier(detailsForm.dnQualifierText());
        target.setOrganisationalUnit(detailsForm.organisationalUnitText());
        target.setOrganisation(detailsForm.organisationText());
        target.setLocality(detailsForm.localityText());
        target.setStateProvince(detailsForm.stateProvinceText());
        target.setCountryCode(detailsForm.countryCodeText());
        target.setDomainComponent(detailsForm.domainComponentText());
        target.setCertificateValidityDays(detailsForm.validityDays());
        target.setNotes(detailsForm.notesText());
        target.save();
        AppLogger.getLogger().info(
                "Updated details for user " + target.getDisplayName() + ", identifier = "
                        + target.getIdentifier());
    }

    /**
     * Pushes the typed name into the user table's name cell so the list follows the text field.
     * Unlike saveEdits, the text is not trimmed here, so "Ann " and "Ann" count as different.
     */
    void commitName() {
        if (selectedIndex == -1) {
            return;
        }
        UserRecord user = userModel.getUser(selectedIndex);
        String newName = contentPanel.commonNameField().getText();
        if (newName.equals(user.getCommonName())) {
            return;
        }
        // Changing the cell can move the user to another row. Re-selecting that row with the
        // listener attached would run onUserSelectionChanged, which would save and reload the form
        // mid-edit. The listener is therefore removed for the update and put back at the end.
        table.getSelectionModel().removeListSelectionListener(listeners.userSelectionListener);
        int row = tableModel.rowForIndex(selectedIndex);
        // A row of -1 means the user is not visible in the current view, and the table is left as
        // it is.
        if (row != -1) {
            tableModel.setValueAt(newName, row, userModel.commonNameColumn());
            // The row is looked up again after the edit because sorting may have moved it; a user
            // renamed from the third row to the first ends up with row 0 selected.
            int newRow = tableModel.rowForUser(user);
            if (newRow != -1) {
                table.getSelectionModel().setSelectionInterval(newRow, newRow);
            }
        }
        table.getSelectionModel().addListSelectionListener(listeners.userSelectionListener);
    }

    /**
     * Mirrors the email field into the table only while email auto-fill is switched on in the
     * preferences; when it is off, nothing happens until saveEdits.
     */
    void commitEmail() {
        if (!preferences.isAutoFillEmail()) {
            return;
        }
        if (selectedIndex == -1) {
            return;
        }
        UserRecord user = userModel.getUser(selectedIndex);
        String email = detailsForm.emailText();
        if (email.equals(user.getSubjectAltName())) {
            return;
        }
        table.getSelectionModel().removeListSelectionListener(listeners.userSelectionListener);
        int row = tableModel.rowForIndex(selectedIndex);
        if (row != -1) {
            tableModel.setValueAt(email, row, userModel.emailColumn());
            int newRow = tableModel.rowForUser(user);
            if (newRow != -1) {
                table.getSelectionModel().setSelectionInterval(newRow, newRow);
            }
        }
        table.getSelectionModel().addListSelectionListener(listeners.userSelectionListener);
    }

    void commitOrganisationalUnit() {
        // This runs only while organisational-unit auto-fill is on, like the email guard.
        if (!preferences.isAutoFillOrganisationalUnit()) {
            return;
        }
        if (selectedIndex == -1) {
            return;
        }
        UserRecord user = userModel.getUser(selectedIndex);
        String organisationalUnit = detailsForm.organisationalUnitText();
        if (organisationalUnit.equals(user.getOrganisationalUnit())) {
            return;
        }
        // Same pattern as commitEmail for the organisational unit column.
        table.getSelectionModel().removeListSelectionListener(listeners.userSelectionListener);
        int row = tableModel.rowForIndex(selectedIndex);
        if (row != -1) {
            tableModel.setValueAt(organisationalUnit, row, userModel.organisationalUnitColumn());
            int newRow = tableModel.rowForUser(user);
            if (newRow != -1) {
                table.getSelectionModel().setSelectionInterval(newRow, newRow);
            }
        }
        table.getSelectionModel().addListSelectionListener(listeners.userSelectionListener);
    }

    void commitOrganisation() {
        // This runs only while organisation auto-fill is on.
        if (!preferences.isAutoFillOrganisation()) {
            return;
        }
        if (selectedIndex == -1) {
            return;
        }
        UserRecord user = userModel.getUser(selectedIndex);
        String organisation = detailsForm.organisationText();
        if (organisation.equals(user.getOrganisation())) {
            return;
        }
        // Same pattern as commitEmail for the organisation column.
        table.getSelectionModel().removeListSelectionListener(listeners.userSelectionListener);
        int row = tableModel.rowForIndex(selectedIndex);
        if (row != -1) {
            tableModel.setValueAt(organisation, row, userModel.organisationColumn());
            int newRow = tableModel.rowForUser(user);
            if (newRow != -1) {
                table.getSelectionModel().setSelectionInterval(newRow, newRow);
            }
        }
        table.getSelectionModel().addListSelectionListener(listeners.userSelectionListener);
    }

    /**
     * The user is taken from the selected row before the filter changes, because re-filtering
     * renumbers the rows. The index is cleared before filtering so that the selection events it
     * causes do not call saveEdits a second time; with -1, saveEdits returns at once.
     */
    void saveAndReselect() {
        int row = table.getSelectedRow();
        UserRecord selectedUser = tableModel.userAt(row);
        saveEdits();
        clearSelectedIndex();
        tableModel.setFilter(toolBar.searchField().getText().trim());
        row = tableModel.rowForUser(selectedUser);
        // The saved user no longer matches the search text, so nothing stays selected.
        if (row < 0) {
            table.clearSelection();
        } else {
            table.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Works out the enabled state of every selection-dependent control from selectedIndex, the
     * user table, the access certificate selection and the preferences. Later assignments override
     * earlier ones for the same control, so the order of the blocks matters.
     */
    public void updateControls() {
        boolean hasSelection = selectedIndex != -1;
        // Removing a user needs at least two visible rows; with one row, remove stays disabled.
        boolean tooFewUsers = table.getRowCount() < 2;
        boolean allowEdits = preferences.isEditable();
        int[] certRows = contentPanel.accessTable().getSelectedRows();
        boolean certSelection = false;
        boolean exportable = false;
        boolean editable = false;
        // With several certificates selected, export is allowed only if every one can be exported,
        // and editing only if none is protected. For example, two selected entries where the
        // second is protected give editable = false.
        if (certRows.length > 0) {
            certSelection = true;
            exportable = true;
            editable = true;
            for (int i = 0; i < certRows.length; i++) {
                CaCertificate entry = contentPanel.getCaCertificates().getCertificate(certRows[i]);
                exportable = exportable && entry.canExport();
                editable = editable && !entry.isProtected();
            }
        }
        contentPanel.saveButton().setEnabled(allowEdits);
        popupMenu.saveItem().setEnabled(allowEdits);
        toolBar.saveButton().setEnabled(allowEdits);
        menuBar.removeItem().setEnabled(!tooFewUsers);
        popupMenu.removeItem().setEnabled(!tooFewUsers);
        toolBar.removeButton().setEnabled(!tooFewUsers);
        CaCertificate mainCa = null;
        // The CA certificate is loaded only when editing is allowed. A new certificate can be made
        // only when that CA loads and is in ROOT mode.
        if (!allowEdits) {
            menuBar.newCertificateItem().setEnabled(false);
        } else {
            mainCa = CaKeyManager.getInstance().loadCaCertificate(this, sink);
            if (mainCa == null) {
                menuBar.newCertificateItem().setEnabled(false);
            } else {
                menuBar.newCertificateItem().setEnabled(mainCa.getMode().equals(CertificateMode.ROOT));
            }
        }
        menuBar.copyItem().setEnabled(certSelection);
        toolBar.copyButton().setEnabled(certSelection);
        toolBar.exportButton().setEnabled(certSelection);
        menuBar.refreshUsersItem().setEnabled(allowEdits);
        toolBar.refreshUsersButton().setEnabled(allowEdits);
        contextMenu.updateItems(certSelection, exportable, editable);
        // For a selected active user, save follows the editable preference and the remove button
        // is disabled. For an inactive user, save is disabled and remove depends on the row count.
        // These assignments replace the ones made a few lines above.
        if (hasSelection) {
            menuBar.editItem().setEnabled(true);
            contentPanel.accessPanel().addButton().setEnabled(true);
            boolean live = contentPanel.getUserModel().getUser(selectedIndex).isActive();
            menuBar.setUserActive(live);
            if (live) {
                menuBar.saveItem().setEnabled(allowEdits);
                toolBar.saveButton().setEnabled(allowEdits);
                toolBar.removeButton().setEnabled(false);
            } else {
                menuBar.saveItem().setEnabled(false);
                toolBar.saveButton().setEnabled(false);
                toolBar.removeButton().setEnabled(!tooFewUsers);
            }
        } else {
            menuBar.editItem().setEnabled(false);
            contentPanel.accessPanel().addButton().setEnabled(false);
            menuBar.saveItem().setEnabled(false);
            toolBar.saveButton().setEnabled(false);
        }
        menuBar.exportSelectedItem().setEnabled(certSelection);
        menuBar.exportCertItem().setEnabled(exportable);
        menuBar.autoFillOrganisationalUnitItem().setSelected(preferences.isAutoFillOrganisationalUnit());
        menuBar.autoFillOrganisationItem().setSelected(preferences.isAutoFillOrganisation());
        menuBar.autoFillEmailItem().setSelected(preferences.isAutoFillEmail());
        menuBar.daysSinceIssuedItem().setSelected(preferences.isDaysSinceIssuedShown());
        menuBar.daysUntilExpiryItem().setSelected(preferences.isDaysUntilExpiryShown());
        menuBar.certificateCountItem().setSelected(preferences.isCertificateCountShown());
        menuBar.issuerItem().setSelected(preferences.isIssuerShown());
        menuBar.showInactiveUsersItem().setSelected(preferences.isInactiveUsersShown());
        menuBar.showRevokedItem().setSelected(preferences.isRevokedShown());
        // The CA name goes into the title only when at least two CA certificates exist and the
        // main CA loaded. A single CA, or editing switched off so that mainCa stays null, gives
        // the plain title.
        CertificateList allCas = CaRepository.getInstance().getCaCertificates(true);
        if (allCas != null && mainCa != null && allCas.size() >= 2) {
            setTitle("SimpleAuthority - " + mainCa.getName());
        } else {
            setTitle("SimpleAuthority");
        }
        menuBar.updateCaMenus(allCas, mainCa, this);
    }

    /**
     * Each of the two toggles that follow flips the stored preference and then brings the menu
     * check mark and the component into line with the new value.
     */
    private void toggleToolBar() {
        boolean visible = !preferences.isToolBarVisible();
        preferences.setToolBarVisible(visible);
        menuBar.setToolBarChecked(visible);
        toolBar.setVisible(visible);
    }

    private void toggleAdvancedFields() {
        boolean visible = !preferences.isAdvancedFieldsShown();
        preferences.setAdvancedFieldsShown(visible);
        menuBar.setAdvancedFieldsChecked(visible);
        detailsForm.setAdvancedFieldsShown(visible);
    }

    /**
     * Turning email auto-fill on copies the form's current email into the record at once and marks
     * it dirty, so saveEdits writes it even though the form and record now agree. Turning it off
     * only stores the preference.
     */
    private void setAutoFillEmail(boolean check) {
        preferences.setAutoFillEmail(check);
        if (check) {
            String email = detailsForm.emailText();
            UserRecord user = userModel.getUser(selectedIndex);
            // When no user is loaded into the form, the copy is skipped.
            if (user != null) {
                String prev = user.getSubjectAltName();
                if (!email.equals(prev)) {
                    user.setSubjectAltName(email);
                    user.setDirty(true);
                    contentPanel.getUserModel().fireRowChanged(selectedIndex);
                }
            }
        }
        // The table's columns are rebuilt whether the option was turned on or off.
        refreshUserTable();
    }

    private void setAutoFillOrganisationalUnit(boolean check) {
        preferences.setAutoFillOrganisationalUnit(check);
        // Same as setAutoFillEmail, for the organisational unit.
        if (check) {
            String organisationalUnit = detailsForm.organisationalUnitText();
            UserRecord user = userModel.getUser(selectedIndex);
            if (user != null) {
                String prev = user.getOrganisationalUnit();
                if (!organisationalUnit.equals(prev)) {
                    user.setOrganisationalUnit(organisationalUnit);
                    user.setDirty(true);
                    contentPanel.getUserModel().fireRowChanged(selectedIndex);
                }
            }
        }
        refreshUserTable();
    }

    private void setAutoFillOrganisation(boolean check) {
        preferences.setAutoFillOrganisation(check);
        // Same as setAutoFillEmail, for the organisation.
        if (check) {
            String organisation = detailsForm.organisationText();
            UserRecord user = userModel.getUser(selectedIndex);
            if (user != null) {
                String prev = user.getOrganisation();
                if (!organisation.equals(prev)) {
                    user.setOrganisation(organisation);
                    user.setDirty(true);
                    contentPanel.getUserModel().fireRowChanged(selectedIndex);
                }
            }
        }
        refreshUserTable();
    }

    /**
     * The next three setters only store a column option and rebuild the user table to show or hide
     * it.
     */
    private void setDaysSinceIssuedShown(boolean check) {
        preferences.setDaysSinceIssuedShown(check);
        refreshUserTable();
    }

    private void setDaysUntilExpiryShown(boolean check) {
        preferences.setDaysUntilExpiryShown(check);
        refreshUserTable();
    }

    private void setCertificateCountShown(boolean check) {
        preferences.setCertificateCountShown(check);
        refreshUserTable();
    }

    /**
     * The issuer option rebuilds the access table rather than the user table.
     */
    private void setIssuerShown(boolean check) {
        preferences.setIssuerShown(check);
        refreshAccessTable();
    }

    /**
     * A structure change can drop the table's selection, so the selected view row is noted first
     * and selected again by position afterwards.
     */
    private void refreshUserTable() {
        int row = table.getSelectedRow();
        contentPanel.getUserModel().fireTableStructureChanged();
        contentPanel.refreshUserPanel();
        if (row != -1) {
            table.getSelectionModel().setSelectionInterval(row, row);
        }
    }

    /**
     * This does the same row-preserving rebuild as refreshUserTable, but for the access table.
     */
    private void refreshAccessTable() {
        int row = contentPanel.accessTable().getSelectedRow();
        contentPanel.getAccessModel().fireTableStructureChanged();
        contentPanel.refreshAccessPanel();
        if (row != -1) {
            contentPanel.accessTable().getSelectionModel().setSelectionInterval(row, row);
        }
    }

    /**
     * Hiding inactive users when no user is active would leave an empty list, so the request is
     * refused and the menu item is checked again.
     */
    private void toggleShowInactiveUsers() {
        boolean inactive = !preferences.isInactiveUsersShown();
        if (!inactive && ProfileRegistry.getInstance().activeCount() == 0) {
            JOptionPane.showMessageDialog(this, "There are no active users.", null,
                    JOptionPane.ERROR_MESSAGE);
            menuBar.showInactiveUsersItem().setSelected(true);
            return;
        }
        // The form is saved and the index cleared before the rebuild, so the selection events it
        // causes neither overwrite data nor reload the form twice.
        saveEdits();
        clearSelectedIndex();
        preferences.setInactiveUsersShown(inactive);
        menuBar.setShowInactiveUsersChecked(inactive);
        // The table selection has not been touched yet, so this still names the user who was
        // selected before the rebuild.
        int row = table.getSelectedRow();
        UserRecord selectedUser = tableModel.userAt(row);
        tableModel.rebuild();
        tableModel.fireTableDataChanged();
        if (selectedUser == null) {
            table.clearSelection();
        } else if (!selectedUser.isActive() && !inactive) {
            table.clearSelection();
        } else {
            row = tableModel.rowForUser(selectedUser);
            table.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Both toggles here reset the access model and redraw it, so the list is rebuilt under the new
     * preference.
     */
    private void toggleShowRevoked() {
        boolean show = !preferences.isRevokedShown();
        preferences.setRevokedShown(show);
        menuBar.setShowRevokedChecked(show);
        contentPanel.getAccessModel().reset();
        contentPanel.getAccessModel().fireTableDataChanged();
    }

    private void toggleShowExpired() {
        boolean show = !preferences.isExpiredShown();
        preferences.setExpiredShown(show);
        menuBar.setShowExpiredChecked(show);
        contentPanel.getAccessModel().reset();
        contentPanel.getAccessModel().fireTableDataChanged();
    }

    /**
     * XOR flips only the ICONIFIED bit and keeps the other state bits. For example, MAXIMIZED_BOTH
     * (6) ^ ICONIFIED (1) gives 7, a maximized window that is also iconified.
     */
    private void toggleIconified() {
        setExtendedState(getExtendedState() ^ Frame.ICONIFIED);
    }

    private void toggleMaximized() {
        // This flips the maximized bits while leaving the iconified bit as it was.
        setExtendedState(getExtendedState() ^ Frame.MAXIMIZED_BOTH);
    }

    /**
     * Shows the window on the whole screen, or gives the screen back when it already has it.
     */
    private void toggleFullScreen() {
        // The device is the screen that holds this window; passing null leaves full-screen mode
        // there.
        GraphicsDevice device = getGraphicsConfiguration().getDevice();
        device.setFullScreenWindow(device.getFullScreenWindow() == this ? null : this);
    }

    /**
     * The open details window, if any, is raised after the frame so it stays above it.
     */
    private void bringToFront() {
        toFront();
        if (actions.getDetailsWindow() != null) {
            actions.getDetailsWindow().toFront();
        }
    }

    /**
     * Runs when the user table selection changes. It saves the form to the previous user, drops
     * that user if it still holds only default values, loads the new user into the form, and then
     * sets the user-dependent controls.
     */
    void onUserSelectionChanged(ListSelectionEvent event) {
        // Intermediate events from a drag are skipped, and only the final selection is acted on.
        if (event.getValueIsAdjusting()) {
            return;
        }
        ListSelectionModel sourceModel = (ListSelectionModel) event.getSource();
        int i = -1;
        // An empty selection while a user is loaded re-selects that user's row, so clicking off
        // the list never unloads the form. The event this fires maps back to the same index and
        // changes no data.
        if (sourceModel.isSelectionEmpty()) {
            if (selectedIndex == -1) {
                i = -1;
            } else {
                i = selectedIndex;
                int row = tableModel.rowForIndex(selectedIndex);
                table.setRowSelectionInterval(row, row);
            }
        } else {
            // The first selected view row is turned into a model index.
            i = tableModel.modelRowFor(sourceModel.getMinSelectionIndex());
        }
        if (i != selectedIndex || i == -1) {
            contentPanel.accessPanel().setEnabled(false);
            // saveEdits runs before selectedIndex changes, so the edits go to the user who was on
            // the form, not to the new one.
            saveEdits();
            UserRecord user = userModel.getUser(selectedIndex);
            // A user left exactly at the default values, such as a newly added entry that was
            // never filled in, is removed from the table instead of being kept.
            if (user != null && user.matchesDefaults()) {
                clearSelectedIndex();
                tableModel.removeUser(user);
            }
            if (i == -1) {
                clearSelectedIndex();
            } else {
                selectedIndex = i;
            }
            // The field listeners are detached while showUser fills the fields, so loading the new
            // user's text does not trigger the handlers that react to typing.
            contentPanel.commonNameField().getDocument()
                    .removeDocumentListener(listeners.commonNameListener);
            detailsForm.emailField().getDocument()
                    .removeDocumentListener(listeners.emailListener);
            detailsForm.organisationalUnitField().getDocument()
                    .removeDocumentListener(listeners.organisationalUnitListener);
            detailsForm.organisationField().getDocument()
                    .removeDocumentListener(listeners.organisationListener);
            if (selectedIndex == -1) {
                contentPanel.showUser(null);
            } else {
                contentPanel.showUser(userModel.getUser(selectedIndex));
            }
            contentPanel.commonNameField().getDocument()
                    .addDocumentListener(listeners.commonNameListener);
            detailsForm.emailField().getDocument().addDocumentListener(listeners.emailListener);
            detailsForm.organisationalUnitField().getDocument()
                    .addDocumentListener(listeners.organisationalUnitListener);
            detailsForm.organisationField().getDocument()
                    .addDocumentListener(listeners.organisationListener);
        }
        // This part runs on every settled event, even when the selected user did not change.
        boolean isActive;
        if (selectedIndex == -1) {
            isActive = false;
            menuBar.editItem().setEnabled(false);
            contentPanel.accessPanel().addButton().setEnabled(false);
        } else {
            isActive = userModel.getUser(selectedIndex).isActive();
            menuBar.editItem().setEnabled(true);
            contentPanel.accessPanel().addButton().setEnabled(true);
        }
        menuBar.setUserActive(isActive);
        if (isActive) {
            menuBar.saveItem().setEnabled(preferences.isEditable());
            toolBar.saveButton().setEnabled(preferences.isEditable());
            toolBar.removeButton().setEnabled(false);
        } else {
            menuBar.saveItem().setEnabled(false);
            toolBar.saveButton().setEnabled(false);
            // An inactive user can be removed only when the table has at least two rows.
            toolBar.removeButton().setEnabled(table.getRowCount() >= 2);
        }
        popupMenu.saveItem().setEnabled(isActive);
        // Only the first selected access row is checked here, unlike the all-rows check in
        // updateControls.
        int row = contentPanel.accessTable().getSelectedRow();
        CaCertificate entry = null;
        if (row != -1) {
            entry = contentPanel.getCaCertificates().getCertificate(row);
        }
        boolean selectedCert = entry != null;
        boolean exportReadable = entry != null && entry.canExport();
        menuBar.exportSelectedItem().setEnabled(selectedCert);
        menuBar.exportCertItem().setEnabled(selectedCert && exportReadable);
        menuBar.copyItem().setEnabled(selectedCert);
        toolBar.copyButton().setEnabled(selectedCert);
        toolBar.exportButton().setEnabled(selectedCert);
    }

    /**
     * Handles access table selection. Export is allowed only if every selected certificate can be
     * exported, and editing in the context menu only if none is protected.
     */
    void onRowSelectionChanged(ListSelectionEvent event) {
        if (event.getValueIsAdjusting()) {
            return;
        }
        int[] certRows = contentPanel.accessTable().getSelectedRows();
        boolean certSelection = false;
        boolean exportable = false;
        boolean editable = false;
        if (certRows.length > 0) {
            certSelection = true;
            exportable = true;
            editable = true;
            for (int i = 0; i < certRows.length; i++) {
                CaCertificate entry = contentPanel.getCaCertificates().getCertificate(
                        certRows[i]);
                exportable = exportable && entry.canExport();
                editable = editable && !entry.isProtected();
            }
        }
        menuBar.exportSelectedItem().setEnabled(certSelection);
        menuBar.exportCertItem().setEnabled(certSelection && exportable);
        menuBar.copyItem().setEnabled(certSelection);
        toolBar.copyButton().setEnabled(certSelection);
        toolBar.exportButton().setEnabled(certSelection);
        contextMenu.updateItems(certSelection, certSelection && exportable, certSelection
                && editable);
    }

    /**
     * Stores the access index in the actions and selects the current user's row again with the
     * user listener detached. This restores the selection without triggering a save or a form
     * reload.
     */
    void restoreSelection(int accessIndex) {
        table.getSelectionModel().removeListSelectionListener(listeners.userSelectionListener);
        int row = tableModel.rowForIndex(selectedIndex);
        UserRecord lead = tableModel.userAt(row);
        actions.setAccessIndex(accessIndex);
        // No row for selectedIndex, including when it is -1, leaves nothing selected.
        if (lead == null) {
            table.clearSelection();
        } else {
            int newRow = tableModel.rowForUser(lead);
            if (newRow == -1) {
                table.clearSelection();
            } else {
                table.getSelectionModel().setSelectionInterval(newRow, newRow);
            }
        }
        table.getSelectionModel().addListSelectionListener(listeners.userSelectionListener);
    }

    /**
     * Saves the form, reloads the user and certificate-type registries, and clears the index so
     * the selection events that follow do not write the old form over the reloaded data.
     */
    public void reloadAll() {
        saveEdits();
        ProfileRegistry.getInstance().load();
        CertificateTypeRegistry.getInstance().load();
        clearSelectedIndex();
        // After reloading, an empty user registry is filled the same way as at startup.
        if (ProfileRegistry.getInstance().size() == 0) {
            AppLogger.getLogger().info("SimpleAuthority started for the first time");
            actions.addUser(System.getProperty("user.name"));
        }
        tableModel.rebuild();
        tableModel.fireTableDataChanged();
        // Selecting row 0 fires the user selection listener, which loads that user into the form.
        table.setRowSelectionInterval(0, 0);
        updateControls();
    }

    /**
     * After the details call returns, the controls are recomputed from the current state.
     */
    public void openDetailsDialog(CaCertificate c) {
        CaKeyManager.getInstance().showDetails(this, sink, c);
        updateControls();
    }

}
