/*
 * The command-line payment method check, run as a user runs it (a child java process pointed at
 * the Stripe stand-in by the stripe.api.base.url property): it tells whether the test customer
 * has a payment method, before and after the test gives it Stripe's test card.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stripe.model.Customer;
import com.stripe.param.CustomerCreateParams;

import de.prinonor.powerfolder.server.shop.StripeStandInProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PaymentMethodCheckTest {

    @Test
    void tellsWhetherTheCustomerHasAPaymentMethod() throws Exception {
        try (StripeStandInProcess stripe = StripeStandInProcess.start()) {
            Customer customer = Customer.create(CustomerCreateParams.builder().setEmail("test@customer.example")
                .build(), StripeStandInProcess.options());
            String before = run(stripe.getUrl());
            assertTrue(before.contains("does not have"), before);

            StripeStandInProcess.payByTestCard(customer.getId());
            String after = run(stripe.getUrl());
            assertTrue(after.contains("The customer has"), after);
        }
    }

    private static String run(String apiBase) throws Exception {
        Process check = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
            .toString(), "-Dstripe.api.base.url=" + apiBase, "-cp",
            System.getProperty("java.class.path"), PaymentMethodCheck.class.getName(),
            StripeStandInProcess.SECRET_KEY).redirectErrorStream(true).start();
        String output = new String(check.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(check.waitFor(60, TimeUnit.SECONDS), output);
        return output;
    }
}
