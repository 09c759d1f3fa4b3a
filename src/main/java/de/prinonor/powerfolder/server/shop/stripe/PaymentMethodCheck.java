/*
 * Command-line check that takes a Stripe secret key as its only argument, looks up one customer by
 * email and prints whether any payment method is attached to that customer.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.PaymentMethod;

import java.util.HashMap;
import java.util.Map;

public class PaymentMethodCheck {


    public static void main(String[] args) throws StripeException {
        // The global key is set because PaymentMethod.list below is called without request
        // options.
        Stripe.apiKey = args[0];
        new StripeInvoiceService(args[0]);
        // Search customer
        StripeCustomerService customerService = new StripeCustomerService(args[0], null);
        Customer customer = customerService.findByEmails("test@customer.example");

        try {
            // Fetch available payment methods for the customer
            Map<String, Object> params = new HashMap<>();
            params.put("customer", customer.getId());

            // Check if any payment method is available
            boolean hasBankTransfer = !PaymentMethod.list(params).getData().isEmpty();
            if (hasBankTransfer) {
                System.out.println("The customer has bank transfer as a funding source.");
            } else {
                System.out.println("The customer does not have a bank transfer as a funding source.");
            }
        } catch (StripeException e) {
            e.printStackTrace();
        }
    }
}
