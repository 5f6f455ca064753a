/*
 * Works a user's certificate table through the menus. @Order runs the tests in sequence, each
 * relying on the rows the previous one left: three imports, then selections, a rename, a deletion
 * and filter toggles. Setup starts the program on a fresh data folder and opens TheCA with
 * password "secret", answered twice. certificateFile makes leaf stores with keytool, select picks
 * rows on the Swing thread, and last reads the newest recorded option-pane message.
 */
package com.teltavan.window;

import static com.teltavan.TestSupport.answering;
import static com.teltavan.TestSupport.choose;
import static com.teltavan.TestSupport.ok;
import static com.teltavan.TestSupport.onEdt;
import static com.teltavan.TestSupport.option;
import static com.teltavan.TestSupport.passwords;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavan.MessageSink;
import com.teltavan.TestSupport;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.storage.Pkcs12Reader;
import com.teltavan.user.UserRecord;
import com.teltavan.window.panels.ContentPanel;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A user's certificates: import, view, export, copy, rename, delete and the table's filters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CertificatesTest {

    static File data;
    static MainFrame frame;
    static MenuBar menu;
    static ContentPanel panel;
    static JTable access;

    @BeforeAll
    static void startProgram() throws Exception {
        data = TestSupport.newDataFolder();
        File ca = TestSupport.keytoolCa(data, "TheCA", "secret", "bc:c=ca:true", "ku:c=keyCertSign,cRLSign");
        frame = TestSupport.start();
        menu = (MenuBar) frame.getJMenuBar();
        panel = frame.getContentPanel();
        access = panel.accessTable();
        answering(() -> menu.openCaItem().doClick(), choose(ca), passwords("secret"), passwords("secret"));
    }

    /** Makes a certificate file with keytool: a key store, or with "-rfc" / "" its certificate as PEM / DER. */
    static File certificateFile(String name, String form, String... options) throws Exception {
        // The leaf store has password "leafpass" and alias name, and gets only the extensions or
        // options passed in.
        File store = TestSupport.keytoolCa(data, name, "leafpass", options);
        if (form == null) {
            return store;
        }
        // A null form returns the key store itself. An empty form writes .der and passes "-v" in
        // the form's place, so keytool writes its default binary encoding. Any other form, such as
        // "-rfc", writes .pem.
        File out = new File(data, name + (form.isEmpty() ? ".der" : ".pem"));
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-exportcert", "-keystore",
                store.getPath(), "-storepass", "leafpass", "-alias", name, "-file", out.getPath(),
                form.isEmpty() ? "-v" : form).start().waitFor();
        return out;
    }

    static void select(int first, int last) throws Exception {
        // first and last are inclusive row indexes; the change is made on the Swing thread.
        onEdt(() -> access.setRowSelectionInterval(first, last));
    }

    @Test
    @Order(1)
    void importsPemDerAndPkcs12AndSaysWhenTheUserHasACertificate() throws Exception {
        File pem = certificateFile("PemLeaf", "-rfc");
        File der = certificateFile("DerLeaf", "");
        File p12 = certificateFile("KeyLeaf", null);
        // Choosing two files at once adds two rows.
        answering(() -> menu.importItem().doClick(), choose(pem, der));
        assertEquals(2, access.getRowCount());
        // The PKCS#12 goes through the access panel's add button. A wrong password brings an
        // option pane; the right one adds row 2, whose key is exportable and checks against the CA
        // password "secret", not "leafpass".
        answering(() -> panel.accessPanel().addButton().doClick(), choose(p12), passwords("wrong"), ok());
        assertTrue(TestSupport.MESSAGES.get(0).contains("password may be wrong"));
        answering(() -> panel.accessPanel().addButton().doClick(), choose(p12), passwords("leafpass"));
        assertEquals(3, access.getRowCount());
        CaCertificate withKey = panel.getCaCertificates().get(2);
        assertTrue(withKey.canExport());
        assertTrue(withKey.checkPassword("secret".toCharArray()));
        // Adding the same PEM again is refused with a message, and the row count stays at 3.
        answering(() -> menu.addEntryItem().doClick(), choose(pem), ok());
        assertEquals("The user already has this certificate.", last());
        assertEquals(3, access.getRowCount());
    }

    @Test
    @Order(2)
    void viewsTheDetailsAndTheUserSummary() throws Exception {
        select(0, 0);
        String[] shown = new String[1];
        // The first text area is read before OK closes the dialog.
        answering(() -> menu.viewDetailsItem().doClick(), dialog -> {
            shown[0] = TestSupport.find(dialog, JTextArea.class).get(0).getText();
            ok().accept(dialog);
        });
        assertTrue(shown[0].contains("CN=PemLeaf"));
        // The details window is not modal, so it needs no answer. Its text includes the user's
        // certificate type.
        onEdt(() -> menu.showItem().doClick());
        assertTrue(frame.getActions().getDetailsWindow().isShowing());
        assertTrue(TestSupport.find(frame.getActions().getDetailsWindow(), JTextArea.class).get(0).getText()
                .contains("Certificate type: person"));
        onEdt(() -> menu.bringToFrontItem().doClick());
    }

    @Test
    @Order(3)
    void savesExportsAndCopiesPemAndExportsTheKey() throws Exception {
        File one = new File(data, "one.pem");
        File both = new File(data, "both.pem");
        File keyed = new File(data, "keyed.p12");
        select(0, 0);
        // The key-export item stays disabled for row 0, which has no key, and is enabled for row
        // 2, imported with its key.
        assertFalse(menu.exportCertItem().isEnabled());
        answering(() -> menu.saveCertItem().doClick(), choose(one));
        // Splitting on "BEGIN CERTIFICATE" and subtracting one counts the PEM blocks: 1 for one
        // row, 2 for rows 0 to 1.
        assertEquals(1, Files.readString(one.toPath()).split("BEGIN CERTIFICATE").length - 1);
        select(0, 1);
        answering(() -> menu.exportSelectedItem().doClick(), choose(both));
        assertEquals(2, Files.readString(both.toPath()).split("BEGIN CERTIFICATE").length - 1);
        // Copy puts the same PEM text the export wrote on the system clipboard.
        onEdt(() -> menu.copyItem().doClick());
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals(Files.readString(both.toPath()), copied);
        select(2, 2);
        assertTrue(menu.exportCertItem().isEnabled());
        // The export asks for the new PKCS#12 password before the file chooser, and the file then
        // opens with "exported".
        answering(() -> menu.exportCertItem().doClick(), passwords("exported"), choose(keyed));
        assertNotNull(new Pkcs12Reader().load(Files.readAllBytes(keyed.toPath()), "exported".toCharArray()));
    }

    @Test
    @Order(4)
    void renameStoresAndShowsTheName() throws Exception {
        select(1, 1);
        // option("Renamed") types the name into an input pane.
        answering(() -> menu.renameItem().doClick(), option("Renamed"));
        assertEquals("Renamed", access.getValueAt(1, 0));
        // Reloading from storage and refreshing shows the name was saved, not only drawn in the
        // table.
        panel.getUserModel().getUser(frame.getSelectedIndex()).reloadCertificates();
        onEdt(() -> menu.refreshAccessItem().doClick());
        assertEquals("Renamed", access.getValueAt(1, 0));
    }

    @Test
    @Order(5)
    void deletesTheSelectedButKeepsRevokedOnes() throws Exception {
        UserRecord user = panel.getUserModel().getUser(frame.getSelectedIndex());
        // Revokes row 2's certificate directly through the model with reason code 1.
        assertTrue(user.revokeCertificate(new MessageSink(false), panel.getCaCertificates().get(2), new Date(), 1));
        // With revoked rows shown, deleting rows 1 to 2 removes only the unrevoked one. The
        // revoked row moves to index 1 and two certificate files remain.
        onEdt(() -> menu.showRevokedItem().doClick());
        select(1, 2);
        onEdt(() -> menu.deleteItem().doClick());
        assertEquals(2, access.getRowCount());
        assertTrue(panel.getCaCertificates().get(1).isRevoked());
        assertEquals(2, new File(data, "users/" + user.getIdentifier() + "/certificates").list().length);
        select(1, 1);
        // On the revoked row the context menu disables Rename but still allows Copy.
        assertFalse(frame.contextMenu.renameItem().isEnabled());
        assertTrue(frame.contextMenu.copyItem().isEnabled());
    }

    @Test
    @Order(6)
    void theTableShowsRevokedExpiredAndIssuerAsToggled() throws Exception {
        // Started two years ago with 30 days of validity, so it has already expired.
        File expired = certificateFile("OldLeaf", "-rfc", "-startdate=-2y", "-validity=30");
        // The empty onEdt waits for updates queued by the attach. The expired row stays hidden
        // until Show Expired is on.
        frame.getActions().attachFile(panel.getUserModel().getUser(frame.getSelectedIndex()), expired);
        onEdt(() -> { });
        assertEquals(2, access.getRowCount());
        onEdt(() -> menu.showExpiredItem().doClick());
        assertEquals(3, access.getRowCount());
        assertEquals("Expired", access.getValueAt(2, 3));
        // Turning Show Revoked off again hides the revoked row, leaving 2.
        onEdt(() -> menu.showRevokedItem().doClick());
        assertEquals(2, access.getRowCount());
        // The issuer toggle makes column 4 the Issuer column.
        onEdt(() -> menu.issuerItem().doClick());
        assertEquals("Issuer", access.getColumnName(4));
        onEdt(() -> panel.getTabs().setSelectedIndex(0));
        onEdt(() -> menu.showAccessItem().doClick());
        // Show Access switches to tab 1 from tab 0.
        assertEquals(1, panel.getTabs().getSelectedIndex());
        X509Certificate first = panel.getCaCertificates().get(0).getCertificate();
        // Column 1 holds the serial number in upper-case hexadecimal.
        assertEquals(first.getSerialNumber().toString(16).toUpperCase(), access.getValueAt(0, 1));
    }

    static String last() {
        return TestSupport.MESSAGES.get(TestSupport.MESSAGES.size() - 1);
    }
}
