/*
 * Assembles the main window's content: a horizontal split with the filtered user table on the
 * left, and on the right a common-name row with Apply and Save above the Details and Certificates
 * tabs. It owns one UserModel, wrapped by a UserTableModel for the table, plus the DetailsForm and
 * the AccessModel. It hands all of these out through getters so other classes can attach listeners
 * and read input. showUser pushes one user into the name field, the form and the certificate table
 * together.
 */
package com.teltavan.window.panels;

import com.teltavan.MessageSink;
import com.teltavan.issuance.CertificateList;
import com.teltavan.user.UserRecord;
import com.teltavan.window.MenuBar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * The main window's content: the user table on the left; on the right the common name with Apply
 * and Save, above the Details and Certificates tabs.
 */
public class ContentPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Holds every user; the table sees it only through tableModel's filtered view.
     */
    private final UserModel userModel = new UserModel();
    private final UserTableModel tableModel;
    private final JTable userTable;
    private final JScrollPane userListPane;
    private final JTextField commonNameField = new JTextField();
    private final JButton commitNameButton = new JButton("Apply");
    private final JButton saveButton = new JButton("Save");
    private final DetailsForm detailsForm = new DetailsForm();
    private final AccessModel accessModel = new AccessModel();
    private final JTable accessTable = new JTable(accessModel);
    private final JScrollPane certificateDropArea = new JScrollPane(accessTable);
    private final AccessPanel accessPanel;
    private final JTabbedPane tabs = new JTabbedPane();

    /** Builds the panel; the Add button of the Certificates tab clicks the menu bar's add-entry item. */
    public ContentPanel(MessageSink sink, MenuBar menuBar) {
        super(new BorderLayout());
        // Built here rather than at the field because it needs the sink argument; constructing it
        // registers a listener on userModel.
        tableModel = new UserTableModel(userModel, sink);
        userTable = new JTable(tableModel);
        userListPane = new JScrollPane(userTable);
        // The certificate scroll pane becomes the tab's table area, and the tab's Add button
        // clicks the menu bar's add-entry item.
        accessPanel = new AccessPanel(certificateDropArea, menuBar);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(commitNameButton);
        buttons.add(saveButton);
        JPanel name = new JPanel(new BorderLayout(4, 4));
        name.add(new JLabel("Common name"), BorderLayout.WEST);
        name.add(commonNameField, BorderLayout.CENTER);
        name.add(buttons, BorderLayout.EAST);
        tabs.addTab("Details", detailsForm);
        tabs.addTab("Certificates", accessPanel);
        JPanel right = new JPanel(new BorderLayout(4, 4));
        right.add(name, BorderLayout.NORTH);
        right.add(tabs, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, userListPane, right);
        // The user list starts 300 pixels wide.
        split.setDividerLocation(300);
        add(split, BorderLayout.CENTER);
    }

    /** Shows the user in the name field, the form and the access table; null blanks them. */
    public void showUser(UserRecord user) {
        commonNameField.setText(user == null ? "" : user.getCommonName());
        detailsForm.showUser(user);
        // reset reads the user set just before it, so the order matters. reset does not notify, so
        // the fire is needed for the table to redraw. A null user leaves the access list empty.
        accessModel.setUser(user);
        accessModel.reset();
        accessModel.fireTableDataChanged();
    }

    /** Lays out and repaints the user list after its columns change. */
    public void refreshUserPanel() {
        // revalidate lays the scroll pane out again, and repaint draws the changed columns.
        userListPane.revalidate();
        userListPane.repaint();
    }

    /** Lays out and repaints the access table after its columns change. */
    public void refreshAccessPanel() {
        certificateDropArea.revalidate();
        certificateDropArea.repaint();
    }

    /** The certificates shown in the access table, in row order. */
    public CertificateList getCaCertificates() {
        // This is the list reset built, so it holds only the certificates currently shown, not
        // every certificate the user has.
        return accessModel.getCertificates();
    }

    /** The subject form of the Details tab. */
    public DetailsForm getDetailsForm() {
        return detailsForm;
    }

    /** The model over all users. */
    public UserModel getUserModel() {
        return userModel;
    }

    /** The user table's filtered model. */
    public UserTableModel getTableModel() {
        return tableModel;
    }

    /** The user table. */
    public JTable getUserTable() {
        return userTable;
    }

    /** The scroll pane round the user table. */
    public JScrollPane userListPane() {
        return userListPane;
    }

    /** The Apply button of the common name. */
    public JButton commitNameButton() {
        return commitNameButton;
    }

    /** The Save button. */
    public JButton saveButton() {
        return saveButton;
    }

    /** The common name field. */
    public JTextField commonNameField() {
        return commonNameField;
    }

    /** The access (certificate) table. */
    public JTable accessTable() {
        return accessTable;
    }

    /** The scroll pane round the access table, where files may be dropped. */
    public JComponent certificateDropArea() {
        return certificateDropArea;
    }

    /** The Certificates tab. */
    public AccessPanel accessPanel() {
        return accessPanel;
    }

    /** The access table's model. */
    public AccessModel getAccessModel() {
        return accessModel;
    }

    /** The tabs: 0 Details, 1 Certificates. */
    public JTabbedPane getTabs() {
        // The tab indexes follow the order of the addTab calls in the constructor.
        return tabs;
    }
}
