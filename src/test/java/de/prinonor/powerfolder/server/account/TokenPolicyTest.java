/*
 * Checks TokenPolicy's lifetime caps on a Controller built in each test. lifetimeForAccount caps
 * the configured seconds of a token type by account kind. capTokenLifetime cuts the validity of an
 * existing token and reports whether it changed it.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Token;

import org.junit.jupiter.api.Test;

/** Token lifetimes: admins one day, others a year, web tokens at most a month; exemptions. */
class TokenPolicyTest {

    /**
     * One day in milliseconds, held as a long so that products such as 800 * DAY_MILLIS cannot
     * overflow int.
     */
    private static final long DAY_MILLIS = TokenPolicy.ONE_DAY_SECONDS * 1000L;

    @Test
    void configuredLifetimesAreCappedByTypeAndAdmin() {
        Controller controller = new Controller();
        Account admin = new Account("oid-admin", "admin");
        admin.grant(AdminPermission.INSTANCE);
        Account user = new Account("oid-user", "user");
        ConfigurationServerEntry web = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS;
        ConfigurationServerEntry client =
            ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS;

        // 5,000,000 seconds is about 58 days, over a month, so a user gets MONTH_SECONDS and an
        // admin one day.
        web.setValue(controller, 5_000_000);
        assertEquals(TokenPolicy.MONTH_SECONDS, TokenPolicy.lifetimeForAccount(controller, web, user));
        assertEquals(TokenPolicy.ONE_DAY_SECONDS, TokenPolicy.lifetimeForAccount(controller, web, admin));

        // 604,800 seconds is seven days; an admin gets one day until the admin client login
        // setting is on, then the full seven.
        client.setValue(controller, 604_800);
        assertEquals(TokenPolicy.ONE_DAY_SECONDS, TokenPolicy.lifetimeForAccount(controller, client, admin));
        ConfigurationServerEntry.LOGIN_ADMIN_CLIENT_ENABLED.setValue(controller, true);
        assertEquals(604_800, TokenPolicy.lifetimeForAccount(controller, client, admin));
    }

    @Test
    void storedAdminTokensAreCutToADayUnlessExempt() {
        Controller controller = new Controller();
        AccountInfo admin = new AccountInfo("oid-admin", "admin");
        Token token = Token.newAccessToken(30 * DAY_MILLIS, admin, null);
        // The 30-day token is cut, so the call reports a change and validity ends within a day
        // from now.
        assertTrue(TokenPolicy.capTokenLifetime(controller, token, true));
        assertTrue(token.getValidTo().getTime() <= System.currentTimeMillis() + DAY_MILLIS);
        // A second cut finds nothing to shorten and reports false.
        assertFalse(TokenPolicy.capTokenLifetime(controller, token, true));

        // Long-lived admin token (WebDAV) once the setting allows it: a year
        Token webdav = Token.newAccessToken(30 * DAY_MILLIS, admin, null);
        webdav.setNotes(TokenPolicy.LONG_LIVED_ADMIN_NOTE);
        ConfigurationServerEntry.SECURITY_TOKENS_ADMIN_LONG_LIVED.setValue(controller, true);
        // With the note and the long-lived setting, the 30-day token is left as it is.
        assertFalse(TokenPolicy.capTokenLifetime(controller, webdav, true));
        // The note still matches with leading blanks and trailing words.
        assertTrue(TokenPolicy.isLongLivedAdminNote("  WebDAV:Long-Lived-Admin backup"));

        // Other accounts' tokens: a year
        Token userToken = Token.newAccessToken(800 * DAY_MILLIS,
            new AccountInfo("oid-user", "user"), null);
        // 800 days exceed a year, so a non-admin token is cut to at most a year.
        assertTrue(TokenPolicy.capTokenLifetime(controller, userToken, false));
        assertTrue(userToken.getValidTo().getTime()
            <= System.currentTimeMillis() + TokenPolicy.YEAR_SECONDS * 1000L);
    }
}
