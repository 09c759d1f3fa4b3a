/*
 * The shop's Stripe customer service against the Stripe stand-in: a customer is created from an
 * account and found again by its account OID, an older customer by the account's e-mail; tax ids
 * are stored and replaced; the billing portal link comes from Stripe.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stripe.model.Customer;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.CustomerRetrieveParams;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.shop.StripeStandInProcess;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StripeCustomerServiceTest {

    @Test
    void createsFindsAndUpdatesCustomersOfAccounts() throws Exception {
        try (StripeStandInProcess stripe = StripeStandInProcess.start()) {
            Account reseller = new Account("oid-reseller", "reseller@mail.example");
            reseller.setFirstname("Rita");
            reseller.setSurname("Reseller");
            StripeCustomerService service = new StripeCustomerService(StripeStandInProcess.SECRET_KEY, null);
            assertFalse(service.hasCustomer(reseller));

            Customer created = service.createCustomerFromAccount(reseller);
            assertEquals("oid-reseller", StripeCustomerService.getAccountOID(created));
            assertEquals("reseller@mail.example", created.getEmail());

            // A fresh service (no cache) finds it by the account OID in the metadata.
            StripeCustomerService fresh = new StripeCustomerService(StripeStandInProcess.SECRET_KEY, null);
            assertEquals(created.getId(), fresh.findCustomer(reseller).getId());
            assertTrue(fresh.hasCustomer(reseller));

            // A customer made before the accounts were linked is found by the account's address.
            Customer legacy = Customer.create(CustomerCreateParams.builder().setEmail("old@mail.example").build(),
                StripeStandInProcess.options());
            Account oldAccount = new Account("oid-old", "old-login");
            oldAccount.addEmail("old@mail.example");
            assertEquals(legacy.getId(), fresh.findCustomer(oldAccount).getId());
            assertEquals(legacy.getId(), fresh.findByEmails("nobody@mail.example", "old@mail.example").getId());
            assertNull(fresh.findCustomerSafely(new Account("oid-none", "none@mail.example")));

            // Tax ids: stored on creation, replaced on update.
            Map<String, Object> params = new HashMap<>();
            params.put("email", "vat@mail.example");
            params.put("vatId", Map.of("type", "eu_vat", "value", "DE123456789"));
            Customer withVat = fresh.createCustomer(params, new Account("oid-vat", "vat@mail.example"));
            assertEquals("DE123456789", taxIdOf(withVat.getId()));
            Map<String, Object> update = new HashMap<>();
            update.put("vatId", Map.of("type", "eu_vat", "value", "ATU12345678"));
            update.put("phone", "+49 171 123");
            assertEquals("+49 171 123", fresh.updateCustomer(withVat.getId(), update).getPhone());
            assertEquals("ATU12345678", taxIdOf(withVat.getId()));
            assertEquals(3, fresh.listAllCustomers().getData().size());

            assertFalse(StripeCustomerService.wantsInvoiceDrafts(created));
            String portal = StripeCustomerService.createPortalLink(reseller, created, "https://files.example/");
            assertNotNull(portal);
            assertTrue(portal.startsWith(stripe.getUrl() + "/portal/"), portal);
        }
    }

    private static String taxIdOf(String customerId) throws Exception {
        Customer customer = Customer.retrieve(customerId,
            CustomerRetrieveParams.builder().addExpand("tax_ids").build(), StripeStandInProcess.options());
        assertEquals(1, customer.getTaxIds().getData().size());
        return customer.getTaxIds().getData().get(0).getValue();
    }
}
