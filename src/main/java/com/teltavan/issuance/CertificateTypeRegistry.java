/*
 * Loads the certificate types from a properties resource beside this class and hands out
 * CertificateType views over the one shared Properties object. Every method locks the instance,
 * and the order of the types key decides which type is first.
 */
package com.teltavan.issuance;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import com.teltavan.util.AppLogger;

/**
 * The certificate types listed by the certificate types resource, the first being the default.
 */
public class CertificateTypeRegistry {
    private static CertificateTypeRegistry instance;
    private Vector<CertificateType> types = new Vector<CertificateType>();

    private CertificateTypeRegistry() {
        load();
    }

    /** Returns the singleton instance. */
    public static synchronized CertificateTypeRegistry getInstance() {
        if (instance == null) {
            instance = new CertificateTypeRegistry();
        }
        return instance;
    }

    /** Reads the types from the resource. */
    public synchronized void load() {
        Properties properties = new Properties();
        // The resource is looked up relative to this class's package; on a read error the failure
        // is logged and the types are built from whatever was loaded.
        try (InputStream in = getClass().getResourceAsStream("certificate-types.properties")) {
            properties.load(in);
        } catch (IOException e) {
            AppLogger.getLogger().severe("Unable to read the certificate types: " + e.getMessage());
        }
        Vector<CertificateType> loaded = new Vector<CertificateType>();
        // String.split drops trailing empty items, so "a, b," gives "a" and "b" after trimming; an
        // absent or empty types key gives one type with an empty identifier.
        for (String identifier : properties.getProperty("types", "").split(",")) {
            loaded.add(new CertificateType(identifier.trim(), properties));
        }
        // Swapped in whole, so a Vector handed out by getTypes before a reload keeps the old
        // types.
        types = loaded;
    }

    /** Returns the type with the identifier, null when unknown. */
    public synchronized CertificateType find(String identifier) {
        for (CertificateType type : types) {
            if (type.toString().equals(identifier)) {
                return type;
            }
        }
        return null;
    }

    /** Returns the types, the default first. */
    public synchronized Vector<CertificateType> getTypes() {
        return types;
    }
}
