/*
 * Holds the program settings as one Properties object, loaded once from config.properties in the
 * data folder. Getters read with a typed fallback on every call, so an absent or unreadable file
 * simply yields the defaults. Setters change one key and at once rewrite the whole file through
 * save. The data folder is resolved statically and can be used before the instance exists, and
 * AppDefaults reads its default.* keys through the package-private string getter.
 */
package com.teltavan.user;

import com.teltavan.ca.CertificateMode;
import com.teltavan.storage.CrlNaming;
import com.teltavan.util.AppLogger;
import com.teltavan.util.NumberUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The program's settings, kept in config.properties in the data folder and saved on each change.
 */
public class AppConfig {

    private static AppConfig instance;

    /**
     * Fixed when the instance is created, so a later change of the teltavan.data property does not
     * move it.
     */
    private final File file;
    private final Properties properties = new Properties();

    /**
     * Private: the one instance comes from getInstance, which creates it on first use under the
     * class lock.
     */
    private AppConfig() {
        file = new File(getDataFolder(), "config.properties");
        // A missing file is not an error: properties stays empty and every getter returns its
        // fallback until the first set writes the file.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // Reading is not retried; the program goes on with whatever was loaded.
                AppLogger.getLogger().warning("Unable to read " + file + ": " + e.getMessage());
            }
        }
    }

    /** Returns the singleton instance. */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** Returns the data folder (property teltavan.data, else ~/.teltavan), creating it and its crl folder. */
    public static File getDataFolder() {
        // The teltavan.data system property wins; otherwise the folder is .teltavan in the user's
        // home.
        File folder = new File(System.getProperty("teltavan.data",
                new File(System.getProperty("user.home"), ".teltavan").getPath()));
        // Runs on every call, so the default CRL folder used by getCrlFolder exists, along with
        // the data folder as its parent; the result of mkdirs is ignored.
        new File(folder, "crl").mkdirs();
        return folder;
    }

    /** Returns a stored value, or the fallback when the key is absent. */
    String get(String key, String fallback) { return properties.getProperty(key, fallback); }

    private boolean get(String key, boolean fallback) {
        // Only "true" in any case parses as true, so a stored "yes" reads as false even where the
        // fallback is true.
        return Boolean.parseBoolean(get(key, String.valueOf(fallback)));
    }

    /**
     * The long is cast to int, so a stored 4294968196 reads as 900 instead of the fallback.
     */
    private int get(String key, int fallback) { return (int) NumberUtils.parseLong(get(key, null), fallback); }

    /**
     * Key strings are the stored format, and several differ from their method names
     * (autoFillSurname holds the organisational unit setting, activeUsers true lists all users),
     * so renaming a key drops saved values.
     */
    private void set(String key, Object value) {
        // Setting null removes the key, so the getter returns its fallback again.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value.toString());
        }
        // Every change rewrites the whole file; if saving fails the value stays in memory only and
        // a warning is logged.
        save();
    }

    /**
     * Synchronized so two saves never write the file at once; set is not, and Properties guards
     * each single get and put.
     */
    private synchronized void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            AppLogger.getLogger().warning("Unable to save " + file + ": " + e.getMessage());
        }
    }

    /** Returns the main window size. */
    public Dimension getWindowSize() { return new Dimension(get("window.width", 900), get("window.height", 600)); }

    /** Stores the main window size. */
    public void setWindowSize(Dimension size) {
        // Width goes in without saving so the following set writes both values in one save.
        properties.setProperty("window.width", String.valueOf(size.width));
        set("window.height", size.height);
    }

    /** Returns the main window location. */
    public Point getWindowLocation() { return new Point(get("window.x", 100), get("window.y", 100)); }

    /** Stores the main window location. */
    public void setWindowLocation(Point location) {
        // Same single-save pattern as setWindowSize.
        properties.setProperty("window.x", String.valueOf(location.x));
        set("window.y", location.y);
    }

    /** Returns true when the tool bar is shown. */
    public boolean isToolBarVisible() { return get("toolBarVisible", true); }

    /** Shows or hides the tool bar. */
    public void setToolBarVisible(boolean visible) { set("toolBarVisible", visible); }

    /** Returns true when users may be edited. */
    public boolean isEditable() { return get("editable", true); }

    /** Returns true when the serial number, DN qualifier and domain component rows are shown. */
    public boolean isAdvancedFieldsShown() { return get("flagV", false); }

    /** Shows or hides the serial number, DN qualifier and domain component rows. */
    public void setAdvancedFieldsShown(boolean on) { set("flagV", on); }

    /** Returns true when the days-since-issued column is shown. */
    public boolean isDaysSinceIssuedShown() { return get("flagB", false); }

    /** Shows or hides the days-since-issued column. */
    public void setDaysSinceIssuedShown(boolean on) { set("flagB", on); }

    /** Returns true when the days-until-expiry column is shown. */
    public boolean isDaysUntilExpiryShown() { return get("flagE", false); }

    /** Shows or hides the days-until-expiry column. */
    public void setDaysUntilExpiryShown(boolean on) { set("flagE", on); }

    /** Returns true when the certificate count column is shown. */
    public boolean isCertificateCountShown() { return get("flagC", false); }

    /** Shows or hides the certificate count column. */
    public void setCertificateCountShown(boolean on) { set("flagC", on); }

    /** Returns true when the access table shows the issuer column. */
    public boolean isIssuerShown() { return get("flagA", false); }

    /** Shows or hides the access table issuer column. */
    public void setIssuerShown(boolean on) { set("flagA", on); }

    /** Returns true when the organisational unit is filled in and shown as a column. */
    public boolean isAutoFillOrganisationalUnit() { return get("autoFillSurname", false); }

    /** Sets the organisational unit auto-fill. */
    public void setAutoFillOrganisationalUnit(boolean on) { set("autoFillSurname", on); }

    /** Returns true when the organisation is filled in and shown as a column. */
    public boolean isAutoFillOrganisation() { return get("autoFillDepartment", false); }

    /** Sets the organisation auto-fill. */
    public void setAutoFillOrganisation(boolean on) { set("autoFillDepartment", on); }

    /** Returns true when the alternative names are filled in and shown as a column. */
    public boolean isAutoFillEmail() { return get("autoFillEmail", false); }

    /** Sets the alternative name auto-fill. */
    public void setAutoFillEmail(boolean on) { set("autoFillEmail", on); }

    /** Returns true when revoked certificates are shown. */
    public boolean isRevokedShown() { return get("optionH", false); }

    /** Shows or hides revoked certificates. */
    public void setRevokedShown(boolean on) { set("optionH", on); }

    /** Returns true when expired certificates are shown. */
    public boolean isExpiredShown() { return get("optionX", false); }

    /** Shows or hides expired certificates. */
    public void setExpiredShown(boolean on) { set("optionX", on); }

    /** Returns true when all users are listed, false for active users only. */
    public boolean isInactiveUsersShown() { return get("activeUsers", true); }

    /** Sets whether all users are listed. */
    public void setInactiveUsersShown(boolean all) { set("activeUsers", all); }

    /** Returns the current CA record's id, or null. */
    public String getCaId() { return get("caId", null); }

    /** Stores the current CA record's id. */
    public void setCaId(String id) { set("caId", id); }

    /** Returns the current CA's name, or null when none is set. */
    public String getCaName() { return get("caName", null); }

    /** Stores the current CA's name. */
    public void setCaName(String name) { set("caName", name); }

    /** Returns the current CA's mode (ROOT by default). */
    public CertificateMode getCaMode() { return CertificateMode.valueOf(get("caMode", CertificateMode.ROOT.name())); }

    /** Stores the current CA's mode. */
    public void setCaMode(CertificateMode mode) { set("caMode", mode.name()); }

    /** Returns the key store alias style ("name" or "serial"). */
    public String getAliasStyle() { return get("aliasStyle", "name"); }

    /** Returns the locale for dates (the system's by default). */
    public Locale getLocale() {
        // An absent key follows the system default; a stored tag such as "de-CH" is parsed with
        // Locale.forLanguageTag.
        String tag = get("locale", null);
        return tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    /** Returns true when the CA certificate is used for authentication here. */
    public boolean isCaUsedForAuthentication() { return get("caUsedForAuthentication", false); }

    /** Returns true when issued certificates carry CRL distribution points. */
    public boolean isCrlEnabled() { return get("crlEnabled", false); }

    /** Returns the ";"-separated CRL base URLs. */
    public String getCrlUrls() { return get("crlUrls", ""); }

    /** Returns the folder CRL files are written to. */
    public File getCrlFolder() { return new File(get("crlFolder", new File(getDataFolder(), "crl").getPath())); }

    /** Returns the CRL file naming. */
    public CrlNaming getCrlNaming() { return new CrlNaming(); }

    /** Returns the PKCS#11 library path, or null when unset. */
    public String getPkcs11Library() { return get("pkcs11Library", null); }
}
