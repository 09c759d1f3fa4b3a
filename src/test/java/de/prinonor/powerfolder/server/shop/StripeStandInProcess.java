/*
 * Test helper: runs the Stripe stand-in (stubs/stripe/StripeStandIn.java) as a child java process
 * on a free port and points stripe-java at it. It also holds the test-only ways to make a customer
 * pay, which the server's code never uses: giving the customer Stripe's test card as default
 * payment method, or marking an invoice paid out of band.
 */
package de.prinonor.powerfolder.server.shop;

import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.PaymentMethod;
import com.stripe.net.RequestOptions;
import com.stripe.param.CustomerUpdateParams;
import com.stripe.param.InvoicePayParams;
import com.stripe.param.PaymentMethodAttachParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public final class StripeStandInProcess implements AutoCloseable {

    /** Any non-blank key passes the stand-in. */
    public static final String SECRET_KEY = "sk_test_standin";

    private final Process process;
    private final String url;

    private StripeStandInProcess(Process process, String url) {
        this.process = process;
        this.url = url;
    }

    /** Starts the stand-in and points stripe-java (base URL and global key) at it. */
    public static StripeStandInProcess start() throws IOException {
        Path source = Path.of("stubs", "stripe", "StripeStandIn.java");
        if (!Files.exists(source)) {
            throw new IllegalStateException("Run from the project root: " + source.toAbsolutePath() + " missing");
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, source.toString(), "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("Stripe stand-in listening on ")) {
                String url = line.substring("Stripe stand-in listening on ".length()).trim();
                Thread drain = new Thread(() -> {
                    try {
                        String l;
                        while ((l = out.readLine()) != null) {
                            System.out.println("[stripe stand-in] " + l);
                        }
                    } catch (IOException e) {
                        // Stand-in stopped.
                    }
                }, "stripe-stand-in-output");
                drain.setDaemon(true);
                drain.start();
                Stripe.overrideApiBase(url);
                Stripe.apiKey = SECRET_KEY;
                return new StripeStandInProcess(process, url);
            }
        }
        process.destroyForcibly();
        throw new IOException("Stripe stand-in did not start");
    }

    public String getUrl() {
        return url;
    }

    public static RequestOptions options() {
        return RequestOptions.builder().setApiKey(SECRET_KEY).build();
    }

    /** Test only: the customer pays by Stripe's test card from now on. */
    public static void payByTestCard(String customerId) throws StripeException {
        PaymentMethod card = new PaymentMethod();
        card.setId("pm_card_visa");
        PaymentMethod attached = card.attach(PaymentMethodAttachParams.builder().setCustomer(customerId).build(),
            options());
        Customer.retrieve(customerId, options()).update(CustomerUpdateParams.builder()
            .setInvoiceSettings(CustomerUpdateParams.InvoiceSettings.builder()
                .setDefaultPaymentMethod(attached.getId()).build())
            .build(), options());
    }

    /** Test only: the invoice counts as paid outside Stripe. */
    public static Invoice payOutOfBand(String invoiceId) throws StripeException {
        return Invoice.retrieve(invoiceId, options())
            .pay(InvoicePayParams.builder().setPaidOutOfBand(true).build(), options());
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        Stripe.overrideApiBase(Stripe.LIVE_API_BASE);
    }
}
