package com.teltavan.user;

import com.teltavan.MessageSink;
import com.teltavan.ca.CustomExtension;
import com.teltavan.issuance.CaCertificate;
import com.teltavan.issuance.CertExtension;
import com.teltavan.issuance.CertificateGenerator;
import com.teltavan.issuance.CertificateList;
import com.teltavan.issuance.CertificateType;
import com.teltavan.issuance.CertificateTypeRegistry;
import com.teltavan.issuance.DnAttribute;
import com.teltavan.ca.keys.CaKeyManager;
import com.teltavan.user.repository.CaRepository;
import com.teltavan.util.AppLogger;
import com.teltavan.util.NumberUtils;

import java.awt.Window;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * User data lives in a Properties dictionary that is persisted by CaRepository on save. The
 * certificate list is loaded lazily, and the date summary properties are kept in step with it.
 */
public class UserRecord implements Comparable {

    public static final String PROPERTIES_FILE = "UserProperties.xml";

    private String identifier = null;
    private boolean dirty;
    private Properties properties;
    private CertificateList certificates = null;
    private CertificateGenerator generator;

    /** Cached certificate type. */
    private CertificateType cachedCertificateType = null;

    /**
     * A new record starts with a non-null empty certificate list and no identifier, so nothing is
     * loaded from the store until it is saved and reloaded.
     */
    public UserRecord() {
        certificates = new CertificateList();
        properties = new Properties();

        // Defaults
        AppDefaults d = AppDefaults.getInstance();
        CertificateType ct = d.getCertificateType();
        Vector dnAttributes = ct.getDnAttributes();
        setCertificateType(ct);
        setActive(true);
        setCertificateValidityDays(d.getCertificateValidityDays());
        setNotes("");
        // New records start at version 2. updateCertificateDates raises this to 3.
        setVersion(2);

        // Only attributes used by the default certificate type are given default values. Others
        // stay absent, and their getters return blank.
        if(dnAttributes.contains(DnAttribute.COMMON_NAME)) {
            setCommonName(d.getCommonName());
        }

        if(ct.hasSubjectAltName()) {
            setSubjectAltName(d.getSubjectAltName());
        }

        if(dnAttributes.contains(DnAttribute.SERIAL_NUMBER)) {
            setSerialNumber(d.getSerialNumber());
        }

        if(dnAttributes.contains(DnAttribute.DN_QUALIFIER)) {
            setDnQualifier(d.getDnQualifier());
        }

        if(dnAttributes.contains(DnAttribute.ORGANISATIONAL_UNIT)) {
            setOrganisationalUnit(d.getOrganisationalUnit());
        }

        if(dnAttributes.contains(DnAttribute.ORGANISATION)) {
            setOrganisation(d.getOrganisation());
        }

        if(dnAttributes.contains(DnAttribute.LOCALITY)) {
            setLocality(d.getLocality());
        }

        if(dnAttributes.contains(DnAttribute.STATE_PROVINCE)) {
            setStateProvince(d.getStateProvince());
        }

        if(dnAttributes.contains(DnAttribute.COUNTRY_CODE)) {
            setCountryCode(d.getCountryCode());
        }

        if(dnAttributes.contains(DnAttribute.DOMAIN_COMPONENT)) {
            setDomainComponent(d.getDomainComponent());
        }

    }

    /**
     * Creates a UserRecord object.
     * @param identifier is the user identifier in the underlying data store. If null then a new record will be created on save.
     * @param properties is the user properties dictionary.
     */
    public UserRecord(String identifier, Properties properties) throws CaAccessException {

        // The certificate list is left null so getCertificates loads it on first use.
        this.identifier = identifier;
        this.properties = properties;
        this.dirty = false;
    }


    /**
     * Saves changes made to the user back into the user store.
     */
    public void save() {

        synchronized(this) {

            // A null identifier means the record is not yet stored. createUser assigns the
            // identifier, so later saves update instead.
            if(identifier == null) {
                identifier = CaRepository.getInstance().createUser(properties);
            } else {
                CaRepository.getInstance().updateUser(identifier, properties);
            }

            dirty = false;
        }
    }

    // Retrieve methods

    public String getIdentifier() {
        return identifier;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean isDirty) {
        dirty = isDirty;
    }

    public boolean matchesDefaults() {

        boolean matches = true;

        synchronized(this) {

            AppDefaults d = AppDefaults.getInstance();

            if(matches) matches = isActive();
            if(matches) matches = AppLogger.areEqual(getCommonName(), d.getCommonName());

            if(matches) matches = AppLogger.areEqual(getCertificateType(), d.getCertificateType());

            if(matches) matches = AppLogger.areEqual(getSubjectAltName(), d.getSubjectAltName());

            if(matches) matches = AppLogger.areEqual(getSerialNumber(), d.getSerialNumber());
            if(matches) matches = AppLogger.areEqual(getDnQualifier(), d.getDnQualifier());
            if(matches) matches = AppLogger.areEqual(getOrganisationalUnit(), d.getOrganisationalUnit());
            if(matches) matches = AppLogger.areEqual(getOrganisation(), d.getOrganisation());
            if(matches) matches = AppLogger.areEqual(getLocality(), d.getLocality());
            if(matches) matches = AppLogger.areEqual(getStateProvince(), d.getStateProvince());

            if(matches) {
                // Validity days are floats, so a tolerance of 0.1 day is used instead of exact
                // equality.
                matches = Math.abs(getCertificateValidityDays() - d.getCertificateValidityDays()) < .1;
            }

            if(matches) matches = AppLogger.areEqual(getCountryCode(), d.getCountryCode());
            if(matches) matches = AppLogger.areEqual(getDomainComponent(), d.getDomainComponent());

            // Notes must be blank to match the defaults.
            // getNotes never returns null, so comparing with "" covers both absent and blank
            // notes.
            if(matches) matches = AppLogger.areEqual(getNotes(), "");
        }

        return matches;
    }

    /**
     * Deletes this user from the repository.
     * @param sink status message receiver
     * @return true if the deletion succeeded.
     */
    boolean delete(MessageSink sink) {

        boolean success;

        synchronized(this) {
            // A record that was never saved has a null identifier here.
            success = CaRepository.getInstance().deleteUser(identifier);
        }

        return success;
    }

    public int getVersion() {
        // Records without a version property count as version 1.
        return Integer.valueOf(properties.getProperty("version", "1"));
    }

    public void setVersion(int version) {
        properties.setProperty("version", String.valueOf(version));
    }

    /**
     * Returns the certificate type appropriate for this user.
     * @return the Certificate Type
     */
    public CertificateType getCertificateType() {

        // The cache is filled only by setCertificateType. Records loaded from the store look up
        // the type by name on every call. A lookup failure falls back to the default without
        // caching.
        if(cachedCertificateType != null) {
            return cachedCertificateType;
        }

        String ctIdentifier = properties.getProperty("certificateType", null);
        CertificateType ct = CertificateTypeRegistry.getInstance().find(ctIdentifier);

        if(ct == null) {
            // Certificate type not found? Use default then.
            return AppDefaults.getInstance().getCertificateType();
        }

        return ct;
    }

    /**
     * Sets the Certificate Type to be used by when creating certificates for this user.
     * @param newCertificateType is the Certificate Type.
     * If null, then the type is set to the default value.
     */
    public void setCertificateType(CertificateType newCertificateType) {

        if(newCertificateType == null) {
            // The default type's name is stored, but the cache stays null, so the next get
            // resolves it by name.
            properties.setProperty("certificateType", AppDefaults.getInstance().getCertificateType().toString());
        } else {
            properties.setProperty("certificateType", newCertificateType.toString());
        }

        cachedCertificateType = newCertificateType;
    }

    /**
     * Gets the common name of the user.
     * @return the common name, or the default value if none is stored.
     */
    public String getCommonName() {

        // Only an absent property falls back to the default. A stored empty string is returned as
        // is, and getDisplayName substitutes for it.
        String ret = properties.getProperty("commonName");

        if(ret == null) {
            ret = AppDefaults.getInstance().getCommonName();
        }

        return ret;
    }

    /**
     * Gets the name used in UI to display the user.
     * @return the user's display name, that may just be a substitution.
     */
    public String getDisplayName() {

        String displayName = getCommonName();

        // An empty common name is shown using the configured unnamed display name.
        if(displayName.length() == 0) {
            displayName = AppDefaults.getInstance().getUnnamedDisplayName();
        }

        return displayName;
    }

    /**
     * Sets the common name to be used for the user.
     * @param commonName is the common name to be used (can be left blank).
     * If null, then the value will be set to the default value.
     */
    public void setCommonName(String commonName) {

        if(commonName == null) {

            properties.setProperty("commonName", AppDefaults.getInstance().getCommonName());

        } else {

            properties.setProperty("commonName", commonName);
        }

    }

    /**
     * Gets the serial number identifier for the user.
     * @return the user serial number.
     */
    public String getSerialNumber() {

        String ret = properties.getProperty("serialNumber");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the serial number to be used for the user.
     * @param serialNumber is the numeric or other printable value to identify the specific user.
     * If null, then the value will contain nothing, i.e. "".
     */
    public void setSerialNumber(String serialNumber) {

        if(serialNumber == null) {
            // Blank string.
            serialNumber = "";
        }

        properties.setProperty("serialNumber", serialNumber);
    }

    /**
     * Gets the Distinguished Name (DN) qualifier for the user.
     * @return the dn qualifier.
     */
    public String getDnQualifier() {

        String ret = properties.getProperty("dnQualifier");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the Distinguished Name (DN) qualifier for the user.
     * @param dnQualifier is the DN Qualifier.
     * If null, then the value will be blank, i.e. "".
     */
    public void setDnQualifier(String dnQualifier) {

        if(dnQualifier == null) {
            // Empty string instead of null.
            dnQualifier = "";
        }

        properties.setProperty("dnQualifier", dnQualifier);
    }

    /**
     * Gets the organisational unit (e.g. department) of the user.
     * @return the organisational unit.
     */
    public String getOrganisationalUnit() {

        String ret = properties.getProperty("organisationalUnit");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the organisational unit (e.g. department) of the user.
     * @param orgUnit is the organisational unit name.
     * If null, then the value will be blank, i.e. "".
     */
    public void setOrganisationalUnit(String orgUnit) {

        if(orgUnit == null) {
            // Empty string instead of null.
            orgUnit = "";
        }

        properties.setProperty("organisationalUnit", orgUnit);
    }

    /**
     * Gets the organisation name (e.g. company) of the user.
     * @return the organisation.
     */
    public String getOrganisation() {

        String ret = properties.getProperty("organisation");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the organisation name (e.g. company) of the user.
     * @param organisation is the organisation name.
     * If null, then the value will be blank, i.e. "".
     */
    public void setOrganisation(String organisation) {

        if(organisation == null) {
            // Empty string instead of null.
            organisation = "";
        }

        properties.setProperty("organisation", organisation);
    }

    /**
     * Gets the locality (e.g. city) of the user.
     * @return the locality value.
     */
    public String getLocality() {

        String ret = properties.getProperty("locality");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the locality (e.g. city) of the user.
     * @param locality is the locality.
     * If null, then the value will be blank, i.e. "".
     */
    public void setLocality(String locality) {

        if(locality == null) {
            // Empty string instead of null.
            locality = "";
        }

        properties.setProperty("locality", locality);
    }

    /**
     * Gets the state or province of the user.
     * @return the state/province value.
     */
    public String getStateProvince() {

        String ret = properties.getProperty("stateProvince");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the state or province of the user.
     * @param stateOrProvince is the state/province value.
     * If null, then the value will be blank, i.e. "".
     */
    public void setStateProvince(String stateOrProvince) {

        if(stateOrProvince == null) {
            // Empty string instead of null.
            stateOrProvince = "";
        }

        properties.setProperty("stateProvince", stateOrProvince);
    }

    /**
     * Gets the country code for the user.
     * @return the country code, or null if none is stored.
     */
    public String getCountryCode() {

        // Unlike the other DN getters, blank becomes null here, so buildRdns emits no country
        // attribute.
        String ret = properties.getProperty("countryCode");
        if(ret == null || ret.equals("")) {
            ret = null;
        }

        return ret;
    }

    /**
     * Sets the country code for the user.
     * @param countryCode is the country of the user.
     * If null, then the value will be blank, i.e. "".
     */
    public void setCountryCode(String countryCode) {

        if(countryCode == null) {
            // Empty string instead of null.
            countryCode = "";
        }

        properties.setProperty("countryCode", countryCode);
    }

    /**
     * Gets the domain component of the user.
     * @return the domain component (can be multiple values separated by ';' or '.').
     */
    public String getDomainComponent() {

        String ret = properties.getProperty("domainComponent");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the domain component of the user.
     * @param domainComponent is the domain value (can be separated by ';' or '.').
     * If null, then the value will be set to blank, i.e. "".
     */
    public void setDomainComponent(String domainComponent) {

        if(domainComponent == null) {
            // Empty string instead of null.
            domainComponent = "";
        }

        properties.setProperty("domainComponent", domainComponent);
    }

    /**
     * Gets the subject alternative name of the user.
     * @return the subject alternative name, i.e. typically e-mail address or other alternative name. Will return blank if
     * the saved value is null.
     */
    public String getSubjectAltName() {

        // Get subject alternative name.
        String ret = properties.getProperty("subjectAltName");
        // The newer subjectAltName property wins when non-empty. Otherwise the older emailAddress
        // property is used.
        if(ret != null && ret.length() > 0) {
            return ret;
        }

        // Fall back to the older email address property.
        ret = properties.getProperty("emailAddress");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the subject alternative name of the user. Remember this is allowed to be blank, so null will convert
     * to blank, i.e. "".
     * @param subjectAltName is the subjectAltName to save.
     */
    public void setSubjectAltName(String subjectAltName) {

        if(subjectAltName == null) {
            subjectAltName = "";
        }

        properties.setProperty("subjectAltName", subjectAltName);

        // Removing the legacy key keeps a deliberately blanked subject alternative name from
        // falling back to the old email address.
        if(properties.containsKey("emailAddress")) {
            properties.remove("emailAddress");
        }
    }

    /**
     * Gets the notes about the user.
     * @return the notes string. If never changed, the notes value will be blank.
     */
    public String getNotes() {

        String ret = properties.getProperty("notes");
        if(ret == null || ret.equals("")) {
            ret = "";
        }

        return ret;
    }

    /**
     * Sets the notes about the user.
     * @param notes is the notes to set. If null, then the notes will be blank, i.e. "".
     */
    public void setNotes(String notes) {

        // Null removes the entry. getNotes still reports "" afterwards.
        if(notes == null) {
            // Don't save a null value, instead just remove the notes entry.
            properties.remove("notes");
        } else {
            properties.setProperty("notes", notes);
        }
    }

    /**
     * Builds an X.500 name based on the fields provided.
     * @return the X.500 name.
     */
    public X500Name buildSubjectName() {

        // Get the field list from the certificate type, as not all certificate types support every field.
        CertificateType ct = getCertificateType();
        Vector dnFields = ct.getDnAttributes();

        // A single subject alternative name is inserted as a DN attribute just before the last
        // field. For example, fields CN, OU, O, C become CN, OU, O, SAN, C. A value containing ';'
        // is left out of the subject.
        if( ct.hasCustomExtension() && ct.getCustomExtension().equals(CustomExtension.SAN_IN_SUBJECT) &&
            dnFields.size() > 0 && getSubjectAltName().length() > 0 && getSubjectAltName().indexOf(';') < 0) {
            // Include a single subject alternative name as a DN attribute before the last field.
            dnFields.add(dnFields.size() - 1, DnAttribute.SUBJECT_ALT_NAME);
        }

        Vector<RDN> rdns = new Vector<RDN>();


        synchronized(this) {

            // The cast assumes the certificate type lists only DnAttribute values.
            for(DnAttribute dnField : (Vector<DnAttribute>) dnFields) {

                ASN1ObjectIdentifier dnAttribute = dnField.getOid();

                Vector<RDN> attributeRdns = null;

                String separator = null;
                if(dnField.isMultiValued()) {
                    if(dnField.equals(DnAttribute.DOMAIN_COMPONENT)) {
                        // The regex splits on ';' or '.', with the dot written as a hex escape so
                        // it is not the any-character wildcard. For example, "example.com" splits
                        // into "example" and "com".
                        separator = ";|\\x2e";
                    } else {
                        separator = ";";
                    }
                }

                if(dnField.equals(DnAttribute.COMMON_NAME)) {
                    attributeRdns = buildRdns(dnAttribute, getCommonName(), separator, DERUTF8String.class);
                } else if(dnField.equals(DnAttribute.SUBJECT_ALT_NAME)) {
                    attributeRdns = buildRdns(dnAttribute, getSubjectAltName(), separator, DERIA5String.class);
                } else if(dnField.equals(DnAttribute.DN_QUALIFIER)) {
                    attributeRdns = buildRdns(dnAttribute, getDnQualifier(), separator, DERPrintableString.class);
                } else if(dnField.equals(DnAttribute.SERIAL_NUMBER)) {
                    attributeRdns = buildRdns(dnAttribute, getSerialNumber(), separator, DERPrintableString.class);
                } else if(dnField.equals(DnAttribute.ORGANISATIONAL_UNIT)) {
                    attributeRdns = buildRdns(dnAttribute, getOrganisationalUnit(), separator, DERUTF8String.class);
                } else if(dnField.equals(DnAttribute.ORGANISATION)) {
                    attributeRdns = buildRdns(dnAttribute, getOrganisation(), separator, DERUTF8String.class);
                } else if(dnField.equals(DnAttribute.LOCALITY)) {
                    attributeRdns = buildRdns(dnAttribute, getLocality(), separator, DERUTF8String.class);
                } else if(dnField.equals(DnAttribute.STATE_PROVINCE)) {
                    attributeRdns = buildRdns(dnAttribute, getStateProvince(), separator, DERUTF8String.class);
                } else if(dnField.equals(DnAttribute.COUNTRY_CODE)) {
                    attributeRdns = buildRdns(dnAttribute, getCountryCode(), separator, DERPrintableString.class);
                } else if(dnField.equals(DnAttribute.DOMAIN_COMPONENT)) {
                    attributeRdns = buildRdns(dnAttribute, getDomainComponent(), separator, DERIA5String.class);
                }

                if(attributeRdns != null) {
                    rdns.addAll(attributeRdns);
                }
            }
        }

        return new X500Name(rdns.toArray(new RDN[0]));
    }

    private Vector<RDN> buildRdns(ASN1ObjectIdentifier attributeType, String value, String separator, Class stringClass) {

        // A null value gives null, and buildSubjectName then adds nothing for that attribute.
        // getCountryCode returns null when blank, so a blank country leaves no C attribute. The
        // other getters return "", which gives an empty list.
        if(attributeType == null || value == null) {
            return null;
        }

        Vector<RDN> rdns = new Vector<RDN>();

        String[] values;
        if(separator != null) {
            values = value.split(separator);
        } else {
            values = new String[] {value};
        }

        try {

            // Values are added in reverse order.
            for(int i=values.length-1; i>=0; i--) {
                String v = values[i].trim();
                if(v.length() > 0) {
                    // The string class must be an ASN1Primitive with a constructor taking a single
                    // String. If construction fails, the trace is printed and the RDNs built so
                    // far are still returned.
                    rdns.add( new RDN(attributeType, (ASN1Primitive)stringClass.getDeclaredConstructor(String.class).newInstance(v)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rdns;
    }

    /**
     * Gets the number of days this user's certificates are valid for.
     * @return the number of days certificates are valid for.
     */
    public float getCertificateValidityDays() {

        String value = properties.getProperty("certificateValidityDays");
        float defaultDays = AppDefaults.getInstance().getCertificateValidityDays();
        float ret;

        try {
            // A stored value that is missing or not a number falls back to the default. Zero is
            // accepted; only negative values are replaced.
            ret = Float.valueOf(value);
        } catch(NumberFormatException | NullPointerException e) {
            ret = defaultDays;
        }

        if(ret < 0) {
            ret = defaultDays;
        }

        return ret;
    }

    /**
     * Sets the new certificate validity days.
     * @param days is the number of days for which certificates will be valid.
     */
    public void setCertificateValidityDays(float days) {
        properties.setProperty("certificateValidityDays", Float.toString(days));
    }

    public boolean isActive() {
        return Boolean.parseBoolean(properties.getProperty("isActive"));
    }

    public void setActive(boolean isActive) {
        properties.setProperty("isActive", Boolean.toString(isActive));
    }

    /**
     * Gets the certificate list associated with this user.
     * @return the certificate list.
     */
    public CertificateList getCertificates() {

        // The field is checked again inside the lock so that only one thread builds the list.
        if(certificates == null) {

            synchronized(this) {

                if(certificates == null) {

                    // The field is assigned before updateCertificateDates runs, because that
                    // method calls getCertificates again; with the field still null it would
                    // recurse back into this block.
                    certificates = new CertificateList(this);

                    updateCertificateDates();
                }
            }

        }

        return certificates;
    }

    /**
     * Forces the certificate list for this user to be reloaded.
     * @return the Certificate List
     */
    public CertificateList reloadCertificates() {

        synchronized(this) {

            // Clearing and rebuilding happen under one lock, so no other thread sees the null
            // list.
            certificates = null;

            return getCertificates();
        }

    }

    /**
     * Generates a certificate for the user's subject name.
     * @param parent is the parent container for dialogues shown to the user
     * @param sink receives status messages about key and certificate generation
     * @return true if the certificate was created successfully, otherwise false.
     */
    public boolean generateCertificateForSubject(Window parent, MessageSink sink) {
        return generateCertificateForName(parent, sink, buildSubjectName());
    }

    /**
     * Generates a certificate for the user based on the X.500 name provided rather than the user's subject name.
     * @param parent is the parent container for dialogues shown to the user
     * @param sink is the status message sink
     * @param subjectName is the X.500 name
     * @return true if the certificate was created successfully, otherwise false.
     */
    public boolean generateCertificateForName(Window parent, MessageSink sink, X500Name subjectName) {
        // Passing null for the key and extensions, with updateSubject true, leaves these to the
        // generator.
        return generateAndStore(parent, sink, subjectName, null, null, true);
    }

    /**
     * Generates a certificate for the given subject name, public key and extensions.
     * @param parent is the parent container for UI dialogues
     * @param sink is the status message sink
     * @param subjectName is the X.500 name
     * @param publicKey is public key to use for the certificate
     * @param extensions is the collection of certificate extensions
     * @return true if the certificate has been created, otherwise false.
     */
    public boolean generateCertificate(Window parent, MessageSink sink, X500Name subjectName, PublicKey publicKey, Vector<CertExtension> extensions) {
        return generateAndStore(parent, sink, subjectName, publicKey, extensions, false);
    }

    /**
     * Generates a certificate using the certificate generator and stores it in the user's list of certificates.
     * @param parent is the parent container for dialogues shown to user
     * @param sink is the status message sink
     * @param subjectName is the X.500 name
     * @param publicKey is the public key to use in the certificate
     * @param extensions is the list of extensions to apply
     * @param updateSubject is passed on to the certificate generator
     * @return true if the certificate was generated , false if not
     */
    private boolean generateAndStore(Window parent, MessageSink sink, X500Name subjectName, PublicKey publicKey, Vector<CertExtension> extensions, boolean updateSubject) {

        synchronized(this) {
            // The generator may return null, which addCertificate reports as false.
            return addCertificate(getGenerator().generate(parent, sink, subjectName, publicKey, extensions, updateSubject));
        }
    }

    private boolean addCertificate(CaCertificate c) {

        if(c == null) {
            return false;
        }

        synchronized(this) {

            CertificateList certs = getCertificates();

            // Locks are taken in the order this record, then the certificate list.
            // deleteCertificate uses the same order, and any new code holding both should keep it.
            synchronized(certs) {
                certs.add(c);
                updateCertificateDates();
            }
        }

        return true;
    }

    private CertificateGenerator getGenerator() {

        if(generator == null) {

            synchronized(this) {

                if(generator == null) {
                    generator = new CertificateGenerator(this);
                }
            }
        }

        return generator;
    }

    /**
     * Imports an X509 certificate as a new certificate record into the store this certificate belongs to.
     * @param parent is the owning window (for any UI dialogues shown)
     * @param sink is the status message sink
     * @param certificate is the certificate to be imported
     * @return true if the certificate has been imported, otherwise false.
     */
    public boolean importCertificate(Window parent, MessageSink sink, X509Certificate certificate) {
        return importCertificateWithKey(parent, sink, certificate, null, null);
    }

    /**
     * Imports an X509 certificate with optional private key.
     * @param parent is the owning window
     * @param sink is the status message sink
     * @param certificate is the public certificate to import
     * @param certificateChain is the certificate chain. May be null.
     * @param privateKey is the private key associated with the certificate, or null if no private key is to be added.
     * @return true if the certificate was imported, otherwise false.
     */
    public boolean importCertificateWithKey(Window parent, MessageSink sink, X509Certificate certificate, X509Certificate[] certificateChain, PrivateKey privateKey) {

        CaCertificate record = createRecord(parent, sink, certificate, certificateChain, privateKey);

        return addCertificate(record);
    }

    public CaCertificate createRecord(Window parent, MessageSink sink, X509Certificate certificate, X509Certificate[] certificateChain, PrivateKey privateKey) {

        // Create a certificate
        if(certificate == null) {
            return null;
        }

        CaCertificate record = new CaCertificate(certificate);

        // If a private key exists, then add that.
        if(privateKey != null) {
            // The key is imported only when a private key is supplied. certificateChain may be
            // null.
            record.setKey(CaKeyManager.getInstance().exportPkcs12(parent, sink, certificateChain == null
                    ? new X509Certificate[] { certificate } : certificateChain, privateKey));
        }

        // The record is returned whether or not the repository accepted it. success only controls
        // the log and sink messages.
        boolean success = CaRepository.getInstance().addCertificate(identifier, record);

        if(success) {

            String msg = "Imported a certificate for user " + record.getSubjectDisplayName();
            AppLogger.getLogger().info(msg);
            // sink must not be null here or in the delete and revoke paths.
            if(sink.isEnabled()) sink.addMessage("INFO: " + msg);
        }

        return record;
    }

    /**
     * Deletes a certificate from the repository.
     * @param sink status message receiver
     * @param certificate the certificate to be deleted.
     * @return true if the deletion succeeded.
     */
    public boolean deleteCertificate(MessageSink sink, CaCertificate certificate) {

        synchronized(this) {

            CertificateList certs =  getCertificates();

            synchronized(certs) {

                if(!certs.contains(certificate)) {
                    AppLogger.getLogger().warning("Failed to delete certificate for user " + getDisplayName() + " because record doesn't exist");
                    return false;
                }

                boolean success = CaRepository.getInstance().deleteCertificate(identifier, certificate);

                if(success) {

                    String msg = "Deleted certificate record for user " + getDisplayName();
                    AppLogger.getLogger().info(msg);
                    if(sink.isEnabled()) sink.addMessage("INFO: " + msg);

                    // Really delete from list and refresh.
                    getCertificates().remove(certificate);
                    updateCertificateDates();

                } else {

                    AppLogger.getLogger().warning("Failed to delete certificate for user " + getDisplayName());
                }

                return success;
            }
        }
    }

    public boolean hasCertificate(X509Certificate certificate) {

        CertificateList certs = getCertificates();
        synchronized(certs) {
            for(CaCertificate c : certs) {
                // Only the list lock is taken, so this check does not block on the record's lock.
                if(c.getCertificate().equals(certificate)) {
                    return true;
                }
            }
        }

        return false;
    }

    public Date getLastCertificateExpiry() {

        String certExpiryStr = properties.getProperty("lastCertificateExpiry");
        // A missing property triggers a reload, which runs updateCertificateDates and may store
        // the value. A zero result equals the "0" default and is not written.
        if(certExpiryStr == null) {
            reloadCertificates();
            certExpiryStr = properties.getProperty("lastCertificateExpiry");
        }

        AppDefaults d = AppDefaults.getInstance();
        // When a single default issuer is selected, only that CA's per-issuer value counts. If the
        // issuer is found but has no per-issuer key, the result is the epoch sentinel.
        if(!d.isAllIssuers()) {
            CaCertificate defaultIssuer = CaRepository.getInstance().findCaCertificate(d.getDefaultIssuerId());
            if(defaultIssuer != null) {
                certExpiryStr = properties.getProperty("lastCertificateExpiry_" + defaultIssuer.getId().toString(), null);
            }
        }

        if(certExpiryStr == null) {
            // The epoch (time 0) stands for no certificate.
            return new Date(0); // fake date from 1970.
        }

        long expiryLong = NumberUtils.parseLong(certExpiryStr, 0);
        return new Date(expiryLong);
    }

    public int getDaysUntilExpiry() {
        long now = System.currentTimeMillis();
        Date expiry = getLastCertificateExpiry();
        long difference = expiry.getTime() - now;

        // Float division truncates toward zero. For example, 36 hours gives 1.5, so 1. Twelve
        // hours past expiry gives -0.5, so 0, not -1. Only a full day or more past expiry, or the
        // epoch sentinel, gives -1.
        int days = (int)(difference / (24 * 60 * 60 * 1000f));

        if(days < 0) {
            days = -1;
        }

        return days;
    }

    public Date getLastCertificateIssued() {

        String certIssuedDateStr = properties.getProperty("lastCertificateIssued");
        if(certIssuedDateStr == null) {
            reloadCertificates();
            certIssuedDateStr = properties.getProperty("lastCertificateIssued");
        }

        AppDefaults d = AppDefaults.getInstance();
        // This uses the same per-issuer override as getLastCertificateExpiry.
        if(!d.isAllIssuers()) {
            CaCertificate defaultIssuer = CaRepository.getInstance().findCaCertificate(d.getDefaultIssuerId());
            if(defaultIssuer != null) {
                certIssuedDateStr = properties.getProperty("lastCertificateIssued_" + defaultIssuer.getId().toString(), null);
            }
        }

        if(certIssuedDateStr == null) {
            return new Date(0);  // fake date from 1970.
        }

        long certIssuedLong = NumberUtils.parseLong(certIssuedDateStr, 0);
        return new Date(certIssuedLong);

    }

    public int getDaysSinceIssued() {

        long lastIssued = getLastCertificateIssued().getTime();
        // An issue time of 0 is the sentinel for no certificate found, so -1 is returned instead
        // of days since 1970.
        if(lastIssued == 0) {
            return -1;
        }

        long now = System.currentTimeMillis();
        long difference = now - lastIssued;

        return (int)(difference / (24 * 60 * 60 * 1000f));
    }

    /**
     * Recalculate the Last Certificate Expiry and Last Certificate Issued properties in the User Record based on what is
     * found in the store.
     */
    private void updateCertificateDates() {

        boolean propertiesChanged = false;

        long lastCertExpiry = 0;
        long lastCertIssued = 0;

        CaCertificate lastCertExpiryCert = null;
        CaCertificate lastCertIssuedCert = null;

        Dictionary lastExpiryPerCa = new Hashtable();
        Dictionary lastIssuedPerCa = new Hashtable();
        CertificateList caList = CaRepository.getInstance().getCaCertificates(true);

        CertificateList certList = getCertificates();
        synchronized(certList) {

            for(CaCertificate c : certList) {

                // Is this "last cert expiry"?
                if(c.isValid() && !c.isRevoked()) {

                    if(lastCertExpiryCert == null) {
                        // First time, it's automatically last.
                        lastCertExpiryCert = c;

                    } else {
                        // Second or more iteration around loop.
                        // Is the new certificate's expiry date greater than the last expiry date?
                        if(c.getExpiryDate().after(lastCertExpiryCert.getExpiryDate())) {

                            // It is greater, so lets use that as our last cert expiry.
                            lastCertExpiryCert = c;
                        }
                    }
                }

                // Is this "last cert issued"?
                if(lastCertIssuedCert == null) {
                    lastCertIssuedCert = c;
                } else if(c.getIssueDate().after(lastCertIssuedCert.getIssueDate())) {
                    lastCertIssuedCert = c;
                }

                // Last cert expiry and cert issued per CA.
                for(CaCertificate ca : caList) {

                    if(c.isIssuedBy(ca)) {

                        String key = "lastCertificateExpiry_" + ca.getId().toString();
                        long expiryDate = 0;
                        // Within each CA, an invalid or revoked certificate records expiry 0. The
                        // key is still created, so the per-issuer property is kept rather than
                        // removed.
                        if(c.isValid() && !c.isRevoked()) {
                            expiryDate = c.getExpiryDate().getTime();
                        }

                        if(lastExpiryPerCa.get(key) == null) {
                            lastExpiryPerCa.put(key, expiryDate);
                        } else if((Long)lastExpiryPerCa.get(key) < expiryDate) {
                            lastExpiryPerCa.put(key, expiryDate);
                        }

                        key = "lastCertificateIssued_" + ca.getId().toString();
                        long issueDate = c.getIssueDate().getTime();

                        if(lastIssuedPerCa.get(key) == null) {
                            lastIssuedPerCa.put(key, issueDate);
                        } else if((Long)lastIssuedPerCa.get(key) < issueDate) {
                            lastIssuedPerCa.put(key, issueDate);
                        }
                    }
                }

            }
        }  // end sync

        if(lastCertExpiryCert != null) {
            lastCertExpiry = lastCertExpiryCert.getExpiryDate().getTime();
        }

        long check = NumberUtils.parseLong(properties.getProperty("lastCertificateExpiry", "0"), 0);

        if(check != lastCertExpiry) {
            properties.setProperty("lastCertificateExpiry", Long.toString(lastCertExpiry));
            propertiesChanged = true;
        }

        if(lastCertIssuedCert != null) {
            lastCertIssued = lastCertIssuedCert.getIssueDate().getTime();
        }

        check = NumberUtils.parseLong(properties.getProperty("lastCertificateIssued", "0"), 0);

        if(check != lastCertIssued) {
            properties.setProperty("lastCertificateIssued", Long.toString(lastCertIssued));
            propertiesChanged = true;
        }

        // Update properties holding cert issue and expiry dates for each CA
        Enumeration keys = properties.keys();
        while(keys.hasMoreElements()) {

            String key = (String)keys.nextElement();

            if(key.startsWith("lastCertificateExpiry_")) {
                if(lastExpiryPerCa.get(key) == null) {
                    properties.remove(key);
                    propertiesChanged = true;
                }
            }

            if(key.startsWith("lastCertificateIssued_")) {
                if(lastIssuedPerCa.get(key) == null) {
                    properties.remove(key);
                    propertiesChanged = true;
                }
            }
        }

        keys = lastExpiryPerCa.keys();
        while(keys.hasMoreElements()) {

            String key = (String)keys.nextElement();
            Long value = (Long)lastExpiryPerCa.get(key);

            // A missing key reads as 0. A per-CA value of 0 is therefore only written if the key
            // already held something else.
            if(NumberUtils.parseLong(properties.getProperty(key, "0"), 0) != value) {
                // need to update this value
                properties.setProperty(key, Long.toString(value));
                propertiesChanged = true;
            }

        }

        keys = lastIssuedPerCa.keys();
        while(keys.hasMoreElements()) {

            String key = (String)keys.nextElement();
            Long value = (Long)lastIssuedPerCa.get(key);

            if(NumberUtils.parseLong(properties.getProperty(key, "0"), 0) != value) {
                // need to update this value
                properties.setProperty(key, Long.toString(value));
                propertiesChanged = true;
            }


        }

        // Upgrade the stored version.
        if(getVersion() < 3) {
            setVersion(3);
            propertiesChanged = true;
        }

        // Saving only on change avoids a repository write on every certificate list load. save
        // also locks this record.
        if(propertiesChanged) {
            // Only update User Record if necessary.
            save();
        }
    }

    /**
     * Compares two User Record objects by their identifiers. A record without an identifier sorts after one with an
     * identifier.
     * @param o is the User Record object to compare with.
     * @return a negative value, zero or a positive value as this record is less than, equal to or greater than the other.
     */
    @Override
    public int compareTo(Object o) {

        UserRecord u = (UserRecord)o;

        if(identifier == null) {
            // Records without an identifier sort after those with one, and two such records
            // compare equal. A non-UserRecord argument throws ClassCastException.
            return u.getIdentifier() == null ? 0 : 1;
        }

        if(u.getIdentifier() == null) {
            return -1;
        }

        return identifier.compareTo(u.getIdentifier());
    }

    public boolean revokeCertificate(MessageSink sink, CaCertificate certificate, Date revocationDate, Integer reason) {

        boolean success = false;

        synchronized(this) {

            success = getCertificates().revoke(certificate, revocationDate, reason);

            if(success) {

                // Refresh certificate dates.
                updateCertificateDates();

                String serial = certificate.getCertificate().getSerialNumber().toString();
                String msg = "Revoked certificate with serial number = " + serial + " for user " +
                        getDisplayName() + ", identifier = " + getIdentifier();
                AppLogger.getLogger().info(msg);
                if(sink.isEnabled()) sink.addMessage("INFO: " + msg);
            }
        }

        return success;
    }
}
