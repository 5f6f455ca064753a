/*
 * Drives certificate issuing through the window, first with no CA, then with CA key stores made by
 * keytool. The ordered tests share one frame, panel and data folder, and the static caCertificate
 * set by openCa, so each test relies on the certificates and user edits left by earlier ones. CRL
 * distribution is switched on in config.properties before start so issued certificates carry a
 * distribution point. Each check reads the newest certificate in the panel and checks its
 * signature, subject, extensions and validity, or that a refused CA added nothing.
 */
package com.teltavan.window;

import static com.teltavan.TestSupport.answering;
import static com.teltavan.TestSupport.choose;
import static com.teltavan.TestSupport.ok;
import static com.teltavan.TestSupport.onEdt;
import static com.teltavan.TestSupport.option;
import static com.teltavan.TestSupport.passwords;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavan.MessageSink;
import com.teltavan.TestSupport;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertificateTypeRegistry;
import com.teltavan.user.UserRecord;
import com.teltavan.window.panels.ContentPanel;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issuing and renewing certificates from the window with a CA opened, and the refusals. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IssueTest {

    /**
     * Shared by all tests; the key stores and the CRL settings are written here.
     */
    static File data;
    static MainFrame frame;
    static MenuBar menu;
    static ContentPanel panel;
    /**
     * Null until the first openCa; it records which CA was opened last and decides how many
     * password prompts the next openCa answers.
     */
    static X509Certificate caCertificate;

    @BeforeAll
    static void startProgram() throws Exception {
        data = TestSupport.newDataFolder();
        // The URL base becomes the prefix of the CRL distribution point checked in test 2.
        Files.writeString(new File(data, "config.properties").toPath(),
                "crlEnabled=true\ncrlUrls=http://crl.example.test/ca\n");
        frame = TestSupport.start();
        menu = (MenuBar) frame.getJMenuBar();
        panel = frame.getContentPanel();
    }

    /** Opens a new CA key store; the first CA asks its password twice, a later one with the same password once. */
    static void openCa(String name, String... extensions) throws Exception {
        // Extra keytool arguments pass through, so callers can shape the CA's extensions, start
        // date and validity.
        File store = TestSupport.keytoolCa(data, name, "secret", extensions);
        if (caCertificate == null) {
            answering(() -> menu.openCaItem().doClick(), choose(store), passwords("secret"), passwords("secret"));
        } else {
            answering(() -> menu.openCaItem().doClick(), choose(store), passwords("secret"));
        }
        // Reads back the CA the program now holds, so later checks compare against what was
        // actually loaded.
        caCertificate = CaKeyManager.getInstance().loadCaCertificate(frame, new MessageSink(false)).getCertificate();
    }

    /**
     * Takes the last entry of the panel's certificate list; an empty list makes get throw.
     */
    static X509Certificate newest() {
        List<CaCertificate> shown = panel.getCaCertificates();
        return shown.get(shown.size() - 1).getCertificate();
    }

    /**
     * Returns the latest recorded message; an empty list makes get throw.
     */
    static String last() {
        return TestSupport.MESSAGES.get(TestSupport.MESSAGES.size() - 1);
    }

    @Test
    @Order(1)
    void withoutACaNoCertificateIsIssued() throws Exception {
        // Called straight on the actions, since the menu item is expected to be disabled; ok()
        // closes the error message.
        answering(() -> frame.getActions().newCertificate(), ok());
        assertTrue(last().contains("does not exist"));
        assertEquals(0, panel.getCaCertificates().size());
    }

    @Test
    @Order(2)
    void newCertificateIsSignedByTheCaWithTheTypesExtensions() throws Exception {
        openCa("IssuingCA", "bc:c=ca:true", "ku:c=keyCertSign,cRLSign");
        UserRecord user = panel.getUserModel().getUser(frame.getSelectedIndex());
        onEdt(() -> {
            panel.commonNameField().setText("Ann");
            panel.getDetailsForm().emailField().setText("ann@example.test");
            panel.getDetailsForm().organisationalUnitField().setText("Dev;Ops");
        });
        // The certificate type is not chosen here, so the defaults give the client extensions
        // checked below.
        onEdt(() -> menu.newCertificateItem().doClick());
        assertEquals(1, panel.accessTable().getRowCount());
        X509Certificate cert = newest();
        cert.verify(caCertificate.getPublicKey());
        // The organisational unit text Dev;Ops becomes two OU entries, shown as OU=Ops,OU=Dev in
        // BCStyle form, and the email is printed as E.
        assertEquals("CN=Ann,OU=Ops,OU=Dev,E=ann@example.test", new org.bouncycastle.asn1.x500.X500Name(
                org.bouncycastle.asn1.x500.style.BCStyle.INSTANCE, user.buildSubjectName().getRDNs()).toString());
        // The certificate subject must match the user's subject byte for byte, not just in printed
        // form.
        assertArrayEquals(user.buildSubjectName().getEncoded(), cert.getSubjectX500Principal().getEncoded());
        // 1.3.6.1.5.5.7.3.2 is the client authentication extended key usage.
        assertTrue(cert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.2"));
        // SAN type 1 is an rfc822Name, here from the email field.
        assertEquals(1, (int) cert.getSubjectAlternativeNames().iterator().next().get(0));
        // Key usage bits 0 and 2 are digitalSignature and keyEncipherment.
        assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[2]);
        // These OIDs are the authority key identifier, subject key identifier and certificate
        // policies extensions.
        assertNotNull(cert.getExtensionValue("2.5.29.35"));
        assertNotNull(cert.getExtensionValue("2.5.29.14"));
        assertNotNull(cert.getExtensionValue("2.5.29.32"));
        // The raw DER is read as ISO-8859-1 so each byte maps to one character and the ASCII URL,
        // the configured base followed by the CA name and .crl, can be found with contains.
        assertTrue(new String(cert.getExtensionValue("2.5.29.31"), "ISO-8859-1")
                .contains("http://crl.example.test/ca/IssuingCA.crl"));
        // 86400000 is milliseconds per day; a 365-day span divides to exactly 365.
        assertEquals(365, (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / 86400000L);
        assertTrue(panel.getCaCertificates().get(0).checkPassword("secret".toCharArray()));
        // A tolerance of 1 accepts 363 to 365, covering how the part-day left on a fresh
        // certificate is counted.
        assertEquals(364, user.getDaysUntilExpiry(), 1);
        assertEquals(0, user.getDaysSinceIssued());
    }

    @Test
    @Order(3)
    void renewKeepsTheSubjectAndPublicKey() throws Exception {
        X509Certificate old = newest();
        // Renew works on the selected access-table row, so row 0 is selected first.
        onEdt(() -> panel.accessTable().setRowSelectionInterval(0, 0));
        onEdt(() -> menu.renewItem().doClick());
        assertEquals(2, panel.accessTable().getRowCount());
        X509Certificate renewed = newest();
        assertEquals(old.getPublicKey(), renewed.getPublicKey());
        assertEquals(old.getSubjectX500Principal(), renewed.getSubjectX500Principal());
        // The renewed certificate must get a new serial number.
        assertTrue(!old.getSerialNumber().equals(renewed.getSerialNumber()));
    }

    @Test
    @Order(4)
    void theChosenTypeShapesTheNextCertificate() throws Exception {
        // The type picked in the dialog applies to certificates issued after it.
        answering(() -> menu.editCertItem().doClick(), option(CertificateTypeRegistry.getInstance().find("server")));
        onEdt(() -> panel.getDetailsForm().emailField().setText("www.example.test"));
        onEdt(() -> menu.newCertificateItem().doClick());
        X509Certificate cert = newest();
        assertTrue(cert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.1"));
        // Both names are SAN type 2, a dNSName: the host name from the email field first, then the
        // common name.
        assertEquals("[[2, www.example.test], [2, Ann]]", cert.getSubjectAlternativeNames().toString());
    }

    @Test
    @Order(5)
    void validityIsCutBackToTheCaExpiryWithAWarning() throws Exception {
        onEdt(() -> panel.getDetailsForm().organisationField().setText("Long"));
        // The validity field is found by its default text 365; 99999 days reaches far past the
        // CA's own expiry.
        onEdt(() -> TestSupport.find(panel.getDetailsForm(), javax.swing.JTextField.class).stream()
                .filter(f -> f.getText().equals("365")).findFirst().get().setText("99999"));
        answering(() -> menu.newCertificateItem().doClick(), ok());
        assertTrue(last().contains("valid after the CA certificate expires"));
        // The notAfter is cut to exactly the CA's notAfter, not merely earlier than asked.
        assertEquals(caCertificate.getNotAfter(), newest().getNotAfter());
    }

    @Test
    @Order(6)
    void aCaThatCannotSignIssuesNothing() throws Exception {
        String refused = "The CA certificate cannot be used to sign a user certificate.\n"
                + "Refer to the log file for details.";
        // This store lacks basic constraints marking it a CA; later opens answer one password
        // prompt because caCertificate is already set.
        openCa("PlainCert", "ku:c=keyCertSign");
        int before = panel.getCaCertificates().size();
        answering(() -> frame.getActions().newCertificate(), ok());
        assertEquals(refused, last());
        // Marked as a CA, but key usage allows only cRLSign.
        openCa("NoCertSign", "bc:c=ca:true", "ku:c=cRLSign");
        answering(() -> frame.getActions().newCertificate(), ok());
        assertEquals(refused, last());
        // Starts two years back with 30 days of validity, so it expired long ago.
        openCa("Expired", "bc:c=ca:true", "-startdate=-2y", "-validity=30");
        answering(() -> frame.getActions().newCertificate(), ok());
        assertEquals("The CA certificate has expired.", last());
        // None of the three refusals added a certificate.
        assertEquals(before, panel.getCaCertificates().size());
    }
}
