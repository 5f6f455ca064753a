/*
 * Lays out a two-column form of labels and text fields for one user's subject names, validity days
 * and notes, and reads them back. Each addRow call appends a label and its field on a new grid
 * row. Three rows are marked advanced and are shown or hidden together. showUser fills the fields
 * by index from a UserRecord, and the trimmed getters and validityDays read back what was edited.
 */
package com.teltavan.window.panels;

import com.teltavan.user.AppConfig;
import com.teltavan.user.AppDefaults;
import com.teltavan.user.UserRecord;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The labelled fields of the selected user's subject, validity and notes. The certificate type is
 * not edited here.
 */
public class DetailsForm extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JTextField email = new JTextField();
    private final JTextField organisationalUnit = new JTextField();
    private final JTextField organisation = new JTextField();
    private final JTextField locality = new JTextField();
    private final JTextField stateProvince = new JTextField();
    private final JTextField countryCode = new JTextField();
    private final JTextField serialNumber = new JTextField();
    private final JTextField dnQualifier = new JTextField();
    private final JTextField domainComponent = new JTextField();
    private final JTextField validity = new JTextField();
    /**
     * Four rows by twenty columns; the constructor wraps it in a scroll pane.
     */
    private final JTextArea notes = new JTextArea(4, 20);
    /** All fields, in the order showUser fills them. */
    private final JTextComponent[] fields = { email, organisationalUnit, organisation, locality,
            stateProvince, countryCode, serialNumber, dnQualifier, domainComponent, validity, notes };
    /** Labels and fields of the serial number, DN qualifier and domain component rows. */
    private final Vector<JComponent> advancedRows = new Vector<>();

    /** Lays out the form; the advanced rows start as AppConfig.isAdvancedFieldsShown() says. */
    public DetailsForm() {
        super(new GridBagLayout());
        addRow("E-mail / alternative names", email, false);
        addRow("Organisational unit", organisationalUnit, false);
        addRow("Organisation", organisation, false);
        addRow("Locality", locality, false);
        addRow("State or province", stateProvince, false);
        addRow("Country code", countryCode, false);
        addRow("Serial number", serialNumber, true);
        addRow("DN qualifier", dnQualifier, true);
        addRow("Domain component", domainComponent, true);
        addRow("Validity (days)", validity, false);
        // The notes area sits inside a scroll pane, which addRow lets grow vertically.
        addRow("Notes", new JScrollPane(notes), false);
        // Runs after every row is added, because it only toggles the components already collected
        // in advancedRows.
        setAdvancedFieldsShown(AppConfig.getInstance().isAdvancedFieldsShown());
    }

    private void addRow(String text, JComponent field, boolean advanced) {
        JLabel label = new JLabel(text);
        label.setLabelFor(field);
        GridBagConstraints c = new GridBagConstraints();
        // Every earlier row added exactly two components, so half the count is the next row index.
        // For example, after three rows there are six components and this row gets index 3. gridx
        // is left relative, so the label and field land in order.
        c.gridy = getComponentCount() / 2;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.NORTHWEST;
        add(label, c);
        // The label keeps its natural width and only the field takes spare width.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Only the notes row is a scroll pane, so it alone takes spare height and fills in both
        // directions.
        if (field instanceof JScrollPane) {
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
        }
        add(field, c);
        if (advanced) {
            advancedRows.add(label);
            advancedRows.add(field);
        }
    }

    /** Shows or hides the serial number, DN qualifier and domain component rows. */
    public void setAdvancedFieldsShown(boolean show) {
        for (JComponent c : advancedRows) {
            c.setVisible(show);
        }
        // Rows are hidden rather than removed, so the grid row indexes stay fixed; revalidate lays
        // the form out again without them.
        revalidate();
    }

    /** Fills the fields from the user; null blanks them. */
    public void showUser(UserRecord user) {
        // With a null user the array stays all null, and setText(null) empties each field.
        String[] values = new String[fields.length];
        if (user != null) {
            float days = user.getCertificateValidityDays();
            // The order must match the fields array, because the values are assigned by index
            // below.
            values = new String[] { user.getSubjectAltName(), user.getOrganisationalUnit(),
                    user.getOrganisation(), user.getLocality(), user.getStateProvince(),
                    user.getCountryCode(), user.getSerialNumber(), user.getDnQualifier(),
                    user.getDomainComponent(),
                    days == (int) days ? String.valueOf((int) days) : String.valueOf(days),
                    user.getNotes() };
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
    }

    /** The validity field as days; an unparsable value gives the default validity. */
    public float validityDays() {
        try {
            // The text is trimmed before parsing, so " 30 " gives 30.0. Empty or non-numeric text
            // falls back to the AppDefaults validity.
            return Float.parseFloat(validity.getText().trim());
        } catch (NumberFormatException e) {
            return AppDefaults.getInstance().getCertificateValidityDays();
        }
    }

    /** The alternative names (e-mail) field. */
    public JTextField emailField() {
        return email;
    }

    /** The field holding the organisational unit. */
    public JTextField organisationalUnitField() {
        return organisationalUnit;
    }

    /** The field holding the organisation. */
    public JTextField organisationField() {
        return organisation;
    }

    /** The alternative names, trimmed. */
    public String emailText() {
        return email.getText().trim();
    }

    /** The serial number, trimmed. */
    public String serialNumberText() {
        return serialNumber.getText().trim();
    }

    /** The DN qualifier, trimmed. */
    public String dnQualifierText() {
        return dnQualifier.getText().trim();
    }

    /** The organisational unit, trimmed. */
    public String organisationalUnitText() {
        return organisationalUnit.getText().trim();
    }

    /** The organisation, trimmed. */
    public String organisationText() {
        return organisation.getText().trim();
    }

    /** The locality, trimmed. */
    public String localityText() {
        return locality.getText().trim();
    }

    /** The state or province, trimmed. */
    public String stateProvinceText() {
        return stateProvince.getText().trim();
    }

    /** The country code, trimmed. */
    public String countryCodeText() {
        return countryCode.getText().trim();
    }

    /** The domain component, trimmed. */
    public String domainComponentText() {
        return domainComponent.getText().trim();
    }

    /** The notes, trimmed. */
    public String notesText() {
        return notes.getText().trim();
    }
}
