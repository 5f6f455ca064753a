package com.teltavan.ca.keys;

import com.teltavan.MessageSink;
import com.teltavan.ca.CertificateMode;
import com.teltavan.ca.LoadedKeyStore;
import com.teltavan.crypto.provider.HardwareProvider;
import com.teltavan.crypto.SignatureAlgorithmNames;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertExtension;
import com.teltavan.issuance.CertificateIssuer;
import com.teltavan.issuance.CertificateList;
import com.teltavan.issuance.CrlGenerator;
import com.teltavan.util.AppLogger;
import com.teltavan.storage.CrlNaming;
import com.teltavan.storage.CrlWriter;
import com.teltavan.storage.Pkcs12Reader;
import com.teltavan.user.AppConfig;
import com.teltavan.user.CaAccessException;
import com.teltavan.user.ProfileRegistry;
import com.teltavan.user.UserRecord;
import com.teltavan.user.repository.CaRepository;
import com.teltavan.window.MainFrame;
import com.teltavan.window.Messages;
import com.teltavan.window.WaitDialog;
import com.teltavan.window.dialogs.NewPasswordDialog;
import com.teltavan.window.dialogs.PasswordDialog;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLHolder;

/**
 * Manages the CA certificate and its private key.
 * <p>
 * The keys are loaded either from the CA's PKCS#12 key store or, in hardware device mode, from
 * the hardware device.
 */
public class CaKeyManager {
    /** Singleton instance */
    private static volatile CaKeyManager instance;

    /** Delay in milliseconds before prompting again after an incorrect password. */
    public static final long PASSWORD_RETRY_DELAY_MS = 250;

    /** Last certificate serial number used to generate a serial number guaranteed to be unique. */
    private long lastSerial = 0;

    /** Cache for user-entered passwords. */
    private CaPasswordCache passwordCache;

    /** Encrypts and decrypts values using the CA password. */
    private KeyEncryptor encryptor;

    /** Cached reference to the CA certificate (including private key). */
    private CaCertificate caCertificate = null;

    /** Cached reference to the CA name. */
    private String caName = null;

    /** Securely-wrapped CA private key. */
    private GuardedKey guardedKey;

    /**
     * Allow only one instance of this class.
     */
    private CaKeyManager() {
        passwordCache = new CaPasswordCache();
        encryptor = new KeyEncryptor();
    }

    /** Returns the singleton instance of this class */
    public static CaKeyManager getInstance() {
        // The unsynchronized test avoids taking the lock once the instance exists. The field is
        // volatile so another thread never sees a partly constructed instance.
        if (instance == null) {
            synchronized (CaKeyManager.class) {
                // This is tested again inside the lock because another thread may have created the
                // instance between the first test and acquiring the lock.
                if (instance == null) {
                    instance = new CaKeyManager();
                }
            }
        }
        return instance;
    }

    /** Returns true if a certificate can be loaded for the current CA nickname, false otherwise */
    public boolean hasCaCertificate() {
        // True only when a certificate is found for the current CA name; the private key is not
        // loaded by this lookup itself.
        return (loadCaCertificate(null, new MessageSink(true)) != null);
    }

    /** Returns the name of the current CA */
    public String getCaName() {
        return caName;
    }

    /**
     * Clears the password cache.
     */
    public void clearPasswordCache() {
        if (passwordCache != null) {
            passwordCache.clear();
        }
    }

    /**
     * Encrypts the specified code using the CA password.
     * 
     * @param window the parent window that will receive the password prompt
     * @param sink the destination for any error messages
     * @param code the code to be encrypted
     */
    public String encryptWithCaPassword(Window window, MessageSink sink, char[] code) {
        // A null password means the keys could not be loaded or the prompt was cancelled; nothing
        // is encrypted.
        char[] caPassword = requestPassword(window, sink);
        if (caPassword == null) { return null; }

        /* encrypt the code */
        return encryptor.encrypt(caPassword, code);
    }

    /**
     * Decrypts the given value using the CA password.
     * 
     * @param sink the destination for any error messages
     * @param value the value to decrypt
     * @return the decrypted value, or null if the password could not be determined
     */
    public char[] decryptWithCaPassword(MessageSink sink, String value) throws CaAccessException {
        return decryptWithCaPassword(null, sink, value);
    }

    /**
     * Decrypts the given value using the CA password.
     * 
     * @param window the parent window that will receive the password prompt
     * @param sink the destination for any error messages and status messages
     * @param value the value to decrypt
     * @return the decrypted value, or null if the password could not be determined
     */
    public char[] decryptWithCaPassword(Window window, MessageSink sink, String value)
                                                                          throws CaAccessException {
        char[] cachePassword = requestPassword(window, sink);
        // Decryption uses the password checked against the loaded CA key, and gives null if none
        // was obtained.
        if (cachePassword == null) { return null; }

        return encryptor.decrypt(cachePassword, value);
    }

    /**
     * Load the PKCS#12 data of the given CA certificate. The current CA password is tried first.
     * If it does not open the key store, the user is prompted for the correct password and the CA
     * certificate database record is updated with the new password.
     * 
     * @param window the parent window that will receive the password prompt
     * @param sink the destination for any error messages and status messages
     * @param caCertificate the CA certificate whose key store is to be loaded
     */
    public LoadedKeyStore loadKeyStore(Window window, MessageSink sink,
                                                            CaCertificate caCertificate) {
        if (caCertificate == null) {
            return null;
        }

        /* the CA's PKCS#12 data */
        byte pkcs12Data[] = caCertificate.getPkcs12Data();
        if (pkcs12Data == null) {
            return null;
        }

        /* try the current password first (saves dialog if password hasn't changed) */
        char[] caPassword = requestPassword(window, sink);
        if (caPassword == null) { return null; }

        // The current password is tried first, so no dialog appears when it still opens the key
        // store. Only one further attempt is offered.
        LoadedKeyStore keyStore = null;
        Pkcs12Reader pkcs12Reader = new Pkcs12Reader();

        try {
            KeyStore loadedKeyStore = pkcs12Reader.load(pkcs12Data, caPassword);
            keyStore = new LoadedKeyStore(loadedKeyStore, caPassword);
        } catch (IOException ignore) {
            // try to update the password for the CA
            String prompt = "The CA password is invalid for " + caCertificate.getName() + ".";
            String message = "Please enter the correct password.";
            PasswordDialog passwordDialog;
            if (window instanceof Frame) {
                passwordDialog = new PasswordDialog((Frame) window, prompt, message);
            } else if (window instanceof Dialog) {
                passwordDialog = new PasswordDialog((Dialog) window, prompt, message);
            } else { // i.e., window == null
                passwordDialog = new PasswordDialog(MainFrame.getActiveFrame(), prompt, message);
            }
            passwordDialog.setVisible(true);
            char[] newCaPassword = passwordDialog.getPassword();

            // password may have been canceled
            if (newCaPassword == null) { return null; }

            // see if now able to open keystore
            try {
                // If the second password also fails, null is returned without prompting again.
                KeyStore refreshedKeyStore = pkcs12Reader.load(pkcs12Data, newCaPassword);
                keyStore = new LoadedKeyStore(refreshedKeyStore, newCaPassword);
            } catch (IOException ex) {
                return null;
            }

            // need to update the CA database entry with the password for the PKCS#12 file
            if (keyStore.isValid()) {
                // The stored password is changed, and the record saved, only when the new password
                // opened the key store and updatePassword reports a change.
                if (caCertificate.updatePassword(newCaPassword, caPassword)) {
                    CaRepository.getInstance().update(caCertificate);
                }
            }
        }

        // keyStore is non-null on every path that reaches this line.
        return (keyStore.isValid() ? keyStore : null);
    }

    /**
     * Exports the given CA certificate and the corresponding private key to a PKCS#12 file.
     *
     * @param window the parent window that will receive the password prompt
     * @param sink the destination for any error messages and status messages
     * @param chain the certificate chain for the PKCS#12 file
     * @param k the private key for the certificate at the head of the chain
     * @return the key store file contents, or null if the file cannot be written
     */
    public byte[] exportPkcs12(Window window, MessageSink sink, X509Certificate chain[],
                                                                                   PrivateKey k) {
        char[] cachePassword = requestPassword(window, sink);
        if (cachePassword == null) { return null; }

        /* create the PKCS#12 key store in memory */
        try {
            /* store using the certificate's alias */
            CaCertificate certWrapper = new CaCertificate(chain[0]);
            // This local name hides the field of the same name; the cached CA name is not changed.
            String caName = certWrapper.getAlias(AppConfig.getInstance().getAliasStyle());

            /* write the ca certificate and private key to the key store */
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            // load(null) initializes an empty key store; entries cannot be set before a key store
            // is loaded.
            keyStore.load(null);
            // The same password protects both the key entry and the whole store, and it is the
            // password that unlocks the loaded CA key.
            keyStore.setKeyEntry(caName, k, cachePassword, chain);

            ByteArrayOutputStream keyStoreOut = new ByteArrayOutputStream();
            keyStore.store(keyStoreOut, cachePassword);
            keyStoreOut.flush();
            keyStoreOut.close();
            return keyStoreOut.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.getLogger().severe("Unexpected error writing a PKCS#12 identity file");
            return null;
        }
    }

    /**
     * Stores the given private key in the CA identified.
     * 
     * @param window the parent window that will receive the password prompt
     * @param sink the destination for any error messages and status messages
     * @param caCertificate the CA certificate to receive the certificate
     * @param chain the certificate chain for the PKCS#12 file
     * @param k the private key for the certificate at the head of the chain
     */
    public boolean storeKeyInCa(Window window, MessageSink sink, CaCertificate caCertificate,
                                                      X509Certificate chain[], PrivateKey k) {
        char[] cachePassword = requestPassword(window, sink);
        if (cachePassword == null) { return false; }

        // The key is stored under the password that unlocks the current CA key.
        return caCertificate.storeKey(k, chain, cachePassword);
    }

    /**
     * Clears all state information currently kept for this CA.
     */
    public void clearCaState() {
        // Every cached piece of CA state is reset, so the next access reloads the certificate, the
        // name and the key.
        caCertificate = null;
        caName = null;
        passwordCache.setCaName(null);

        if (guardedKey != null) {
            guardedKey.wipe();
            guardedKey = null;
            // Garbage collection is requested only after the last references held here to the key
            // and password are dropped.
            System.gc();
        }
    }

    /**
     * Loads the CA keys for the current CA.
     * 
     * @param window the parent window that will receive the password prompt
     * @param sink the destination for any error messages
     */
    private boolean ensureKeysLoaded(Window window, MessageSink sink) {
        /* already loaded */
        if (guardedKey != null) { return true; }

        /* a headless sink's password reaches the loaders below through the password cache */

        /* load the CA certificate (with or without key based on the CA certificate mode) */
        caCertificate = loadCaCertificate(window, sink);
        // Both modes require PKCS#12 data on the record; without it the keys are reported as
        // missing.
        if ((caCertificate != null) && (caCertificate.getPkcs12Data() != null)) {
            try {
                // The branch follows the mode stored on the certificate record, while
                // loadCaCertificate uses the mode from the configuration.
                if (CertificateMode.HARDWARE_DEVICE.equals(caCertificate.getMode())) {
                    /* a hardware device */
                    guardedKey = loadHardwareKeys(window, sink);
                } else {
                    guardedKey = loadPkcs12Keys(window, sink);
                }
            } catch (Exception e) {
                AppLogger.getLogger().severe("Unexpected error trying to load the CA keys");
                if (sink.isHeadless()) {
                    sink.println("ERROR: Unexpected error trying to load the CA keys.");
                }
                e.printStackTrace();
                // Any failure leaves no key loaded, so the next call tries again from the start.
                guardedKey = null;
            }

            return (guardedKey != null);
        } else {
            /* the CA was not loaded or there is no required key store */
            Messages.show(sink, window,
                "Unable to access the CA keys.\nThe CA key store does not exist.", null,
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Returns the private key of the CA certificate loaded from its PKCS#12 data.
     * 
     * @param window the parent window that will receive the password prompt
     * @param sink the destination for status and error messages
     */
    private GuardedKey loadPkcs12Keys(Window window, MessageSink sink) throws Exception {
        /* load the key store data into a Key Store object */
        KeyStore keyStore = null;
        char[] keyStorePassword = null;

        while (keyStore == null) {
            WaitDialog waitDialog = null;
            try {
                // prompt the user for the password
                clearPasswordCache();
                keyStorePassword = passwordCache.getPassword(window, sink);
                if (keyStorePassword != null) {

                    // display a "please wait..." dialog; if running headless, no dialog is displayed
                    if (! sink.isHeadless()) {
                        MainFrame.getActiveFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        String msg = "Please wait while the CA keys are loaded.";
                        if (window instanceof Frame) {
                            waitDialog = new WaitDialog((Frame) window, msg);
                        } else if (window instanceof Dialog) {
                            waitDialog = new WaitDialog((Dialog) window, msg);
                        } else { // window == null
                            waitDialog = new WaitDialog(MainFrame.getActiveFrame(), msg);
                        }
                        waitDialog.setVisible(true);
                    }

                    InputStream caStream = new ByteArrayInputStream(caCertificate.getPkcs12Data());
                    keyStore = KeyStore.getInstance("PKCS12", "BC");
                    keyStore.load(caStream, keyStorePassword);
                    caStream.close();

                    // remove the "please wait" dialog 
                    if (! sink.isHeadless()) {
                        waitDialog.dispose();
                        MainFrame.getActiveFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                } else {
                    // user cancelled - don't continue trying
                    return null;
                }
            } catch (Exception e) {
                keyStore = null;
                clearPasswordCache();
                if (! sink.isHeadless()) {
                    if (waitDialog != null) {
                        waitDialog.dispose();
                    }
                    MainFrame.getActiveFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                Messages.show(sink, window,
                    "Unable to access the CA keys.\nThe password may be wrong.",null,
                    JOptionPane.ERROR_MESSAGE);
                // Headless runs stop after the first failure instead of looping back for another
                // password that no one can type.
                if (sink.isHeadless()) {
                    return null;
                }
            }
        }

        // The password array is handed to the GuardedKey and kept there. It is wiped only when the
        // key store holds no usable entry.
        LoadedKeyStore caKeyStore = new LoadedKeyStore(keyStore, keyStorePassword);
        if (! caKeyStore.isValid()) {
            AppLogger.wipe(keyStorePassword);
            AppLogger.getLogger().warning("Unable to load the CA keys");
            return null;
        }

        // Records that hold only PKCS#12 data get their certificate filled in from the key store
        // here, and getCaCertificateOrLoad relies on this.
        if (caCertificate.getCertificate() == null) {
            caCertificate.setCertificate(caKeyStore.getCertificate());
        }

        return new GuardedKey(caKeyStore.getPrivateKey(), keyStorePassword);
    }

    /**
     * Returns the certificate and private key for the CA from a hardware device.
     * 
     * @param window the parent window that will receive the password prompt
     * @param sink the destination for status and error messages
     */
    private GuardedKey loadHardwareKeys(Window window, MessageSink sink) throws Exception {
        /* prompt the user for the hardware device password and get the certificate and private key */
        CaCertificate certWithKey = null;
        char[] hwdPassword = null;
        while (certWithKey == null) {
            WaitDialog waitDialog = null;
            try {
                // prompt the user for the password
                clearPasswordCache();
                // As in the PKCS#12 loader, clearing first means each pass prompts for a fresh
                // device password.
                hwdPassword = passwordCache.getPassword(window, sink);
                if (hwdPassword != null) {

                    // display a "please wait..." dialog; if running headless, no dialog is displayed
                    if (! sink.isHeadless()) {
                        MainFrame.getActiveFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        String msg = "Please wait while the CA keys are loaded.";
                        if (window instanceof Frame) {
                            waitDialog = new WaitDialog((Frame) window, msg);
                        } else if (window instanceof Dialog) {
                            waitDialog = new WaitDialog((Dialog) window, msg);
                        } else { // i.e., window==null
                            waitDialog = new WaitDialog(MainFrame.getActiveFrame(), msg);
                        }
                        waitDialog.setVisible(true);
                    }

                    // This replaces the cached CA certificate with the one read from the device,
                    // so the returned key and the cached certificate come from the same load.
                    caCertificate = HardwareProvider.getInstance()
                            .loadCaCertificate(AppConfig.getInstance().getCaName(), hwdPassword);
                    // A device that returns a certificate without a private key is treated like a
                    // wrong password. Outside headless mode this leads to another prompt.
                    if ((caCertificate == null) || (caCertificate.getPrivateKey() == null)) {
                        throw new Exception("CA certificate or private key is null.");
                    }
                    certWithKey = caCertificate;

                    // remove the "please wait" dialog 
                    if (! sink.isHeadless()) {
                        waitDialog.dispose();
                        MainFrame.getActiveFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                } else {
                    // user cancelled - don't continue trying
                    return null;
                }
            } catch (Exception e) {
                certWithKey = null;
                clearPasswordCache();
                if (! sink.isHeadless()) {
                    if (waitDialog != null) {
                        waitDialog.dispose();
                    }
                    MainFrame.getActiveFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                Messages.show(sink, window,
                    "Unable to access the hardware device.\nThe password may be wrong.",null,
                    JOptionPane.ERROR_MESSAGE);
                if (sink.isHeadless()) {
                    return null;
                }
            }
        }

        /* use the hardware-loaded certificate for the CA */
        return new GuardedKey(caCertificate.getPrivateKey(), hwdPassword);
    }

    /**
     * Shows the details of a certificate in a dialog over the window; a headless caller gets them
     * printed to the sink instead.
     *
     * @param window the parent window of the dialog
     * @param sink the destination for the details when headless
     * @param certificate the certificate to show
     */
    public void showDetails(Window window, MessageSink sink, CaCertificate certificate) {
        String details = certificate.getCertificate().toString();
        if (sink.isHeadless()) {
            sink.println(details);
            return;
        }
        JTextArea text = new JTextArea(details, 25, 80);
        text.setEditable(false);
        JOptionPane.showMessageDialog(window, new JScrollPane(text), certificate.getName(),
                JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Indicates that the CA private key has been loaded and stored in volatile memory.
     */
    public boolean isKeysLoaded() {
        return guardedKey != null;
    }

    /**
     * Updates the password used to access the CA's PKCS#12 file.
     * 
     * @param window the dialog to receive any messages
     */
    public void updatePassword(Frame window, MessageSink sink) {
        // Hardware device CAs are left alone here; only PKCS#12-backed CAs have their password
        // changed.
        CaCertificate caCertificate = getCaCertificateOrLoad(window, sink, true);
        if (caCertificate.getMode().equals(CertificateMode.HARDWARE_DEVICE)) {
            return;
        }

        char[] oldPassword = null;
        char[] newPassword = null;
        boolean gotPassword = false;
        // This loops until the old password is accepted or the dialog is cancelled. Cancelling
        // leaves every password unchanged.
        while (! gotPassword) {
            NewPasswordDialog newPasswordDialog = new NewPasswordDialog(window);
            newPasswordDialog.setVisible(true);
            if (! newPasswordDialog.isConfirmed()) {
                return;
            }
            oldPassword = newPasswordDialog.getOldPassword();
            newPassword = newPasswordDialog.getNewPassword();

            if (! caCertificate.checkPassword(oldPassword)) {
                Messages.show(sink, window,
                    "Unable to access the CA keys.\nThe password may be wrong.", null,
                    JOptionPane.ERROR_MESSAGE);
            } else {
                gotPassword = true;
            }
        }

        // change the password used to encrypt CA credentials
        encryptor.changePassword(oldPassword, newPassword, caCertificate);

        // keep the loaded private key usable with the new password
        if (guardedKey != null) {
            // The in-memory key stays usable under the new password. If the old password does not
            // match the held one, the held password stays as it was.
            guardedKey.changePassword(oldPassword, newPassword);
        }

        // Clearing the cache makes the next request prompt for the new password instead of
        // returning the old one.
        clearPasswordCache();
        Messages.showInfo(sink, window,"The password has been updated.");
    }

    /**
     * Returns the CA certificate or null if the certificate does not exist. This method does not
     * load the CA key store. If the certificate is found in the cache, the cached certificate is
     * returned.
     * 
     * @param window the dialog to receive any messages
     */
    public CaCertificate loadCaCertificate(Window window, MessageSink sink) {
        /* use the cached certificate, if available */
        if (caCertificate != null) {
            // Once cached, the certificate is returned without reading the configuration again. A
            // different CA name takes effect only after clearCaState() clears the cache.
            return caCertificate;
        }

        // first see if specified on the command-line (headless mode)
        if (sink.isHeadless() && (sink.getCaName() != null)) {
            // In headless mode a CA name given on the sink overrides the configured one.
            caName = sink.getCaName();
        } else {
            caName = AppConfig.getInstance().getCaName();
        }
        if (caName == null) { return null; }

        /* need to load the CA certificate - determine the certificate type and source */
        CertificateMode caMode = AppConfig.getInstance().getCaMode();

        /* if using a hardware device, this is the only place that the CA certificate is retrieved */
        if (CertificateMode.HARDWARE_DEVICE.equals(caMode)) {
            /* load the CA certificate and private key from the hardware device */
            char[] hwdPassword = passwordCache.getPassword(window, sink);
            // In hardware mode the certificate itself sits behind the device password, so even a
            // lookup that does not need the key can prompt.
            if (hwdPassword == null) { return null; }

            try {
                caCertificate = HardwareProvider.getInstance()
                        .loadCaCertificate(caName, hwdPassword);
            } catch (Exception e) {
                e.printStackTrace();
                caCertificate = null;
                AppLogger.getLogger().warning("Unable to load CA certificate from hardware device.");
            }
        } else {
            // PKCS#12 CA certificate is stored in database
            caCertificate = CaRepository.getInstance().find(caName);
        }

        return caCertificate;
    }

    /**
     * Returns the CA certificate for the loaded CA. If the CA has not been loaded, this method
     * attempts to load the CA certificate into memory.
     * <p>
     * The private key is loaded only if the parameter is true.
     * 
     * @param window the dialog to receive any messages
     * @param sink the destination for status and error messages
     * @param loadKey if true, load the signing key
     * @return the certificate of the loaded CA, or null if the CA has not been loaded
     */
    public CaCertificate getCaCertificateOrLoad(Window window, MessageSink sink, boolean loadKey) {
        // The key is loaded only when the record has no X.509 certificate yet. Loading the PKCS#12
        // keys is what fills that certificate in, so a record that already has its certificate is
        // returned without touching the key.
        caCertificate = loadCaCertificate(window, sink);
        if ((caCertificate != null) && (caCertificate.getCertificate() == null) && loadKey) {
            ensureKeysLoaded(window, sink);
        }

        /* return the certificate for the loaded CA */
        return caCertificate;
    }

    /**
     * Returns the name of the CA certificate.
     * 
     * @param parentWindow the dialog to receive any messages
     */
    public String getCaDisplayName(Window parentWindow, MessageSink sink, boolean loadKey) {
        CaCertificate certWrapper = getCaCertificateOrLoad(parentWindow, sink, loadKey);
        if (certWrapper == null) { return null; }

        return certWrapper.getName();
    }

    /**
     * Returns the private key for the CA certificate (after loading it if necessary).
     * 
     * @param parentWindow the dialog to receive any messages
     */
    private PrivateKey loadPrivateKey(Window parentWindow, MessageSink sink) {
        char[] caPassword = requestPassword(parentWindow, sink);
        if (caPassword == null) { return null; }

        // unlock returns the key only when the password equals the one held by the guarded key.
        PrivateKey caPrivateKey = guardedKey.unlock(caPassword);

        /* wipe the password copy */
        AppLogger.wipe(caPassword);

        if (caPrivateKey == null) {
            AppLogger.getLogger().severe("Unexpected error trying to access the CA private key");
            return null;
        }

        /* verify the certificate has not expired (checks for expiration and "not before") */
        try {
            // Validity is checked after the key is unlocked. An expired or not-yet-valid CA
            // certificate gives null even with the correct password.
            CaCertificate caCertificate = loadCaCertificate(parentWindow, sink);
            if (caCertificate == null) { return null; }

            caCertificate.getCertificate().checkValidity();
        } catch (CertificateExpiredException e) {
            AppLogger.getLogger().severe("The CA certificate has expired");
            Messages.show(sink, parentWindow,"The CA certificate has expired.", null,
                    JOptionPane.ERROR_MESSAGE);
            return null;
        } catch (CertificateNotYetValidException e) {
            AppLogger.getLogger().severe("The CA certificate is not yet valid");
            Messages.show(sink, parentWindow,"The CA certificate is not yet valid.", null,
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }

        return caPrivateKey;
    }

    /**
     * Issues a certificate signed by the CA.
     * 
     * @param window the dialog to receive any messages
     * @param sink the destination for any error messages
     * @param user the user account for which the certificate was requested
     * @param subject the subject DN to use in the certificate
     * @param subjectKey the subject's public key
     * @param extensions the extensions to include in the certificate
     */
    public X509Certificate issueUserCertificate(Window window, MessageSink sink, UserRecord user,
                              X500Name subject, PublicKey subjectKey, Vector<CertExtension> extensions) {
        CaCertificate caCertificate = loadCaCertificate(window, sink);
        PrivateKey caPrivateKey = loadPrivateKey(window, sink);
        // Both are loaded before either is checked, so the password prompt can appear even when no
        // CA certificate exists.
        if ((caPrivateKey == null) || (caCertificate == null)) { return null; }

        /* determine if the CA signing certificate is valid (e.g., not expired) */
        if (! isUsableForSigning(caCertificate)) {
            String errorMessage =
                    "The CA certificate cannot be used to sign a user certificate.\n" +
                    "Refer to the log file for details.";
            Messages.show(sink, window, errorMessage,null, JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // For example, a validity of 30 days adds 30 × 86,400,000 = 2,592,000,000 ms to the start
        // time.
        Date startTime = new Date(System.currentTimeMillis());
        /* validity is given in days (86,400,000 ms per day) */
        Date endTime = new Date(startTime.getTime() +
                (long) (user.getCertificateValidityDays() * 8.64E07F));

        /* caution the user if the requested end time expands beyond the CA certificate end time */
        if (endTime.after(caCertificate.getNotAfter())) {
            // The end time is cut back to the CA's notAfter and the user is told, rather than
            // refusing the request.
            endTime = caCertificate.getNotAfter();
            DateFormat dateFormatter =
                                  DateFormat.getDateInstance(DateFormat.MEDIUM, AppConfig.getInstance().getLocale());
            Messages.show(sink, window,
                "You cannot issue a certificate that is valid " + "after the CA certificate " +
                "expires.\nThe expiry date of this certificate will be set to " +
                dateFormatter.format(endTime) + ".",
                null,
                JOptionPane.WARNING_MESSAGE);
        }

        // The issuer key and issuer name both come from the CA certificate, so the issued
        // certificate chains to it.
        PublicKey issuerKey = caCertificate.getCertificate().getPublicKey();

        // the issuer name is the CA's subject name
        X500Name issuerSubject = caCertificate.getSubjectName();

        /* use a timestamp value for the certificate's serial number, never repeating the last one */
        long serial = System.currentTimeMillis();
        // Serial numbers come from the clock but must rise strictly. If two certificates are
        // issued in the same millisecond, say at 1000, the second gets 1001, and a third issued
        // while the clock still reads 1001 gets 1002. lastSerial lives only in this instance and
        // starts at 0, so the rule covers only certificates issued by this instance.
        if (serial <= lastSerial) {
            serial = lastSerial + 1;
        }
        lastSerial = serial;
        BigInteger serialNumber = BigInteger.valueOf(serial);

        // The signature algorithm comes from the user's profile, not from the CA.
        SignatureAlgorithmNames alg = user.getCertificateType().getSignatureAlgorithm();

        return new CertificateIssuer(caCertificate.getMode()).issueCertificate(issuerKey, caPrivateKey, issuerSubject, user, subject,
                                                     subjectKey, startTime, endTime, serialNumber, 
                                                     alg, extensions);
    }

    /**
     * Certificates are only permitted to be used for signing if they are within their validity
     * period, have the keyCertSign key usage and are marked as CA certificates. Problems are
     * written to the application log.
     * 
     * @param certificate The certificate to be used to sign other certificates
     * @return true if the certificate can be used for signing, false otherwise
     */
    private boolean isUsableForSigning(CaCertificate certificate) {
        if (certificate == null) { return false; }

        /* flag becomes false if the certificate is found to be invalid */
        boolean isUsable = true;

        /* verify that the certificate is within its valid date range */
        try {
            // All three checks run even after one has failed, so the log lists every reason the
            // certificate is unusable, not just the first.
            certificate.getCertificate().checkValidity();
        } catch (CertificateExpiredException e2) {
            AppLogger.getLogger().severe("The CA certificate has expired");
            isUsable = false;
        } catch (CertificateNotYetValidException e1) {
            AppLogger.getLogger().severe("The CA certificate is not yet valid");
            isUsable = false;
        }

        /* verify that the keyUsage includes keyCertSign */
        boolean[] keyUsage = certificate.getCertificate().getKeyUsage();
        // Index 5 of the key usage array is keyCertSign. A null array, or one with six or fewer
        // entries, does not fail this check, so only an explicit false bit rejects the
        // certificate.
        if ((keyUsage != null) && (keyUsage.length > 5)) {
            if (! keyUsage[5]) {
                AppLogger.getLogger().severe("The CA certificate does not have the " +
                    "keyCertSign key usage bit set");
                isUsable = false;
            }
        }

        /* basicConstraints identifies the certificate as a CA certificate */
        if (certificate.getCertificate().getBasicConstraints() == -1) {
            // getBasicConstraints returns -1 when the certificate is not a CA certificate.
            AppLogger.getLogger().severe("The CA certificate does not have " +
                "basicConstraints with CA set to TRUE");
            isUsable = false;
        }

        return isUsable;
    }

    /** Returns true if the CA certificate is in use, false otherwise. */
    public boolean isCaInUse() {
        /* check local CA configuration */
        if (AppConfig.getInstance().isCaUsedForAuthentication()) {
            return true;
        }

        /* check user accounts for certificates bound to the selected CA */
        ProfileRegistry registry = ProfileRegistry.getInstance();
        // The registry is locked first and then each certificate list, so neither can change while
        // it is iterated. Code that locks both should take them in the same order.
        synchronized (registry) {
            for (UserRecord user : registry) {
                CertificateList certList = user.getCertificates();
                synchronized (certList) {
                    Iterator iterator = certList.iterator();
                    while (iterator.hasNext()) {
                        // Every element of a certificate list is cast to CaCertificate; any other
                        // element type throws ClassCastException.
                        if (((CaCertificate) iterator.next()).isFromCurrentCa()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the CA password, taken from the cache or prompted from the user, once it matches
     * the loaded CA key.
     * 
     * @param window the window with the dialog (NULL if no dialog because headless mode)
     * @param sink the destination for any error messages
     */
    char[] requestPassword(Window window, MessageSink sink) {
        // Loading the keys first guarantees guardedKey is non-null for the matches() test below.
        if (! ensureKeysLoaded(window, sink)) { return null; }

        /* must return a password that unlocks the loaded CA key */
        char[] password;
        // A password is returned only when it equals the one held with the loaded key. A wrong one
        // is wiped and the cache cleared, so the next pass prompts afresh rather than returning
        // the same value.
        while (true) {
            /* get the password either via the cache or by prompting the user */
            password = passwordCache.getPassword(window, sink);
            if (password == null) {
                return null;
            }
            if (guardedKey.matches(password)) {
                break;
            }

            AppLogger.wipe(password);

            /* the password is wrong, so throw it away and try again */
            clearPasswordCache();

            /* throttle the retry loop */
            try {
                // The 250 ms pause slows repeated wrong entries; an interrupt only ends the pause
                // early.
                Thread.sleep(PASSWORD_RETRY_DELAY_MS);
            } catch (InterruptedException ignore) { }
            Messages.show(sink, window, "Incorrect password.", null, JOptionPane.ERROR_MESSAGE);

            /* not prompting user, so just return failure instead of prompting for new password */
            if (sink.isHeadless()) {
                // Headless runs have no one to ask again, so the first mismatch ends the request.
                sink.println("ERROR: Incorrect CA password.");
                return null;
            }
        }

        return password;
    }

    /**
     * Update the CA reference and credentials from the specified CA certificate.
     * <p>
     * The current CA password is tried on the new certificate's PKCS#12 data first. If it is
     * incorrect, the user is prompted for the password that opens the new certificate's PKCS#12
     * data.
     * 
     * @param window the dialog with the dialog (NULL if no dialog because headless mode)
     * @param sink the destination for any error messages
     * @param cert the updated CA certificate information
     * @return true if the CA certificate was updated, false otherwise
     */
    public boolean updateCa(Window window, MessageSink sink, CaCertificate cert) {
        if ((cert == null) || (cert.getPkcs12Data() == null)) {
            return false;
        }

        // The old CA is looked up without loading its key.
        CaCertificate oldCertificate = getCaCertificateOrLoad(null, sink, false);
        char[] oldPassword = null;
        if (oldCertificate != null) {
            /* verify the password (store in cache - it will be needed regardless) */
            oldPassword = requestPassword(window, sink);
            if (oldPassword == null) { return false; }
        }

        /* make sure new certificate can be unlocked by the current password */
        char[] newPassword;
        try {
            // With no old password there is nothing to try, so this IOException sends control into
            // the prompt loop below on purpose.
            if (oldPassword == null) {
                throw new IOException("No old CA password exists.");
            }

            /* try the existing password */
            Pkcs12Reader pkcs12Reader = new Pkcs12Reader();
            KeyStore keyStore = pkcs12Reader.load(cert.getPkcs12Data(), oldPassword);

            // A null key store from the reader is a hard failure and does not lead to a prompt.
            if (keyStore == null) {
                return false;
            }

            /* the old password opens the new key store */
            newPassword = oldPassword;
        } catch (IOException e) {
            /* the new certificate is not protected with the same password as the old one */
            while (true) {
                /* prompt for the password of the new file and try again */
                String prompt;
                PasswordDialog passwordDialog;
                // This loops until the entered password opens the new PKCS#12 data or the user
                // cancels. A wrong password shows a message and asks again.
                prompt = "Enter the password for the new CA (" + cert.getName() + ").";
                if (window instanceof Frame) {
                    passwordDialog = new PasswordDialog((Frame) window, prompt);
                } else if (window instanceof Dialog) {
                    passwordDialog = new PasswordDialog((Dialog) window, prompt);
                } else { // window == null
                    passwordDialog = new PasswordDialog(MainFrame.getActiveFrame(), prompt);
                }
                passwordDialog.setVisible(true);
                newPassword = passwordDialog.getPassword();

                /* user cancelled */
                if (newPassword == null) {
                    return false;
                }

                try {
                    Pkcs12Reader pkcs12Reader = new Pkcs12Reader();
                    KeyStore keyStore = pkcs12Reader.load(cert.getPkcs12Data(), newPassword);
                    if (keyStore != null) {
                        break;
                    }
                } catch (IOException ex) { }

                prompt = "Unable to access the new CA keys.\nThe password may be wrong.";
                if (window instanceof Frame) {
                    Messages.show(sink, window, prompt,null, JOptionPane.ERROR_MESSAGE);
                } else if (window instanceof Dialog) {
                    Messages.show(sink, window, prompt,null, JOptionPane.ERROR_MESSAGE);
                } else { // window == null
                    Messages.show(sink, MainFrame.getActiveFrame(), prompt,null,
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /* encrypt the values with the new password if the password changed */
        boolean passwordUnchanged = Arrays.equals(oldPassword, newPassword);
        // Values are re-encrypted only when an old CA existed and the two passwords differ.
        if ((! passwordUnchanged) && (oldCertificate != null)) {
            encryptor.reencrypt(oldPassword, newPassword);
        }

        /* update the CRL, if the CA can issue one */
        if (canIssueCrl(window, sink)) {
            // The CRL is generated before the configuration switches to the new CA. The cached
            // certificate, key and configured name at this point still belong to the outgoing CA,
            // so that is the CA it is signed with.
            if (! generateCrlFile(window, sink)) {
                Messages.show(sink, window, "An updated CRL could not be issued.", null,
                        JOptionPane.WARNING_MESSAGE);
            }
        }

        /* store the new CA in the configuration */
        String newCaName = cert.getName();
        // The configuration is updated before the cached state is cleared, so the next load picks
        // up the new CA's name and mode.
        AppConfig.getInstance().setCaId(cert.getId());
        AppConfig.getInstance().setCaMode(cert.getMode());
        AppConfig.getInstance().setCaName(newCaName);

        /* the password cache follows the new CA name; then clear the cached state */
        passwordCache.setCaName(newCaName);
        // Drops the cached certificate, name and key so the next access reloads them from the new
        // configuration.
        clearCaState();
        return true;
    }

    /**
     * Returns a boolean value that indicates if a CRL can be issued for the current CA.
     * 
     * @param window the dialog for showing any password prompts
     * @param sink the destination for any error messages
     */
    public boolean canIssueCrl(Window window, MessageSink sink) {
        /* returns the current certificate, if loaded, or loads the certificate if not yet loaded */
        CaCertificate cert = getCaCertificateOrLoad(window, sink, false);
        if (cert == null) { return false; }

        return CrlGenerator.forCa(cert).canIssue();
    }

    /**
     * Generates a CRL file in the configured CRL folder.
     * 
     * @param window the dialog for showing any password prompts
     * @param sink the destination for any error messages
     */
    public boolean generateCrlFile(Window window, MessageSink sink) {
        // The CRL folder must already exist as a directory; nothing is created here.
        File crlFolder = AppConfig.getInstance().getCrlFolder();
        if ((crlFolder == null) || ! crlFolder.isDirectory()) { return false; }

        /* the file name depends on the CA name; set the CA name if no file name is known yet */
        CrlNaming crlNaming = AppConfig.getInstance().getCrlNaming();
        String crlFilename = crlNaming.getFileName();
        if (crlFilename == null) {
            // Getting the display name loads the key if needed. Storing it as the CA name lets the
            // naming scheme produce a file name on the second attempt.
            String caName = getCaDisplayName(window, sink, true);
            if (caName == null) { return false; }

            AppConfig.getInstance().setCaName(caName);
            crlFilename = crlNaming.getFileName();
        }

        return writeCrl(window, sink, new File(crlFolder, crlFilename), crlNaming);
    }

    /**
     * Write a CRL to file.
     * <p>
     * This method loads the CA certificate and the private key. The CA's private key is necessary
     * to write the new CRL.
     * 
     * @param parentWindow the dialog for showing any password prompts
     * @param sink the destination for any error messages
     * @param file the destination file to write
     * @param crlNaming the CRL naming information
     */
    public boolean writeCrl(Window parentWindow, MessageSink sink, File file, CrlNaming crlNaming) {
        /* always need to load the private key to sign the CRL */
        CaCertificate certWrapper = loadCaCertificate(parentWindow, sink);
        PrivateKey issuerKey = loadPrivateKey(parentWindow, sink);

        if ((issuerKey == null) || (certWrapper == null)) { return false; }

        /* if CA's key cannot sign CRLs, then no CRL can be generated */
        boolean[] keyUsage = certWrapper.getCertificate().getKeyUsage();
        // Index 6 of the key usage array is cRLSign. The private key is loaded above before this
        // bit is looked at, so the user may be asked for the password even when no CRL can be
        // written.
        if (keyUsage[6]) {
            /* create the CRL */
            CrlGenerator gen = CrlGenerator.forCa(certWrapper);
            X509CRLHolder crl = gen.generate(issuerKey);
            if (crl == null) {
                return false;
            }

            /* write the CRL to file */
            return (new CrlWriter(sink, crlNaming)).write(file, crl);
        } else {
            AppLogger.getLogger().warning("The CA (" + certWrapper.getName() + ") " +
                              "cannot generate a CRL because it does not have CRL signing key usage set");
        }

        return false;
    }

    /**
     * Holds the private key of the currently loaded CA together with the password that unlocks it.
     */
    private class GuardedKey {
        private PrivateKey key;
        private char[] password;

        /**
         * Class constructor with all members required.
         */
        private GuardedKey(PrivateKey key, char[] password) {
            this.key = key;
            this.password = password;
        }

        /**
         * Set all links to the private key to null to allow the garbage collector to destroy
         * the key.
         */
        private void wipe() {
            // After this, matches() is false for every value and unlock() returns null.
            password = null;
            key = null;
        }

        /**
         * Return the private key from memory as long as password is valid.
         * 
         * @param userValue the password supplied by the user
         */
        private PrivateKey unlock(char[] userValue) {
            // Arrays.equals treats two null arrays as equal, so unlock(null) returns the key when
            // the held password is null.
            if (Arrays.equals(userValue, password)) {
                return key;
            }
            return null;
        }

        /**
         * Update the password used to access the private key, if the old password matches.
         * 
         * @param oldPassword the old password
         * @param newPassword the new password
         */
        private void changePassword(char[] oldPassword, char[] newPassword) {
            if (matches(oldPassword)) {
                // The caller's array is kept as is, not copied. When the old password does not
                // match, nothing changes.
                password = newPassword;
            }
        }

        /**
         * Returns a boolean value that indicates if the private key can be accessed using the
         * specified password.
         */
        private boolean matches(char[] userValue) {
            // Unlike unlock, a null value never matches, even when the held password is null.
            if (userValue == null) { return false; }

            return Arrays.equals(userValue, password);
        }
    }
}
