/*
 * The activation page the authentication gate sends visitors to while the server runs without a
 * valid licence. GET shows the licence state; POST with the text of a licence key file
 * ("licenseKey") reads the key with the default key factory, and if it checks out keeps it in the
 * config and puts it in force. Once a licence is in force the page sends visitors on to the login.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyFactory;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivationServlet extends PageServlet {

    static final String LICENSE_KEY_PARAM = "licenseKey";
    /** At most 10 activation attempts per client in 10 minutes. */
    private static final int MAX_ATTEMPTS = 10;
    private static final long ATTEMPT_WINDOW_MS = 10 * 60 * 1000L;

    public ActivationServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/activation.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        LicenseLimits limits = LicenseLimits.getInstance(getController());
        boolean licensed = limits != null && limits.isValid();
        if ("POST".equalsIgnoreCase(request.getMethod()) && !licensed) {
            ServletUtils.checkRateLimit(request, "activation", MAX_ATTEMPTS, ATTEMPT_WINDOW_MS);
            licensed = activate(request.getParameter(LICENSE_KEY_PARAM), limits);
            getContext().put("activationFailed", !licensed);
        }
        if (licensed && "POST".equalsIgnoreCase(request.getMethod())) {
            response.sendRedirect(LinkBuilder.loginPageUrl(getController()));
            return;
        }
        LicenseKey key = limits != null ? limits.getLicenseKey() : null;
        getContext().put("licensed", licensed);
        getContext().put("licenseEmail", key != null ? key.getEmail() : null);
        getContext().put("licenseValidTo", key != null ? key.getValidTo() : null);
    }

    private boolean activate(String keyText, LicenseLimits limits) {
        if (limits == null || StringUtils.isBlank(keyText)) {
            return false;
        }
        LicenseKeyFactory factory = LicenseKeyFactory.getDefault();
        LicenseKey key = factory.parseFromString(keyText.trim());
        if (key == null) {
            logWarning("Activation refused, not a license key");
            return false;
        }
        String previousKey = ConfigurationProEntry.LICENSE_KEY.getValue(getController());
        String previousEmail = ConfigurationProEntry.LICENSE_EMAIL.getValue(getController());
        factory.saveToConfig(key, getController());
        if (!limits.loadKey()) {
            logWarning("Activation refused, license key not valid: " + key);
            restore(ConfigurationProEntry.LICENSE_KEY, previousKey);
            restore(ConfigurationProEntry.LICENSE_EMAIL, previousEmail);
            limits.loadKey();
            return false;
        }
        getController().saveConfig();
        logInfo("License activated: " + key);
        return true;
    }

    private void restore(ConfigurationProEntry entry, String value) {
        if (value != null) {
            entry.setValue(getController(), value);
        } else {
            entry.removeValue(getController());
        }
    }
}
