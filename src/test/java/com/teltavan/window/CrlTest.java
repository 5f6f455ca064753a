/*
 * Checks the CRL files written when certificates are revoked through the window. @Order runs the
 * tests in sequence on one program: CrlCA, then OtherCA, then NoCrlCA, which lacks cRLSign.
 * openCaAndIssue makes a keytool CA store with password "secret", opens it and issues a
 * certificate from the menu. revoke selects that certificate's row and answers the reason dialog,
 * and crl parses crl/<name>.crl from the data folder.
 */
package com.teltavan.window;

import static com.teltavan.TestSupport.answering;
import static com.teltavan.TestSupport.choose;
import static com.teltavan.TestSupport.onEdt;
import static com.teltavan.TestSupport.option;
import static com.teltavan.TestSupport.passwords;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavan.MessageSink;
import com.teltavan.TestSupport;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.util.AppLogger;
import com.teltavan.window.panels.ContentPanel;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Revoking certificates from the window and the CRL files that follow. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CrlTest {

    static File data;
    static MainFrame frame;
    static MenuBar menu;
    static ContentPanel panel;

    @BeforeAll
    static void startProgram() throws Exception {
        data = TestSupport.newDataFolder();
        frame = TestSupport.start();
        menu = (MenuBar) frame.getJMenuBar();
        panel = frame.getContentPanel();
        // Show Revoked is turned on once here for all the tests.
        onEdt(() -> menu.showRevokedItem().doClick());
    }

    /** Opens a CA (the first asks its password twice) and issues a certificate; returns it. */
    static CaCertificate openCaAndIssue(String name, int prompts, String... extensions) throws Exception {
        File store = TestSupport.keytoolCa(data, name, "secret", extensions);
        // Any value other than 2 answers exactly one password dialog.
        if (prompts == 2) {
            answering(() -> menu.openCaItem().doClick(), choose(store), passwords("secret"), passwords("secret"));
        } else {
            answering(() -> menu.openCaItem().doClick(), choose(store), passwords("secret"));
        }
        onEdt(() -> menu.newCertificateItem().doClick());
        // The newly issued certificate is taken as the last in the panel's list.
        return panel.getCaCertificates().get(panel.getCaCertificates().size() - 1);
    }

    static void revoke(CaCertificate cert, String reason) throws Exception {
        // Uses the list index as the table row. option picks the reason by its option text.
        int row = panel.getCaCertificates().indexOf(cert);
        onEdt(() -> panel.accessTable().setRowSelectionInterval(row, row));
        answering(() -> menu.revokeItem().doClick(), option(reason));
    }

    static X509CRLHolder crl(String caName) throws Exception {
        return new X509CRLHolder(Files.readAllBytes(new File(data, "crl/" + caName + ".crl").toPath()));
    }

    static X509Certificate currentCa() {
        // Loads the currently open CA's certificate, whose key verifies the CRL signature.
        return CaKeyManager.getInstance().loadCaCertificate(frame, new MessageSink(false)).getCertificate();
    }

    @Test
    @Order(1)
    void revokingWritesASignedCrlWithTheSerialAndReasonOnce() throws Exception {
        CaCertificate cert = openCaAndIssue("CrlCA", 2, "bc:c=ca:true", "ku:c=keyCertSign,cRLSign");
        revoke(cert, "keyCompromise");
        assertTrue(cert.isRevoked());
        // Once revoked, the user reports -1 days until expiry.
        assertEquals(-1, panel.getUserModel().getUser(frame.getSelectedIndex()).getDaysUntilExpiry());
        // Takes the first file listed under users/1/certificates as the record of this
        // certificate.
        File record = new File(data, "users/1/certificates").listFiles()[0];
        assertTrue(Files.readString(record.toPath()).contains("revoked"));
        X509CRLHolder crl = crl("CrlCA");
        // The CRL is signed by the CA and lists the serial with reason keyCompromise.
        assertTrue(crl.isSignatureValid(new JcaContentVerifierProviderBuilder().build(currentCa())));
        X509CRLEntryHolder entry = crl.getRevokedCertificate(cert.getCertificate().getSerialNumber());
        assertEquals(CRLReason.lookup(CRLReason.keyCompromise),
                CRLReason.getInstance(entry.getExtensions().getExtensionParsedValue(Extension.reasonCode)));
        byte[] before = crl.getEncoded();
        // Revoking it again with another reason leaves the CRL byte-for-byte unchanged and keeps
        // keyCompromise.
        revoke(cert, "superseded");
        assertArrayEquals(before, crl("CrlCA").getEncoded());
        assertEquals(CRLReason.lookup(CRLReason.keyCompromise),
                CRLReason.getInstance(crl("CrlCA").getRevokedCertificate(cert.getCertificate().getSerialNumber())
                        .getExtensions().getExtensionParsedValue(Extension.reasonCode)));
    }

    @Test
    @Order(2)
    void switchingCasWritesALastCrlAndEachCrlListsOnlyItsOwnCertificates() throws Exception {
        byte[] before = crl("CrlCA").getEncoded();
        CaCertificate other = openCaAndIssue("OtherCA", 1, "bc:c=ca:true", "ku:c=keyCertSign,cRLSign");
        // Opening OtherCA switches away from CrlCA, which rewrites CrlCA's CRL, so its bytes
        // differ.
        assertFalse(java.util.Arrays.equals(before, crl("CrlCA").getEncoded()));
        revoke(other, "superseded");
        // OtherCA's CRL lists only its own revoked certificate, and CrlCA's still lists just one.
        Collection<?> entries = crl("OtherCA").getRevokedCertificates();
        assertEquals(1, entries.size());
        BigInteger serial = ((X509CRLEntryHolder) entries.iterator().next()).getSerialNumber();
        assertEquals(other.getCertificate().getSerialNumber(), serial);
        assertEquals(1, crl("CrlCA").getRevokedCertificates().size());
    }

    @Test
    @Order(3)
    void aCaWithoutCrlSignWritesNoCrlAndTheLogSaysWhy() throws Exception {
        // Without cRLSign the certificate is still marked revoked.
        CaCertificate cert = openCaAndIssue("NoCrlCA", 1, "bc:c=ca:true", "ku:c=keyCertSign");
        revoke(cert, "unspecified");
        assertTrue(cert.isRevoked());
        // No CRL file is written; the log file states the reason instead.
        assertFalse(new File(data, "crl/NoCrlCA.crl").exists());
        assertTrue(Files.readString(AppLogger.getLogFile().toPath()).contains(
                "The CA (NoCrlCA) cannot issue a CRL because its certificate does not have the cRLSign key usage"));
    }
}
