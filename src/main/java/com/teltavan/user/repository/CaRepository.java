/*
 * Persists users and certificate records as XML property files under the data folder and hands
 * each stored record out as one shared object. Ids are numeric file or folder names, allocated as
 * one more than the highest present. Records read or written are remembered by file, so load
 * reuses them, update finds the file an object belongs to, and the CA list is kept until a reload
 * or addCa. Every public instance method locks the singleton, which also guards the record map and
 * the CA list.
 */
package com.teltavan.user.repository;

import com.teltavan.ca.CertificateMode;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertificateList;
import com.teltavan.user.AppConfig;
import com.teltavan.user.CaAccessException;
import com.teltavan.user.UserRecord;
import com.teltavan.util.AppLogger;
import com.teltavan.util.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Stores users and certificate records as plain files under the data folder: users/&lt;id&gt;/
 * UserProperties.xml, users/&lt;id&gt;/certificates/&lt;n&gt;.xml and cas/&lt;n&gt;.xml. Each stored
 * record is handed out as one object, so a change made through one holder is seen by all.
 */
public class CaRepository {

    private static CaRepository instance;

    /** The record objects handed out, by their file. */
    private final Map<File, CaCertificate> records = new Hashtable<>();

    /** The CA records, until a reload is asked for. */
    private CertificateList caList;

    private CaRepository() {
    }

    /** Returns the singleton instance. */
    public static synchronized CaRepository getInstance() {
        if (instance == null) {
            instance = new CaRepository();
        }
        return instance;
    }

    private static File usersFolder() { return new File(AppConfig.getDataFolder(), "users"); }

    private static File certificatesFolder(String userId) {
        return new File(new File(usersFolder(), userId), "certificates");
    }

    private static File caFolder() { return new File(AppConfig.getDataFolder(), "cas"); }

    /**
     * Records directly in the cas folder are CA records, carrying a name, key data and a mode; all
     * others are user certificates.
     */
    private static boolean isCa(File file) { return file.getParentFile().getName().equals("cas"); }

    /**
     * String.replace removes every ".xml", so "12.xml" gives "12"; a user folder name comes back
     * unchanged.
     */
    private static String stem(File file) { return file.getName().replace(".xml", ""); }

    /** The numbered entries of a folder, in numeric order. */
    private static File[] numbered(File folder) {
        // Only names whose stem parses to a number above 0 count, so stray files are ignored; a
        // missing folder gives an empty array.
        File[] files = folder.listFiles(f -> NumberUtils.parseLong(stem(f), 0) > 0);
        files = files == null ? new File[0] : files;
        // Numeric rather than text order: 2, 9, 10 instead of 10, 2, 9.
        Arrays.sort(files, Comparator.comparingLong(f -> NumberUtils.parseLong(stem(f), 0)));
        return files;
    }

    private static String nextId(File folder) {
        File[] files = numbered(folder);
        // One above the highest id, not the first gap: with 1 and 3 present the next is 4, with
        // none it is 1, and after the highest is deleted its id is used again.
        return String.valueOf(files.length == 0 ? 1 : NumberUtils.parseLong(stem(files[files.length - 1]), 0) + 1);
    }

    private static Properties readXml(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.loadFromXML(in);
        }
        return properties;
    }

    private static boolean writeXml(File file, Properties properties) {
        // Creates a new user's folder on its first write.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.storeToXML(out, null);
            return true;
        } catch (IOException e) {
            AppLogger.getLogger().warning("Unable to write " + file + ": " + e.getMessage());
            return false;
        }
    }

    private static boolean deleteTree(File file) {
        // Children go first because a folder that still holds files cannot be deleted; only the
        // top deletion's result is returned.
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        return file.delete();
    }

    /** Stores a new user under the next free id and returns the id (null on failure). */
    public synchronized String createUser(Properties properties) {
        // The id is only computed, not reserved, until updateUser writes the file; a failed write
        // returns null.
        String id = nextId(usersFolder());
        return updateUser(id, properties) ? id : null;
    }

    /** Rewrites a stored user's properties. */
    public synchronized boolean updateUser(String id, Properties properties) {
        return writeXml(new File(new File(usersFolder(), id), UserRecord.PROPERTIES_FILE), properties);
    }

    /** Removes a user's folder with its certificate records; false for a null id. */
    public synchronized boolean deleteUser(String id) {
        // Remembered certificate records of this user stay in the map until a later load finds
        // their files gone.
        return id != null && deleteTree(new File(usersFolder(), id));
    }

    /** Returns every stored user, ordered by numeric id. */
    public synchronized Vector<UserRecord> loadUsers() {
        Vector<UserRecord> users = new Vector<>();
        for (File folder : numbered(usersFolder())) {
            try {
                users.add(new UserRecord(folder.getName(), readXml(new File(folder, UserRecord.PROPERTIES_FILE))));
            } catch (IOException | CaAccessException e) {
                AppLogger.getLogger().warning("Unable to read user " + folder.getName() + ": " + e.getMessage());
            }
        }
        return users;
    }

    /** Stores a new certificate record for the user and sets the record's id. */
    public synchronized boolean addCertificate(String userId, CaCertificate certificate) {
        // The record gets its id only after its file is written.
        return userId != null && add(certificatesFolder(userId), certificate);
    }

    /** Deletes a user's certificate record. */
    public synchronized boolean deleteCertificate(String userId, CaCertificate certificate) {
        if (userId == null) {
            return false;
        }
        File file = new File(certificatesFolder(userId), certificate.getId() + ".xml");
        // Dropping the map entry first means a later update of this object returns false instead
        // of writing the file back.
        records.remove(file);
        return file.delete();
    }

    /** Returns the user's certificate records (empty for a null id). */
    public synchronized Vector<CaCertificate> loadCertificates(String userId) {
        return userId == null ? new Vector<>() : load(certificatesFolder(userId));
    }

    /** Rewrites the stored record, a user's or a CA's. */
    public synchronized boolean update(CaCertificate certificate) {
        // Identity, not equals, decides: only an object read or written here has a file, so any
        // other returns false.
        for (Map.Entry<File, CaCertificate> entry : records.entrySet()) {
            if (entry.getValue() == certificate) {
                return write(entry.getKey(), certificate);
            }
        }
        return false;
    }

    /** Returns the CA records, read again from the store when reload is true. */
    public synchronized CertificateList getCaCertificates(boolean reload) {
        if (reload || caList == null) {
            // A reload builds a new list, but load reuses remembered objects, so holders of an old
            // record still share the same instance.
            caList = new CertificateList();
            caList.addAll(load(caFolder()));
        }
        return caList;
    }

    /** Returns the CA record with the name, or null. */
    public synchronized CaCertificate find(String name) {
        for (CaCertificate ca : getCaCertificates(false)) {
            // The first match in numeric id order wins.
            if (AppLogger.areEqual(ca.getName(), name)) {
                return ca;
            }
        }
        return null;
    }

    /** Returns the CA record with the id, or null. */
    public synchronized CaCertificate findCaCertificate(String id) {
        for (CaCertificate ca : getCaCertificates(false)) {
            if (AppLogger.areEqual(ca.getId(), id)) {
                return ca;
            }
        }
        return null;
    }

    /** Stores a new CA record and sets its id. */
    public synchronized boolean addCa(CaCertificate ca) {
        // Cleared before the write so the next getCaCertificates reads the folder again, whether
        // or not the write succeeds.
        caList = null;
        return add(caFolder(), ca);
    }

    private boolean add(File folder, CaCertificate certificate) {
        File file = new File(folder, nextId(folder) + ".xml");
        if (!write(file, certificate)) {
            return false;
        }
        // The id comes from the file name and is set only after a successful write, so a failed
        // add leaves it unchanged.
        certificate.setId(stem(file));
        return true;
    }

    /** The records of a folder, reusing the objects already handed out. */
    private Vector<CaCertificate> load(File folder) {
        // Purges entries whose files are gone, for example after deleteUser removed a whole
        // folder.
        records.keySet().removeIf(f -> !f.exists());
        Vector<CaCertificate> list = new Vector<>();
        for (File file : numbered(folder)) {
            // A file already in the map is not read again, so outside edits to it are not seen
            // while its object is remembered.
            CaCertificate record = records.get(file);
            if (record == null) {
                record = read(file);
            }
            // Files that fail to read are skipped after logging, so the list may be shorter than
            // the folder.
            if (record != null) {
                list.add(record);
            }
        }
        return list;
    }

    private CaCertificate read(File file) {
        try {
            Properties p = readXml(file);
            Base64.Decoder base64 = Base64.getDecoder();
            String text = p.getProperty("certificate");
            // The certificate is stored as Base64 of its DER encoding; a record may have none.
            X509Certificate x509 = text == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(base64.decode(text)));
            text = p.getProperty("pkcs12");
            byte[] pkcs12 = text == null ? null : base64.decode(text);
            CaCertificate record;
            if (isCa(file)) {
                // A CA file needs a mode name; an absent or unknown one throws, and the catch
                // below turns that into a skipped record.
                CertificateMode mode = CertificateMode.valueOf(p.getProperty("mode"));
                record = new CaCertificate(p.getProperty("name"), pkcs12, mode);
                if (x509 != null) record.setCertificate(x509);
            } else {
                // A user record starts from its certificate; key data and name are added only when
                // stored.
                record = new CaCertificate(x509);
                if (pkcs12 != null) record.setKey(pkcs12);
                if (p.getProperty("name") != null) record.setName(p.getProperty("name"));
            }
            record.setId(stem(file));
            if (Boolean.parseBoolean(p.getProperty("revoked"))) {
                text = p.getProperty("revocationReason");
                // The date is stored as epoch milliseconds and read through NumberUtils.parseLong
                // with 0 as fallback; a stored reason must be a decimal integer.
                record.setRevoked(new Date(NumberUtils.parseLong(p.getProperty("revocationDate"), 0)),
                        text == null ? null : Integer.valueOf(text));
            }
            // Only records read without error are remembered.
            records.put(file, record);
            return record;
        } catch (Exception e) {
            // Any failure, including bad Base64 or certificate data, is logged and yields null.
            AppLogger.getLogger().warning("Unable to read " + file + ": " + e.getMessage());
            return null;
        }
    }

    private boolean write(File file, CaCertificate record) {
        Properties p = new Properties();
        Base64.Encoder base64 = Base64.getEncoder();
        try {
            // An encoding failure aborts before anything is written.
            if (record.getCertificate() != null) {
                p.setProperty("certificate", base64.encodeToString(record.getCertificate().getEncoded()));
            }
        } catch (CertificateEncodingException e) {
            AppLogger.getLogger().warning("Unable to encode the certificate of " + record.getName());
            return false;
        }
        if (record.getPkcs12Data() != null) p.setProperty("pkcs12", base64.encodeToString(record.getPkcs12Data()));
        if (record.getName() != null) p.setProperty("name", record.getName());
        // Only CA files store a mode, the one place read looks for it.
        if (isCa(file)) p.setProperty("mode", record.getMode().name());
        // revoked is always written; date and reason only when set, since read parses them only
        // when revoked is true.
        p.setProperty("revoked", String.valueOf(record.isRevoked()));
        if (record.getRevocationDate() != null) {
            p.setProperty("revocationDate", String.valueOf(record.getRevocationDate().getTime()));
        }
        if (record.getRevocationReason() != null) {
            p.setProperty("revocationReason", record.getRevocationReason().toString());
        }
        if (!writeXml(file, p)) {
            return false;
        }
        // Registers the file so update can find this object later; a newly added record becomes
        // known only here.
        records.put(file, record);
        return true;
    }
}
