/*
 * Drives the main window against a certificate authority whose RSA key is generated on a SoftHSM2
 * token built in a fresh data folder. The setup writes the SoftHSM2 config, creates the token and
 * key with the external tools, and points the program at the same PKCS#11 library before starting
 * the window. The ordered tests share the static frame, menu and panel and build on each other's
 * state. A cancelled PIN opens nothing, a wrong PIN is asked again, a renewal and a CRL are signed
 * by the token key, and typing a name opens no PIN prompt.
 */
package com.teltavan.window;

import static com.teltavan.TestSupport.answering;
import static com.teltavan.TestSupport.ok;
import static com.teltavan.TestSupport.onEdt;
import static com.teltavan.TestSupport.option;
import static com.teltavan.TestSupport.passwords;
import static com.teltavan.TestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavan.MessageSink;
import com.teltavan.TestSupport;
import com.teltavan.ca.CertificateMode;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.storage.Pkcs12Reader;
import com.teltavan.user.AppConfig;
import com.teltavan.user.UserRecord;
import com.teltavan.user.repository.CaRepository;
import com.teltavan.window.panels.ContentPanel;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A CA whose key lives on a SoftHSM2 token that the test makes in a temporary folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HardwareTest {

    /**
     * The setup writes this one path into both the SunPKCS11 config and the program's
     * config.properties, so both load the same token library.
     */
    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    static File data;
    static MainFrame frame;
    static MenuBar menu;
    static ContentPanel panel;

    /**
     * Starts the command with the test's own console, waits for it to end and fails the setup
     * unless the exit status is 0.
     */
    static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void makeTokenAndStart() throws Exception {
        data = TestSupport.newDataFolder();
        File tokens = new File(data, "tokens");
        tokens.mkdir();
        // Redirects SoftHSM2's token directory into the temporary folder through the file named by
        // SOFTHSM2_CONF; if that variable is unset the null path makes File throw
        // NullPointerException.
        Files.writeString(new File(System.getenv("SOFTHSM2_CONF")).toPath(), "directories.tokendir = " + tokens + "\n");
        // --free lets softhsm2-util put the new token in the first free slot.
        run("softhsm2-util", "--init-token", "--free", "--label", "ca", "--pin", "1234", "--so-pin", "5678");
        File config = new File(data, "pkcs11.cfg");
        // slotListIndex=0 picks the first slot in the list, the token just made.
        Files.writeString(config.toPath(), "name=Token\nlibrary=" + LIBRARY + "\nslotListIndex=0\n");
        // With keystore NONE and store type PKCS11, keytool makes the key pair on the token under
        // alias DeviceCA, with a self-signed certificate whose basic constraints and key usage
        // allow signing certificates and CRLs for 3650 days.
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", "NONE", "-storetype",
                "PKCS11", "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", config.getPath(),
                "-storepass", "1234", "-alias", "DeviceCA", "-dname", "CN=Device CA", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-ext", "bc:c=ca:true", "-ext", "ku:c=keyCertSign,cRLSign");
        // Without this library entry the program would have no device to offer, and the Hardware
        // device choice below could not be answered.
        Files.writeString(new File(data, "config.properties").toPath(), "pkcs11Library=" + LIBRARY + "\n");
        frame = TestSupport.start();
        menu = (MenuBar) frame.getJMenuBar();
        panel = frame.getContentPanel();
    }

    @Test
    @Order(1)
    void cancellingTheDevicePasswordStops() throws Exception {
        // The dialogs are answered in order: key source, key alias, then Cancel on the PIN prompt.
        answering(() -> menu.openCaItem().doClick(), option("Hardware device"), option("DeviceCA"),
                press("Cancel"));
        // After the cancel, no CA name is recorded in AppConfig.
        assertEquals(null, AppConfig.getInstance().getCaName());
    }

    @Test
    @Order(2)
    void openCaOnTheDeviceAsksAgainAfterAWrongPassword() throws Exception {
        // After the rejected PIN, ok() dismisses the next dialog; the correct PIN is then given
        // for each of the three prompts that follow.
        answering(() -> menu.openCaItem().doClick(), option("Hardware device"), option("DeviceCA"),
                passwords("9999"), ok(), passwords("1234"), passwords("1234"), passwords("1234"));
        assertTrue(TestSupport.MESSAGES.get(TestSupport.MESSAGES.size() - 1).contains("hardware device"));
        assertEquals("DeviceCA", AppConfig.getInstance().getCaName());
        CaCertificate ca = CaRepository.getInstance().find("DeviceCA");
        assertEquals(CertificateMode.HARDWARE_DEVICE, ca.getMode());
        assertEquals("CN=Device CA", ca.getCertificate().getSubjectX500Principal().getName());
        // With the device CA open, New Certificate stays disabled; only renewal and revocation are
        // tried on it.
        assertFalse(menu.newCertificateItem().isEnabled());
    }

    @Test
    @Order(3)
    void renewAndRevokeAreSignedOnTheDevice() throws Exception {
        // The leaf comes from a separate PKCS#12 store; only its certificate, not its key, is
        // imported for the selected user.
        File leaf = TestSupport.keytoolCa(data, "Leaf", "leafpass");
        X509Certificate imported = (X509Certificate) new Pkcs12Reader()
                .load(Files.readAllBytes(leaf.toPath()), "leafpass".toCharArray()).getCertificate("Leaf");
        UserRecord user = panel.getUserModel().getUser(frame.getSelectedIndex());
        onEdt(() -> user.importCertificate(frame, new MessageSink(false), imported));
        // refreshAccess runs before the row is selected so the access table already holds the
        // imported certificate.
        onEdt(() -> frame.getActions().refreshAccess());
        onEdt(() -> panel.accessTable().setRowSelectionInterval(0, 0));
        // Renewal asks the device PIN once.
        answering(() -> menu.renewItem().doClick(), passwords("1234"));
        assertEquals(2, panel.accessTable().getRowCount());
        // Index 1 is the renewed certificate after the imported one; it must verify under the
        // token CA's public key and keep the leaf's public key.
        CaCertificate renewed = panel.getCaCertificates().get(1);
        X509Certificate ca = CaRepository.getInstance().find("DeviceCA").getCertificate();
        renewed.getCertificate().verify(ca.getPublicKey());
        assertEquals(imported.getPublicKey(), renewed.getCertificate().getPublicKey());
        onEdt(() -> panel.accessTable().setRowSelectionInterval(1, 1));
        // The revocation reason is chosen by its label.
        answering(() -> menu.revokeItem().doClick(), option("superseded"));
        // The revocation writes the CRL to the crl folder under the CA's name.
        X509CRLHolder crl = new X509CRLHolder(Files.readAllBytes(new File(data, "crl/DeviceCA.crl").toPath()));
        // The CRL signature must verify with the token CA certificate, and it lists only the one
        // revoked entry.
        assertTrue(crl.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca)));
        assertEquals(1, crl.getRevokedCertificates().size());
    }

    @Test
    @Order(4)
    void typingANameAsksNoDevicePassword() throws Exception {
        onEdt(() -> {
            // Clearing the cached PIN keeps a remembered PIN from hiding a device access that this
            // test means to rule out.
            frame.getActions().reset();
            CaKeyManager.getInstance().clearPasswordCache();
        });
        javax.swing.JTextField name = panel.commonNameField();
        // Putting the caret at the end makes replaceSelection append, the way a typed key adds one
        // character.
        onEdt(() -> name.setCaretPosition(name.getText().length()));
        // Typed as a key would be; no password dialog opens for the Cancel to answer.
        assertThrows(AssertionError.class, () -> answering(() -> name.replaceSelection("x"), press("Cancel")));
        // The typed name reaches column 1 of the user table model without any device step.
        assertEquals(name.getText(), panel.getTableModel().getValueAt(0, 1));
    }
}
