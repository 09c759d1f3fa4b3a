/*
 * Signs a certificate signing request sent by the client for the caller's account and returns the
 * signed certificate. The account OID comes from the security service's account details and is
 * passed to CertificateServices together with the request. A null result is answered with
 * NOT_FOUND rather than an error.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.CertificateSigningReply;
import de.prinonor.powerfolder.message.clientserver.CertificateSigningRequest;
import de.prinonor.powerfolder.server.util.CertificateServices;

class CertificateSigningHandler extends AbstractClientRequestHandler {

    CertificateSigningHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new CertificateSigningReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) return;
        CertificateSigningRequest certificateSigningRequest = (CertificateSigningRequest) request;

        // The OID is taken from the security service, not from resolveAccount.
        String accountOID = getSecurityService().getAccountDetails().getAccount().getOID();

        String signedCert = CertificateServices.getInstance(getController())
            .signCertificate(certificateSigningRequest.getCertificateSigningRequest(), accountOID);

        // OK is sent, with the certificate, only when signing produced a non-null result.
        if (signedCert != null) {
            sendMessage(new CertificateSigningReply(
                certificateSigningRequest.getRequestCode(), StatusCode.OK, signedCert));
        } else {
            replyWithStatus(StatusCode.NOT_FOUND);
        }
    }
}
