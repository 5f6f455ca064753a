/*
 * Builds and signs an X.509 certificate from an issuer key pair, a subject name and public key, a
 * validity period, a serial number and signature algorithm names. Both public entry points
 * delegate to buildCertificate, and the self-signed one passes the issuer name and key as the
 * subject. The user record's certificate type decides which standard extensions are added.
 * Application config adds CRL distribution points, and caller-supplied extensions come last. The
 * to-be-signed part is DER-encoded and signed with a provider chosen by the mode, then wrapped and
 * parsed back into a Java certificate. Any failure is logged and yields null instead of an
 * exception.
 */
package com.teltavan.issuance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.X509KeyUsage;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

import com.teltavan.ca.CertificateMode;
import com.teltavan.crypto.GeneralNameConverter;
import com.teltavan.crypto.KeyAlgorithms;
import com.teltavan.crypto.SecureRandomProvider;
import com.teltavan.crypto.SignatureAlgorithmNames;
import com.teltavan.crypto.provider.HardwareProvider;
import com.teltavan.user.AppConfig;
import com.teltavan.user.UserRecord;
import com.teltavan.util.AppLogger;
import com.teltavan.util.NumberUtils;
import com.teltavan.util.StringUtils;

/**
 * The mode field is read in one place, when picking the JCA provider for signing; everything else
 * in the certificate is driven by the arguments, the user record and AppConfig.
 */
public class CertificateIssuer {
    private final CertificateMode mode;

    public CertificateIssuer(CertificateMode mode) {
        this.mode = mode;
    }

    /**
     * Defaults to ROOT, so signing goes through the "BC" provider, because only HARDWARE_DEVICE
     * selects the hardware provider name.
     */
    public CertificateIssuer() {
        this.mode = CertificateMode.ROOT;
    }

    /**
     * Passes its arguments through unchanged, so callers must check for a null return, which
     * stands for any failure during building or signing.
     */
    public java.security.cert.X509Certificate issueCertificate(PublicKey issuerPublicKey, PrivateKey issuerPrivateKey
            , X500Name issuerName, UserRecord userRecord, X500Name subject, PublicKey subjectPublicKey
            , Date startDate, Date endDate, BigInteger serialNumber, SignatureAlgorithmNames sigalgNames
            , Vector<CertExtension> custom) {
        return buildCertificate(issuerPublicKey, issuerPrivateKey, issuerName, userRecord, subject, subjectPublicKey
                , startDate, endDate, serialNumber, sigalgNames, custom);
    }

    /**
     * The parameter order differs from issueCertificate: the private key comes first and the
     * public key fourth. Subject and issuer are both set to issuerName, and both key identifiers
     * are computed from the same issuer key info with the same digest calculator.
     */
    public java.security.cert.X509Certificate issueSelfSignedCertificate(PrivateKey issuerPrivateKey
            , UserRecord userRecord, X500Name issuerName, PublicKey issuerPublicKey, Date startDate, Date endDate
            , BigInteger serialNumber, SignatureAlgorithmNames sigalgNames, Vector<CertExtension> custom) {
        return buildCertificate(issuerPublicKey, issuerPrivateKey, issuerName, userRecord, issuerName, issuerPublicKey
                , startDate, endDate, serialNumber, sigalgNames, custom);
    }

    private java.security.cert.X509Certificate buildCertificate(PublicKey issuerPublicKey, PrivateKey issuerPrivateKey
            , X500Name issuerName, UserRecord userRecord, X500Name subject, PublicKey subjectPublicKey, Date startDate
            , Date endDate, BigInteger serialNumber, SignatureAlgorithmNames sigalgNames, Vector<CertExtension> custom) {
        // Any subject key that is not an ECPublicKey is classed as RSA. A key of another type then
        // fails at the RSAPublicKey cast, and the catch block turns that into a null result.
        KeyAlgorithms.KeyAlgorithm subjectPublicKeyAlgorithmCode = subjectPublicKey
                instanceof ECPublicKey ? KeyAlgorithms.KeyAlgorithm.EC : KeyAlgorithms.KeyAlgorithm.RSA;
        // The signing key type chooses both the algorithm OID and the JCA algorithm name, so the
        // two must come from the same sigalgNames entry to agree.
        KeyAlgorithms.KeyAlgorithm signingKeyAlgorithmCode = issuerPrivateKey
                instanceof ECPrivateKey ? KeyAlgorithms.KeyAlgorithm.EC : KeyAlgorithms.KeyAlgorithm.RSA;

        try {
            // SHA-1 over the public key bits is the digest that X509ExtensionUtils uses for the
            // authority and subject key identifiers built further down.
            DigestCalculator digestCalculator = new BcDigestCalculatorProvider()
                    .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
            X509ExtensionUtils x509ExtensionUtils = new X509ExtensionUtils(digestCalculator);
            // This key info comes straight from the key's own encoding and is used only to derive
            // the subject key identifier. The key info written into the certificate is rebuilt
            // below from the key parameters.
            SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(subjectPublicKey.getEncoded());
            SubjectPublicKeyInfo parentPublicKeyInfo = SubjectPublicKeyInfo.getInstance(issuerPublicKey.getEncoded());
            // The same object goes into the to-be-signed part and the outer certificate, so the
            // two algorithm fields always match. ECDSA identifiers carry no parameters.
            AlgorithmIdentifier sigalg = new AlgorithmIdentifier(sigalgNames.getAlgorithmOid(signingKeyAlgorithmCode)
                    , signingKeyAlgorithmCode == KeyAlgorithms.KeyAlgorithm.EC ? null : DERNull.INSTANCE);
            AsymmetricKeyParameter subjectAsymmetricKey = null;
            // Converts the JCA public key into Bouncy Castle low-level parameters, so that
            // SubjectPublicKeyInfoFactory can produce the encoding that actually goes into the
            // certificate.
            if (subjectPublicKeyAlgorithmCode.equals(KeyAlgorithms.KeyAlgorithm.RSA)) {
                RSAPublicKey rsaPubKey = ((RSAPublicKey) subjectPublicKey);
                subjectAsymmetricKey = new RSAKeyParameters(false, rsaPubKey.getModulus()
                        , rsaPubKey.getPublicExponent());
            } else if (subjectPublicKeyAlgorithmCode.equals(KeyAlgorithms.KeyAlgorithm.EC)) {
                ECPublicKey ecPubKey = ((ECPublicKey) subjectPublicKey);
                ECParameterSpec ecSpec = EC5Util.convertSpec(ecPubKey.getParams());
                ASN1ObjectIdentifier curveOID = ECUtil.getNamedCurveOid(ecSpec);
                ECDomainParameters domainParameters = null;
                // A null OID means the curve was not recognised as a named curve, so full explicit
                // domain parameters are carried. Otherwise the named variant lets the encoded key
                // info refer to the curve by its OID.
                if (curveOID == null) {
                    domainParameters = new ECDomainParameters(ecSpec.getCurve(), ecSpec.getG(), ecSpec.getN()
                            , ecSpec.getH(), ecSpec.getSeed());
                } else {
                    domainParameters = new ECNamedDomainParameters(curveOID, ecSpec.getCurve(), ecSpec.getG()
                            , ecSpec.getN(), ecSpec.getH(), ecSpec.getSeed());
                }
                // The JCA point W is converted with the original JCA params so that it lies on the
                // Bouncy Castle curve object used in the domain parameters.
                ECPoint Q = EC5Util.convertPoint(ecPubKey.getParams(), ecPubKey.getW());
                subjectAsymmetricKey = new ECPublicKeyParameters(Q, domainParameters);
            } else {
                throw new Exception("Unknown public key type: " + subjectPublicKeyAlgorithmCode.toString());
            }
            SubjectPublicKeyInfo subjectPublicKeyInfo2 = SubjectPublicKeyInfoFactory
                    .createSubjectPublicKeyInfo(subjectAsymmetricKey);
            // The builder collects the header fields and extensions. The sigalg set here must be
            // identical to the one in the outer sequence below, which holds because the same
            // object is reused.
            CertificateBuilder certificateBuilder = new CertificateBuilder();
            certificateBuilder.setSerialNumber(new ASN1Integer(serialNumber));
            certificateBuilder.setIssuer(issuerName);
            certificateBuilder.setStartDate(new Time(startDate));
            certificateBuilder.setEndDate(new Time(endDate));
            certificateBuilder.setSubject(subject);
            certificateBuilder.setSubjectPublicKeyInfo(subjectPublicKeyInfo2);
            certificateBuilder.setSignature(sigalg);

            // Each standard extension has a presence flag and its own criticality flag on the
            // certificate type. Extensions are added in this fixed order, with SAN, CRL points,
            // policies and custom extensions after key usage.
            CertificateType certificateType = userRecord.getCertificateType();
            if (certificateType.hasAuthorityKeyIdentifier()) {
                AuthorityKeyIdentifier authorityKeyIdentifier = x509ExtensionUtils
                        .createAuthorityKeyIdentifier(parentPublicKeyInfo);
                certificateBuilder.addExtension(Extension.authorityKeyIdentifier
                        , certificateType.getAuthorityKeyIdentifierCritical(), authorityKeyIdentifier.getEncoded());
            }
            if (certificateType.hasSubjectKeyIdentifier()) {
                SubjectKeyIdentifier subjectKeyIdentifier = x509ExtensionUtils
                        .createSubjectKeyIdentifier(subjectPublicKeyInfo);
                certificateBuilder.addExtension(Extension.subjectKeyIdentifier
                        , certificateType.getSubjectKeyIdentifierCritical(), subjectKeyIdentifier.getEncoded());
            }
            if (certificateType.hasKeyUsage()) {
                X509KeyUsage keyUsage = new X509KeyUsage(certificateType.getKeyUsageBits());
                certificateBuilder.addExtension(Extension.keyUsage, certificateType.getKeyUsageCritical()
                        , keyUsage.getEncoded());
            }

            // SAN entries come from two sources: the record's semicolon-separated list, converted
            // one entry at a time by the type's converter, and optionally the common name. For
            // example "host1; ;host2" splits into three pieces, the blank middle one is dropped
            // after trimming, and two names are added.
            Vector sans = new Vector();
            if (userRecord.getCertificateType().hasSubjectAltName()) {
                GeneralNameConverter ce = userRecord.getCertificateType().getCustomExtension();
                String sansStr = userRecord.getSubjectAltName();
                // If the type has no converter, the whole SAN string is ignored without an error,
                // and only the common-name entry below can populate the extension.
                if (sansStr != null && sansStr.length() > 0 && ce != null) {
                    String[] altNames = sansStr.split(";");
                    for (int i = 0; i < altNames.length; i++) {
                        altNames[i] = altNames[i].trim();
                        if (altNames[i].length() > 0)
                            sans.add(ce.toGeneralName(altNames[i]));
                    }
                }
            }
            // The common name is appended as a DNS name after any list entries. It is not compared
            // against them, so the same name can appear twice.
            if (userRecord.getCertificateType().hasCommonNameAsSan()) {
                String cn = userRecord.getCommonName();
                if (StringUtils.isNotBlank(cn)) {
                    sans.add(new GeneralName(GeneralName.dNSName, new DERIA5String(cn)));
                }
            }
            // The extension is written only if at least one name was collected, which keeps an
            // empty GeneralNames sequence out of the certificate.
            if (sans.size() > 0) {
                GeneralNames sanGeneralNames = new GeneralNames((GeneralName[]) sans.toArray(new GeneralName[]{}));
                certificateBuilder.addExtension(Extension.subjectAlternativeName
                        , userRecord.getCertificateType().getSubjectAltNameCritical(), sanGeneralNames.getEncoded());
            }

            if (certificateType.hasBasicConstraints()) {
                // The int constructor of BasicConstraints marks the certificate as a CA with the
                // given path length limit, so this branch always produces a CA-style constraint.
                BasicConstraints basicConstraints = new BasicConstraints(certificateType.getPathLenConstraint());
                certificateBuilder.addExtension(Extension.basicConstraints, certificateType.getBasicConstraintsCritical()
                        , basicConstraints.getEncoded());
            }

            if (certificateType.hasExtendedKeyUsage()) {
                ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(certificateType.getExtendedKeyUsageOids());
                certificateBuilder.addExtension(Extension.extendedKeyUsage, certificateType.getExtendedKeyUsageCritical()
                        , extendedKeyUsage.getEncoded());
            }

            if (AppConfig.getInstance().isCrlEnabled()) {
                String[] crls = AppConfig.getInstance().getCrlUrls().split(";");
                DistributionPoint[] distPoints = new DistributionPoint[crls.length];

                for (int i = 0; i < crls.length; i++) {
                    String rootUrl = crls[i];
                    if (!rootUrl.endsWith("/")) {
                        rootUrl += "/";
                    }
                    String crlDistPoint = NumberUtils.formatUrl(rootUrl + AppConfig.getInstance().getCrlNaming().getFileName());
                    GeneralName gn = new GeneralName(GeneralName.uniformResourceIdentifier, crlDistPoint);
                    GeneralNames gns = new GeneralNames(gn);

                    DistributionPointName distributionPointName = new DistributionPointName(
                            DistributionPointName.FULL_NAME, gns);
                    distPoints[i] = new DistributionPoint(distributionPointName, null, null);
                }
                CRLDistPoint cRLDistPoint = new CRLDistPoint(distPoints);
                certificateBuilder.addExtension(Extension.cRLDistributionPoints, false, cRLDistPoint.getEncoded());
            }

            // A single PolicyInformation is written. The CPS URI qualifier comes before the user
            // notice, a null CPS URI or notice text is skipped, and with neither the policy OID is
            // encoded without a qualifier sequence.
            if (certificateType.hasCertificatePolicies()) {
                ASN1ObjectIdentifier policyOid = certificateType.getPolicyOid();
                String cpsUri = certificateType.getPolicyCpsUri();
                String noticeText = certificateType.getPolicyNoticeText();

                Vector qualifiers = new Vector();
                if (cpsUri != null) {
                    qualifiers.add(new PolicyQualifierInfo(cpsUri));
                }
                if (noticeText != null) {
                    DisplayText displayText = new DisplayText(DisplayText.CONTENT_TYPE_VISIBLESTRING, noticeText);
                    UserNotice userNotice = new UserNotice(null, displayText);
                    qualifiers.add(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, userNotice));
                }
                PolicyInformation policyInformation = null;
                if (qualifiers.size() == 0) {
                    policyInformation = new PolicyInformation(policyOid);
                } else {
                    ASN1Encodable[] encodables = new ASN1Encodable[qualifiers.size()];
                    int i = 0;
                    for (Iterator it = qualifiers.iterator(); it.hasNext(); ) {
                        encodables[i] = (ASN1Encodable) it.next();
                        i++;
                    }
                    DERSequence policyQualifiers = new DERSequence(encodables);
                    policyInformation = new PolicyInformation(policyOid, policyQualifiers);
                }
                // certificatePolicies is a sequence of PolicyInformation, so even a single policy
                // is wrapped in an outer DERSequence.
                ASN1Encodable asn1 = new DERSequence(policyInformation);
                certificateBuilder.addExtension(Extension.certificatePolicies
                        , certificateType.getCertificatePoliciesCritical(), asn1.toASN1Primitive().getEncoded());
            }

            // Custom extensions are added last, in vector order, and a null vector means none. The
            // builder receives them just like the standard ones, so reusing an OID added above
            // goes to the builder unchecked.
            if (custom != null) {
                for (CertExtension ext : custom) {
                    certificateBuilder.addExtension(ext.getOid(), ext.isCritical(), ext.getValue());
                }
            }

            // The TBS structure is DER-encoded here, and these exact bytes are what the signature
            // covers. The same tbsCertificate object goes into the outer sequence, which is also
            // DER-encoded, so the signed bytes and the embedded bytes match.
            TBSCertificate tbsCertificate = certificateBuilder.generateTBSCertificate();
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            ASN1OutputStream encoder = ASN1OutputStream.create(byteOutput, "DER");
            encoder.writeObject(tbsCertificate);

            byte[] certBlock = byteOutput.toByteArray();

            // The shared SecureRandom is passed to initSign. Randomised schemes such as ECDSA draw
            // their per-signature values from it.
            SecureRandom secureRandom = SecureRandomProvider.getInstance().getSecureRandom();
            // For HARDWARE_DEVICE the private key must be usable by the hardware provider. In
            // every other mode the "BC" provider must be registered, or getInstance throws and
            // null is returned.
            String providerName = mode.equals(CertificateMode.HARDWARE_DEVICE)
                    ? HardwareProvider.getInstance().getProviderName()
                    : "BC";

            Signature signature = Signature.getInstance(sigalgNames.getAlgorithmName(signingKeyAlgorithmCode), providerName);
            signature.initSign(issuerPrivateKey, secureRandom);
            signature.update(certBlock);
            byte[] signatureValue = signature.sign();

            // Assembles the Certificate structure in its required order: the to-be-signed part,
            // the signature algorithm, then the signature as a bit string.
            ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
            asn1EncodableVector.add(tbsCertificate);
            asn1EncodableVector.add(sigalg);
            asn1EncodableVector.add(new DERBitString(signatureValue));

            byte[] outEncoded = new DERSequence(asn1EncodableVector).getEncoded();

            // Parsing the DER bytes back through the BC factory yields a standard
            // java.security.cert.X509Certificate and rejects malformed output, which ends up in
            // the catch block.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509"
                    , "BC");

            return (java.security.cert.X509Certificate) certificateFactory.generateCertificate(
                    new ByteArrayInputStream(outEncoded));
        } catch (Exception e) {
            // Every exception, including an unknown key type, a missing provider or a signing
            // failure, is printed and logged as a generic warning. The method then falls through
            // to return null and passes no cause to the caller.
            e.printStackTrace();
            AppLogger.getLogger().warning("An unexpected error occurred while trying to generate a certificate");
        }
        return null;
    }
}
