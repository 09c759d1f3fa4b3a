/*
 * Serves the shop's JSON endpoints on top of Stripe for the pricing table, for starting a Checkout
 * session, and for reading, previewing, booking, cancelling and resuming the logged-in account's
 * running subscription. Each public action is paired with a same-named "Allowed" check. Every
 * subscription action starts from resolveSeatBooking, which follows the account to its Stripe
 * customer, then to the first subscription item, its price and its product, and builds a
 * SubscriptionLine. Preview and booking both go through the static resolveChange, so they use the
 * same arithmetic. Product metadata (category, storageGB, nAccounts, highlight) decides which
 * plans are shown, their order and their flags. Bookings for one account are serialized through
 * the static BOOKING_IN_PROGRESS set.
 */
package de.prinonor.powerfolder.server.web.api;

import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;
import com.stripe.model.checkout.Session;
import com.stripe.param.checkout.SessionCreateParams;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.shop.stripe.ShopAvailability;
import de.prinonor.powerfolder.server.shop.SubscriptionLine;
import de.prinonor.powerfolder.server.shop.ProductCatalog;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only mutable state held here is the static BOOKING_IN_PROGRESS set, which all instances
 * share, so the lock per account holds across servlet instances.
 */
public class PricingAPIServlet extends AbstractStripeAPIServlet {

    /**
     * OIDs of the accounts with a change of their subscription in progress.
     * One subscription must not be changed twice at the same time.
     */
    private static final Set<String> BOOKING_IN_PROGRESS = ConcurrentHashMap
        .newKeySet();

    /**
     * The integer value is the number of user accounts one unit of the product holds, which is the
     * booking step. If the key is present and not blank, the product counts as per-seat.
     */
    public static final String METADATA_N_ACCOUNTS_KEY = "nAccounts";
    /**
     * Storage of a plan in GB, read to sort the plans, to match the current plan, to disable plans
     * that are too small and to recognise the free registration plan.
     */
    public static final String METADATA_STORAGE_GB_KEY = "storageGB";
    /**
     * The value is compared with METADATA_CATEGORY_CLOUD ignoring case, so "Cloud" also qualifies.
     */
    private static final String METADATA_CATEGORY_KEY = "category";
    private static final String METADATA_CATEGORY_CLOUD = "cloud";
    /**
     * A product counts as highlighted only when this value parses to exactly 1.
     */
    private static final String METADATA_HIGHLIGHT_KEY = "highlight";
    /** Number of user accounts to book. */
    private static final String SEATS_PARAM = "seats";
    /** Price id of the booked plan, empty for the same product. */
    private static final String PRICE_ID_PARAM = "priceId";

    /**
     * The controller goes to the base class and is read back through getController for
     * configuration values.
     */
    public PricingAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // GET and POST both go to callAction, so every action answers on either method.
        callAction(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        callAction(req, resp);
    }

    public boolean getAllAllowed(
        HttpServletRequest req, HttpServletResponse res) {
        // The plan list is open to visitors as well as accounts, because getAll handles a null
        // account.
        return ShopAvailability.isAvailable(getController());
    }

    public void getAll(HttpServletRequest req, HttpServletResponse res)
        throws IOException, JSONException {
        try {
            Account account = getAccount();
            ProductCatalog pc = getDAOProvider().getProductCatalog();
            List<Product> products = pc.listProducts();
            // List.sort works in place, so listProducts must return a modifiable list. Products
            // sort by ascending storage GB. Products with missing or unparseable storage get
            // Long.MAX_VALUE and go last, e.g. 5, 50, 500, then unmarked ones.
            products.sort(Comparator.comparingLong(this::getStorageSizeFromMetadata));

            // These defaults describe a visitor. With allowedAccounts 1, only the storage
            // comparison runs, against 0 GB, and no plan is disabled.
            long activeUsers = 0;
            int allowedAccounts = 1;
            float spaceUsed = 0;
            if (account != null) {
                // activeUsers actually holds the subscription's storage in GB and is passed to
                // isIsCurrentPlan as the storage to match.
                activeUsers = account.getOSSubscription().getStorageSizeGB();
                // Converts bytes to GiB as a float, e.g. 5368709120 / 1073741824 = 5.0.
                // isPlanTooSmall compares the result with whole GB.
                spaceUsed = collectAccountDetails(account).getSpaceUsed()
                    / (1024f * 1024f * 1024f);
                // Only the admin of their own organization is matched by the organization's
                // maximum users. Other members keep 1 and are matched by storage.
                if (account.isMemberOfOrganization() && account.isAdminOfOwnOrganization()) {
                    Organization organization = getDAOProvider()
                        .getOrganizationDAO().getById(account.getOrganizationOID());
                    if (organization != null) {
                        allowedAccounts = organization.getMaxUsers();
                    }
                }
            }

            JSONArray data = new JSONArray();
            for (Product product : products) {

                // Non-cloud products were fetched and sorted but are left out of the answer.
                if (!isCloudProduct(product)) {
                    continue;
                }

                JSONObject json = new JSONObject();
                json.put("name", product.getName());

                // Add images array if present
                if (product.getImages() != null && !product.getImages().isEmpty()) {
                    JSONArray imagesArray = new JSONArray();
                    for (String image : product.getImages()) {
                        imagesArray.put(image);
                    }
                    json.put("images", imagesArray);
                }

                // Add marketingFeatures array if present - use name field for display
                if (product.getMarketingFeatures() != null && !product.getMarketingFeatures().isEmpty()) {
                    JSONArray featuresArray = new JSONArray();
                    for (Product.MarketingFeature feature : product.getMarketingFeatures()) {
                        if (feature != null && feature.getName() != null) {
                            featuresArray.put(feature.getName());
                        }
                    }
                    json.put("marketingFeatures", featuresArray);
                }

                // The current-plan flag and the too-small flag are computed separately, so one
                // plan can be both current and disabled.
                boolean currentPlan = isIsCurrentPlan(product, activeUsers, allowedAccounts);
                boolean disabled = isPlanTooSmall(product, spaceUsed);
                boolean isHighlighted = isHighlightedProduct(product);
                json.put("isCurrentPlan", currentPlan);
                json.put("isDisabled", disabled);
                json.put("isHighlighted", isHighlighted);

                // One price lookup per shown product; both intervals are picked from the same
                // list.
                List<Price> prices = pc.listPrices(product.getId());

                // Each interval object carries the product's description and metadata as well, so
                // the client gets them twice.
                JSONObject month = buildPriceJson(prices, "month", product);
                JSONObject year = buildPriceJson(prices, "year", product);
                json.put("monthly", month);
                json.put("yearly", year);

                data.put(json);
            }
            sendResultSet(req, res, data);
        } catch (StripeException e) {
            // Any Stripe failure while listing products or prices replaces the whole answer; no
            // partial list is sent.
            sendStripeFailure(req, res, e);
        }
    }

    public boolean createCheckoutAllowed(HttpServletRequest req,
                                         HttpServletResponse res) throws IOException {
        // Visitors may always check out. An account that already has a bookable subscription is
        // refused here, so it changes that subscription through bookSeats instead.
        Account a = getAccount();
        if (a == null) {
            return true; // no account, no subscription to check
        }
        try {
            // Accounts with a bookable subscription change that one instead
            // of checking out again.
            if (resolveSeatBooking() != null) {
                return false;
            }
        } catch (StripeException e) {
            // Refuse while the state of the subscription is unknown.
            logWarning(a + ": Checkout refused, Stripe cannot tell whether a "
                + "subscription runs: " + e.getMessage());
            // This check sends its own answer before returning false, so the response is already
            // written when the action is refused on this path.
            sendPaymentProviderUnavailable(req, res);
            return false;
        }
        return true;
    }

    public void createCheckout(HttpServletRequest req, HttpServletResponse res)
        throws IOException {
        Account a = getAccount();
        // The literal is the same name as PRICE_ID_PARAM.
        String priceId = req.getParameter("priceId");
        if (StringUtils.isBlank(priceId)) {
            sendMessageWithStatus(req, res, "Missing priceId", StatusCode.BAD_REQUEST);
            return;
        }

        // A visitor who picks the free plan gets a redirect to registration instead of a paid
        // Checkout. If the check fails for any reason, the failure is only logged and a normal
        // checkout follows.
        if (a == null) {
            try {
                ProductCatalog pc = getDAOProvider().getProductCatalog();
                Price price = pc.getPrice(priceId);
                if (price != null) {
                    Product product = pc.getProduct(price.getProduct());
                    if (product != null && isFreeRegistrationProduct(product)) {
                        JSONObject json = new JSONObject();
                        json.put("redirectUrl", getURL("/register"));
                        sendJSONObject(req, res, json);
                        return;
                    }
                }
            } catch (Exception e) {
                logWarning("redirect check failed: " + e.getMessage(), e);
            }
        }

        // The buyer starts at quantity 1 and may adjust it between 1 and 100 on the Checkout page.
        // Stripe replaces the {CHECKOUT_SESSION_ID} placeholder in the success URL with the
        // session's id. A billing address is required, tax is automatic, and tax IDs and promotion
        // codes are accepted.
        SessionCreateParams.Builder builder = SessionCreateParams.builder()
            .setMode(SessionCreateParams.Mode.SUBSCRIPTION)
            .addLineItem(SessionCreateParams.LineItem.builder()
                .setPrice(priceId)
                .setQuantity(1L)
                .setAdjustableQuantity(
                    SessionCreateParams.LineItem.AdjustableQuantity.builder()
                        .setEnabled(true)
                        .setMinimum(1L)
                        .setMaximum(100L)
                        .build())
                .build())
            .setSuccessUrl(getURL("/pricing?session_id={CHECKOUT_SESSION_ID}"))
            .setCancelUrl(getURL("/pricing?canceled=true"))
            .setBillingAddressCollection(SessionCreateParams.BillingAddressCollection.REQUIRED)
            .setAutomaticTax(SessionCreateParams.AutomaticTax.builder()
                .setEnabled(true)
                .build())
            .setTaxIdCollection(SessionCreateParams.TaxIdCollection.builder()
                .setEnabled(true)
                .build())
            .setAllowPromotionCodes(true);

        // Payment method types come from configuration; see addDefaultPaymentMethodTypes for which
        // entries are skipped.
        addDefaultPaymentMethodTypes(builder);

        // Accounts without the admin permission check out as their Stripe
        // customer, created here if none exists yet.
        if (a != null && !a.hasPermission(AdminPermission.INSTANCE)) {
            // Visitors and admin accounts skip this block, so their session is not bound to a
            // stored customer.
            Customer c = findCustomerOrAnswer(req, res, a);
            // findCustomerOrAnswer may write the answer itself. The committed response is the
            // signal to stop, so no second answer is written.
            if (res.isCommitted()) {
                // findCustomerOrAnswer has sent the answer.
                return;
            }
            if (c == null) {
                // The customer is created only when none was found. The second null check catches
                // a failed creation.
                c = getDAOProvider().getCustomerDAO().createCustomerFromAccount(a);
            }
            if (c == null) {
                logWarning(a + ": Checkout refused, the Stripe customer cannot be created");
                sendPaymentProviderUnavailable(req, res);
                return;
            }
            // With customer updates set to AUTO, the address and name entered in Checkout are
            // written back to the bound customer.
            builder
                .setCustomer(c.getId())
                .setCustomerUpdate(SessionCreateParams.CustomerUpdate.builder()
                    .setAddress(SessionCreateParams.CustomerUpdate.Address.AUTO)
                    .setName(SessionCreateParams.CustomerUpdate.Name.AUTO)
                    .build());
        }

        try {
            Session session = Session.create(builder.build());
            JSONObject json = new JSONObject();
            json.put("sessionUrl", session.getUrl());
            sendJSONObject(req, res, json);
        } catch (StripeException e) {
            sendStripeFailure(req, res, e);
        } catch (JSONException e) {
            sendMessageWithStatus(req, res, "JSON error: " + e.getMessage(), StatusCode.INTERNAL_SERVER_ERROR);
        }
        // Tracking runs after every outcome of the session call, including the error answers, and
        // reads the account again.
        AmplitudeTracker.getInstance().track(getAccount(), "checkout_started");
    }

    /**
     * adds the default payment type from controller config
     *
     * @param builder session builder
     */
    private void addDefaultPaymentMethodTypes(SessionCreateParams.Builder builder) {
        // The configured list is split on commas. Each entry is trimmed and uppercased to the enum
        // constant name, e.g. "card, sepa_debit" becomes CARD and SEPA_DEBIT.
        String[] paymentMethodTypes = getDefaultPaymentTypes();
        for (String paymentMethodType : paymentMethodTypes) {
            try {
                SessionCreateParams.PaymentMethodType paymentMethodTypeCast =
                    SessionCreateParams.PaymentMethodType.valueOf(paymentMethodType.trim().toUpperCase());
                // Customer balance is left out because it cannot be used in subscription mode,
                // even when it is configured.
                if (SessionCreateParams.PaymentMethodType.CUSTOMER_BALANCE.equals(paymentMethodTypeCast)) {
                    logFine("Payment method type " + paymentMethodType
                        + " is not available in subscription mode, skipped");
                } else {
                    builder.addPaymentMethodType(paymentMethodTypeCast);
                }
            } catch (Exception e) {
                // An unknown name throws from valueOf. It is logged together with the whole
                // configured value and skipped, while the other entries are still added.
                logWarning("Unable to parse payment method type: " + paymentMethodType + ". from " + ConfigurationServerEntry.STRIPE_DEFAULT_PAYMENT_TYPES.getValue(getController()));
            }
        }
    }

    /**
     * True for products whose metadata category is cloud, the plans shown in
     * the pricing table.
     */
    public static boolean isCloudProduct(Product p) {
        // Missing metadata or a missing category gives false, because equalsIgnoreCase returns
        // false for a null argument.
        Map<String, String> metaData = p.getMetadata();
        return metaData != null
            && METADATA_CATEGORY_CLOUD.equalsIgnoreCase(metaData.get(METADATA_CATEGORY_KEY));
    }

    /**
     * Organization admins with more than one allowed account are matched on nAccounts; everyone
     * with exactly one is matched on storageGB. For example, allowedAccounts 10 with nAccounts
     * "10" is current, and allowedAccounts 1 with 50 GB and storageGB "50" is current. Values of
     * zero or below match nothing, and unparseable metadata leaves the result false.
     */
    private static boolean isIsCurrentPlan(Product product,
                                           long activeStorageGB, int allowedAccounts) {
        Map<String, String> metaData = product.getMetadata();
        if (metaData == null) {
            return false;
        }
        boolean currentPlan = false;

        if (allowedAccounts > 1 && metaData.containsKey(METADATA_N_ACCOUNTS_KEY)) {
            try {
                currentPlan = Integer.parseInt(metaData.get(METADATA_N_ACCOUNTS_KEY)) == allowedAccounts;
            } catch (NumberFormatException ignored) {}
        }

        if (allowedAccounts == 1 && metaData.containsKey(METADATA_STORAGE_GB_KEY)) {
            try {
                currentPlan = Long.parseLong(metaData.get(METADATA_STORAGE_GB_KEY)) == activeStorageGB;
            } catch (NumberFormatException ignored) {}
        }
        return currentPlan;
    }
    /**
     * Every step must pass: cloud product, default price found, unit amount zero, storageGB
     * present and equal to the registration quota in GB. Any exception, including unparseable
     * storage, gives false.
     */
    private boolean isFreeRegistrationProduct(Product product) {
        try {
            if (product == null || !isCloudProduct(product)) {
                return false;
            }

            Price defaultPrice = getDAOProvider().getProductCatalog().getPrice(product.getDefaultPrice());
            if (defaultPrice == null) {
                return false;
            }

            // A null unit amount counts as zero, so such a price passes the free test.
            double price = defaultPrice.getUnitAmount() != null ? defaultPrice.getUnitAmount() / 100.0 : 0.0;
            if (price != 0.0) {
                return false;
            }

            final Map<String, String> metaData = product.getMetadata();
            if (metaData == null || !metaData.containsKey(METADATA_STORAGE_GB_KEY)) {
                return false;
            }

            // Integer division turns the MB setting into whole GB and truncates, e.g. 5120 MB is 5
            // GB and 1500 MB is 1 GB.
            long freeGB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(getController()) / 1024L;

            // A registration quota of 9999 GB never matches a free plan.
            if (freeGB == 9999L) {
                return false;
            }

            return Long.parseLong(metaData.get(METADATA_STORAGE_GB_KEY)) == freeGB;
        } catch (Exception e) {
            logWarning("isFreeRegistrationProduct check failed: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Compares whole GB with used GB as a float, e.g. a 5 GB plan with 5.3 GB used is too small
     * and is shown disabled. Plans without parseable storage are never disabled.
     */
    private boolean isPlanTooSmall(Product p, float spaceUsed) {
        Map<String, String> metaData = p.getMetadata();
        if (metaData != null && metaData.containsKey(METADATA_STORAGE_GB_KEY)) {
            try {
                long productStorage = Long.parseLong(metaData.get(METADATA_STORAGE_GB_KEY));
                return productStorage < spaceUsed;
            } catch (NumberFormatException ignored) {}
        }
        return false;
    }

    /**
     * The loop does not stop at the first match: the last recurring price with the interval,
     * compared ignoring case, wins. With no match the price is 0, the id is null and the currency
     * stays EUR.
     */
    private JSONObject buildPriceJson(
        List<Price> prices, String interval, Product product) throws JSONException {

        double price = 0;
        String id = null;
        String currency = "EUR";

        for (Price p : prices) {
            if (p.getRecurring() == null) {
                continue;
            }

            if (interval.equalsIgnoreCase(p.getRecurring().getInterval())) {
                // Unit amounts are in cents, e.g. 999 becomes 9.99.
                price = p.getUnitAmount() != null ? p.getUnitAmount() / 100.0 : 0;
                id = p.getId();
                if (p.getCurrency() != null) {
                    currency = p.getCurrency().toUpperCase();
                }
            }
        }

        JSONObject json = new JSONObject();
        json.put("price", price);
        json.put("desc", product.getDescription());
        json.put("metadata", product.getMetadata());
        // org.json removes the key when the value is null, so priceId is missing from the object
        // when no price matched.
        json.put("priceId", id);
        json.put("currency", currency);

        // True only when the chosen price is the product's default price; with no match, id is
        // null and this is false.
        json.put("priceIsDefault", product.getDefaultPrice() != null && product.getDefaultPrice().equals(id));

        return json;
    }

    /**
     * Sort key for getAll. Products without storage, or with unparseable storage, sort after all
     * others.
     */
    private long getStorageSizeFromMetadata(Product p) {
        Map<String, String> metaData = p.getMetadata();
        if (metaData != null && metaData.containsKey(METADATA_STORAGE_GB_KEY)) {
            try {
                return Long.parseLong(metaData.get(METADATA_STORAGE_GB_KEY));
            } catch (NumberFormatException ignored) {
                return Long.MAX_VALUE;
            }
        } else {
            return Long.MAX_VALUE;
        }
    }

    private String[] getDefaultPaymentTypes() {
        // The regex also removes whitespace after each comma. Whitespace before a comma stays, and
        // the caller trims it.
        return ConfigurationServerEntry.STRIPE_DEFAULT_PAYMENT_TYPES.getValue(getController()).split(",\\s*");
    }


    /**
     * Values other than "1", including non-numbers, mean not highlighted.
     */
    private boolean isHighlightedProduct(Product product) {
        Map<String, String> metaData = product.getMetadata();

        if (metaData != null && metaData.containsKey(METADATA_HIGHLIGHT_KEY)) {
            try {
                int highlightValue = Integer.parseInt(metaData.get(METADATA_HIGHLIGHT_KEY));
                return highlightValue == 1;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    public boolean getSeatsAllowed(HttpServletRequest req,
                                   HttpServletResponse res) {
        // All subscription actions only require a logged-in account here; whether there is a
        // subscription to act on is decided inside the action.
        return isSeatSelfServiceAllowed();
    }

    /**
     * The account's subscription as the shop sees it - what is booked, what
     * is in use, and what another user account costs. Not manageable when
     * the account carries no subscription the shop may change.
     */
    public void getSeats(HttpServletRequest req, HttpServletResponse res)
        throws IOException, JSONException {
        // When there is nothing the shop may change, the answer is only manageable false, not an
        // error.
        JSONObject json = new JSONObject();
        try {
            SubscriptionLine line = resolveSeatBooking();
            if (line == null) {
                json.put("manageable", false);
                sendJSONObject(req, res, json);
                return;
            }

            json.put("manageable", true);
            json.put("productName", line.getProductName());
            json.put("priceId", line.getPriceId());
            json.put("perSeat", isPerSeatProduct(line.getProduct()));
            // Storage of the product from its metadata.
            json.put("storageGB", metadataInt(line.getProduct(),
                METADATA_STORAGE_GB_KEY, 0));
            json.put("bookedSeats", line.getMinUnits());
            json.put("subscribedSeats", line.getTotalQuantity());
            json.put("seatsInUse", line.getMaxUnits());
            json.put("minSeats", line.getRoundedUnits());
            json.put("maxSeats", line.getCapacity());
            json.put("step", line.getUnitCount());
            json.put("currency", line.getCurrency());
            json.put("interval", line.getInterval2());
            json.put("unitPrice", toAmount(line.getUnitAmount()));
            // Amounts on SubscriptionLine are in cents; currentPrice is the cost at the
            // subscription's total quantity.
            json.put("currentPrice", toAmount(line.getCost(line.getTotalQuantity())));
            json.put("cancelAtPeriodEnd", line.isCancelAtPeriodEnd());
            json.put("creditAmount", toAmount(line.getCredit()));
            // periodEnd is sent only when the line knows it, so clients must handle its absence.
            if (line.getPeriodEnd() != null) {
                json.put("periodEnd", line.getPeriodEnd());
            }
            sendJSONObject(req, res, json);
        } catch (StripeException e) {
            sendStripeFailure(req, res, e);
        }
    }

    public boolean previewSeatsAllowed(HttpServletRequest req,
                                       HttpServletResponse res) {
        return isSeatSelfServiceAllowed();
    }

    /**
     * Price and proration of a booking, before the booking is confirmed.
     */
    public void previewSeats(HttpServletRequest req, HttpServletResponse res)
        throws IOException, JSONException {
        // A Stripe failure while resolving the line or the new price answers with a Stripe
        // failure. A refusal from resolveChange answers with a bad request.
        try {
            SubscriptionLine line = resolveSeatBooking();
            if (line == null) {
                sendMessageWithStatus(req, res, "No subscription to change",
                    StatusCode.BAD_REQUEST);
                return;
            }
            SeatChange change = resolveChange(req, line);
            if (change.refusal != null) {
                sendMessageWithStatus(req, res, change.refusal, StatusCode.BAD_REQUEST);
                return;
            }

            // The cost at the current total quantity is the baseline for difference. It is also
            // the baseline that resolveChange uses for invoiceNow.
            long currentAmount = line.getCost(line.getTotalQuantity());

            JSONObject json = new JSONObject();
            json.put("seats", change.seats);
            json.put("priceId", change.priceId);
            json.put("productName", change.productName);
            json.put("currency", line.getCurrency());
            json.put("interval", change.interval);
            json.put("currentPrice", toAmount(currentAmount));
            json.put("newPrice", toAmount(change.amount));
            // Computed in cents before conversion, e.g. current 2000 and new 3500 give a
            // difference of 15.0.
            json.put("difference", toAmount(change.amount - currentAmount));
            json.put("dueNow", change.invoiceNow);

            try {
                // The preview uses the same price, quantity and invoiceNow as a booking would, so
                // previewAmount reflects the actual request.
                Invoice invoice = getDAOProvider().getSubscriptionService().createProrationInvoice(
                    line.getSubscription(), line.getItemId(), change.priceId,
                    change.quantity, change.invoiceNow);
                if (invoice != null && invoice.getAmountDue() != null) {
                    json.put("previewAmount", toAmount(invoice.getAmountDue()));
                }
            } catch (StripeException e) {
                // A failed preview is logged, the answer goes out without it.
                logWarning(getAccount() + ": Invoice preview for " + change.seats
                    + " user accounts of " + change.productName + " failed: " + e.getMessage(), e);
            }
            sendJSONObject(req, res, json);
        } catch (StripeException e) {
            sendStripeFailure(req, res, e);
        }
    }

    public boolean bookSeatsAllowed(HttpServletRequest req,
                                    HttpServletResponse res) {
        return isSeatSelfServiceAllowed();
    }

    /**
     * Books the user accounts or the plan asked for on the running
     * subscription.
     */
    public void bookSeats(HttpServletRequest req, HttpServletResponse res)
        throws IOException, JSONException {
        // The Allowed check requires an account, so the account is not null here.
        Account a = getAccount();
        // A refusal returns before the try block, so the finally block never removes the entry
        // that the other running request owns.
        if (!BOOKING_IN_PROGRESS.add(a.getOID())) {
            // Two bookings at the same time would change the subscription
            // twice over.
            sendMessageWithStatus(req, res, "A change of the subscription is already in progress",
                StatusCode.CONFLICT);
            return;
        }
        try {
            SubscriptionLine line = resolveSeatBooking();
            if (line == null) {
                sendMessageWithStatus(req, res, "No subscription to change", StatusCode.BAD_REQUEST);
                return;
            }
            SeatChange change = resolveChange(req, line);
            if (change.refusal != null) {
                sendMessageWithStatus(req, res, change.refusal, StatusCode.BAD_REQUEST);
                return;
            }

            // When nothing changes, the provider is not called and the answer still reports the
            // seats, as after a booking.
            if (change.isNoChange(line)) {
                // Already the subscription's state, nothing to change at the
                // provider.
            } else {
                Subscription updated = getDAOProvider().getSubscriptionService().changePlan(
                    line.getSubscription(), line.getItemId(), change.priceId,
                    change.quantity, change.invoiceNow);

                // Only bookings invoiced now can be incomplete. The answer is then
                // PAYMENT_REQUIRED instead of the seat count.
                if (isPaymentIncomplete(updated, change.invoiceNow)) {
                    // The change asked for a payment now that is still open.
                    logWarning(a + ": Payment for " + change.seats + " user accounts of " + change.productName
                        + " not completed, the subscription stays at " + line.getTotalQuantity()
                        + " of " + line.getProductName());
                    sendMessageWithStatus(req, res, "Payment not completed, the subscription was not changed",
                        StatusCode.PAYMENT_REQUIRED);
                    return;
                }
                logInfo(a + ": Booked " + change.seats + " user accounts of " + change.productName
                    + ", was " + line.getTotalQuantity() + " of " + line.getProductName());
                AmplitudeTracker.getInstance().track(a, "subscription_changed");
            }
            JSONObject json = new JSONObject();
            json.put("seats", change.seats);
            sendJSONObject(req, res, json);
        } catch (StripeException e) {
            sendStripeFailure(req, res, e);
        } finally {
            // Runs on every path after the lock was taken, including the early returns and Stripe
            // failures, so the account can book again.
            BOOKING_IN_PROGRESS.remove(a.getOID());
        }
    }

    /**
     * Whether the payment did not go through. With {@code invoiceNow} a
     * pending update or an open invoice with an amount due means the payment
     * is still missing. Without {@code invoiceNow} there is nothing to charge
     * right now.
     */
    static boolean isPaymentIncomplete(Subscription sub, boolean invoiceNow) {
        // Checks in this order: without invoiceNow or without a subscription there is nothing owed
        // now. A pending update counts as unpaid.
        if (!invoiceNow || sub == null) {
            return false;
        }
        if (sub.getPendingUpdate() != null) {
            return true;
        }
        // When the latest invoice is not available as an object, the payment counts as complete.
        // An open invoice with 0 due also counts as complete.
        Invoice latestInvoice = sub.getLatestInvoiceObject();
        return latestInvoice != null
            && "open".equals(latestInvoice.getStatus())
            && latestInvoice.getAmountDue() != null
            && latestInvoice.getAmountDue() > 0;
    }

    public boolean cancelSubscriptionAllowed(HttpServletRequest req,
                                             HttpServletResponse res) {
        return isSeatSelfServiceAllowed();
    }

    /**
     * Ends the subscription at the end of the paid period.
     */
    public void cancelSubscription(HttpServletRequest req,
                                   HttpServletResponse res) throws IOException, JSONException {
        // The period end in the answer comes from the line read before the cancellation call.
        try {
            SubscriptionLine line = resolveSeatBooking();
            if (line == null) {
                sendMessageWithStatus(req, res, "No subscription to cancel",
                    StatusCode.BAD_REQUEST);
                return;
            }
            getDAOProvider().getSubscriptionService()
                .cancelSubscription(line.getSubscription());
            logInfo(getAccount() + ": Cancelled " + line.getProductName()
                + " at the end of the period");
            AmplitudeTracker.getInstance().track(getAccount(), "subscription_canceled");

            JSONObject json = new JSONObject();
            json.put("cancelAtPeriodEnd", true);
            if (line.getPeriodEnd() != null) {
                json.put("periodEnd", line.getPeriodEnd());
            }
            sendJSONObject(req, res, json);
        } catch (StripeException e) {
            sendStripeFailure(req, res, e);
        }
    }

    public boolean resumeSubscriptionAllowed(HttpServletRequest req,
                                             HttpServletResponse res) {
        return isSeatSelfServiceAllowed();
    }

    /**
     * Takes an end of period cancellation back - the subscription runs on.
     */
    public void resumeSubscription(HttpServletRequest req,
                                   HttpServletResponse res) throws IOException, JSONException {
        // The answer always reports cancelAtPeriodEnd false once the provider call returns without
        // an exception.
        try {
            SubscriptionLine line = resolveSeatBooking();
            if (line == null) {
                sendMessageWithStatus(req, res, "No subscription to resume",
                    StatusCode.BAD_REQUEST);
                return;
            }
            getDAOProvider().getSubscriptionService()
                .renewSubscription(line.getSubscription());
            logInfo(getAccount() + ": Resumed " + line.getProductName());
            AmplitudeTracker.getInstance().track(getAccount(), "subscription_resumed");

            JSONObject json = new JSONObject();
            json.put("cancelAtPeriodEnd", false);
            sendJSONObject(req, res, json);
        } catch (StripeException e) {
            sendStripeFailure(req, res, e);
        }
    }

    /**
     * Translates the request into the change at the provider, or a reason to
     * refuse it.
     *
     * @param req request with {@code priceId} and {@code seats} parameters
     * @param line the subscription being changed
     * @return the change, or a refusal
     * @throws StripeException if the new product cannot be resolved
     */
    private SeatChange resolveChange(HttpServletRequest req,
                                     SubscriptionLine line) throws StripeException {
        // A blank priceId, or the subscription's current price, keeps the current product and
        // passes price as null. seats may be null, which means keep the current total.
        String priceId = req.getParameter(PRICE_ID_PARAM);
        Integer seats = getParameterInt(req, SEATS_PARAM);

        Product product = line.getProduct();
        Price price = null;
        // A new price must be recurring, with a non-null unit amount above zero, and must belong
        // to a cloud product. The static resolveChange relies on these checks when it unboxes the
        // unit amount.
        if (StringUtils.isNotBlank(priceId) && !priceId.equals(line.getPriceId())) {
            price = getDAOProvider().getProductCatalog().getPrice(priceId);
            if (price == null || price.getRecurring() == null
                || price.getUnitAmount() == null || price.getUnitAmount() == 0) {
                return SeatChange.refused("Price " + priceId + " cannot be booked");
            }
            product = getDAOProvider().getProductCatalog().getProduct(price.getProduct());
            if (product == null || !isCloudProduct(product)) {
                return SeatChange.refused("Price " + priceId + " is not a cloud plan");
            }
        }
        return resolveChange(line, seats, price, product);
    }

    /**
     * The change following from user accounts at a price, shared by
     * preview and booking so there is one arithmetic.
     *
     * @param line the subscription being changed
     * @param seats user accounts to book, {@code null} for the price alone
     * @param price the new price or {@code null} for the same product
     * @param product the product of the target price
     * @return the change, or a refusal
     */
    static SeatChange resolveChange(SubscriptionLine line, Integer seats,
                                    Price price, Product product) {
        SeatChange change = new SeatChange();
        change.priceId = price != null ? price.getId() : null;
        change.productName = product.getName();
        change.interval = price != null ? price.getRecurring().getInterval()
            : line.getInterval2();

        // unitPrice is in cents and per unit of the product, not per user account.
        long unitPrice = price != null ? price.getUnitAmount() : line.getUnitAmount();
        // The step is the product's nAccounts value, defaulting to 1 when it is missing or
        // unparseable.
        int unitCount = metadataInt(product, METADATA_N_ACCOUNTS_KEY, 1);
        if (isPerSeatProduct(product)) {
            // Seats are rounded only on a product change. On the same product an unaligned count
            // must fail isValidQuantity instead.
            int selected = seats != null ? seats : line.getTotalQuantity();
            if (price != null) {
                // A product change rounds up to the new product's step.
                selected = SubscriptionLine.roundUpToMultiple(selected, unitCount);
            }
            if (!SubscriptionLine.isValidQuantity(selected, unitCount, line.getMaxUnits())) {
                return SeatChange.refused("Cannot book " + selected
                    + " user accounts of " + product.getName());
            }
            change.seats = selected;
            // Integer division gives the number of product units, e.g. 10 accounts with a step of
            // 5 make quantity 2.
            change.quantity = selected / unitCount;
        } else {
            // A flat product holds a single account, so it is refused while more than one account
            // is in use.
            if (line.getMaxUnits() > 1) {
                // Dropping to a flat product, the other accounts would have to
                // be removed first.
                return SeatChange.refused(product.getName()
                    + " holds one user account, " + line.getMaxUnits() + " are in use");
            }
            change.seats = 1;
            change.quantity = 1;
        }

        // Multiplied in cents as long, e.g. a unit price of 1200 at quantity 2 gives 2400.
        change.amount = unitPrice * change.quantity;
        // A booking that costs more than the current one is invoiced now.
        change.invoiceNow = change.amount > line.getCost(line.getTotalQuantity());
        return change;
    }

    /** Per-seat products carry the accounts they hold in the metadata. */
    private static boolean isPerSeatProduct(Product product) {
        // A blank value counts as not per-seat, which matches metadataInt falling back to 1.
        Map<String, String> metaData = product.getMetadata();
        return metaData != null
            && StringUtils.isNotBlank(metaData.get(METADATA_N_ACCOUNTS_KEY));
    }

    private boolean isSeatSelfServiceAllowed() {
        // Only checks for a logged-in account; the subscription is resolved later inside the
        // action.
        return getAccount() != null;
    }

    /**
     * The subscription line a customer may book user accounts on.
     *
     * @return the line, or {@code null} if the account carries no
     *         subscription the shop may change
     * @throws StripeException if the subscription cannot be read
     */
    private SubscriptionLine resolveSeatBooking() throws StripeException {
        // Each reason for returning null is logged at info and leads to the same null. A Stripe
        // error is thrown instead.
        Account a = getAccount();
        if (a == null) {
            return null;
        }
        Customer c = getDAOProvider().getCustomerDAO().findCustomer(a);
        if (c == null) {
            logInfo(a + ": No Stripe customer, user accounts cannot be managed");
            return null;
        }
        Subscription subscription = getDAOProvider().getSubscriptionService()
            .getSubscription(c.getId());
        if (subscription == null) {
            logInfo(a + ": No active subscription on customer " + c.getId()
                + ", user accounts cannot be managed");
            return null;
        }
        // Only the first item of the subscription is considered.
        SubscriptionItem item = subscription.getItems().getData().get(0);
        Price price = item.getPrice();
        if (price == null || price.getRecurring() == null
            || price.getUnitAmount() == null || price.getUnitAmount() == 0) {
            // Only recurring paid prices can be booked on.
            logInfo(a + ": Subscription " + subscription.getId()
                + " carries no recurring paid price, user accounts cannot be managed");
            return null;
        }
        Product product = getDAOProvider().getProductCatalog().getProduct(price.getProduct());
        if (product == null || !isCloudProduct(product)) {
            logInfo(a + ": Product " + price.getProduct() + " of subscription "
                + subscription.getId() + " is not a cloud product, user accounts cannot be managed");
            return null;
        }
        // Accounts outside an organization, or whose organization is not found, count as 1 allowed
        // and 1 used account.
        int maxUsers = 1;
        int usedUsers = 1;
        if (a.isMemberOfOrganization()) {
            Organization orga = getDAOProvider().getOrganizationDAO()
                .getById(a.getOrganizationOID());
            if (orga != null) {
                maxUsers = orga.getMaxUsers();
                // Used accounts are counted from the organization's account list; resolveChange
                // checks the seat count against the line's getMaxUnits.
                usedUsers = getDAOProvider().getAccountDAO().countInOrganization(orga);
            }
        }
        // The unit count falls back to 1 for products without nAccounts, the same default that
        // resolveChange uses.
        return new SubscriptionLine(subscription, item, product, c,
            metadataInt(product, METADATA_N_ACCOUNTS_KEY, 1), maxUsers, usedUsers);
    }

    /**
     * Finds the admin account of a reseller for a member. Only accounts that
     * may create organizations qualify.
     *
     * @param dao provider for the accounts
     * @param owner account of the member
     * @return the reseller admin, or {@code null} if {@code owner} is not a
     *         member of an organization with such an account
     */
    public static Account findResellerAdmin(DAOProvider dao, Account owner)
    {
        // Returns the first account in listing order that holds the organization-create
        // permission. Accounts outside an organization, or in an unknown one, give null.
        if (owner == null || !owner.isMemberOfOrganization()) {
            return null;
        }
        Organization orga = dao.getOrganizationDAO()
            .getById(owner.getOrganizationOID());
        if (orga == null) {
            return null;
        }
        for (Account account : dao.getAccountDAO().findAdminsOfOrganization(orga)) {
            if (account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                return account;
            }
        }
        return null;
    }

    /**
     * A null map, a blank value or an unparseable value all give defaultValue, e.g. "abc" returns
     * the default.
     */
    private static int metadataInt(Product product, String key, int defaultValue) {
        Map<String, String> metaData = product.getMetadata();
        if (metaData == null || StringUtils.isBlank(metaData.get(key))) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(metaData.get(key));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Divides by 100, e.g. 1999 cents become 19.99.
     */
    private static double toAmount(long cents) {
        return cents / 100.0;
    }

    /**
     * One booking - the price it runs at and what it costs. Equal price and
     * quantity means no change is needed at the provider.
     */
    static final class SeatChange {
        String priceId;
        String productName;
        String interval;
        int seats;
        long quantity;
        long amount;
        boolean invoiceNow;
        String refusal;

        /**
         * Builds a change that carries only the refusal message.
         */
        private static SeatChange refused(String refusal) {
            SeatChange c = new SeatChange();
            c.refusal = refusal;
            return c;
        }

        /** Whether the booking leaves the subscription as it runs. */
        boolean isNoChange(SubscriptionLine line) {
            // A null priceId means the same product. The seat count is compared with the line's
            // total quantity.
            boolean samePrice = priceId == null || priceId.equals(line.getPriceId());
            return samePrice && seats == line.getTotalQuantity();
        }
    }
}
