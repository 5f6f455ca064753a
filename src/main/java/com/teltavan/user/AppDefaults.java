/*
 * Supplies starting values for new users, each read on every call from AppConfig under
 * "default.<name>" with a built-in fallback, so editing config.properties changes them without
 * code. The certificate type is resolved against CertificateTypeRegistry. isAllIssuers defaults to
 * true, and when default.issuerId is absent getDefaultIssuerId reads the current CA id from
 * AppConfig at call time.
 */
package com.teltavan.user;

import com.teltavan.issuance.CertificateType;
import com.teltavan.issuance.CertificateTypeRegistry;
import com.teltavan.util.StringUtils;

/**
 * Values for new users, from the default.* keys of config.properties, else built in.
 */
public class AppDefaults {

    private static AppDefaults instance;

    private AppDefaults() {
    }

    /** Returns the singleton instance. */
    public static synchronized AppDefaults getInstance() {
        if (instance == null) {
            instance = new AppDefaults();
        }
        return instance;
    }

    /**
     * Goes through AppConfig's package-private getter, so "commonName" reads default.commonName.
     */
    private String get(String key, String fallback) { return AppConfig.getInstance().get("default." + key, fallback); }

    /** Returns the configured default certificate type, else the registry's first type. */
    public CertificateType getCertificateType() {
        CertificateTypeRegistry registry = CertificateTypeRegistry.getInstance();
        // find(null) matches nothing, so an absent key falls back to the first type, as does a
        // name the registry does not list.
        CertificateType type = registry.find(get("certificateType", null));
        return type != null ? type : registry.getTypes().firstElement();
    }

    /** Returns the default certificate validity in days (365). */
    public float getCertificateValidityDays() {
        try {
            // Fractions are allowed, e.g. "30.5"; a value that does not parse falls back to 365.
            return Float.parseFloat(get("certificateValidityDays", "365"));
        } catch (NumberFormatException e) {
            return 365;
        }
    }

    /** Returns the default common name. */
    public String getCommonName() { return get("commonName", ""); }

    /** Returns the default subject alternative name. */
    public String getSubjectAltName() { return get("subjectAltName", ""); }

    /** Returns the default serial number. */
    public String getSerialNumber() { return get("serialNumber", ""); }

    /** Returns the default DN qualifier. */
    public String getDnQualifier() { return get("dnQualifier", ""); }

    /** Returns the default organisational unit. */
    public String getOrganisationalUnit() { return get("organisationalUnit", ""); }

    /** Returns the default organisation. */
    public String getOrganisation() { return get("organisation", ""); }

    /** Returns the default locality. */
    public String getLocality() { return get("locality", ""); }

    /** Returns the default state or province. */
    public String getStateProvince() { return get("stateProvince", ""); }

    /** Returns the default country code, or null when blank. */
    public String getCountryCode() {
        String code = get("countryCode", null);
        // Blank or absent gives null rather than "", unlike the other text defaults.
        return StringUtils.isNotBlank(code) ? code : null;
    }

    /** Returns the default domain component. */
    public String getDomainComponent() { return get("domainComponent", ""); }

    /** Returns the name shown for a user with an empty common name. */
    public String getUnnamedDisplayName() { return get("unnamedDisplayName", "(unnamed)"); }

    /** Returns true when user dates count certificates of every issuer. */
    public boolean isAllIssuers() { return Boolean.parseBoolean(get("allIssuers", "true")); }

    /** Returns the id of the CA whose certificates count when not all issuers do (the current CA by default). */
    public String getDefaultIssuerId() { return get("issuerId", AppConfig.getInstance().getCaId()); }
}
