/*
 * Answers a CertificateSigningRequest: the certificate the server's authority signed.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class CertificateSigningReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final String certificate;

    public CertificateSigningReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.certificate = null;
    }

    public CertificateSigningReply(String requestCode, StatusCode statusCode, String certificate) {
        super(requestCode, statusCode);
        this.certificate = certificate;
    }

    /** @return the signed certificate, null in an error reply */
    public String getCertificate() {
        return certificate;
    }
}
