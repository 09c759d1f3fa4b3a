/*
 * Looks up, creates and updates Stripe customers that belong to accounts, using the Stripe Java
 * library with the API key given to the constructor. Lookups try, in order, the account OID stored
 * in customer metadata, the account's e-mail addresses and user name, and, for organization
 * members with create permission, the debitor number taken from the organization name and then the
 * organization OID. Found and created customers are kept per account in a one-minute cache, which
 * hasCustomer also fills with a sentinel for misses and updateCustomer clears by customer id.
 * Stripe calls made through withRateLimitRetry are repeated on rate-limit errors, up to three
 * attempts.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import com.stripe.exception.RateLimitException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;
import com.stripe.model.CustomerSearchResult;
import com.stripe.model.TaxId;
import com.stripe.model.billingportal.Session;
import com.stripe.net.RequestOptions;
import com.stripe.param.CustomerRetrieveParams;
import com.stripe.param.CustomerSearchParams;
import com.stripe.param.billingportal.SessionCreateParams;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.shop.CustomerDAO;
import de.prinonor.powerfolder.server.util.IdPrefixParser;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Waiter;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StripeCustomerService extends Loggable implements CustomerDAO {
    private static final Logger LOGGER = Logger.getLogger(StripeCustomerService.class.getName());

    public static final String ACCOUNT_OID_KEY = "accountOID";
    public static final String ORGANIZATION_OID_KEY = "organizationOID";
    public static final String DEBITOR_NR_KEY = "DebitorNr";
    public static final String CONTACT_PERSON_KEY = "Ansprechpartner";
    public static final String INVOICE_DRAFTS_KEY = "invoiceDrafts";

    /**
     * Sentinel cached by hasCustomer when no customer was found; it is compared by identity, so a
     * customer returned by Stripe never matches it.
     */
    private static final Customer EMPTY_CUSTOMER = new Customer();
    /**
     * With MAX_ATTEMPTS at 3, withRateLimitRetry makes at most three calls, passing 1000 ms and
     * then 2000 ms to Waiter.waitRandom between them.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MILLIS = 1000L;

    private final OrganizationDAO organizations;
    private final RequestOptions requestOptions;
    /**
     * Holds the last known customer per account for one minute after it is put, or EMPTY_CUSTOMER
     * after a miss recorded by hasCustomer.
     */
    private final SimpleCache<Account, Customer> customerCache =
        new SimpleCache<>(1L, TimeUnit.MINUTES);

    public StripeCustomerService(String apiKey, OrganizationDAO organizations) {
        // These options carry the API key to every call made through this instance; createCustomer
        // copies them to add an idempotency key.
        this.requestOptions = RequestOptions.builder().setApiKey(apiKey).build();
        this.organizations = organizations;
    }

    @Override
    public Customer getById(String oid) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public boolean hasCustomer(Account a) {
        // A cached EMPTY_CUSTOMER is a non-null entry, so a recent miss is answered without
        // calling Stripe until it expires. A lookup error also makes findCustomerSafely return
        // null, so it is cached as a miss too.
        Customer customer = customerCache.getValidEntry(a);
        if (customer == null) {
            customer = findCustomerSafely(a);
            customerCache.put(a, Objects.requireNonNullElse(customer, EMPTY_CUSTOMER));
        }
        return customer != null && customer != EMPTY_CUSTOMER;
    }

    @Override
    public Customer findCustomerSafely(Account account) {
        try {
            return findCustomer(account);
        } catch (StripeException e) {
            logWarning(account + ": Customer lookup failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    public Customer findCustomer(Account account) throws StripeException {
        Reject.ifNull(account, "Account");
        Customer cached = customerCache.getValidEntry(account);
        // The sentinel is skipped here, so an explicit lookup asks Stripe again even after
        // hasCustomer recorded a miss.
        if (cached != null && cached != EMPTY_CUSTOMER) {
            return cached;
        }

        String oid = account.getOID();
        // Example: OID abc queries metadata['accountOID']:'abc'; only when that finds nothing does
        // the e-mail query run.
        Customer customer = searchCustomer(metadataQuery(ACCOUNT_OID_KEY, account.getOID()), oid);
        if (customer == null) {
            customer = searchCustomer(buildEmailQuery(collectEmails(account)), oid + " (e-mails)");
        }
        // Only account-OID and e-mail matches are cached here; a customer found through the
        // organization is returned without caching.
        if (customer != null) {
            cacheCustomer(account, customer);
            return customer;
        }

        return findCustomerByOrganization(account);
    }

    private Customer findCustomerByOrganization(Account account) throws StripeException {
        // The organization search applies only to members holding OrganizationCreatePermission and
        // needs an OrganizationDAO; otherwise the lookup ends with null.
        if (!account.isMemberOfOrganization() || organizations == null ||
            !account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
            return null;
        }

        Organization org = organizations.getById(account.getOrganizationOID());
        if (org == null) {
            return null;
        }

        // The debitor number is the part of the organization name before the first hyphen: for
        // 12345-Acme, prefixEnd is 5 and debitorNr is 12345. A name starting with a hyphen or
        // lacking one goes straight to the organization-OID search.
        int prefixEnd = org.getName().indexOf('-');
        if (prefixEnd > 0) {
            String debitorNr = org.getName().substring(0, prefixEnd);
            Customer customer = searchCustomer(metadataQuery(DEBITOR_NR_KEY, debitorNr), DEBITOR_NR_KEY + "=" + debitorNr);
            if (customer != null) {
                return customer;
            }
        }

        return searchCustomer(metadataQuery(ORGANIZATION_OID_KEY, account.getOrganizationOID()), account.getOrganizationOID());
    }

    static String quoteValue(String s) {
        // Backslashes are escaped before quotes so the escapes added for quotes are not doubled:
        // O'Brien becomes 'O\'Brien'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String metadataQuery(String key, String value) {
        return "metadata['" + key + "']:" + quoteValue(value);
    }

    private Customer searchCustomer(String query, String description) throws StripeException {
        // Expanding data.tax_ids makes the returned customers carry their tax ids without a second
        // request.
        CustomerSearchParams params = CustomerSearchParams.builder()
            .setQuery(query)
            .addExpand("data.tax_ids")
            .build();
        CustomerSearchResult result = withRateLimitRetry(() -> Customer.search(params, requestOptions));
        // Duplicates are only logged; the first hit in Stripe's result order is returned.
        if (result.getData().size() > 1) {
            logWarning(description + ": Found multiple customers: " +
                result.getData().stream().map(Customer::getId).collect(Collectors.toList()));
        }
        return result.getData().isEmpty() ? null : result.getData().get(0);
    }

    /**
     * Used by the public finders, which report a Stripe failure as null instead of throwing.
     */
    private Customer searchCustomerSafely(String query, String description) {
        try {
            return searchCustomer(query, description);
        } catch (StripeException e) {
            logWarning(description + ": Customer search failed: " + e.getMessage());
            return null;
        }
    }

    public static final String getAccountOID(Customer c) {
        // Read straight from the metadata map, so the result is null when the key was never set.
        return c.getMetadata().get(ACCOUNT_OID_KEY);
    }

    public static final String getOrganizationOID(Customer c) {
        return c.getMetadata().get(ORGANIZATION_OID_KEY);
    }

    @Override
    public Customer findByEmails(String... emails) {
        Reject.ifNull(emails, "EMails");
        // An empty array would join into an empty query string, so it is answered with null
        // without calling Stripe.
        if (emails.length == 0) {
            return null;
        }
        return searchCustomerSafely(buildEmailQuery(emails), "E-mail search");
    }

    private String[] collectEmails(Account a) {
        List<String> emails = new ArrayList<>();
        emails.addAll(a.getEmails());
        // The user name is searched as an e-mail alongside the account's addresses; duplicates are
        // not removed.
        emails.add(a.getUsername());
        return emails.toArray(new String[0]);
    }

    private String buildEmailQuery(String[] emails) {
        // Example: a@x and b@y give email:'a@x' OR email:'b@y'.
        return String.join(" OR ",
            Stream.of(emails)
                .map(email -> "email:" + quoteValue(email))
                .collect(Collectors.toList()));
    }

    @Override
    public Customer findByDebitorNr(String debitorNr) {
        Reject.ifBlank(debitorNr, "debitorNr");
        return searchCustomerSafely(metadataQuery(DEBITOR_NR_KEY, debitorNr), DEBITOR_NR_KEY + "=" + debitorNr);
    }

    @Override
    public void store(Customer customer) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void delete(Customer customer) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public CustomerCollection listAllCustomers() {
        // Requests a single page of at most 100 customers. On a rate limit it waits and calls
        // itself again, without the attempt counter of withRateLimitRetry; other errors give null.
        Map<String, Object> params = new HashMap<>();
        params.put("limit", 100);
        try {
            return Customer.list(params, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(RETRY_DELAY_MILLIS);
            return listAllCustomers();
        } catch (StripeException e) {
            logWarning("getAll failed: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Customer createCustomerFromAccount(Account account) {
        return createCustomer(buildCustomerParams(account), account);
    }

    @Override
    public Customer createCustomer(Map<String, Object> params, Account account) {
        // Works on a copy so removing vatId leaves the caller's map unchanged; vatId is held back
        // because tax ids are created with a separate call once the customer exists.
        Map<String, Object> createParams = new HashMap<>(params);
        Map<String, Object> vatIds = (Map<String, Object>) createParams.remove("vatId");

        // One random idempotency key per call: rate-limit retries of Customer.create reuse these
        // options and thus the same key, so Stripe treats them as one request instead of creating
        // duplicates.
        RequestOptions options = requestOptions.toBuilderFullCopy()
            .setIdempotencyKey(UUID.randomUUID().toString())
            .build();
        Customer customer = null;
        try {
            customer = withRateLimitRetry(() -> Customer.create(createParams, options));
            // Cached at once so the account maps to the new customer even if the tax-id steps
            // below fail.
            cacheCustomer(account, customer);
            if (vatIds == null || vatIds.isEmpty()) {
                return customer;
            }

            String customerId = customer.getId();
            // The customer is fetched again with tax_ids expanded so that getTaxIds() returns a
            // collection the new tax id can be created on.
            CustomerRetrieveParams retrieveParams = CustomerRetrieveParams.builder()
                .addExpand("tax_ids")
                .build();
            Customer retrievedCustomer = withRateLimitRetry(() -> Customer.retrieve(customerId, retrieveParams, requestOptions));
            withRateLimitRetry(() -> retrievedCustomer.getTaxIds().create(vatIds));
            cacheCustomer(account, retrievedCustomer);
            return retrievedCustomer;
        } catch (StripeException e) {
            // A failure after creation returns the created customer without tax ids. Only when
            // creation itself failed is null returned and the account's cache entry dropped.
            if (customer != null) {
                logWarning(customer.getId() + ": Tax id not stored: " + e.getMessage());
                return customer;
            }
            logWarning(account + ": Customer not created: " + e.getMessage(), e);
            if (account != null) {
                customerCache.invalidate(account);
            }
            return null;
        }
    }

    private void cacheCustomer(Account account, Customer customer) {
        if (account != null) {
            customerCache.put(account, customer);
        }
    }

    /**
     * Only RateLimitException is retried; any other StripeException, and the rate-limit error of
     * the last attempt, propagate to the caller.
     */
    private static <T> T withRateLimitRetry(CustomerCall<T> call) throws StripeException {
        int attempt = 1;
        while (true) {
            try {
                return call.invoke();
            } catch (RateLimitException e) {
                if (attempt >= MAX_ATTEMPTS) {
                    throw e;
                }
                Waiter.waitRandom(RETRY_DELAY_MILLIS * attempt);
                attempt++;
            }
        }
    }

    @Override
    public Customer updateCustomer(String customerId, Map<String, Object> params) {
        try {
            Customer customer = Customer.retrieve(customerId,
                CustomerRetrieveParams.builder().addExpand("tax_ids").build(),
                requestOptions);
            // vatId is removed from the caller's map only after replaceTaxIds succeeds, so if
            // customer.update then hits a rate limit, the recursive retry does not replace the tax
            // ids again.
            if (params.containsKey("vatId")) {
                Map<String, Object> vatId = (Map<String, Object>) params.get("vatId");
                replaceTaxIds(customer, vatId);
                params.remove("vatId");
            }
            return customer.update(params, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(RETRY_DELAY_MILLIS);
            return updateCustomer(customerId, params);
        } catch (StripeException e) {
            logWarning("updateCustomer failed: " + e.getMessage(), e);
            return null;
        } finally {
            // Runs on every outcome, dropping any cached entry whose customer has this id so later
            // lookups fetch fresh data.
            customerCache.invalidateEntry(c -> customerId.equals(c.getId()));
        }
    }

    private void replaceTaxIds(Customer customer, Map<String, Object> vatId) throws StripeException {
        // All existing tax ids are deleted before the new one is created; this relies on the
        // customer having been retrieved with tax_ids expanded.
        List<TaxId> data = customer.getTaxIds().getData();
        for (TaxId taxId : data) {
            taxId.delete();
        }
        customer.getTaxIds().create(vatId);
    }

    public static boolean wantsInvoiceDrafts(Customer customer) {
        // Blank, false in any case, and 0 mean no drafts; any other value, such as true, yes or 1,
        // means drafts are wanted.
        String rawValue = customer.getMetadata().get(INVOICE_DRAFTS_KEY);
        return !(StringUtils.isBlank(rawValue)
            || "false".equalsIgnoreCase(rawValue)
            || "0".equalsIgnoreCase(rawValue));
    }

    private Map<String, Object> buildCustomerParams(Account account) {
        Map<String, Object> params = new HashMap<>();
        params.put("metadata", buildMetadata(account));
        params.put("email", account.getEmail());
        params.put("phone", account.getTelephone());
        // A name is sent only when a first name or surname is non-blank.
        if (StringUtils.isNotBlank(account.getFirstname())
            || StringUtils.isNotBlank(account.getSurname())) {
            params.put("name", account.getDisplayName());
        }
        return params;
    }

    /**
     * Writes the same metadata keys the finders search on, so a customer created here is found
     * again by account OID, organization OID or debitor number. Here the debitor number comes from
     * IdPrefixParser, while findCustomerByOrganization splits the name at the first hyphen.
     */
    private Map<String, String> buildMetadata(Account account) {
        Map<String, String> metadata = new HashMap<>();
        metadata.put(ACCOUNT_OID_KEY, account.getOID());
        if (account.isMemberOfOrganization()) {
            Organization org = organizations.getById(account.getOrganizationOID());
            if (org != null) {
                metadata.put(ORGANIZATION_OID_KEY, org.getOID());
                String debitorNr = IdPrefixParser.extractPrefix(org.getName());
                if (StringUtils.isNotBlank(debitorNr)) {
                    metadata.put(DEBITOR_NR_KEY, debitorNr);
                }
            }
        }
        return metadata;
    }

    /**
     * Being static, it has no access to this instance's requestOptions; Session.create runs with
     * the library's global settings. Returns the portal session URL, or null when an argument is
     * null or Stripe fails.
     */
    public static String createPortalLink(Account account, Customer customer, String returnUrl) {
        if (account == null || customer == null) {
            LOGGER.warning("Cannot create Stripe portal link: account or customer is null");
            return null;
        }

        try {
            // Use AUTO if the language is empty/null or not a valid SessionCreateParams.Locale
            SessionCreateParams.Locale locale = SessionCreateParams.Locale.AUTO;
            if (StringUtils.isNotBlank(account.getLanguage())) {
                // Try to parse the locale, fall back to AUTO for unknown codes
                try {
                    // Example: pt-br becomes PT_BR before the enum lookup.
                    locale = SessionCreateParams.Locale.valueOf(account.getLanguage().replace("-", "_").toUpperCase());
                } catch (IllegalArgumentException e) {
                    LOGGER.log(Level.FINE, "Invalid locale for account " + account.getUsername() + ": "
                        + account.getLanguage() + ", using AUTO", e);
                }
            }

            SessionCreateParams sessionCreateParams = SessionCreateParams.builder()
                    .setCustomer(customer.getId())
                    .setLocale(locale)
                    .setReturnUrl(returnUrl)
                    .build();
            Session portalSession = Session.create(sessionCreateParams);
            return portalSession.getUrl();

        } catch (StripeException e) {
            LOGGER.log(Level.WARNING, "Failed to create Stripe portal link for account "
                + account.getUsername() + ": " + e.getMessage(), e);
            return null;
        }
    }

    public Object findObjectById(String id) {
        // Delegates to getById, which throws UnsupportedOperationException.
        return getById(id);
    }

    @FunctionalInterface
    private interface CustomerCall<T> {
        T invoke() throws StripeException;
    }
}
