/*
 * Checks a reCAPTCHA response token on the server. It posts the token and the configured secret to
 * the siteverify endpoint (server.recaptcha.verify.url), then reads the JSON reply. The accessor
 * methods read the site key, secret key and score threshold from the controller's configuration.
 * verify and verifyDefault both call doVerify, which opens the connection, reads the body only on
 * HTTP 200 and passes it to checkResponse. Any transport, status or parse failure is logged and
 * becomes false, so callers only ever get a boolean and never an exception. The class keeps no
 * state besides its logger.
 */
package de.prinonor.powerfolder.server.web.auth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-side reCAPTCHA verification.
 * <p>
 * Responses that include a "score" can be checked against the configurable
 * {@link ConfigurationServerEntry#SERVER_REGISTER_RECAPTCHA_SCORE_THRESHOLD}.
 */
public class RecaptchaVerifier {

    private static final Logger LOGGER = Logger.getLogger(RecaptchaVerifier.class.getName());

    /**
     * The private constructor prevents instances, because every member is static.
     */
    private RecaptchaVerifier() {
    }

    /**
     * Check whether reCAPTCHA is configured (both site key and secret key set).
     *
     * @param controller
     * @return true if reCAPTCHA is enabled
     */
    public static boolean isRecaptchaEnabled(Controller controller) {
        // Both keys must be non-blank. If either one is set without the other, reCAPTCHA counts as
        // disabled.
        return ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY.hasNonBlankValue(controller)
                && ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY.hasNonBlankValue(controller);
    }

    /**
     * @param controller
     * @return the reCAPTCHA site key
     */
    public static String getSiteKey(Controller controller) {
        return ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY
                .getValue(controller);
    }

    /**
     * @param controller
     * @return the reCAPTCHA secret key
     */
    public static String getSecretKey(Controller controller) {
        return ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY
                .getValue(controller);
    }

    /** @return the address of the verification service (server.recaptcha.verify.url). */
    public static String getVerifyUrl(Controller controller) {
        return ConfigurationServerEntry.SERVER_RECAPTCHA_VERIFY_URL.getValue(controller);
    }

    /**
     * Get the configured score threshold. Scores below this are rejected.
     * Defaults to 0.5 if unparseable.
     *
     * @param controller
     * @return the score threshold
     */
    public static double getScoreThreshold(Controller controller) {
        // The raw configuration text is parsed as given. For example, "0.7" becomes 0.7. The value
        // is not clamped, so "2" makes any score below 2 fail in checkResponse.
        final String threshold = ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SCORE_THRESHOLD
                .getValue(controller);
        try {
            return Double.parseDouble(threshold);
        } catch (final NumberFormatException e) {
            return 0.5;
        }
    }

    /**
     * Verify a reCAPTCHA response token. If the response contains a score, it
     * is compared against the given threshold.
     *
     * @param verifyUrl the siteverify address
     * @param responseToken the response token from the frontend JS
     * @param secretKey the reCAPTCHA secret key
     * @param scoreThreshold minimum acceptable score (0.0-1.0)
     * @return true if the token is valid and score >= threshold
     */
    public static boolean verify(String verifyUrl, String responseToken, String secretKey,
            double scoreThreshold) {
        // requireScore is true here. A reply that carries a score is therefore compared against
        // scoreThreshold, and a reply without a score passes on its success flag alone.
        return doVerify(verifyUrl, responseToken, secretKey, scoreThreshold, true);
    }

    /**
     * Verify a reCAPTCHA response token. Only checks the success flag,
     * ignoring any score.
     *
     * @param verifyUrl the siteverify address
     * @param responseToken the response token from the frontend JS
     * @param secretKey the reCAPTCHA secret key
     * @return true if the token is valid
     */
    public static boolean verifyDefault(String verifyUrl, String responseToken, String secretKey) {
        // With requireScore false, the score field is never read even if the reply contains one,
        // so the threshold argument of 0 has no effect.
        return doVerify(verifyUrl, responseToken, secretKey, 0, false);
    }

    private static boolean doVerify(String verifyUrl, String responseToken, String secretKey,
            double scoreThreshold, boolean requireScore) {
        // The broad catch turns IOExceptions, JSON parse errors and a missing "success" field into
        // false. An outage of the verification service therefore rejects the token instead of
        // accepting it.
        try {
            HttpURLConnection conn = openVerifyConnection(verifyUrl, responseToken, secretKey);
            int responseCode = conn.getResponseCode();

            // Only exactly 200 leads to reading the body. Every other status, including redirects,
            // is logged and rejected.
            if (responseCode == 200) {
                String responseBody = readBody(conn);
                return checkResponse(responseBody, scoreThreshold, requireScore);
            } else {
                LOGGER.warning("Failed to verify reCAPTCHA. HTTP response code: "
                        + responseCode);
                return false;
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to verify reCAPTCHA: " + e.getMessage());
            return false;
        }
    }

    private static HttpURLConnection openVerifyConnection(String verifyUrl,
            String responseToken, String secretKey) throws IOException {
        URL obj = new URL(verifyUrl);
        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        // Both values are form-encoded, so characters such as '&' or '=' inside the token cannot
        // split or inject parameters.
        String urlParameters = "secret=" + URLEncoder.encode(secretKey, StandardCharsets.UTF_8)
                + "&response=" + URLEncoder.encode(responseToken, StandardCharsets.UTF_8);
        byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
        // Content-Length is the UTF-8 byte count of the encoded body. For example,
        // "secret=ab&response=cd" gives 22.
        conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

        // The request body must be fully written and the stream closed before doVerify calls
        // getResponseCode. That call is what completes the exchange and reads the status.
        OutputStream os = conn.getOutputStream();
        os.write(postData);
        os.flush();
        os.close();
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        // Lines are joined without separators, which leaves the JSON content intact. No charset is
        // passed, so the reader decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        try {
            StringBuilder responseBody = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                responseBody.append(line);
            }
            return responseBody.toString();
        } finally {
            reader.close();
        }
    }

    private static boolean checkResponse(String responseBody, double scoreThreshold,
            boolean requireScore) {
        // If "success" is missing, get returns null and getAsBoolean throws. doVerify catches this
        // and returns false.
        JsonObject jsonResponse = new Gson()
                .fromJson(responseBody, JsonObject.class);

        if (!jsonResponse.get("success").getAsBoolean()) {
            List<String> errorCodes = getErrorCodes(jsonResponse);
            // These two error codes point to a problem with the configured secret rather than a
            // bad user token, so they are logged at SEVERE instead of WARNING.
            if (errorCodes.contains("invalid-input-secret")
                    || errorCodes.contains("missing-input-secret")) {
                LOGGER.log(Level.SEVERE,
                        "reCAPTCHA verification failed: secret key is invalid (error-codes="
                                + errorCodes
                                + "). Site key and secret may be swapped.");
            } else {
                LOGGER.warning("reCAPTCHA verification failed (success=false, error-codes="
                        + errorCodes + ")");
            }
            return false;
        }

        // v3: check score
        if (requireScore && jsonResponse.has("score")) {
            double score = jsonResponse.get("score").getAsDouble();
            String action = jsonResponse.has("action")
                    ? jsonResponse.get("action").getAsString()
                    : "unknown";
            // The isLoggable guard avoids building the log string when FINE logging is off.
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("reCAPTCHA v3 score: " + score + " action: " + action
                        + " threshold: " + scoreThreshold);
            }
            if (score < scoreThreshold) {
                LOGGER.fine("reCAPTCHA v3 rejected: score " + score
                        + " below threshold " + scoreThreshold);
                return false;
            }
        }

        return true;
    }

    /**
     * The result is empty when there is no reply, no "error-codes" entry, or a non-array value.
     * That lets checkResponse call contains without null checks.
     */
    private static List<String> getErrorCodes(JsonObject jsonResponse) {
        List<String> list = new ArrayList<String>();
        if (jsonResponse == null) {
            return list;
        }

        if (jsonResponse.has("error-codes")) {
            JsonElement el = jsonResponse.get("error-codes");
            if (!el.isJsonArray()) {
                return list;
            }
            JsonArray array = el.getAsJsonArray();
            for (JsonElement elem : array) {
                list.add(elem.getAsString());
            }
        }
        return list;
    }
}
