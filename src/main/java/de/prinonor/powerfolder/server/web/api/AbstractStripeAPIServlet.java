/*
 * Shared Stripe handling for payment API servlets: a customer lookup that answers the client
 * itself when it fails, and a mapping from Stripe exceptions to HTTP answers. Card errors that
 * carry a user message get 402, temporary outages and rate limits get 503, and every other failure
 * gets 500.
 */
package de.prinonor.powerfolder.server.web.api;

import com.stripe.exception.ApiConnectionException;
import com.stripe.exception.CardException;
import com.stripe.exception.RateLimitException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Common base to WS API servlets relating to Stripe.
 *
 */
public abstract class AbstractStripeAPIServlet extends AbstractAPIServlet {
    protected AbstractStripeAPIServlet(Controller controller) {
        super(controller);
    }

    /**
     * @param request
     * @param response
     * @param account
     * @return a customer for the given account, or null if the customer could not be looked up.
     * @throws IOException
     */
    protected final Customer findCustomerOrAnswer(HttpServletRequest request, HttpServletResponse response,
                                                  Account account) throws IOException {
        // When Stripe fails, this answers 503 and returns null, so a caller must return on null
        // without writing another answer.
        try {
            return getDAOProvider().getCustomerDAO().findCustomer(account);
        } catch (StripeException e) {
            logWarning(account + ": Stripe customer cannot be looked up: " + e.getMessage());
            sendPaymentProviderUnavailable(request, response);
            return null;
        }
    }

    protected final void sendStripeFailure(HttpServletRequest request, HttpServletResponse response, StripeException e) throws IOException {
        logWarning(getAccount() + ": Stripe request failed: " + e.getMessage());
        // Card errors are answered with Stripe's own user-facing text. A card error without such
        // text falls through to the later checks.
        if (e instanceof CardException && StringUtils.isNotBlank(e.getUserMessage())) {
            // card is declined, input error etc.
            sendMessageWithStatus(request, response, e.getUserMessage(), StatusCode.PAYMENT_REQUIRED);
        } else if (isStripeUnavailable(e)) {
            sendPaymentProviderUnavailable(request, response);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.payment_request_refused"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * @param e
     * @return true if it is likely that this payment transaction can be performed at a later time (due to temp outage)
     */
    static boolean isStripeUnavailable(StripeException e) {
        // CONNECTION REFUSED etc.
        if (e instanceof ApiConnectionException) {
            return true;
        }
        // Rate limit
        if (e instanceof RateLimitException) {
            return true; // Retry later
        }
        // A missing status code counts as available. For example, an exception with no HTTP status
        // that is neither a connection nor a rate-limit exception gives false and a 500 answer,
        // while status 502 gives true.
        Integer statusCode = e.getStatusCode();
        // Any HTTP 5xx counts as unavailable
        return statusCode != null && e.getStatusCode() >= 500;
    }

    /**
     * Send a standard 503 with text from i18n
     * @param request
     * @param response
     * @throws IOException
     */
    protected final void sendPaymentProviderUnavailable(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Used both when a customer lookup fails and when Stripe is temporarily unreachable.
        sendMessageWithStatus(request, response, t(request, "api.payment_provider_unavailable"), StatusCode.SERVICE_UNAVAILABLE);
    }
}
