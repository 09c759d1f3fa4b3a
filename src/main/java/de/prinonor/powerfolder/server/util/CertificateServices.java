/*
 * The server's own certificate authority for its devices: init loads the CA key and certificate
 * (PKCS12 file "<config>.ca.p12" in the misc files location, owner-only) or creates them (RSA 2048,
 * self-signed, 10 years); start publishes the CA certificate as d2d/ca.pem in the maintenance
 * folder, where devices download it (/d2d/ca.pem); signCertificate signs a device's PKCS#10
 * request for one year, with the account OID as organizational unit. The daily check renews a CA
 * that expires within 30 days and warns about an expiring web keystore ("<config>.keystore" in the
 * misc files location, provided by the admin for HTTPS). One instance per Controller.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.OwnerOnlyFiles;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Runs a small certificate authority for device-to-device access: it keeps one CA key and
 * certificate per Controller, loads or creates them, publishes the certificate to devices and
 * signs their certificate requests. init fills the two volatile CA fields from the PKCS12 file, or
 * creates a new CA and writes that file. start then publishes the certificate into the maintenance
 * folder. scheduleChecks runs checkCertificates at once and then daily; it renews a CA that is
 * close to expiry and only logs expiring web keystore certificates. signCertificate reads the CA
 * fields without a lock, while every write to them happens under the instance lock.
 */
public class CertificateServices extends PFComponent {

    /**
     * Holds one instance per controller, so every getInstance call with the same controller
     * returns the same CA state.
     */
    private static final Map<Controller, CertificateServices> INSTANCES = new ConcurrentHashMap<>();

    /** Path of the CA certificate inside the maintenance folder. */
    public static final String CA_CERTIFICATE_FILE = "d2d/ca.pem";
    /**
     * Name of the single key entry in the PKCS12 file; loadCA looks up both the key and the
     * certificate under it.
     */
    private static final String CA_ALIAS = "ca";
    /** Password of the CA file; it is protected by its owner-only mode. */
    private static final char[] STORE_PASSWORD = "password".toCharArray();
    /**
     * This Signature algorithm name must match the identifier below, because buildCertificate
     * signs with the name and writes the identifier into the certificate.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Written both inside the to-be-signed part and next to the signature; signatureAlgorithmOf
     * maps the same identifier back to this name when it verifies requests.
     */
    private static final ASN1ObjectIdentifier SHA256_WITH_RSA =
        new ASN1ObjectIdentifier("1.2.840.113549.1.1.11");
    /**
     * With a 30-day renewal window, a freshly created CA is renewed by the daily check after about
     * 3650 - 30 = 3620 days.
     */
    private static final long CA_VALIDITY_DAYS = 3650;
    /**
     * Device certificates are signed for one year, counted from signing time; they are never
     * renewed here, only signed anew on request.
     */
    private static final long DEVICE_VALIDITY_DAYS = 365;
    /**
     * The daily check acts once the time until notAfter drops below this many days; the same
     * window applies to the CA and to the web keystore.
     */
    private static final long RENEW_BEFORE_DAYS = 30;

    /**
     * Written only in loadCA and createCA, which run under the instance lock; the volatile lets
     * signCertificate and getD2dStatus read it without locking.
     */
    private volatile PrivateKey caKey;
    private volatile X509Certificate caCertificate;
    /**
     * True only after start found a CA; createCA publishes a new CA right away only when this is
     * set.
     */
    private volatile boolean started;
    /**
     * Kept so that scheduleChecks can cancel an earlier schedule before adding a new one.
     */
    private ScheduledFuture<?> checkTask;

    private CertificateServices(Controller controller) {
        super(controller);
    }

    /** @return the certificate services of the controller, created on first use. */
    public static CertificateServices getInstance(Controller controller) {
        // computeIfAbsent creates the instance at most once per controller key, even when called
        // concurrently.
        return INSTANCES.computeIfAbsent(controller, CertificateServices::new);
    }

    /** Loads the CA, creating it when there is none yet. */
    public synchronized void init() {
        try {
            // Returns false when the file is missing or lacks the key or certificate entry, and in
            // both cases a new CA is created and the file is overwritten.
            if (!loadCA()) {
                createCA();
            }
        } catch (IOException | GeneralSecurityException e) {
            // A file that exists but cannot be read, for example because of a wrong password, ends
            // up here, and no new CA replaces it.
            logSevere("Unable to set up the certificate authority: " + e, e);
        }
    }

    /** Publishes the CA certificate to the devices. */
    public synchronized void start() {
        if (caCertificate == null) {
            // Lets start work without an earlier init call.
            init();
        }
        started = caCertificate != null;
        // createCA skips publishing while started is false, so a CA created during startup is
        // published by this call.
        publishCACertificate();
    }

    /** Checks the certificates now and then daily; see the class comment. */
    public synchronized void scheduleChecks() {
        if (checkTask != null) {
            // Without this cancel, each repeated call would add another daily task.
            getController().removeScheduled(checkTask);
        }
        // An initial delay of 0 runs the first check at once, and later runs follow every 24
        // hours.
        checkTask = getController().scheduleAndRepeat(this::checkCertificates, 0L,
            TimeUnit.DAYS.toMillis(1));
    }

    /** @return the keystore of the web server's HTTPS connector. */
    public Path getKeyStorePath() {
        return Controller.getMiscFilesLocation()
            .resolve(getController().getConfigName() + ".keystore");
    }

    /** Replaces the CA by a new one and publishes it. */
    public synchronized void renewCACertificate() {
        try {
            // createCA also writes the new CA to its file and publishes it once start has run;
            // devices holding the old CA certificate no longer match it.
            createCA();
            logInfo("Renewed the CA certificate, valid till " + caCertificate.getNotAfter());
        } catch (IOException | GeneralSecurityException e) {
            logSevere("Unable to renew the CA certificate: " + e, e);
        }
    }

    /** Reads the CA from its file again and publishes its certificate. */
    public synchronized void reloadCertificates() {
        try {
            // A missing file leaves the CA in memory unchanged. A file without the entry sets both
            // fields to whatever was found, which may be null.
            if (!loadCA()) {
                logWarning("No CA to reload at " + getCAStorePath());
            }
        } catch (IOException | GeneralSecurityException e) {
            logSevere("Unable to reload the CA: " + e, e);
        }
        // Publishing compares against the file already in the folder, so reloading an unchanged CA
        // writes nothing.
        publishCACertificate();
    }

    /** @return a line on device-to-device access: D2D port and CA validity. */
    public String getD2dStatus() {
        Integer port = ConfigurationEntry.NET_PORT_D2D.getValueInt(getController());
        StringBuilder b = new StringBuilder();
        // A null or non-positive port counts as not set.
        b.append(port != null && port > 0 ? "D2D on port " + port : "D2D port not set");
        // Reads the field once, so the null check and getNotAfter see the same certificate.
        X509Certificate ca = caCertificate;
        if (ca == null) {
            b.append(", no CA");
        } else {
            b.append(", CA valid till ").append(ca.getNotAfter());
            if (!started) {
                b.append(" (not published)");
            }
        }
        return b.toString();
    }

    /**
     * Signs a device's certificate request.
     *
     * @param csrPem
     *            the PKCS#10 request, PEM or Base64
     * @param accountOID
     *            the account of the device, put into the certificate as organizational unit
     * @return the signed certificate as PEM, null if the request is invalid or no CA exists
     */
    public String signCertificate(String csrPem, String accountOID) {
        // Each CA field is read once, and the rest of the method works on these locals even if a
        // renewal replaces the fields meanwhile.
        PrivateKey key = caKey;
        X509Certificate ca = caCertificate;
        if (key == null || ca == null || StringUtils.isBlank(csrPem)) {
            return null;
        }
        try {
            // Invalid Base64 or DER throws an IllegalArgumentException, which is caught below and
            // makes the method return null.
            CertificationRequest csr = CertificationRequest.getInstance(
                ASN1Sequence.getInstance(decodePem(csrPem)));
            CertificationRequestInfo info = csr.getCertificationRequestInfo();
            // The request signature proves that the requester holds the private key of the public
            // key being certified. An unsupported signature algorithm also lands here.
            if (!verifyRequest(csr)) {
                logWarning("Refused certificate request of account " + accountOID
                    + ": bad signature");
                return null;
            }
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
            // Copies only the first attribute of each RDN and drops any OU, so a device cannot set
            // its own account.
            for (org.bouncycastle.asn1.x500.RDN rdn : info.getSubject().getRDNs()) {
                if (rdn.getFirst() != null && !BCStyle.OU.equals(rdn.getFirst().getType())) {
                    subject.addRDN(rdn.getFirst());
                }
            }
            // A blank account leaves the certificate with no OU at all.
            if (StringUtils.isNotBlank(accountOID)) {
                subject.addRDN(BCStyle.OU, accountOID);
            }
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            // Marks the certificate as an end entity, so it cannot sign further certificates.
            extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            extensions.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            // The issuer is taken from the CA certificate's encoded subject, so it matches byte
            // for byte the name that chain validation compares it with.
            X509Certificate cert = buildCertificate(X500Name.getInstance(
                ca.getSubjectX500Principal().getEncoded()), subject.build(),
                info.getSubjectPublicKeyInfo(), DEVICE_VALIDITY_DAYS, extensions, key);
            logInfo("Signed device certificate for account " + accountOID + ", valid till "
                + cert.getNotAfter());
            return toPem(cert);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            logWarning("Unable to sign certificate request of account " + accountOID + ": " + e);
            return null;
        }
    }

    // Internals ************************************************************

    private Path getCAStorePath() {
        return Controller.getMiscFilesLocation()
            .resolve(getController().getConfigName() + ".ca.p12");
    }

    private boolean loadCA() throws IOException, GeneralSecurityException {
        // The file is named after the configuration, so each controller configuration has its own
        // CA.
        Path path = getCAStorePath();
        if (Files.notExists(path)) {
            return false;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            store.load(in, STORE_PASSWORD);
        }
        // A null alias entry gives null here, and the method then returns false.
        caKey = (PrivateKey) store.getKey(CA_ALIAS, STORE_PASSWORD);
        caCertificate = (X509Certificate) store.getCertificate(CA_ALIAS);
        return caKey != null && caCertificate != null;
    }

    private void createCA() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh SecureRandom seeds a 2048-bit RSA key.
        generator.initialize(2048, new SecureRandom());
        KeyPair pair = generator.generateKeyPair();
        // Uses the nick of this node when one is known and falls back to the configuration name,
        // giving for example a CN of "CA of myserver".
        String name = getController().getMySelf() != null
            ? getController().getMySelf().getNick() : getController().getConfigName();
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
            .addRDN(BCStyle.CN, "CA of " + name).build();
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        // The critical CA flag and key usage let devices accept certificates signed by this key.
        extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        extensions.addExtension(Extension.keyUsage, true,
            new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        // Issuer and subject are the same name, which makes the certificate self-signed with the
        // new key.
        X509Certificate cert = buildCertificate(subject, subject,
            SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), CA_VALIDITY_DAYS,
            extensions, pair.getPrivate());

        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set, and loading null creates an empty
        // one.
        store.load(null, null);
        store.setKeyEntry(CA_ALIAS, pair.getPrivate(), STORE_PASSWORD, new Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, STORE_PASSWORD);
        // The file is written before the fields change, so a failed write leaves the previous CA
        // in use.
        OwnerOnlyFiles.write(getCAStorePath(), out.toByteArray());
        caKey = pair.getPrivate();
        caCertificate = cert;
        logInfo("Created certificate authority " + subject + ", valid till " + cert.getNotAfter());
        if (started) {
            publishCACertificate();
        }
    }

    private X509Certificate buildCertificate(X500Name issuer, X500Name subject,
        SubjectPublicKeyInfo publicKey, long validityDays, ExtensionsGenerator extensions,
        PrivateKey signingKey) throws IOException, GeneralSecurityException
    {
        long now = System.currentTimeMillis();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(SHA256_WITH_RSA);
        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        // 64 random bits give a non-negative serial from 0 to 2^64 - 1.
        tbsGenerator.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom())));
        tbsGenerator.setSignature(algorithm);
        tbsGenerator.setIssuer(issuer);
        tbsGenerator.setSubject(subject);
        // Starts one hour in the past, so a device whose clock runs up to an hour behind already
        // sees the certificate as valid.
        tbsGenerator.setStartDate(new Time(new Date(now - TimeUnit.HOURS.toMillis(1))));
        tbsGenerator.setEndDate(new Time(new Date(now + TimeUnit.DAYS.toMillis(validityDays))));
        tbsGenerator.setSubjectPublicKeyInfo(publicKey);
        tbsGenerator.setExtensions(extensions.generate());
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(signingKey);
        // The signature covers the DER encoding of the to-be-signed part only.
        signature.update(tbs.getEncoded());
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(algorithm);
        v.add(new DERBitString(signature.sign()));
        // The X.509 structure is the sequence of to-be-signed part, algorithm and signature bits.
        // Parsing it with CertificateFactory returns a standard X509Certificate.
        byte[] der = new DERSequence(v).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new java.io.ByteArrayInputStream(der));
    }

    private static boolean verifyRequest(CertificationRequest csr)
        throws IOException, GeneralSecurityException
    {
        String algorithm = signatureAlgorithmOf(csr.getSignatureAlgorithm().getAlgorithm());
        if (algorithm == null) {
            return false;
        }
        SubjectPublicKeyInfo spki = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo();
        // Only the algorithms mapped by signatureAlgorithmOf reach this point, so any name that
        // does not end in ECDSA is one of the RSA names.
        String keyAlgorithm = algorithm.endsWith("ECDSA") ? "EC" : "RSA";
        PublicKey publicKey = KeyFactory.getInstance(keyAlgorithm)
            .generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(publicKey);
        // The request is signed over its info part, so that part is re-encoded and checked against
        // the signature bits.
        signature.update(csr.getCertificationRequestInfo().getEncoded());
        return signature.verify(csr.getSignature().getOctets());
    }

    private static String signatureAlgorithmOf(ASN1ObjectIdentifier oid) {
        switch (oid.getId()) {
            case "1.2.840.113549.1.1.11":
                return "SHA256withRSA";
            case "1.2.840.113549.1.1.12":
                return "SHA384withRSA";
            case "1.2.840.113549.1.1.13":
                return "SHA512withRSA";
            case "1.2.840.10045.4.3.2":
                return "SHA256withECDSA";
            case "1.2.840.10045.4.3.3":
                return "SHA384withECDSA";
            default:
                // Any other identifier makes verifyRequest refuse the request.
                return null;
        }
    }

    private void publishCACertificate() {
        X509Certificate ca = caCertificate;
        if (ca == null) {
            return;
        }
        DAOProvider database = DAOProvider.getInstance(getController());
        // Without a database provider or maintenance folder there is nowhere to publish, which is
        // only logged at fine level.
        Folder folder = database != null
            ? database.getMaintenanceFolderManager().getMaintenanceFolder() : null;
        if (folder == null) {
            logFine("No maintenance folder, CA certificate not published");
            return;
        }
        try {
            Path target = folder.getLocalBase().resolve(CA_CERTIFICATE_FILE);
            // Creates the d2d directory inside the folder on first publish.
            Files.createDirectories(target.getParent());
            String pem = toPem(ca);
            // Skips rewriting when the file already holds exactly this PEM text.
            if (Files.exists(target)
                && pem.equals(new String(Files.readAllBytes(target), StandardCharsets.US_ASCII)))
            {
                return;
            }
            Files.write(target, pem.getBytes(StandardCharsets.US_ASCII));
            logInfo("Published CA certificate at " + target);
        } catch (IOException | GeneralSecurityException e) {
            logWarning("Unable to publish the CA certificate: " + e);
        }
    }

    private void checkCertificates() {
        // Runs on the scheduler without the lock, so it reads the field once; renewCACertificate
        // takes the lock itself.
        X509Certificate ca = caCertificate;
        long renewAt = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(RENEW_BEFORE_DAYS);
        // Example: with notAfter 20 days ahead and renewAt 30 days ahead, the condition holds and
        // the CA is renewed. With 40 days left, nothing happens.
        if (ca != null && ca.getNotAfter().getTime() < renewAt) {
            logWarning("CA certificate expires " + ca.getNotAfter() + ", renewing it");
            renewCACertificate();
        }
        Path keyStorePath = getKeyStorePath();
        // The web keystore is provided by the admin, and its absence is no error.
        if (Files.notExists(keyStorePath)) {
            return;
        }
        try (InputStream in = Files.newInputStream(keyStorePath)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, ConfigurationServerEntry.SSL_WEBINTERFACE_KEYSTORE_PASSWORD
                .getValue(getController()).toCharArray());
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                Certificate cert = store.getCertificate(aliases.nextElement());
                // Each alias is checked against the same 30-day window; expiring ones are only
                // logged, because this code cannot replace them.
                if (cert instanceof X509Certificate x509
                    && x509.getNotAfter().getTime() < renewAt)
                {
                    logSevere("Web server certificate " + x509.getSubjectX500Principal()
                        + " in " + keyStorePath + " expires " + x509.getNotAfter());
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            logWarning("Unable to check the web keystore " + keyStorePath + ": " + e);
        }
    }

    private static byte[] decodePem(String pem) {
        // Strips BEGIN/END lines and all whitespace, so bare Base64 without headers passes
        // unchanged.
        String base64 = pem.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(base64);
    }

    private static String toPem(X509Certificate cert) throws GeneralSecurityException {
        // The MIME encoder wraps lines at 64 characters with \n, as PEM uses.
        String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(cert.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
    }
}
