/*
 * Stand-in for the Stripe API (billing): a plain HTTP server that keeps customers, tax ids,
 * payment methods, products, prices, subscriptions, invoices and invoice items in memory and
 * answers the calls the server makes through stripe-java (com.stripe:stripe-java 31.1.0): form
 * encoded requests in, Stripe-shaped JSON out, Stripe-shaped errors, lists with paging, the search
 * query forms field:'value' joined by AND/OR, and Idempotency-Key replay. It answers unpaid: no
 * invoice or subscription is ever paid on its own. Only Stripe's own test means make a payment:
 * a customer whose default payment method is the test card pm_card_visa (attached through
 * POST /v1/payment_methods/pm_card_visa/attach) is charged when an invoice is paid, and
 * POST /v1/invoices/{id}/pay with paid_out_of_band=true marks an invoice paid; the server's code
 * does neither, only tests do. A due_date given on invoice creation is taken as it is (also in
 * the past), so tests can make overdue invoices. Hosted invoice, checkout and portal URLs point at
 * plain pages of this stand-in.
 * Run: java stubs/stripe/StripeStandIn.java [port]   (default 12111; 0 picks a free port)
 * It prints "Stripe stand-in listening on http://127.0.0.1:<port>"; the server's stripe.api.base.url
 * setting points stripe-java at that URL, stripe.api.secret.key takes any non-blank key.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Sends no webhook events and keeps no Event objects, and a subscription's period never rolls
 * over, so no renewal invoice ever appears. Stripe sends events to registered endpoints and bills
 * each new period on its own.
 */
public class StripeStandIn {

    private static final String TEST_CARD = "pm_card_visa";
    private static final String TEST_CARD_DECLINED = "pm_card_chargeDeclined";

    /** Error answered to the client: HTTP status and Stripe error object. */
    static final class StripeError extends RuntimeException {
        final int status;
        final String type;
        final String code;
        final String param;

        StripeError(int status, String type, String code, String param, String message) {
            super(message);
            this.status = status;
            this.type = type;
            this.code = code;
            this.param = param;
        }

        static StripeError invalid(String param, String message) {
            return new StripeError(400, "invalid_request_error", null, param, message);
        }

        static StripeError missing(String kind, String id) {
            return new StripeError(404, "invalid_request_error", "resource_missing", "id",
                "No such " + kind + ": '" + id + "'");
        }
    }

    private final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
    private final Map<String, String[]> idempotent = new HashMap<>();
    private long counter;
    private long invoiceNumber;
    private String baseUrl;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12111;
        StripeStandIn standIn = new StripeStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        standIn.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Stripe stand-in listening on " + standIn.baseUrl);
        System.out.flush();
    }

    // HTTP ///////////////////////////////////////////////////////////////////

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        String body;
        String contentType = "application/json";
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (!path.startsWith("/v1/")) {
                contentType = "text/html; charset=utf-8";
                body = page(path);
            } else {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // Any non-blank Bearer value passes. Stripe answers 401 for a key it does not
                // know, and it also accepts the key as the user name of Basic authentication.
                if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                    throw new StripeError(401, "invalid_request_error", null, null,
                        "You did not provide an API key.");
                }
                Map<String, Object> params = new LinkedHashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                parseForm(new String(raw, StandardCharsets.UTF_8), params);
                Map<String, Object> form = listify(params);
                String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
                synchronized (this) {
                    // Replays are keyed by key plus path and kept for the whole life of the
                    // process. A stored answer comes back whatever parameters the new request
                    // carries, and errors raised by route are stored too. Stripe keys replays by
                    // the key alone and prunes keys after 24 hours. It answers an error when a
                    // reused key comes with other parameters, and it saves no result for a request
                    // that fails parameter validation.
                    String[] replay = key != null && "POST".equals(method) ? idempotent.get(key + " " + path) : null;
                    if (replay != null) {
                        status = Integer.parseInt(replay[0]);
                        body = replay[1];
                    } else {
                        try {
                            body = json(route(method, path, form));
                        } catch (StripeError e) {
                            status = e.status;
                            body = json(error(e));
                        }
                        if (key != null && "POST".equals(method)) {
                            idempotent.put(key + " " + path, new String[]{String.valueOf(status), body});
                        }
                    }
                }
            }
        } catch (StripeError e) {
            status = e.status;
            body = json(error(e));
        } catch (RuntimeException e) {
            status = 500;
            body = json(error(new StripeError(500, "api_error", null, null, String.valueOf(e))));
            e.printStackTrace();
        }
        if (status >= 400) {
            System.out.println(method + " " + path + " -> " + status + " " + body);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Request-Id", "req_" + System.nanoTime());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> error(StripeError e) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("type", e.type);
        if (e.code != null) {
            err.put("code", e.code);
        }
        if (e.param != null) {
            err.put("param", e.param);
        }
        err.put("message", e.getMessage());
        return map("error", err);
    }

    /** The pages handed to users: hosted invoice, invoice PDF, checkout and billing portal. */
    private synchronized String page(String path) {
        String[] p = path.split("/");
        if (p.length >= 3 && objects.containsKey(p[2])) {
            Map<String, Object> o = objects.get(p[2]);
            return "<html><body><h1>Stripe stand-in: " + o.get("object") + " " + o.get("id") + "</h1><p>status "
                + o.get("status") + "</p></body></html>";
        }
        throw new StripeError(404, "invalid_request_error", null, null, "Unknown page " + path);
    }

    private Object route(String method, String path, Map<String, Object> f) {
        String[] s = path.substring(4).split("/");
        String res = s[0];
        String id = s.length > 1 ? s[1] : null;
        String sub = s.length > 2 ? s[2] : null;
        String subId = s.length > 3 ? s[3] : null;
        List<String> expand = strings(f.get("expand"));
        switch (res) {
            case "customers":
                if (id == null) {
                    // The email filter here ignores case, while Stripe documents its customer
                    // email filter as case-sensitive.
                    return "POST".equals(method) ? render(createCustomer(f), expand)
                        : list("/v1/customers", "customer", f, c -> matches(c, "email", f.get("email")), expand);
                }
                if ("search".equals(id)) {
                    return search("/v1/customers/search", "customer", f, expand);
                }
                if ("tax_ids".equals(sub)) {
                    Map<String, Object> customer = get("customer", id);
                    if (subId != null) {
                        // Any HTTP method on this path deletes the tax id, GET included, and the
                        // tax id need not belong to the customer in the path. Stripe retrieves on
                        // GET and deletes only on DELETE.
                        return deleteObject(get("tax_id", subId));
                    }
                    return "POST".equals(method) ? createTaxId(customer, f)
                        : list("/v1/customers/" + id + "/tax_ids", "tax_id", f, t -> id.equals(t.get("customer")), expand);
                }
                if ("payment_methods".equals(sub)) {
                    get("customer", id);
                    return list("/v1/customers/" + id + "/payment_methods", "payment_method", f,
                        pm -> id.equals(pm.get("customer")), expand);
                }
                if ("DELETE".equals(method)) {
                    // The customer's subscriptions are left as they are. Stripe cancels a deleted
                    // customer's active subscriptions at once.
                    return deleteObject(get("customer", id));
                }
                return render("POST".equals(method) ? updateCustomer(get("customer", id), f) : get("customer", id), expand);
            case "tax_ids":
                // Any method deletes here as well, whereas Stripe retrieves a tax id on GET.
                return deleteObject(get("tax_id", id));
            case "payment_methods":
                if (id == null) {
                    return list("/v1/payment_methods", "payment_method", f,
                        pm -> f.get("customer") == null || f.get("customer").equals(pm.get("customer")), expand);
                }
                if ("attach".equals(sub)) {
                    return attachPaymentMethod(id, str(f, "customer"));
                }
                if ("detach".equals(sub)) {
                    Map<String, Object> pm = get("payment_method", id);
                    pm.put("customer", null);
                    return pm;
                }
                return get("payment_method", id);
            case "products":
                if (id == null) {
                    return "POST".equals(method) ? createProduct(f)
                        : list("/v1/products", "product", f, pr -> matches(pr, "active", f.get("active")), expand);
                }
                if ("DELETE".equals(method)) {
                    return deleteObject(get("product", id));
                }
                return "POST".equals(method) ? update(get("product", id), f, "name", "description", "active",
                    "default_price", "images", "marketing_features") : get("product", id);
            case "prices":
                if (id == null) {
                    return "POST".equals(method) ? createPrice(f, str(f, "product"))
                        : list("/v1/prices", "price", f, pr -> matches(pr, "product", f.get("product"))
                            && matches(pr, "active", f.get("active")), expand);
                }
                return "POST".equals(method) ? update(get("price", id), f, "active", "nickname") : get("price", id);
            case "invoiceitems":
                if (id == null) {
                    return "POST".equals(method) ? createInvoiceItem(f)
                        : list("/v1/invoiceitems", "invoiceitem", f, ii -> matches(ii, "customer", f.get("customer"))
                            && matches(ii, "invoice", f.get("invoice")), expand);
                }
                if ("DELETE".equals(method)) {
                    Map<String, Object> item = get("invoiceitem", id);
                    deleteObject(item);
                    if (item.get("invoice") != null) {
                        // No status check is made, so an item on an open or paid invoice is
                        // deleted and that invoice's totals are recalculated. Stripe deletes an
                        // invoice item only when it is on no invoice or on a draft invoice.
                        recalculate(get("invoice", (String) item.get("invoice")));
                    }
                    return map("id", id, "object", "invoiceitem", "deleted", true);
                }
                return get("invoiceitem", id);
            case "invoices":
                return routeInvoices(method, id, sub, f, expand);
            case "subscriptions":
                if (id == null) {
                    return "POST".equals(method) ? render(createSubscription(f), expand)
                        : list("/v1/subscriptions", "subscription", f, sb -> matches(sb, "customer", f.get("customer"))
                            && (f.get("status") == null ? !"canceled".equals(sb.get("status"))
                                : "all".equals(f.get("status")) || matches(sb, "status", f.get("status"))), expand);
                }
                Map<String, Object> subscription = get("subscription", id);
                if ("DELETE".equals(method)) {
                    subscription.put("status", "canceled");
                    subscription.put("canceled_at", now());
                    return render(subscription, expand);
                }
                return render("POST".equals(method) ? updateSubscription(subscription, f) : subscription, expand);
            case "checkout":
                if ("sessions".equals(id) && sub == null && "POST".equals(method)) {
                    return createCheckoutSession(f);
                }
                return get("checkout.session", sub);
            case "billing_portal":
                if ("sessions".equals(id) && "POST".equals(method)) {
                    Map<String, Object> customer = get("customer", str(f, "customer"));
                    Map<String, Object> session = create("bps", "billing_portal.session");
                    session.put("customer", customer.get("id"));
                    session.put("locale", f.get("locale"));
                    session.put("return_url", f.get("return_url"));
                    session.put("url", baseUrl + "/portal/" + session.get("id"));
                    return session;
                }
                break;
            default:
                break;
        }
        throw new StripeError(404, "invalid_request_error", null, null,
            "Unrecognized request URL (" + method + ": " + path + ").");
    }

    private Object routeInvoices(String method, String id, String sub, Map<String, Object> f, List<String> expand) {
        if (id == null) {
            return "POST".equals(method) ? render(createInvoice(f), expand)
                : list("/v1/invoices", "invoice", f, i -> matches(i, "customer", f.get("customer"))
                    && matches(i, "status", f.get("status")) && matches(i, "subscription", f.get("subscription"))
                    && matches(i, "collection_method", f.get("collection_method")), expand);
        }
        if ("search".equals(id)) {
            return search("/v1/invoices/search", "invoice", f, expand);
        }
        if ("create_preview".equals(id)) {
            return render(preview(f), expand);
        }
        Map<String, Object> invoice = get("invoice", id);
        if (sub == null) {
            if ("DELETE".equals(method)) {
                if (!"draft".equals(invoice.get("status"))) {
                    throw StripeError.invalid("id", "You can only delete draft invoices.");
                }
                objects.values().removeIf(o -> "invoiceitem".equals(o.get("object")) && id.equals(o.get("invoice")));
                return deleteObject(invoice);
            }
            if ("POST".equals(method)) {
                update(invoice, f, "description", "auto_advance", "days_until_due", "due_date", "custom_fields",
                    "footer");
                if (f.containsKey("collection_method")) {
                    requireDraft(invoice);
                    invoice.put("collection_method", f.get("collection_method"));
                }
            }
            return render(invoice, expand);
        }
        switch (sub) {
            case "finalize":
                requireDraft(invoice);
                finalizeInvoice(invoice);
                return render(invoice, expand);
            case "send":
                if (!"send_invoice".equals(invoice.get("collection_method"))) {
                    throw StripeError.invalid("collection_method",
                        "You can only manually send an invoice if its collection method is 'send_invoice'.");
                }
                if ("draft".equals(invoice.get("status"))) {
                    finalizeInvoice(invoice);
                }
                return render(invoice, expand);
            case "pay":
                if ("draft".equals(invoice.get("status"))) {
                    finalizeInvoice(invoice);
                }
                if (!"open".equals(invoice.get("status"))) {
                    throw StripeError.invalid(null, "Invoice is already " + invoice.get("status") + ".");
                }
                if (bool(f.get("paid_out_of_band"))) {
                    markPaid(invoice, "payment_record");
                } else {
                    charge(invoice, true);
                }
                return render(invoice, expand);
            case "void":
                if (!"open".equals(invoice.get("status"))) {
                    throw StripeError.invalid(null, "You can only void open invoices.");
                }
                // status_transitions.voided_at stays null, while Stripe records the time of
                // voiding there.
                invoice.put("status", "void");
                return render(invoice, expand);
            case "lines":
                return linesOf(invoice);
            default:
                throw new StripeError(404, "invalid_request_error", null, null, "Unrecognized request URL.");
        }
    }

    // Customers, tax ids, payment methods ////////////////////////////////////

    private Map<String, Object> createCustomer(Map<String, Object> f) {
        Map<String, Object> c = create("cus", "customer");
        c.put("email", f.get("email"));
        c.put("name", f.get("name"));
        c.put("phone", f.get("phone"));
        c.put("description", f.get("description"));
        c.put("address", f.get("address"));
        c.put("currency", null);
        c.put("balance", 0L);
        c.put("default_source", null);
        c.put("invoice_settings", map("default_payment_method", null, "custom_fields", null, "footer", null));
        c.put("metadata", new LinkedHashMap<String, Object>());
        return updateCustomer(c, f);
    }

    private Map<String, Object> updateCustomer(Map<String, Object> c, Map<String, Object> f) {
        update(c, f, "email", "name", "phone", "description", "address");
        Object settings = f.get("invoice_settings");
        if (settings instanceof Map) {
            Object pm = ((Map<?, ?>) settings).get("default_payment_method");
            if (pm != null && !"".equals(pm)) {
                Map<String, Object> method = get("payment_method", (String) pm);
                if (!c.get("id").equals(method.get("customer"))) {
                    throw StripeError.invalid("invoice_settings[default_payment_method]",
                        "The payment method must be attached to the customer first.");
                }
            }
            ((Map<String, Object>) c.get("invoice_settings")).put("default_payment_method",
                "".equals(pm) ? null : pm);
        }
        return c;
    }

    private Map<String, Object> createTaxId(Map<String, Object> customer, Map<String, Object> f) {
        Map<String, Object> t = create("txi", "tax_id");
        t.put("customer", customer.get("id"));
        t.put("type", required(f, "type"));
        t.put("value", required(f, "value"));
        String value = (String) t.get("value");
        t.put("country", value.length() >= 2 ? value.substring(0, 2).toUpperCase(Locale.ROOT) : null);
        // Always unavailable. Stripe verifies some types, such as EU VAT numbers, and reports
        // pending, verified or unverified.
        t.put("verification", map("status", "unavailable"));
        return t;
    }

    /** Attaches one of Stripe's test payment methods (pm_card_visa, pm_card_chargeDeclined) as a new card. */
    private Map<String, Object> attachPaymentMethod(String id, String customerId) {
        Map<String, Object> customer = get("customer", customerId);
        Map<String, Object> pm;
        if (TEST_CARD.equals(id) || TEST_CARD_DECLINED.equals(id)) {
            pm = create("pm", "payment_method");
            pm.put("type", "card");
            pm.put("card", map("brand", "visa", "last4", TEST_CARD.equals(id) ? "4242" : "0341", "exp_month", 12L,
                "exp_year", 2099L, "country", "US"));
            pm.put("declines", TEST_CARD_DECLINED.equals(id));
        } else {
            // A payment method already attached to another customer is simply moved to this one.
            // Stripe refuses to attach a payment method that already belongs to a customer.
            pm = get("payment_method", id);
        }
        pm.put("customer", customer.get("id"));
        return pm;
    }

    // Products and prices ////////////////////////////////////////////////////

    private Map<String, Object> createProduct(Map<String, Object> f) {
        Map<String, Object> p = create("prod", "product");
        p.put("name", required(f, "name"));
        p.put("description", f.get("description"));
        p.put("active", f.containsKey("active") ? bool(f.get("active")) : true);
        p.put("images", f.containsKey("images") ? f.get("images") : new ArrayList<>());
        p.put("marketing_features", f.containsKey("marketing_features") ? f.get("marketing_features") : new ArrayList<>());
        p.put("metadata", new LinkedHashMap<String, Object>());
        p.put("default_price", null);
        update(p, f);
        if (f.get("default_price_data") instanceof Map) {
            Map<String, Object> price = createPrice((Map<String, Object>) f.get("default_price_data"), (String) p.get("id"));
            p.put("default_price", price.get("id"));
        }
        return p;
    }

    private Map<String, Object> createPrice(Map<String, Object> f, String productId) {
        get("product", productId);
        Map<String, Object> p = create("price", "price");
        p.put("product", productId);
        p.put("active", f.containsKey("active") ? bool(f.get("active")) : true);
        p.put("currency", required(f, "currency").toString().toLowerCase(Locale.ROOT));
        p.put("unit_amount", lng(required(f, "unit_amount")));
        p.put("unit_amount_decimal", String.valueOf(p.get("unit_amount")));
        p.put("nickname", f.get("nickname"));
        p.put("lookup_key", f.get("lookup_key"));
        if (f.get("recurring") instanceof Map) {
            Map<?, ?> r = (Map<?, ?>) f.get("recurring");
            p.put("type", "recurring");
            // usage_type is always licensed, so any metered setting in the form is dropped. Stripe
            // keeps the usage_type it is given.
            p.put("recurring", map("interval", r.get("interval"), "interval_count",
                r.get("interval_count") != null ? lng(r.get("interval_count")) : 1L, "usage_type", "licensed"));
        } else {
            p.put("type", "one_time");
            p.put("recurring", null);
        }
        p.put("billing_scheme", "per_unit");
        p.put("metadata", new LinkedHashMap<String, Object>());
        update(p, f);
        return p;
    }

    // Invoices ///////////////////////////////////////////////////////////////

    private Map<String, Object> createInvoice(Map<String, Object> f) {
        Map<String, Object> customer = get("customer", str(f, "customer"));
        Map<String, Object> i = create("in", "invoice");
        i.put("customer", customer.get("id"));
        i.put("customer_email", customer.get("email"));
        i.put("customer_name", customer.get("name"));
        i.put("status", "draft");
        String collection = f.containsKey("collection_method") ? str(f, "collection_method") : "charge_automatically";
        i.put("collection_method", collection);
        if ("send_invoice".equals(collection) && !f.containsKey("days_until_due") && !f.containsKey("due_date")) {
            throw StripeError.invalid("days_until_due",
                "Missing required param: days_until_due or due_date for collection_method=send_invoice.");
        }
        i.put("days_until_due", f.containsKey("days_until_due") ? lng(f.get("days_until_due")) : null);
        i.put("due_date", f.containsKey("due_date") ? lng(f.get("due_date")) : null);
        i.put("auto_advance", f.containsKey("auto_advance") ? bool(f.get("auto_advance")) : true);
        i.put("description", f.get("description"));
        // Defaults to eur whatever the customer. Stripe takes the customer's currency or else the
        // account's default currency.
        i.put("currency", f.containsKey("currency") ? str(f, "currency") : "eur");
        Map<?, ?> tax = f.get("automatic_tax") instanceof Map ? (Map<?, ?>) f.get("automatic_tax") : Map.of();
        i.put("automatic_tax", map("enabled", bool(tax.get("enabled")), "status", bool(tax.get("enabled")) ? "complete" : null));
        i.put("custom_fields", f.get("custom_fields"));
        i.put("payment_settings", f.containsKey("payment_settings") ? f.get("payment_settings")
            : map("payment_method_types", null));
        i.put("metadata", new LinkedHashMap<String, Object>());
        i.put("subscription", f.get("subscription"));
        i.put("billing_reason", f.containsKey("subscription") ? "subscription" : "manual");
        i.put("period_start", now());
        i.put("period_end", now());
        i.put("number", null);
        i.put("hosted_invoice_url", null);
        i.put("invoice_pdf", null);
        i.put("effective_at", null);
        i.put("amount_paid", 0L);
        i.put("payments", new ArrayList<Map<String, Object>>());
        i.put("status_transitions", map("finalized_at", null, "paid_at", null, "voided_at", null));
        update(i, f);
        recalculate(i);
        return i;
    }

    private Map<String, Object> createInvoiceItem(Map<String, Object> f) {
        Map<String, Object> customer = get("customer", str(f, "customer"));
        Map<String, Object> invoice = null;
        if (f.get("invoice") != null) {
            invoice = get("invoice", str(f, "invoice"));
            requireDraft(invoice);
        }
        long quantity = f.containsKey("quantity") ? lng(f.get("quantity")) : 1L;
        BigDecimal unit;
        String currency = f.containsKey("currency") ? str(f, "currency").toLowerCase(Locale.ROOT) : null;
        Object pricing = f.get("pricing");
        if (pricing instanceof Map && ((Map<?, ?>) pricing).get("price") != null) {
            Map<String, Object> price = get("price", (String) ((Map<?, ?>) pricing).get("price"));
            unit = new BigDecimal(String.valueOf(price.get("unit_amount")));
            currency = (String) price.get("currency");
        } else if (f.containsKey("unit_amount_decimal")) {
            unit = new BigDecimal(str(f, "unit_amount_decimal"));
        } else if (f.containsKey("amount")) {
            unit = new BigDecimal(str(f, "amount"));
            quantity = 1L;
        } else {
            throw StripeError.invalid("amount", "Missing required param: amount, unit_amount_decimal or pricing[price].");
        }
        if (currency == null) {
            throw StripeError.invalid("currency", "Missing required param: currency.");
        }
        Map<String, Object> ii = create("ii", "invoiceitem");
        ii.put("customer", customer.get("id"));
        ii.put("invoice", invoice != null ? invoice.get("id") : null);
        ii.put("currency", currency);
        ii.put("quantity", quantity);
        ii.put("unit_amount_decimal", unit.toPlainString());
        ii.put("amount", unit.multiply(BigDecimal.valueOf(quantity)).setScale(0, RoundingMode.HALF_UP).longValue());
        ii.put("description", f.get("description"));
        ii.put("tax_behavior", f.get("tax_behavior"));
        ii.put("proration", bool(f.get("proration")));
        Map<?, ?> period = f.get("period") instanceof Map ? (Map<?, ?>) f.get("period") : Map.of();
        ii.put("period", map("start", period.get("start") != null ? lng(period.get("start")) : now(),
            "end", period.get("end") != null ? lng(period.get("end")) : now()));
        ii.put("metadata", new LinkedHashMap<String, Object>());
        update(ii, f);
        if (invoice != null) {
            recalculate(invoice);
        }
        return ii;
    }

    private List<Map<String, Object>> itemsOf(Map<String, Object> invoice) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> o : objects.values()) {
            if ("invoiceitem".equals(o.get("object")) && invoice.get("id").equals(o.get("invoice"))) {
                items.add(o);
            }
        }
        return items;
    }

    private void recalculate(Map<String, Object> invoice) {
        long subtotal = 0;
        long start = Long.MAX_VALUE;
        long end = 0;
        for (Map<String, Object> item : itemsOf(invoice)) {
            subtotal += (Long) item.get("amount");
            Map<?, ?> period = (Map<?, ?>) item.get("period");
            start = Math.min(start, (Long) period.get("start"));
            end = Math.max(end, (Long) period.get("end"));
        }
        invoice.put("subtotal", subtotal);
        // No tax or discount is ever computed, so total equals subtotal even when automatic tax is
        // enabled and reports complete. Stripe adds the computed tax to the total.
        invoice.put("total", subtotal);
        invoice.put("amount_due", subtotal);
        invoice.put("amount_remaining", subtotal - (Long) invoice.get("amount_paid"));
        if (end > 0) {
            invoice.put("period_start", start);
            invoice.put("period_end", end);
        }
    }

    private Map<String, Object> linesOf(Map<String, Object> invoice) {
        List<Object> lines = new ArrayList<>();
        for (Map<String, Object> item : itemsOf(invoice)) {
            Map<String, Object> line = map("id", "il_" + item.get("id"), "object", "line_item", "amount", item.get("amount"),
                "currency", item.get("currency"), "description", item.get("description"), "quantity", item.get("quantity"),
                "period", item.get("period"), "invoice", invoice.get("id"), "metadata", item.get("metadata"));
            lines.add(line);
        }
        // Every item of the invoice is returned with has_more false, and limit and starting_after
        // are ignored. Stripe pages invoice lines, and an embedded invoice holds only the first
        // page of them.
        return collection("/v1/invoices/" + invoice.get("id") + "/lines", lines, false);
    }

    private void finalizeInvoice(Map<String, Object> invoice) {
        long now = now();
        invoice.put("status", "open");
        invoice.put("number", String.format("SI-%06d", ++invoiceNumber));
        invoice.put("effective_at", now);
        ((Map<String, Object>) invoice.get("status_transitions")).put("finalized_at", now);
        if ("send_invoice".equals(invoice.get("collection_method")) && invoice.get("due_date") == null) {
            long days = invoice.get("days_until_due") != null ? (Long) invoice.get("days_until_due") : 30L;
            invoice.put("due_date", now + days * 86400L);
        }
        invoice.put("hosted_invoice_url", baseUrl + "/invoices/" + invoice.get("id"));
        invoice.put("invoice_pdf", baseUrl + "/invoices/" + invoice.get("id") + "/pdf");
        if ((Long) invoice.get("amount_due") == 0L) {
            markPaid(invoice, null);
        }
    }

    /**
     * Charges the customer's default payment method for the invoice. Only Stripe's test card
     * pm_card_visa, set as default by a test, pays; without one the invoice stays open.
     *
     * @param fail true to answer the caller with the Stripe error when the charge fails
     * @return true if the invoice is paid now
     */
    private boolean charge(Map<String, Object> invoice, boolean fail) {
        Map<String, Object> customer = get("customer", (String) invoice.get("customer"));
        // Only the customer's invoice_settings default is tried. Stripe would also use a default
        // payment method set on the subscription or the invoice, and the customer's
        // default_source.
        Object pmId = ((Map<?, ?>) customer.get("invoice_settings")).get("default_payment_method");
        Map<String, Object> pm = pmId != null ? objects.get((String) pmId) : null;
        if (pm == null) {
            if (fail) {
                throw StripeError.invalid(null,
                    "This customer has no attached payment source or default payment method.");
            }
            return false;
        }
        if (bool(pm.get("declines"))) {
            if (fail) {
                throw new StripeError(402, "card_error", "card_declined", null, "Your card was declined.");
            }
            return false;
        }
        markPaid(invoice, "payment_intent");
        return true;
    }

    private void markPaid(Map<String, Object> invoice, String paymentType) {
        long amount = (Long) invoice.get("amount_remaining");
        invoice.put("status", "paid");
        invoice.put("amount_paid", (Long) invoice.get("amount_paid") + amount);
        invoice.put("amount_remaining", 0L);
        ((Map<String, Object>) invoice.get("status_transitions")).put("paid_at", now());
        if (paymentType != null && amount > 0) {
            Map<String, Object> payment = map("type", paymentType);
            payment.put(paymentType, paymentType.startsWith("payment_intent") ? "pi_" + nextId() : "pr_" + nextId());
            ((List<Object>) invoice.get("payments")).add(map("id", "inpay_" + nextId(), "object", "invoice_payment",
                "amount_paid", amount, "amount_requested", amount, "currency", invoice.get("currency"),
                "invoice", invoice.get("id"), "is_default", true, "status", "paid", "payment", payment,
                "status_transitions", map("paid_at", now(), "canceled_at", null)));
        }
    }

    private void requireDraft(Map<String, Object> invoice) {
        if (!"draft".equals(invoice.get("status"))) {
            throw StripeError.invalid(null, "This invoice is already finalized, you can't re-finalize a non-draft invoice.");
        }
    }

    // Subscriptions //////////////////////////////////////////////////////////

    private Map<String, Object> createSubscription(Map<String, Object> f) {
        Map<String, Object> customer = get("customer", str(f, "customer"));
        List<Object> items = list(f.get("items"));
        if (items.isEmpty()) {
            throw StripeError.invalid("items", "Missing required param: items.");
        }
        long start = now();
        Map<String, Object> s = create("sub", "subscription");
        s.put("customer", customer.get("id"));
        s.put("collection_method", f.containsKey("collection_method") ? str(f, "collection_method") : "charge_automatically");
        s.put("days_until_due", f.containsKey("days_until_due") ? lng(f.get("days_until_due")) : null);
        s.put("cancel_at_period_end", bool(f.get("cancel_at_period_end")));
        s.put("canceled_at", null);
        s.put("pending_update", null);
        s.put("metadata", new LinkedHashMap<String, Object>());
        s.put("start_date", start);
        List<Object> subItems = new ArrayList<>();
        for (Object o : items) {
            Map<?, ?> item = (Map<?, ?>) o;
            Map<String, Object> price = get("price", (String) item.get("price"));
            if (price.get("recurring") == null) {
                throw StripeError.invalid("items[0][price]", "The price must be a recurring price.");
            }
            long end = periodEnd(start, price);
            subItems.add(map("id", "si_" + nextId(), "object", "subscription_item", "subscription", s.get("id"),
                "price", price, "quantity", item.get("quantity") != null ? lng(item.get("quantity")) : 1L,
                "current_period_start", start, "current_period_end", end, "created", start,
                "metadata", new LinkedHashMap<String, Object>()));
        }
        s.put("items", collection("/v1/subscription_items?subscription=" + s.get("id"), subItems, false));
        update(s, f);
        Map<String, Object> invoice = billItems(s, subItems, null, "subscription_create");
        boolean paid = "paid".equals(invoice.get("status"));
        s.put("status", paid || "send_invoice".equals(s.get("collection_method")) ? "active" : "incomplete");
        return s;
    }

    private Map<String, Object> updateSubscription(Map<String, Object> s, Map<String, Object> f) {
        if (f.containsKey("cancel_at_period_end")) {
            s.put("cancel_at_period_end", bool(f.get("cancel_at_period_end")));
        }
        if (f.get("metadata") instanceof Map) {
            update(s, map("metadata", f.get("metadata")));
        }
        List<Object> changes = list(f.get("items"));
        if (changes.isEmpty()) {
            return s;
        }
        String behavior = f.containsKey("proration_behavior") ? str(f, "proration_behavior") : "create_prorations";
        long prorationDate = f.containsKey("proration_date") ? lng(f.get("proration_date")) : now();
        List<Object> current = (List<Object>) ((Map<?, ?>) s.get("items")).get("data");
        List<Object> updated = new ArrayList<>();
        long proration = 0;
        for (Object o : current) {
            Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
            for (Object c : changes) {
                Map<?, ?> change = (Map<?, ?>) c;
                // A change whose id matches no current item is ignored, and an item is never
                // removed. Stripe adds an item given without an id and removes one marked deleted.
                if (item.get("id").equals(change.get("id"))) {
                    Map<String, Object> oldPrice = (Map<String, Object>) item.get("price");
                    long oldQuantity = (Long) item.get("quantity");
                    if (change.get("price") != null) {
                        item.put("price", get("price", (String) change.get("price")));
                    }
                    if (change.get("quantity") != null) {
                        item.put("quantity", lng(change.get("quantity")));
                    }
                    proration += prorate(item, oldPrice, oldQuantity, prorationDate);
                }
            }
            updated.add(item);
        }
        Map<String, Object> invoice = null;
        if ("always_invoice".equals(behavior) && proration != 0) {
            invoice = billProration(s, proration, prorationDate);
        } else if ("create_prorations".equals(behavior) && proration != 0) {
            // A single net proration item is created; for example, a change from 1000 to 3000 with
            // half the period left gives one item of 1000. Stripe writes separate lines for the
            // unused time on the old price and the remaining time on the new one.
            createInvoiceItem(map("customer", s.get("customer"), "amount", String.valueOf(proration), "currency",
                ((Map<?, ?>) ((Map<?, ?>) updated.get(0)).get("price")).get("currency"), "description",
                "Proration", "proration", "true"));
        }
        boolean unpaid = invoice != null && !"paid".equals(invoice.get("status"));
        if (unpaid && "pending_if_incomplete".equals(f.get("payment_behavior"))) {
            s.put("pending_update", map("subscription_items", updated, "expires_at", now() + 23 * 3600L,
                "billing_cycle_anchor", null, "trial_end", null));
        } else {
            ((Map<String, Object>) s.get("items")).put("data", updated);
            s.put("pending_update", null);
        }
        return s;
    }

    /** @return the prorated amount of an item change for the rest of the item's period. */
    private static long prorate(Map<String, Object> item, Map<String, Object> oldPrice, long oldQuantity, long at) {
        long start = (Long) item.get("current_period_start");
        long end = (Long) item.get("current_period_end");
        long newAmount = (Long) ((Map<?, ?>) item.get("price")).get("unit_amount") * (Long) item.get("quantity");
        long oldAmount = (Long) oldPrice.get("unit_amount") * oldQuantity;
        double rest = end > start ? Math.max(0, Math.min(1, (end - at) / (double) (end - start))) : 1;
        return Math.round((newAmount - oldAmount) * rest);
    }

    private Map<String, Object> billItems(Map<String, Object> s, List<Object> items, Long amount, String reason) {
        Map<String, Object> invoice = createInvoice(map("customer", s.get("customer"), "collection_method",
            s.get("collection_method"), "days_until_due", s.get("days_until_due") != null ? s.get("days_until_due") : 30L,
            "subscription", s.get("id")));
        invoice.put("billing_reason", reason);
        for (Object o : items) {
            Map<?, ?> item = (Map<?, ?>) o;
            Map<?, ?> price = (Map<?, ?>) item.get("price");
            createInvoiceItem(map("customer", s.get("customer"), "invoice", invoice.get("id"), "currency",
                price.get("currency"), "quantity", item.get("quantity"), "unit_amount_decimal",
                String.valueOf(price.get("unit_amount")), "description", item.get("quantity") + " x " + price.get("id"),
                "period", map("start", item.get("current_period_start"), "end", item.get("current_period_end"))));
        }
        finalizeAndCollect(s, invoice);
        return invoice;
    }

    private Map<String, Object> billProration(Map<String, Object> s, long proration, long at) {
        Map<String, Object> invoice = createInvoice(map("customer", s.get("customer"), "collection_method",
            s.get("collection_method"), "days_until_due", s.get("days_until_due") != null ? s.get("days_until_due") : 30L,
            "subscription", s.get("id")));
        invoice.put("billing_reason", "subscription_update");
        String currency = (String) ((Map<?, ?>) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) s.get("items")).get("data")).get(0))
            .get("price")).get("currency");
        createInvoiceItem(map("customer", s.get("customer"), "invoice", invoice.get("id"), "amount",
            String.valueOf(proration), "currency", currency, "description", "Proration", "proration", "true",
            "period", map("start", at, "end", at)));
        finalizeAndCollect(s, invoice);
        return invoice;
    }

    private void finalizeAndCollect(Map<String, Object> s, Map<String, Object> invoice) {
        finalizeInvoice(invoice);
        if ("open".equals(invoice.get("status")) && "charge_automatically".equals(s.get("collection_method"))) {
            charge(invoice, false);
        }
        s.put("latest_invoice", invoice.get("id"));
    }

    private static long periodEnd(long start, Map<String, Object> price) {
        Map<?, ?> r = (Map<?, ?>) price.get("recurring");
        long count = (Long) r.get("interval_count");
        ZonedDateTime t = Instant.ofEpochSecond(start).atZone(ZoneOffset.UTC);
        switch (String.valueOf(r.get("interval"))) {
            case "day":
                return t.plusDays(count).toEpochSecond();
            case "week":
                return t.plusWeeks(count).toEpochSecond();
            case "year":
                return t.plusYears(count).toEpochSecond();
            default:
                return t.plusMonths(count).toEpochSecond();
        }
    }

    /** The invoice a subscription change would bring, built without storing anything. */
    private Map<String, Object> preview(Map<String, Object> f) {
        Map<String, Object> customer = get("customer", str(f, "customer"));
        Map<String, Object> s = get("subscription", str(f, "subscription"));
        Map<?, ?> details = f.get("subscription_details") instanceof Map ? (Map<?, ?>) f.get("subscription_details") : Map.of();
        String behavior = details.get("proration_behavior") != null ? (String) details.get("proration_behavior")
            : "create_prorations";
        long at = details.get("proration_date") != null ? lng(details.get("proration_date")) : now();
        long proration = 0;
        long next = 0;
        String currency = "eur";
        for (Object o : (List<?>) ((Map<?, ?>) s.get("items")).get("data")) {
            Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
            Map<String, Object> oldPrice = (Map<String, Object>) item.get("price");
            long oldQuantity = (Long) item.get("quantity");
            for (Object c : list(details.get("items"))) {
                Map<?, ?> change = (Map<?, ?>) c;
                if (item.get("id").equals(change.get("id"))) {
                    if (change.get("price") != null) {
                        item.put("price", get("price", (String) change.get("price")));
                    }
                    if (change.get("quantity") != null) {
                        item.put("quantity", lng(change.get("quantity")));
                    }
                    proration += prorate(item, oldPrice, oldQuantity, at);
                }
            }
            currency = (String) ((Map<?, ?>) item.get("price")).get("currency");
            next += (Long) ((Map<?, ?>) item.get("price")).get("unit_amount") * (Long) item.get("quantity");
        }
        long amount = "always_invoice".equals(behavior) ? proration : "none".equals(behavior) ? next : next + proration;
        // lines is always an empty list, and both the customer and an existing subscription are
        // required. Stripe's preview lists its lines and can also preview a subscription that does
        // not exist yet.
        Map<String, Object> invoice = map("id", null, "object", "invoice", "customer", customer.get("id"), "subscription",
            s.get("id"), "status", "draft", "currency", currency, "subtotal", amount, "total", amount, "amount_due",
            Math.max(0, amount), "amount_paid", 0L, "amount_remaining", Math.max(0, amount), "created", now(),
            "collection_method", s.get("collection_method"), "metadata", new LinkedHashMap<String, Object>(),
            "lines", collection("/v1/invoices/upcoming/lines", new ArrayList<>(), false));
        return invoice;
    }

    private Map<String, Object> createCheckoutSession(Map<String, Object> f) {
        if (!f.containsKey("mode")) {
            throw StripeError.invalid("mode", "Missing required param: mode.");
        }
        for (Object o : list(f.get("line_items"))) {
            Object price = ((Map<?, ?>) o).get("price");
            if (price != null) {
                get("price", (String) price);
            }
        }
        if (f.get("customer") != null) {
            get("customer", str(f, "customer"));
        }
        Map<String, Object> session = create("cs", "checkout.session");
        session.put("mode", f.get("mode"));
        session.put("customer", f.get("customer"));
        session.put("customer_email", f.get("customer_email"));
        session.put("success_url", f.get("success_url"));
        session.put("cancel_url", f.get("cancel_url"));
        session.put("status", "open");
        session.put("payment_status", "unpaid");
        session.put("metadata", new LinkedHashMap<String, Object>());
        session.put("url", baseUrl + "/checkout/" + session.get("id"));
        update(session, f);
        return session;
    }

    // Lists, search, rendering ///////////////////////////////////////////////

    private Map<String, Object> render(Map<String, Object> o, List<String> expand) {
        if ("customer".equals(o.get("object"))) {
            Map<String, Object> c = new LinkedHashMap<>(o);
            String id = (String) o.get("id");
            List<Object> taxIds = new ArrayList<>();
            objects.values().stream().filter(t -> "tax_id".equals(t.get("object")) && id.equals(t.get("customer"))
                && !bool(t.get("deleted"))).forEach(taxIds::add);
            // tax_ids is always included here. Stripe includes a customer's tax_ids only when the
            // request expands that field.
            c.put("tax_ids", collection("/v1/customers/" + id + "/tax_ids", taxIds, false));
            return c;
        }
        if ("invoice".equals(o.get("object")) && o.get("id") != null) {
            Map<String, Object> i = new LinkedHashMap<>(o);
            i.put("lines", linesOf(o));
            i.put("payments", collection("/v1/invoice_payments?invoice=" + o.get("id"), (List<Object>) o.get("payments"), false));
            Map<String, Object> parent = o.get("subscription") != null
                ? map("type", "subscription_details", "subscription_details", map("subscription", o.get("subscription")))
                : null;
            i.put("parent", parent);
            i.remove("subscription");
            return i;
        }
        // latest_invoice on a subscription is the only expansion honoured, and all other expand
        // values are ignored. Stripe expands any expandable field that is named.
        if ("subscription".equals(o.get("object")) && expand.contains("latest_invoice") && o.get("latest_invoice") != null) {
            Map<String, Object> s = new LinkedHashMap<>(o);
            s.put("latest_invoice", render(get("invoice", (String) o.get("latest_invoice")), List.of()));
            return s;
        }
        return o;
    }

    private Map<String, Object> list(String url, String object, Map<String, Object> f, Predicate<Map<String, Object>> filter,
        List<String> expand)
    {
        long limit = limit(f);
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> o : objects.values()) {
            if (object.equals(o.get("object")) && !bool(o.get("deleted")) && filter.test(o)) {
                all.add(o);
            }
        }
        all.sort(newestFirst());
        int from = 0;
        // An unknown starting_after id starts the page from the newest entry, and ending_before is
        // not read at all. Stripe answers an error for a starting_after object that does not
        // exist, and it supports ending_before.
        if (f.get("starting_after") != null) {
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).get("id").equals(f.get("starting_after"))) {
                    from = i + 1;
                }
            }
        }
        List<Object> page = new ArrayList<>();
        for (int i = from; i < all.size() && page.size() < limit; i++) {
            page.add(render(all.get(i), strip(expand)));
        }
        return collection(url, page, from + page.size() < all.size());
    }

    private Map<String, Object> search(String url, String object, Map<String, Object> f, List<String> expand) {
        String query = str(f, "query");
        if (query == null || query.isBlank()) {
            throw StripeError.invalid("query", "Missing required param: query.");
        }
        List<List<String[]>> alternatives = parseQuery(query);
        long limit = limit(f);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> o : objects.values()) {
            if (!object.equals(o.get("object")) || bool(o.get("deleted"))) {
                continue;
            }
            for (List<String[]> clauses : alternatives) {
                boolean all = true;
                for (String[] clause : clauses) {
                    all &= clauseMatches(o, clause);
                }
                if (all) {
                    hits.add(o);
                    break;
                }
            }
        }
        hits.sort(newestFirst());
        List<Object> page = new ArrayList<>();
        for (int i = 0; i < hits.size() && page.size() < limit; i++) {
            page.add(render(hits.get(i), strip(expand)));
        }
        Map<String, Object> result = collection(url, page, hits.size() > page.size());
        result.put("object", "search_result");
        // next_page is always null and the page parameter is not read, so results past the first
        // page cannot be reached. Results also reflect writes at once. Stripe's search gives a
        // cursor for the next page, and its results can lag behind recent writes.
        result.put("next_page", null);
        result.put("total_count", (long) hits.size());
        return result;
    }

    /** Parses "a:'x' AND b:'y' OR c:'z'" into OR-alternatives of AND-clauses {field, op, value}. */
    static List<List<String[]>> parseQuery(String q) {
        List<List<String[]>> alternatives = new ArrayList<>();
        List<String[]> clauses = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            while (i < q.length() && q.charAt(i) == ' ') {
                i++;
            }
            if (q.startsWith("AND ", i)) {
                i += 4;
                continue;
            }
            // AND and OR may be mixed; for example, "a:'1' AND b:'2' OR c:'3'" yields two
            // alternatives. Stripe rejects a query that combines AND with OR.
            if (q.startsWith("OR ", i)) {
                alternatives.add(clauses);
                clauses = new ArrayList<>();
                i += 3;
                continue;
            }
            int fieldStart = i;
            while (i < q.length() && q.charAt(i) != ':' && q.charAt(i) != '~' && q.charAt(i) != '>' && q.charAt(i) != '<') {
                if (q.charAt(i) == '[') {
                    i = q.indexOf(']', i);
                }
                i++;
            }
            if (i >= q.length()) {
                throw StripeError.invalid("query", "Invalid query: " + q);
            }
            String field = q.substring(fieldStart, i).trim();
            // Only one-character operators are read. Stripe's search also has >= and <=.
            String op = String.valueOf(q.charAt(i++));
            StringBuilder value = new StringBuilder();
            if (i < q.length() && (q.charAt(i) == '\'' || q.charAt(i) == '"')) {
                char quote = q.charAt(i++);
                while (i < q.length() && q.charAt(i) != quote) {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                        i++;
                    }
                    value.append(q.charAt(i++));
                }
                i++;
            } else {
                while (i < q.length() && q.charAt(i) != ' ') {
                    value.append(q.charAt(i++));
                }
            }
            clauses.add(new String[]{field, op, value.toString()});
        }
        alternatives.add(clauses);
        return alternatives;
    }

    private static boolean clauseMatches(Map<String, Object> o, String[] clause) {
        String field = clause[0];
        Object actual;
        if (field.startsWith("metadata[")) {
            String key = field.substring(9, field.length() - 1).replace("'", "").replace("\"", "");
            actual = ((Map<?, ?>) o.get("metadata")).get(key);
        } else {
            actual = o.get(field);
        }
        if (actual == null) {
            return false;
        }
        String a = String.valueOf(actual);
        String v = clause[2];
        switch (clause[1]) {
            case "~":
                return a.toLowerCase(Locale.ROOT).contains(v.toLowerCase(Locale.ROOT));
            case ">":
                return Long.parseLong(a) > Long.parseLong(v);
            case "<":
                return Long.parseLong(a) < Long.parseLong(v);
            default:
                return "email".equals(field) ? a.equalsIgnoreCase(v) : a.equals(v);
        }
    }

    private static Comparator<Map<String, Object>> newestFirst() {
        return Comparator.comparing((Map<String, Object> o) -> (Long) o.get("created"))
            .thenComparing(o -> (Long) o.get("seq")).reversed();
    }

    /** Expansions of list entries ("data.tax_ids") apply to each entry as "tax_ids". */
    private static List<String> strip(List<String> expand) {
        List<String> result = new ArrayList<>();
        for (String e : expand) {
            result.add(e.startsWith("data.") ? e.substring(5) : e);
        }
        return result;
    }

    private static long limit(Map<String, Object> f) {
        long limit = f.containsKey("limit") ? lng(f.get("limit")) : 10L;
        if (limit < 1 || limit > 100) {
            throw StripeError.invalid("limit", "This value must be greater than or equal to 1 and less than or equal to 100.");
        }
        return limit;
    }

    private static Map<String, Object> collection(String url, List<Object> data, boolean hasMore) {
        return map("object", "list", "data", data, "has_more", hasMore, "url", url);
    }

    // Store helpers //////////////////////////////////////////////////////////

    private synchronized String nextId() {
        return String.format("T%014d", ++counter);
    }

    private Map<String, Object> create(String prefix, String object) {
        Map<String, Object> o = new LinkedHashMap<>();
        String id = prefix + "_" + nextId();
        o.put("id", id);
        o.put("object", object);
        o.put("created", now());
        o.put("livemode", false);
        o.put("seq", counter);
        objects.put(id, o);
        return o;
    }

    private Map<String, Object> get(String object, String id) {
        Map<String, Object> o = id != null ? objects.get(id) : null;
        // A deleted object answers 404 here. Stripe still returns a deleted customer on retrieval,
        // as an object with deleted set to true.
        if (o == null || !object.equals(o.get("object")) || bool(o.get("deleted"))) {
            throw StripeError.missing(object, id);
        }
        return o;
    }

    private Map<String, Object> deleteObject(Map<String, Object> o) {
        o.put("deleted", true);
        return map("id", o.get("id"), "object", o.get("object"), "deleted", true);
    }

    /** Takes the named fields from the form, and merges metadata (an empty value removes a key). */
    private static Map<String, Object> update(Map<String, Object> o, Map<String, Object> f, String... fields) {
        for (String field : fields) {
            if (f.containsKey(field)) {
                Object v = f.get(field);
                o.put(field, "".equals(v) ? null : "active".equals(field) || "auto_advance".equals(field) ? bool(v)
                    : "due_date".equals(field) || "days_until_due".equals(field) ? lng(v) : v);
            }
        }
        if (f.get("metadata") instanceof Map) {
            Map<String, Object> metadata = (Map<String, Object>) o.get("metadata");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) f.get("metadata")).entrySet()) {
                if ("".equals(e.getValue())) {
                    metadata.remove(String.valueOf(e.getKey()));
                } else {
                    metadata.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        }
        return o;
    }

    private static boolean matches(Map<String, Object> o, String field, Object wanted) {
        if (wanted == null) {
            return true;
        }
        Object actual = o.get(field);
        return actual != null && String.valueOf(actual).equalsIgnoreCase(String.valueOf(wanted));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // Form decoding //////////////////////////////////////////////////////////

    /** Decodes "a[b][0][c]=v" pairs into nested maps; see listify for the lists. */
    private static void parseForm(String raw, Map<String, Object> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            List<String> path = new ArrayList<>();
            int bracket = key.indexOf('[');
            path.add(bracket >= 0 ? key.substring(0, bracket) : key);
            while (bracket >= 0) {
                int close = key.indexOf(']', bracket);
                path.add(key.substring(bracket + 1, close));
                bracket = key.indexOf('[', close);
            }
            Map<String, Object> node = into;
            for (int i = 0; i < path.size() - 1; i++) {
                String segment = path.get(i);
                Object child = node.get(segment);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(segment, child);
                }
                node = (Map<String, Object>) child;
            }
            String last = path.get(path.size() - 1);
            node.put(last.isEmpty() ? String.valueOf(node.size()) : last, value);
        }
    }

    /** Turns maps whose keys are all indexes (0, 1, ...) into lists, all the way down. */
    private static <T> T listify(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) o;
            boolean indexed = !m.isEmpty() && m.keySet().stream().allMatch(k -> k.matches("\\d+"));
            if (indexed) {
                List<Object> l = new ArrayList<>();
                m.entrySet().stream().sorted(Comparator.comparingInt(e -> Integer.parseInt(e.getKey())))
                    .forEach(e -> l.add(listify(e.getValue())));
                return (T) l;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            m.forEach((k, v) -> result.put(k, listify(v)));
            return (T) result;
        }
        return (T) o;
    }

    private static List<Object> list(Object o) {
        if (o instanceof List) {
            return (List<Object>) o;
        }
        return o == null ? new ArrayList<>() : new ArrayList<>(List.of(o));
    }

    private static List<String> strings(Object o) {
        List<String> result = new ArrayList<>();
        for (Object e : list(o)) {
            result.add(String.valueOf(e));
        }
        return result;
    }

    private static String str(Map<String, Object> f, String key) {
        Object v = f.get(key);
        return v != null ? String.valueOf(v) : null;
    }

    private static Object required(Map<String, Object> f, String key) {
        Object v = f.get(key);
        if (v == null || "".equals(v)) {
            throw StripeError.invalid(key, "Missing required param: " + key + ".");
        }
        return v;
    }

    private static long lng(Object v) {
        try {
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw StripeError.invalid(null, "Invalid integer: " + v);
        }
    }

    private static boolean bool(Object v) {
        return v != null && (Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    // JSON ///////////////////////////////////////////////////////////////////

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if ("seq".equals(e.getKey()) || "declines".equals(e.getKey())) {
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object e : (List<?>) o) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, e);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            String s = String.valueOf(o);
            sb.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
