/*
 * Drives the server's pricing API over HTTP against a StripeStandInProcess, with products and
 * prices created straight through the Stripe Java library using StripeStandInProcess.options().
 * Each test opens the process and a TestServer configured with its secret key and base URL in one
 * try-with-resources, so both are closed at the end. The first test calls as a normal account
 * through a bearer token an admin made for it, and its steps depend on one another in order.
 * Checkout creates the customer, the test then subscribes that customer, and after that come the
 * seat calls, cancel and resume. The second test calls with no credentials, as the plans page
 * does.
 */
package de.prinonor.powerfolder.server.web.api;

import static de.prinonor.powerfolder.server.web.api.ApiCalls.bearer;
import static de.prinonor.powerfolder.server.web.api.ApiCalls.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stripe.model.Customer;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.Subscription;
import com.stripe.param.PriceCreateParams;
import com.stripe.param.ProductCreateParams;
import com.stripe.param.ProductUpdateParams;
import com.stripe.param.SubscriptionCreateParams;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.shop.StripeStandInProcess;
import de.prinonor.powerfolder.server.web.api.ApiCalls.Answer;

import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pricing API over HTTP on the whole server against the Stripe stand-in: the plan table,
 * a Checkout session for a normal account (calling with a token the admin made for it), then,
 * once the test has paid its subscription, the seat view, preview and booking, cancel and resume;
 * and the plans page with its table and checkout for a visitor.
 */
class PricingAPIServletTest {

    /**
     * An instance field, so each test gets a fresh directory and its server starts with an empty
     * database.
     */
    @TempDir
    Path dir;

    @Test
    void pricingApiSellsPlansAndChangesTheSubscription() throws Exception {
        // Resources close in reverse order, so the server is closed before the Stripe process it
        // talks to.
        try (StripeStandInProcess stripe = StripeStandInProcess.start();
             TestServer server = TestServer.start(dir, Map.of(
                 "stripe.api.secret.key", StripeStandInProcess.SECRET_KEY,
                 "stripe.api.base.url", stripe.getUrl())))
        {
            // The metadata category, storageGB and nAccounts describe the plan; only the name and
            // price ID are checked in the plan table.
            Product cloud = Product.create(ProductCreateParams.builder().setName("Cloud 100 GB")
                .putMetadata("category", "cloud").putMetadata("storageGB", "100")
                .putMetadata("nAccounts", "1").build(),
                StripeStandInProcess.options());
            // Stripe counts unit amounts in the currency's minor unit, so 500 is 5.00 EUR a month.
            Price monthly = Price.create(PriceCreateParams.builder().setProduct(cloud.getId())
                .setCurrency("eur").setUnitAmount(500L).setRecurring(PriceCreateParams.Recurring
                    .builder().setInterval(PriceCreateParams.Recurring.Interval.MONTH).build())
                .build(), StripeStandInProcess.options());

            server.createAccount("boss", "Pricing-Boss-1", true);
            Account pat = server.createAccount("pat", "Pat-Secret-1", false);
            // The admin creates a token for pat, and the "token" field of the JSON reply becomes a
            // bearer header, so all later calls act as pat.
            Answer token = post(server, ApiCalls.basic("boss", "Pricing-Boss-1"), "accounts",
                "action", "createTokenForAccount", "id", pat.getOID());
            String auth = bearer(new JSONObject(token.body()).getString("token"));

            Answer plans = post(server, auth, "pricing", "action", "getAll");
            assertEquals(200, plans.code(), plans.body());
            assertTrue(plans.body().contains("Cloud 100 GB"), plans.body());
            assertTrue(plans.body().contains(monthly.getId()), plans.body());

            Answer checkout = post(server, auth, "pricing", "action", "createCheckout",
                "priceId", monthly.getId());
            assertEquals(200, checkout.code(), checkout.body());
            assertNotNull(new JSONObject(checkout.body()).getString("sessionUrl"));
            // Without a subscription, the seats cannot be managed yet.
            assertFalse(new JSONObject(post(server, auth, "pricing", "action", "getSeats").body())
                .getBoolean("manageable"));

            // The checkout made pat's customer; the test pays a subscription for it.
            Customer customer = server.db().getCustomerDAO().findCustomer(pat);
            // Called before Subscription.create so the subscription is set up for a customer
            // prepared with a test card.
            StripeStandInProcess.payByTestCard(customer.getId());
            Subscription.create(SubscriptionCreateParams.builder().setCustomer(customer.getId())
                .addItem(SubscriptionCreateParams.Item.builder().setPrice(monthly.getId())
                    .setQuantity(1L).build()).build(), StripeStandInProcess.options());

            JSONObject seats = new JSONObject(post(server, auth, "pricing", "action", "getSeats")
                .body());
            assertTrue(seats.getBoolean("manageable"), seats.toString());
            // A subscription quantity of 1 shows up as one subscribed seat.
            assertEquals(1, seats.getInt("subscribedSeats"));
            Answer preview = post(server, auth, "pricing", "action", "previewSeats", "seats", "3");
            assertEquals(200, preview.code(), preview.body());
            // After the preview, booking 3 seats changes the subscription from 1 to 3, as the next
            // getSeats confirms.
            Answer booked = post(server, auth, "pricing", "action", "bookSeats", "seats", "3");
            assertEquals(200, booked.code(), booked.body());
            assertEquals(3, new JSONObject(post(server, auth, "pricing", "action", "getSeats")
                .body()).getInt("subscribedSeats"));
            // With a running subscription, pat changes it instead of checking out again.
            assertEquals(403, post(server, auth, "pricing", "action", "createCheckout",
                "priceId", monthly.getId()).code());

            // Cancel marks the subscription to end with its period, and resume clears that mark
            // again, as the two flags show.
            Answer cancel = post(server, auth, "pricing", "action", "cancelSubscription");
            assertTrue(new JSONObject(cancel.body()).getBoolean("cancelAtPeriodEnd"), cancel.body());
            Answer resume = post(server, auth, "pricing", "action", "resumeSubscription");
            assertFalse(new JSONObject(resume.body()).getBoolean("cancelAtPeriodEnd"), resume.body());
        }
    }

    @Test
    void visitorsSeeThePlansAndCheckOut() throws Exception {
        try (StripeStandInProcess stripe = StripeStandInProcess.start();
             TestServer server = TestServer.start(dir, Map.of(
                 "stripe.api.secret.key", StripeStandInProcess.SECRET_KEY,
                 "stripe.api.base.url", stripe.getUrl())))
        {
            // This product carries no nAccounts metadata, unlike the one in the first test.
            Product cloud = Product.create(ProductCreateParams.builder().setName("Cloud 100 GB")
                .putMetadata("category", "cloud").putMetadata("storageGB", "100").build(),
                StripeStandInProcess.options());
            Price monthly = Price.create(PriceCreateParams.builder().setProduct(cloud.getId())
                .setCurrency("eur").setUnitAmount(500L).setRecurring(PriceCreateParams.Recurring
                    .builder().setInterval(PriceCreateParams.Recurring.Interval.MONTH).build())
                .build(), StripeStandInProcess.options());
            // The free plan has the storage of a registered account (5 GB).
            Product free = Product.create(ProductCreateParams.builder().setName("Free 5 GB")
                .putMetadata("category", "cloud").putMetadata("storageGB", "5").build(),
                StripeStandInProcess.options());
            // A price of 0 with no recurring interval, set below as the free product's default
            // price.
            Price nothing = Price.create(PriceCreateParams.builder().setProduct(free.getId())
                .setCurrency("eur").setUnitAmount(0L).build(), StripeStandInProcess.options());
            free.update(ProductUpdateParams.builder().setDefaultPrice(nothing.getId()).build(),
                StripeStandInProcess.options());

            // No session, no credentials.
            HttpURLConnection page = server.request("GET", "/pricing", null, null, null);
            // The plans page loads without a session and names /wapi/pricing as its API, the
            // endpoint the visitor calls use.
            String html = TestServer.body(page);
            assertEquals(200, page.getResponseCode(), html);
            assertTrue(html.contains("data-api=\"/wapi/pricing\""), html);
            String plans = visitor(server, "action=getAll");
            assertTrue(plans.contains("Cloud 100 GB") && plans.contains(monthly.getId()), plans);
            // Checkout for the paid price works without an account and answers a session URL at
            // the Stripe process.
            assertTrue(new JSONObject(visitor(server, "action=createCheckout&priceId="
                + monthly.getId())).getString("sessionUrl").startsWith(stripe.getUrl()));
            // For the zero price no session is made; the reply sends the visitor to the server's
            // registration page instead.
            assertEquals(server.url("/register"), new JSONObject(visitor(server,
                "action=createCheckout&priceId=" + nothing.getId())).getString("redirectUrl"));
            // Seat data needs a logged-in account, so a visitor gets 403.
            assertEquals(403, server.request("POST", "/wapi/pricing", null, "action=getSeats",
                "application/x-www-form-urlencoded").getResponseCode());
        }
    }

    /** A visitor's call of the pricing API the plans page makes; answers the 200 reply. */
    private static String visitor(TestServer server, String body) throws Exception {
        // Sends a form-encoded body with no credentials, as the plans page would; any status other
        // than 200 fails the test and shows the reply.
        HttpURLConnection c = server.request("POST", "/wapi/pricing", null, body,
            "application/x-www-form-urlencoded");
        String reply = TestServer.body(c);
        assertEquals(200, c.getResponseCode(), reply);
        return reply;
    }
}
