/*
 * Fills the profile page's template context for the logged-in account: whether the password may be
 * changed here, the provider purchase URL, and the SCU and registration switches. It also flags
 * login history and WebDAV tokens as enabled when their configured time is above zero, and whether
 * the account JSON holds a non-empty "address" object.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProfileServlet extends PageServlet {

    public ProfileServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/profile.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        // requiresLogin supplies the account, which is used without a null check.
        Account acc = requiresLogin();

        // Password change is offered only for accounts authenticated by the database.
        getContext().put("isPasswordChangeAllowed", acc.authByDatabase());

        getContext().put("provider_buy_url", ConfigurationEntry.PROVIDER_BUY_URL.getValue(getController()));
        getContext().put("scu_enabled", ConfigurationEntry.SCU_ENABLED.getValueBoolean(getController()));
        getContext().put("registerEnabled", ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(getController()));

        // Zero or negative hours switch login history off; WebDAV token validity below works the
        // same way.
        Integer loginLogAge = ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS.getValueInt(getController());
        getContext().put("loginHistoryEnabled", loginLogAge != null && loginLogAge > 0L);

        Integer webdavValidTime = ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getValueInt(getController());
        getContext().put("webdavTokensEnabled", webdavValidTime != null && webdavValidTime > 0L);

        getContext().put("addressAvailable", hasAddress(acc));
    }

    /**
     * True only when the account JSON has an "address" object with at least one key; no JSON or a
     * non-object "address" gives false.
     */
    private boolean hasAddress(Account acc) {
        JSONObject json = acc.getJSONObject();
        JSONObject address = json != null ? json.optJSONObject("address") : null;
        return address != null && address.length() > 0;
    }
}
