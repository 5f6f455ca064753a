/*
 * Opens, switches and unlocks CAs through the real window and answers the password dialogs. @Order
 * runs the tests in sequence, each building on the state the previous one left: no CA, then
 * FirstCA open, then SecondCA added and FirstCA chosen again, then the password changed. Setup
 * makes two keytool CA stores (passwords secret1 and secret2) with ca:true, keyCertSign and
 * cRLSign, and starts the program on a fresh data folder. The window, its menu bar, the
 * CaKeyManager singleton and a MessageSink built with false are shared by every test.
 */
package com.teltavan.window;

import static com.teltavan.TestSupport.answering;
import static com.teltavan.TestSupport.choose;
import static com.teltavan.TestSupport.ok;
import static com.teltavan.TestSupport.onEdt;
import static com.teltavan.TestSupport.passwords;
import static com.teltavan.TestSupport.press;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavan.MessageSink;
import com.teltavan.TestSupport;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.ca.keys.KeyEncryptor;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.storage.Pkcs12Reader;
import com.teltavan.user.AppConfig;
import com.teltavan.user.CaAccessException;
import com.teltavan.user.repository.CaRepository;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Opening, switching and unlocking CAs, answering the password dialogs as a user would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CaTest {

    static File data;
    static MainFrame frame;
    static MenuBar menu;
    static File first;
    static File second;
    static CaKeyManager manager = CaKeyManager.getInstance();
    static MessageSink sink = new MessageSink(false);

    @BeforeAll
    static void startProgram() throws Exception {
        data = TestSupport.newDataFolder();
        first = TestSupport.keytoolCa(data, "FirstCA", "secret1", "bc:c=ca:true", "ku:c=keyCertSign,cRLSign");
        second = TestSupport.keytoolCa(data, "SecondCA", "secret2", "bc:c=ca:true", "ku:c=keyCertSign,cRLSign");
        frame = TestSupport.start();
        menu = (MenuBar) frame.getJMenuBar();
    }

    /**
     * Looks the menu up by its text on every call instead of keeping it, so the item list is read
     * as it is at the time.
     */
    static JMenu authority() {
        for (int i = 0; i < menu.getMenuCount(); i++) {
            if (menu.getMenu(i).getText().equals("Authority")) {
                return menu.getMenu(i);
            }
        }
        throw new AssertionError("no Authority menu");
    }

    static JMenuItem authorityItem(String text) {
        for (int i = 0; i < authority().getItemCount(); i++) {
            JMenuItem item = authority().getItem(i);
            // getItem returns null for separators. Matching by prefix finds items whose text
            // starts with the given words.
            if (item != null && item.getText().startsWith(text)) {
                return item;
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    @Order(1)
    void cancellingOpenCaLeavesEverythingAsItWas() throws Exception {
        // The chooser is answered with FirstCA's store and the next dialog with Cancel. No CA
        // name, no stored CA and a disabled New Certificate item then show that nothing changed.
        answering(() -> menu.openCaItem().doClick(), choose(first), press("Cancel"));
        assertNull(AppConfig.getInstance().getCaName());
        assertEquals(0, CaRepository.getInstance().getCaCertificates(true).size());
        assertFalse(menu.newCertificateItem().isEnabled());
    }

    @Test
    @Order(2)
    void openCaAsksAgainAfterAWrongPasswordAndStoresTheCa() throws Exception {
        // The expected order is chooser, password answered wrongly, an option pane whose message
        // is recorded, then the right password twice.
        answering(() -> menu.openCaItem().doClick(), choose(first), passwords("wrong"), ok(),
                passwords("secret1"), passwords("secret1"));
        assertTrue(TestSupport.MESSAGES.get(0).contains("password may be wrong"));
        assertEquals("FirstCA", AppConfig.getInstance().getCaName());
        assertTrue(menu.newCertificateItem().isEnabled());
        java.util.Properties stored = new java.util.Properties();
        // The CA is kept as XML properties in cas/1.xml under the data folder, holding its name
        // and a certificate entry.
        try (java.io.InputStream in = new java.io.FileInputStream(new File(data, "cas/1.xml"))) {
            stored.loadFromXML(in);
        }
        assertEquals("FirstCA", stored.getProperty("name"));
        assertNotNull(stored.getProperty("certificate"));
    }

    @Test
    @Order(3)
    void aSecondCaIsListedAndTheMenuSwitchesBetweenThem() throws Exception {
        // Opening SecondCA also asks the password twice. Switching back through FirstCA's
        // Authority item asks only once.
        answering(() -> menu.openCaItem().doClick(), choose(second), passwords("secret2"), passwords("secret2"));
        assertEquals("SecondCA", AppConfig.getInstance().getCaName());
        assertTrue(frame.getTitle().endsWith("SecondCA"));
        assertTrue(authorityItem("SecondCA").isSelected());
        answering(() -> authorityItem("FirstCA").doClick(), passwords("secret1"));
        assertEquals("FirstCA", AppConfig.getInstance().getCaName());
        assertTrue(frame.getTitle().endsWith("FirstCA"));
        // Leaving SecondCA has left a CRL file for it under crl/.
        assertTrue(new File(data, "crl/SecondCA.crl").isFile());
    }

    @Test
    @Order(4)
    void theCallsACallerMakesWorkWithAWindowAndHeadless() throws Exception {
        // A one-element array lets the lambda, which runs on the Swing thread, pass its result
        // back.
        String[] sealed = new String[1];
        answering(() -> sealed[0] = manager.encryptWithCaPassword(frame, sink, "code".toCharArray()),
                passwords("secret1"));
        // These calls are made outside answering, so they depend on no dialog opening now that the
        // password was given once.
        assertArrayEquals("code".toCharArray(), manager.decryptWithCaPassword(frame, sink, sealed[0]));
        // Decrypting with the wrong password throws CaAccessException instead of returning data.
        assertThrows(CaAccessException.class, () -> new KeyEncryptor().decrypt("wrong".toCharArray(), sealed[0]));
        CaCertificate ca = manager.loadCaCertificate(frame, sink);
        assertTrue(manager.loadKeyStore(frame, sink, ca).isValid());
        assertTrue(manager.hasCaCertificate());
        assertEquals("FirstCA", manager.getCaDisplayName(frame, sink, false));
        assertFalse(manager.isCaInUse());

        // SecondCA's key and certificate are read straight from its keytool store. They are then
        // exported and stored under FirstCA's password, so the export opens with secret1.
        KeyStore other = new Pkcs12Reader().load(java.nio.file.Files.readAllBytes(second.toPath()), "secret2".toCharArray());
        PrivateKey key = (PrivateKey) other.getKey("SecondCA", "secret2".toCharArray());
        X509Certificate[] chain = { (X509Certificate) other.getCertificate("SecondCA") };
        byte[] exported = manager.exportPkcs12(frame, sink, chain, key);
        assertNotNull(new Pkcs12Reader().load(exported, "secret1".toCharArray()));
        CaCertificate holder = new CaCertificate(chain[0]);
        assertTrue(manager.storeKeyInCa(frame, sink, holder, chain, key));
        assertTrue(holder.checkPassword("secret1".toCharArray()));
        assertTrue(frame.getContentPanel().getUserModel().getUser(0).importCertificateWithKey(frame, sink, chain[0], null, key));

        // After the state is cleared, the headless MessageSink supplies the CA name and password,
        // so no window is passed.
        manager.clearCaState();
        MessageSink headless = new MessageSink("FirstCA", "secret1".toCharArray());
        String headlessSealed = manager.encryptWithCaPassword(null, headless, "x".toCharArray());
        assertArrayEquals("x".toCharArray(), manager.decryptWithCaPassword(headless, headlessSealed));
        assertTrue(manager.generateCrlFile(null, headless));
        manager.clearCaState();
        // A wrong headless password makes the call return null rather than prompt.
        assertNull(manager.encryptWithCaPassword(null, new MessageSink("FirstCA", "bad".toCharArray()),
                "x".toCharArray()));
        manager.clearCaState();
    }

    @Test
    @Order(5)
    void changingThePasswordReprotectsTheCaAndForgettingAsksAgain() throws Exception {
        // Called with no answers, so it must open no modal dialog, or onEdt would wait for ever.
        answering(() -> menu.resetItem().doClick());
        // The change dialog has three password fields: current, new and confirm. The wrong current
        // password brings an option pane, the second try succeeds, and its closing pane's message
        // is the last recorded.
        answering(() -> authorityItem("Change CA Password").doClick(),
                passwords("wrong", "new1", "new1"), ok(), passwords("secret1", "new1", "new1"), ok());
        assertEquals("The password has been updated.", last(TestSupport.MESSAGES));
        byte[] store = CaRepository.getInstance().find("FirstCA").getPkcs12Data();
        // The stored PKCS#12 now fails to load with secret1 (IOException) and loads with new1. The
        // key stored for user 0 is re-protected the same way.
        assertThrows(IOException.class, () -> new Pkcs12Reader().load(store, "secret1".toCharArray()));
        assertNotNull(new Pkcs12Reader().load(store, "new1".toCharArray()));
        CaCertificate userKey = frame.getContentPanel().getUserModel().getUser(0).reloadCertificates().get(0);
        assertFalse(userKey.checkPassword("secret1".toCharArray()));
        assertTrue(userKey.checkPassword("new1".toCharArray()));
        answering(() -> menu.resetItem().doClick());
        // After reset the manager asks for the password again, and new1 unlocks it.
        answering(() -> manager.encryptWithCaPassword(frame, sink, "c".toCharArray()), passwords("new1"));
    }

    static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
