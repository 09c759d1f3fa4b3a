/*
 * The command-line payment method check against the Stripe stand-in: it tells whether the test
 * customer has a payment method, before and after the test gives it Stripe's test card.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stripe.model.Customer;
import com.stripe.param.CustomerCreateParams;

import de.prinonor.powerfolder.server.shop.StripeStandInProcess;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PaymentMethodCheckTest {

    @Test
    void tellsWhetherTheCustomerHasAPaymentMethod() throws Exception {
        try (StripeStandInProcess stripe = StripeStandInProcess.start()) {
            Customer customer = Customer.create(CustomerCreateParams.builder().setEmail("test@customer.example")
                .build(), StripeStandInProcess.options());
            String before = run();
            assertTrue(before.contains("does not have"), before);

            StripeStandInProcess.payByTestCard(customer.getId());
            String after = run();
            assertTrue(after.contains("The customer has"), after);
        }
    }

    private static String run() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            PaymentMethodCheck.main(new String[]{StripeStandInProcess.SECRET_KEY});
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
