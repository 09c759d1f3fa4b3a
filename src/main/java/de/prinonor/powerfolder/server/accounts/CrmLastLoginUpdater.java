/*
 * Copies each account's last login date into its CRM lead, using the CRM connection opened once
 * when the task is built.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.shop.CrmClient;
import de.prinonor.powerfolder.server.shop.CrmLead;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

/**
 * Finds all accounts and updates the last login date in CRM.
 */
public class CrmLastLoginUpdater extends AccountTask {

    private CrmClient crmClient;
    
    public CrmLastLoginUpdater(Controller controller) {
        super(controller);
        try {
            // A login failure is only logged. crmClient then stays null and isEligible rejects
            // every account.
            crmClient = CrmClient.login(controller);
        } catch (IOException e) {
            logWarning("Unable to login to CRM: " + e);
        }
    }

    @Override
    protected boolean shouldSkipAccount(Account account) {
        return false;
    }

    @Override
    protected void prepareAccount(Account account) {
    }

    @Override
    protected boolean isEligible(Account account) {
        // Requires a live CRM connection, a last login date and a non-blank lead ID in custom
        // field 3.
        return crmClient != null && crmClient.isConnected() &&
                account.getLastLoginDate() != null &&
                StringUtils.isNotBlank(account.getCustom3());
    }

    @Override
    protected void applyToAccount(Account account) {
        // "Custom 3" holds the CRM lead ID
        String leadId = account.getCustom3();
        try {
            CrmLead lead = new CrmLead();
            lead.setId(leadId);
            lead.setLastLoginDate(account.getLastLoginDate());
            // An update failure is logged for that account and not rethrown.
            crmClient.updateLead(lead);
        } catch (IOException e) {
            logWarning("Unable to update CRM with last login date of " +
                    account + ". " + e);
        }
    }
}
