/*
 * The shop's store of billing customers (Stripe customers): finds the customer of an account,
 * creates one from an account or from given parameters, updates and lists them. Implemented by
 * stripe.StripeCustomerService against the Stripe API.
 */
package de.prinonor.powerfolder.server.shop;

import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Map;

public interface CustomerDAO extends GenericDAO<Customer> {

    /** @return true if the account has a billing customer; a failed lookup counts as none. */
    boolean hasCustomer(Account account);

    /**
     * @return the customer of the account, null if it has none.
     * @throws StripeException if the lookup fails.
     */
    Customer findCustomer(Account account) throws StripeException;

    /** @return the customer of the account, null if it has none or the lookup fails. */
    Customer findCustomerSafely(Account account);

    /** @return the first customer with one of the addresses, null if none (or on failure). */
    Customer findByEmails(String... emails);

    /** @return the customer with the debitor number, null if none (or on failure). */
    Customer findByDebitorNr(String debitorNr);

    /** @return the first page (up to 100) of all customers, null on failure. */
    CustomerCollection listAllCustomers();

    /** Creates the customer of the account from its name, addresses and organization. */
    Customer createCustomerFromAccount(Account account);

    /**
     * Creates a customer from the given parameters for the account; a "vatId" entry (type, value)
     * becomes the customer's tax id.
     *
     * @return the new customer, null if it cannot be created.
     */
    Customer createCustomer(Map<String, Object> params, Account account);

    /**
     * Updates the customer with the given parameters; a "vatId" entry replaces its tax ids.
     *
     * @return the updated customer, null on failure.
     */
    Customer updateCustomer(String customerId, Map<String, Object> params);
}
