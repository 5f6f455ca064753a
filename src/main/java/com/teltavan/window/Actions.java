/*
 * Carries out the window's commands against the frame's current selection: the selected user comes
 * from the frame's selected index, and the selected certificates come from the access table's
 * selected rows. Each command reads that selection, calls the user record, the CA key manager or
 * the repository, and then refreshes the tables. Commands that change certificates end in
 * certificatesChanged, which also reselects the row stored by setAccessIndex. Messages go through
 * the sink, and failures are also logged. The only state kept between calls is the open details
 * window and that stored row.
 */
package com.teltavan.window;

import com.teltavan.MessageSink;
import com.teltavan.ca.CertificateMode;
import com.teltavan.ca.LoadedKeyStore;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.crypto.provider.HardwareProvider;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertificateType;
import com.teltavan.issuance.CertificateTypeRegistry;
import com.teltavan.storage.Pkcs12Reader;
import com.teltavan.user.AppConfig;
import com.teltavan.user.AppDefaults;
import com.teltavan.user.ProfileRegistry;
import com.teltavan.user.UserRecord;
import com.teltavan.user.repository.CaRepository;
import com.teltavan.util.AppLogger;
import com.teltavan.util.StringUtils;
import com.teltavan.window.dialogs.PasswordDialog;
import com.teltavan.window.panels.ContentPanel;
import com.teltavan.window.panels.UserTableModel;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * The work behind the window's menu, tool bar, popup and button commands.
 */
public class Actions {

    /** RFC 5280 CRL reasons offered when revoking; the code of each is in REASON_CODES. */
    private static final String[] REASONS = { "unspecified", "keyCompromise", "cACompromise",
            "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold",
            "removeFromCRL", "privilegeWithdrawn", "aACompromise" };
    /**
     * Runs parallel to REASONS, index for index; revoke maps a chosen label to its code by
     * position, so both arrays must keep the same order and length.
     */
    private static final int[] REASON_CODES = { CRLReason.unspecified, CRLReason.keyCompromise,
            CRLReason.cACompromise, CRLReason.affiliationChanged, CRLReason.superseded,
            CRLReason.cessationOfOperation, CRLReason.certificateHold, CRLReason.removeFromCRL,
            CRLReason.privilegeWithdrawn, CRLReason.aACompromise };

    private final MainFrame frame;
    private final MessageSink sink;
    /**
     * Holds at most one details window; showSelected disposes the previous one before it opens
     * another.
     */
    private JDialog detailsWindow;
    /**
     * -1 means no row is reselected; certificatesChanged uses the value only when it falls inside
     * the current row count.
     */
    private int accessIndex = -1;

    /**
     * Creates the actions of the frame; messages go to the sink.
     */
    public Actions(MainFrame frame, MessageSink sink) {
        this.frame = frame;
        this.sink = sink;
    }

    /**
     * Creates, stores and selects a new user with the given common name.
     */
    public void addUser(String name) {
        UserRecord user = new UserRecord();
        user.setCommonName(name);
        // The record is saved before it joins the registry, so the new entry is already stored.
        user.save();
        ProfileRegistry.getInstance().add(user);
        AppLogger.getLogger().info("Added user " + user.getDisplayName() + ", identifier = "
                + user.getIdentifier());
        UserTableModel tableModel = frame.getContentPanel().getTableModel();
        // The model is rebuilt and told of the change before the new row is looked up, because the
        // row index is only valid in the rebuilt model.
        tableModel.rebuild();
        tableModel.fireTableDataChanged();
        int row = tableModel.rowForUser(user);
        // rowForUser gives -1 when the model has no row for the user, and then nothing is
        // selected.
        if (row != -1) {
            frame.getContentPanel().getUserTable().setRowSelectionInterval(row, row);
        }
    }

    /**
     * Adds a user with the default common name.
     */
    public void addNew() {
        addUser(AppDefaults.getInstance().getCommonName());
    }

    /**
     * Saves the form into the selected user.
     */
    public void saveSelected() {
        frame.saveEdits();
        frame.updateControls();
    }

    /**
     * Writes the name field into the selected user.
     */
    public void commitName() {
        frame.commitName();
    }

    /**
     * Shows the Details tab.
     */
    public void editSelected() {
        frame.getContentPanel().getTabs().setSelectedIndex(0);
        frame.focusContent();
    }

    /**
     * Shows the Certificates tab.
     */
    public void showAccess() {
        frame.getContentPanel().getTabs().setSelectedIndex(1);
        frame.focusContent();
    }

    /**
     * Refills the form from the selected user's record, dropping unsaved edits.
     */
    public void restore() {
        UserRecord user = selectedUser();
        if (user == null) {
            return;
        }
        // The dirty flag is cleared before the reselection below reloads the form from the stored
        // record.
        user.setDirty(false);
        // Reselecting with the index cleared makes the frame reload the form without saving it,
        // with its field listeners detached.
        JTable table = frame.getContentPanel().getUserTable();
        // The row must be read before clearSelectedIndex, since the selected index identifies the
        // user only until it is cleared.
        int row = frame.getContentPanel().getTableModel().rowForIndex(frame.getSelectedIndex());
        frame.clearSelectedIndex();
        // Clearing first makes the next call a real change of selection; setting the same row
        // again would otherwise fire no selection event.
        table.clearSelection();
        if (row != -1) {
            table.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Removes the selected users.
     */
    public void removeSelected() {
        ContentPanel content = frame.getContentPanel();
        Vector<UserRecord> users = new Vector<UserRecord>();
        // The users are gathered before any removal, because the model rows shift as users go;
        // rows with no user are skipped.
        for (int index : frame.getSelectedModelRows()) {
            UserRecord user = content.getUserModel().getUser(index);
            if (user != null) {
                users.add(user);
            }
        }
        if (users.isEmpty()) {
            return;
        }
        // The index is cleared before removal so the frame holds no index to a row that
        // disappears.
        frame.clearSelectedIndex();
        for (UserRecord user : users) {
            // Only successful removals are logged.
            if (ProfileRegistry.getInstance().remove(user, sink)) {
                AppLogger.getLogger().info("Removed user " + user.getDisplayName());
            }
        }
        content.getTableModel().rebuild();
        content.getTableModel().fireTableDataChanged();
        // After the rebuild the first row is selected, if one is left.
        if (content.getUserTable().getRowCount() > 0) {
            content.getUserTable().setRowSelectionInterval(0, 0);
        }
        frame.updateControls();
    }

    /**
     * Rebuilds the user table view and keeps the selected user.
     */
    public void refreshView() {
        ContentPanel content = frame.getContentPanel();
        // The user is captured before the rebuild because the same index may point at a different
        // row afterwards.
        UserRecord user = selectedUser();
        content.getTableModel().rebuild();
        content.getTableModel().fireTableDataChanged();
        int row = user == null ? -1 : content.getTableModel().rowForUser(user);
        if (row != -1) {
            content.getUserTable().setRowSelectionInterval(row, row);
        }
        frame.updateControls();
    }

    /**
     * Reloads every user and type from storage.
     */
    public void refreshUsers() {
        frame.reloadAll();
    }

    /**
     * Reloads the selected user's certificates from storage.
     */
    public void refreshAccess() {
        UserRecord user = selectedUser();
        if (user == null) {
            return;
        }
        // The certificates are reloaded first, then the access model is reset and told of the
        // change so the table shows the new list.
        user.reloadCertificates();
        frame.getContentPanel().getAccessModel().reset();
        frame.getContentPanel().getAccessModel().fireTableDataChanged();
    }

    /**
     * Issues a new certificate for the selected user's subject.
     */
    public void newCertificate() {
        UserRecord user = selectedUser();
        if (user == null) {
            return;
        }
        // Pending form edits are saved into the record before the certificate is generated from
        // it.
        frame.saveEdits();
        user.generateCertificateForSubject(frame, sink);
        certificatesChanged();
    }

    /**
     * Issues a certificate with the selected certificate's subject and public key.
     */
    public void renew() {
        UserRecord user = selectedUser();
        CaCertificate cert = selectedCertificate();
        if (user == null || cert == null) {
            return;
        }
        X509Certificate x509 = cert.getCertificate();
        // The subject is rebuilt from the DER encoding of the old certificate's subject, and the
        // old public key is reused.
        user.generateCertificate(frame, sink,
                X500Name.getInstance(x509.getSubjectX500Principal().getEncoded()),
                x509.getPublicKey(), null);
        certificatesChanged();
    }

    /**
     * Revokes the selected certificates for a chosen reason and updates the CRL.
     */
    public void revoke() {
        UserRecord user = selectedUser();
        Vector<CaCertificate> certs = selectedCertificates();
        if (user == null || certs.isEmpty()) {
            return;
        }
        // The dialog offers only the REASONS labels, so a non-null answer is always one of them.
        Object reason = JOptionPane.showInputDialog(frame, "Reason for the revocation:", "Revoke",
                JOptionPane.QUESTION_MESSAGE, null, REASONS, REASONS[0]);
        if (reason == null) {
            return;
        }
        // The label is turned into its code by position, e.g. "superseded" is at index 4 and gives
        // CRLReason.superseded.
        Integer code = REASON_CODES[Arrays.asList(REASONS).indexOf(reason)];
        boolean revoked = false;
        for (CaCertificate cert : certs) {
            // The non-short-circuit |= tries every certificate and leaves revoked true if at least
            // one revocation succeeded.
            revoked |= user.revokeCertificate(sink, cert, new Date(), code);
        }
        CaKeyManager keys = CaKeyManager.getInstance();
        // A CRL is issued only when something was revoked and canIssueCrl agrees; the warning
        // appears only when generating the file fails.
        if (revoked && keys.canIssueCrl(frame, sink) && !keys.generateCrlFile(frame, sink)) {
            Messages.show(sink, frame, "An updated CRL could not be issued.", null,
                    JOptionPane.WARNING_MESSAGE);
        }
        certificatesChanged();
    }

    /**
     * Imports chosen certificate files for the selected user.
     */
    public void importFiles() {
        UserRecord user = selectedUser();
        if (user == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        for (File file : chooser.getSelectedFiles()) {
            attachFile(user, file);
        }
    }

    /**
     * Same as importFiles.
     */
    public void addEntry() {
        importFiles();
    }

    /**
     * Imports a PKCS#12 file (with its key) or PEM/DER certificates into the user.
     */
    public void attachFile(UserRecord user, File file) {
        String name = file.getName().toLowerCase();
        // The lower-cased extension picks the format, so .P12 and .PFX also go the PKCS#12 way.
        if (name.endsWith(".p12") || name.endsWith(".pfx")) {
            attachPkcs12(user, file);
        } else {
            try (InputStream in = new FileInputStream(file)) {
                // generateCertificates reads every certificate in the stream, PEM or DER; an empty
                // result is turned into an IOException so it gets the same error message.
                Collection<? extends Certificate> certs =
                        CertificateFactory.getInstance("X.509").generateCertificates(in);
                if (certs.isEmpty()) {
                    throw new IOException("No certificate in " + file);
                }
                for (Certificate c : certs) {
                    // An X.509 factory yields X509Certificate objects, so the cast holds; a
                    // certificate the user already has is reported rather than imported again.
                    if (user.hasCertificate((X509Certificate) c)) {
                        Messages.showInfo(sink, frame, "The user already has this certificate.");
                    } else {
                        user.importCertificate(frame, sink, (X509Certificate) c);
                    }
                }
            } catch (Exception e) {
                AppLogger.getLogger().warning("Unable to read " + file + ": " + e);
                Messages.show(sink, frame, "Unable to read a certificate from " + file.getName()
                        + ".", null, JOptionPane.ERROR_MESSAGE);
            }
        }
        // The list is refreshed on every path, including failures and the PKCS#12 branch.
        certificatesChanged();
    }

    private void attachPkcs12(UserRecord user, File file) {
        PasswordDialog dialog = new PasswordDialog(frame,
                "Enter the password for " + file.getName() + ".");
        dialog.setVisible(true);
        char[] password = dialog.getPassword();
        // A null password means the dialog was cancelled, and nothing is read.
        if (password == null) {
            return;
        }
        try {
            KeyStore store = new Pkcs12Reader().load(Files.readAllBytes(file.toPath()), password);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                // Only the first key entry is imported, and the method returns right after it; a
                // file whose entries are only certificates gets the no-key message.
                if (store.isKeyEntry(alias)) {
                    Key key = store.getKey(alias, password);
                    Certificate[] chain = store.getCertificateChain(alias);
                    // copyOf turns the Certificate[] chain into an X509Certificate[]; element 0 is
                    // the certificate that goes with the key.
                    X509Certificate[] x509Chain = Arrays.copyOf(chain, chain.length,
                            X509Certificate[].class);
                    user.importCertificateWithKey(frame, sink, x509Chain[0], x509Chain,
                            (PrivateKey) key);
                    return;
                }
            }
            Messages.show(sink, frame, file.getName() + " holds no private key.", null,
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            AppLogger.getLogger().warning("Unable to open " + file + ": " + e);
            Messages.show(sink, frame, "Unable to open " + file.getName()
                    + ".\nThe password may be wrong.", null, JOptionPane.ERROR_MESSAGE);
        } finally {
            // The finally block wipes the password on every path past the cancel check, including
            // the early return after an import.
            AppLogger.wipe(password);
        }
    }

    /**
     * Deletes the selected certificates that are not protected.
     */
    public void deleteSelected() {
        UserRecord user = selectedUser();
        if (user == null) {
            return;
        }
        for (CaCertificate cert : selectedCertificates()) {
            // Protected certificates are skipped without a message.
            if (!cert.isProtected()) {
                user.deleteCertificate(sink, cert);
            }
        }
        certificatesChanged();
    }

    /**
     * Same as deleteSelected.
     */
    public void removeCertificate() {
        deleteSelected();
    }

    /**
     * Same as deleteSelected.
     */
    public void removeEntry() {
        deleteSelected();
    }

    /**
     * Shows the details of the selected certificate.
     */
    public void viewDetails() {
        CaCertificate cert = selectedCertificate();
        if (cert != null) {
            frame.openDetailsDialog(cert);
        }
    }

    /**
     * Same as viewDetails.
     */
    public void viewCertificate() {
        viewDetails();
    }

    /**
     * Shows the selected user's subject, type and certificate ages in a modeless window.
     */
    public void showSelected() {
        UserRecord user = selectedUser();
        if (user == null) {
            return;
        }
        if (detailsWindow != null) {
            // The previous window is disposed, so showSelected keeps only one details window open.
            detailsWindow.dispose();
        }
        JTextArea text = new JTextArea("Subject: " + user.buildSubjectName()
                + "\nCertificate type: " + user.getCertificateType()
                + "\nDays since issued: " + user.getDaysSinceIssued()
                + "\nDays until expiry: " + user.getDaysUntilExpiry(), 5, 50);
        text.setEditable(false);
        // The false argument makes the dialog modeless, so the main window stays usable while it
        // is open.
        detailsWindow = new JDialog(frame, user.getDisplayName(), false);
        detailsWindow.getContentPane().add(new JScrollPane(text));
        detailsWindow.pack();
        detailsWindow.setLocationRelativeTo(frame);
        detailsWindow.setVisible(true);
    }

    /**
     * Returns the window of showSelected, or null before it is first shown.
     */
    public Window getDetailsWindow() {
        return detailsWindow;
    }

    /**
     * Saves the selected certificate to a PEM file.
     */
    public void saveCertificate() {
        CaCertificate cert = selectedCertificate();
        if (cert != null) {
            // A single certificate is wrapped in a one-element list so that savePem handles both
            // cases.
            savePem(new Vector<CaCertificate>(Arrays.asList(cert)));
        }
    }

    /**
     * Saves every selected certificate into one PEM file.
     */
    public void exportSelected() {
        Vector<CaCertificate> certs = selectedCertificates();
        if (!certs.isEmpty()) {
            savePem(certs);
        }
    }

    /**
     * Copies the selected certificates as PEM text to the clipboard.
     */
    public void copySelected() {
        Vector<CaCertificate> certs = selectedCertificates();
        if (certs.isEmpty()) {
            return;
        }
        try {
            // Only toPem can throw the IOException caught here; the clipboard gets the whole PEM
            // text at once.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(toPem(certs)), null);
        } catch (IOException e) {
            AppLogger.getLogger().warning("Unable to copy certificates: " + e);
        }
    }

    /**
     * Writes the selected certificate and its private key to a new PKCS#12 file.
     */
    public void exportCertificate() {
        CaCertificate cert = selectedCertificate();
        if (cert == null) {
            return;
        }
        // Without a loaded key store there is nothing to export, so the command ends before asking
        // for a password.
        LoadedKeyStore keyStore = CaKeyManager.getInstance().loadKeyStore(frame, sink, cert);
        if (keyStore == null) {
            return;
        }
        PasswordDialog dialog = new PasswordDialog(frame,
                "Enter a password for the exported file.");
        dialog.setVisible(true);
        char[] password = dialog.getPassword();
        if (password == null) {
            return;
        }
        // The file is chosen after the password; a cancel here skips the write but still reaches
        // the wipe below.
        File file = chooseSaveFile(cert.getName() + ".p12");
        if (file != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                // load(null, null) initialises an empty store, which must happen before an entry
                // can be set.
                store.load(null, null);
                // The same password protects both the key entry and the file, and the entry holds
                // only the certificate, not a longer chain.
                store.setKeyEntry(cert.getAlias(AppConfig.getInstance().getAliasStyle()),
                        keyStore.getPrivateKey(), password,
                        new Certificate[] { keyStore.getCertificate() });
                store.store(out, password);
                AppLogger.getLogger().info("Exported a certificate with its key to " + file);
            } catch (Exception e) {
                AppLogger.getLogger().warning("Unable to write " + file + ": " + e);
                Messages.show(sink, frame, "Unable to write " + file.getName() + ".", null,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        // Every path after a password was entered ends here, because write errors are caught
        // above, so the password is always wiped.
        AppLogger.wipe(password);
    }

    /**
     * Renames the selected certificate.
     */
    public void rename() {
        CaCertificate cert = selectedCertificate();
        // Protected certificates cannot be renamed.
        if (cert == null || cert.isProtected()) {
            return;
        }
        String name = JOptionPane.showInputDialog(frame, "Certificate name:", cert.getName());
        // A cancelled or blank answer changes nothing; otherwise the trimmed name is stored and
        // the list refreshed.
        if (StringUtils.isNotBlank(name)) {
            cert.setName(name.trim());
            CaRepository.getInstance().update(cert);
            certificatesChanged();
        }
    }

    /**
     * Same as rename.
     */
    public void renameCertificate() {
        rename();
    }

    /**
     * Chooses the certificate type of the selected user.
     */
    public void editCertificate() {
        UserRecord user = selectedUser();
        if (user == null) {
            return;
        }
        Object type = JOptionPane.showInputDialog(frame, "Certificate type:", "Certificate Type",
                JOptionPane.QUESTION_MESSAGE, null,
                CertificateTypeRegistry.getInstance().getTypes().toArray(),
                user.getCertificateType());
        if (type != null) {
            user.setCertificateType((CertificateType) type);
            user.save();
            // Only the selected user's row is redrawn after the type is saved.
            frame.getContentPanel().getUserModel().fireRowChanged(frame.getSelectedIndex());
        }
    }

    /**
     * Opens a CA from a PKCS#12 file or the hardware device and makes it the current CA.
     */
    public void openCa() {
        CaCertificate ca;
        String[] sources = { "Key store file", "Hardware device" };
        // Without a configured PKCS#11 library the file source is used and no question is asked.
        int source = 0;
        if (AppConfig.getInstance().getPkcs11Library() != null) {
            source = JOptionPane.showOptionDialog(frame, "Where is the CA?", "Open CA",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, sources,
                    sources[0]);
        }
        if (source == 1) {
            ca = openDeviceCa();
        } else if (source == 0) {
            ca = openFileCa();
        } else {
            return;
        }
        if (ca == null) {
            return;
        }
        // The record is stored only once updateCa accepts it, so a cancel leaves no trace.
        if (!CaKeyManager.getInstance().updateCa(frame, sink, ca)) {
            return;
        }
        // A failed add leaves the CA unstored and the current CA id unchanged.
        if (!CaRepository.getInstance().addCa(ca)) {
            Messages.show(sink, frame, "Unable to store the CA " + ca.getName() + ".", null,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The id is set first so that the load that follows works on the new CA; the record is
        // updated after that load.
        AppConfig.getInstance().setCaId(ca.getId());
        CaKeyManager.getInstance().getCaCertificateOrLoad(frame, sink, true);
        CaRepository.getInstance().update(ca);
        AppLogger.getLogger().info("Opened the CA " + ca.getName());
        frame.updateControls();
    }

    private CaCertificate openFileCa() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        String name = file.getName();
        // Only an extension after a name is dropped, so "root.p12" gives "root", and ".ca", whose
        // dot is at index 0, stays whole.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        try {
            // The whole file is handed over as bytes, with the CA in root mode.
            return new CaCertificate(name, Files.readAllBytes(file.toPath()), CertificateMode.ROOT);
        } catch (IOException e) {
            AppLogger.getLogger().warning("Unable to read " + file + ": " + e);
            Messages.show(sink, frame, "Unable to read " + file.getName() + ".", null,
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    private CaCertificate openDeviceCa() {
        String name = JOptionPane.showInputDialog(frame, "CA name (the key's alias on the device):");
        // A cancelled or blank name ends the command.
        if (!StringUtils.isNotBlank(name)) {
            return null;
        }
        // The password is asked again after each failure, until the load succeeds or the dialog is
        // cancelled.
        while (true) {
            PasswordDialog dialog = new PasswordDialog(frame,
                    "Enter the password for the hardware device.");
            dialog.setVisible(true);
            char[] pin = dialog.getPassword();
            if (pin == null) {
                return null;
            }
            try {
                // The trimmed name is used as the key's alias on the device.
                return HardwareProvider.getInstance().loadCaCertificate(name.trim(), pin);
            } catch (Exception e) {
                AppLogger.getLogger().warning("Unable to load the CA from the device: " + e);
                Messages.show(sink, frame,
                        "Unable to access the hardware device.\nThe password may be wrong.", null,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Forgets the cached CA key and password.
     */
    public void reset() {
        CaKeyManager.getInstance().clearCaState();
    }

    /**
     * Shows the log file in a scrolling dialog.
     */
    public void showLogs() {
        File log = AppLogger.getLogFile();
        // A missing log file shows as an empty text instead of an error.
        String content = "";
        try {
            if (log.isFile()) {
                // The whole log is read at once and decoded as UTF-8.
                content = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Messages.show(sink, frame, "Unable to read " + log + ".", null,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        JTextArea text = new JTextArea(content, 25, 80);
        text.setEditable(false);
        JOptionPane.showMessageDialog(frame, new JScrollPane(text), "Log",
                JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Sets the access row to select again after the certificate list changes.
     */
    public void setAccessIndex(int index) {
        accessIndex = index;
    }

    private UserRecord selectedUser() {
        // The user model is asked for the frame's selected index; callers treat a null result as
        // no selection.
        return frame.getContentPanel().getUserModel().getUser(frame.getSelectedIndex());
    }

    private Vector<CaCertificate> selectedCertificates() {
        ContentPanel content = frame.getContentPanel();
        Vector<CaCertificate> certs = new Vector<CaCertificate>();
        // Every selected access row is mapped to its certificate, and rows without one are left
        // out.
        for (int row : content.accessTable().getSelectedRows()) {
            CaCertificate cert = content.getCaCertificates().getCertificate(row);
            if (cert != null) {
                certs.add(cert);
            }
        }
        return certs;
    }

    private CaCertificate selectedCertificate() {
        Vector<CaCertificate> certs = selectedCertificates();
        // The first selected certificate, in row order, stands for the single selection.
        return certs.isEmpty() ? null : certs.get(0);
    }

    /**
     * Shows the changed certificate list: resets the access table, keeping its selected row when
     * still there, refreshes the user's row and the controls.
     */
    private void certificatesChanged() {
        ContentPanel content = frame.getContentPanel();
        content.getAccessModel().reset();
        content.getAccessModel().fireTableDataChanged();
        // -1 means no user is selected, and then no user row is refreshed.
        if (frame.getSelectedIndex() != -1) {
            content.getUserModel().fireRowChanged(frame.getSelectedIndex());
        }
        JTable access = content.accessTable();
        // The bounds check matters because the list may have shrunk, for example after a delete.
        if (accessIndex >= 0 && accessIndex < access.getRowCount()) {
            access.setRowSelectionInterval(accessIndex, accessIndex);
        }
        frame.updateControls();
    }

    private static String toPem(Vector<CaCertificate> certs) throws IOException {
        StringWriter text = new StringWriter();
        // Closing the PEM writer flushes its buffer into the StringWriter, so the text must be
        // read only after the try block.
        try (JcaPEMWriter pem = new JcaPEMWriter(text)) {
            for (CaCertificate cert : certs) {
                pem.writeObject(cert.getCertificate());
            }
        }
        return text.toString();
    }

    private void savePem(Vector<CaCertificate> certs) {
        // The file name is taken from the first certificate; callers only pass non-empty lists.
        File file = chooseSaveFile(certs.get(0).getName() + ".pem");
        if (file == null) {
            return;
        }
        try {
            // PEM text is plain ASCII, so the bytes are written in that charset.
            Files.write(file.toPath(), toPem(certs).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            AppLogger.getLogger().warning("Unable to write " + file + ": " + e);
            Messages.show(sink, frame, "Unable to write " + file.getName() + ".", null,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private File chooseSaveFile(String name) {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(name));
        // A cancelled dialog gives null, which callers treat as nothing to write.
        return chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION
                ? chooser.getSelectedFile() : null;
    }
}
