/*
 * Serves the image of the local CAPTCHA: each GET draws a fresh challenge, keeps its answer in
 * the visitor's session (LocalCaptcha checks the typed answer at login, registration and
 * recovery) and answers the PNG, never cached. 404 when the local CAPTCHA is not the configured
 * provider or cannot draw.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.util.ServletUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CaptchaServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private final transient Controller controller;

    public CaptchaServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!CaptchaSupport.PROVIDER_LOCAL.equals(CaptchaSupport.getProvider(controller))
            || !LocalCaptcha.isRenderingAvailable())
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        LocalCaptcha.writeChallenge(req, image, LocalCaptcha.CaptchaDifficulty.parse(
            ConfigurationServerEntry.SERVER_CAPTCHA_IMAGE_DIFFICULTY.getValue(controller)));
        ServletUtils.disableCaching(resp);
        resp.setContentType("image/png");
        resp.setContentLength(image.size());
        image.writeTo(resp.getOutputStream());
    }
}
