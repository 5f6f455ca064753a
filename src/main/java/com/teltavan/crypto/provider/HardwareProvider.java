/*
 * Reaches a PKCS#11 token through a SunPKCS11 provider that is built and registered on first use
 * and then reused. loadCaCertificate logs in with the pin and reads the certificate and private
 * key under one alias. It wraps them in a CaCertificate of mode HARDWARE_DEVICE, whose private key
 * lives only in memory and whose PKCS#12 data carries the certificate alone.
 */
package com.teltavan.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import com.teltavan.ca.CertificateMode;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.user.AppConfig;

/**
 * The PKCS#11 hardware device, reached through Java's SunPKCS11 provider configured with the
 * library path from the configuration.
 */
public class HardwareProvider {
    private static HardwareProvider instance;
    private Provider provider;

    private HardwareProvider() {
    }

    /** Returns the singleton instance. */
    public static synchronized HardwareProvider getInstance() {
        if (instance == null) {
            instance = new HardwareProvider();
        }
        return instance;
    }

    /** Configures and registers the device provider on first use. */
    private synchronized Provider getProvider() {
        if (provider == null) {
            // The library path is read only when the provider is first built; a later
            // configuration change takes effect only in a new instance of the program.
            String config = "--name=Device\nlibrary=" + AppConfig.getInstance().getPkcs11Library()
                    + "\nslotListIndex=0";
            // configure returns a new provider instance. Registering it lets other code find it by
            // the name getProviderName returns.
            Provider configured = Security.getProvider("SunPKCS11").configure(config);
            Security.addProvider(configured);
            provider = configured;
        }
        return provider;
    }

    /** Returns the name of the registered device provider. */
    public String getProviderName() {
        return getProvider().getName();
    }

    /**
     * Returns a device CA record holding the certificate and private key stored under the alias
     * {@code name}; throws when the pin is wrong or the alias holds no key.
     */
    public CaCertificate loadCaCertificate(String name, char[] pin) throws Exception {
        Provider device = getProvider();
        // A token still logged in would accept any pin, so the login is always made afresh.
        ((AuthProvider) device).logout();
        KeyStore keyStore = KeyStore.getInstance("PKCS11", device);
        // Loading the PKCS11 store with the pin performs the token login, so a wrong pin fails
        // here.
        keyStore.load(null, pin);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(name);
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(name, pin);
        // Both parts must exist under the alias; a certificate without a key, or the reverse, is
        // rejected.
        if (certificate == null || privateKey == null) {
            throw new KeyStoreException("The device holds no certificate and key under " + name);
        }

        // Every CA record carries PKCS#12 data; for the device it is the certificate alone.
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12", "BC");
        pkcs12.load(null, null);
        pkcs12.setCertificateEntry(name, certificate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PKCS#12 data is protected with the pin as its password.
        pkcs12.store(out, pin);

        // The private key is set on the record only in memory and is not part of the PKCS#12 data.
        CaCertificate ca = new CaCertificate(name, out.toByteArray(), CertificateMode.HARDWARE_DEVICE);
        ca.setCertificate(certificate);
        ca.setPrivateKey(privateKey);
        return ca;
    }
}
