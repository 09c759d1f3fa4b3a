package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.util.LoginUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UiUnlockServlet extends BaseServlet {

    public UiUnlockServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // GET is delegated to POST, so the parameters work from a query string as well as from a
        // form body.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

        String pUsername = req.getParameter("Username");
        String pPassword = req.getParameter("PasswordOBF");
        char[] password = LoginUtil.deobfuscate(pPassword);
        boolean ok = false;
        if (password != null && password.length > 0) {
            try {
                ok = getController().getSecurityManager().authenticate(
                    pUsername, password) != null;
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                // ok = false
            }
            // The password characters are wiped once authentication has returned or thrown a
            // SecurityException.
            LoginUtil.clear(password);
        }

        if (ok) {
            logInfo("UI-Unlock ok from " + req.getRemoteAddr() + ", user: "
                + pUsername);
            byte[] text = "ALLOWED_TO_UNLOCK_USER_INTERFACE".getBytes();
            // The success body is this fixed text encoded with the platform default charset. A
            // failure sends no body text of its own, only the 403 status.
            resp.getOutputStream().write(text);
        } else {
            logWarning("UI-Unlock failure from " + req.getRemoteAddr()
                + ", user: " + pUsername);
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
