/*
 * Collects extensions while the inherited generator's other fields are set. The extensions are
 * attached only when the to-be-signed certificate is generated.
 */
package com.teltavan.issuance;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Builds the to-be-signed part of a version 3 certificate, collecting its extensions one by one.
 */
public class CertificateBuilder extends V3TBSCertificateGenerator {
    private final ExtensionsGenerator extensions = new ExtensionsGenerator();

    /** Adds an extension with its DER-encoded value. */
    public void addExtension(ASN1ObjectIdentifier oid, boolean critical, byte[] value) {
        extensions.addExtension(oid, critical, value);
    }

    /** Returns the to-be-signed certificate holding the collected extensions. */
    @Override
    public TBSCertificate generateTBSCertificate() {
        // An empty generator is skipped, so a certificate without extensions carries no extensions
        // field.
        if (!extensions.isEmpty()) {
            setExtensions(extensions.generate());
        }
        return super.generateTBSCertificate();
    }
}
