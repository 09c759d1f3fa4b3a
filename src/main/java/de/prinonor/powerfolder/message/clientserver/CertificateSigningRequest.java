/*
 * Asks the server's certificate authority to sign a certificate for the caller's device.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class CertificateSigningRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String certificateSigningRequest;

    public CertificateSigningRequest(String certificateSigningRequest) {
        this.certificateSigningRequest = certificateSigningRequest;
    }

    /** @return the certificate signing request (PEM) */
    public String getCertificateSigningRequest() {
        return certificateSigningRequest;
    }

    @Override
    public boolean isValid() {
        return certificateSigningRequest != null && !certificateSigningRequest.isBlank();
    }
}
