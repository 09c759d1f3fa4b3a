/*
 * Parses one clamd reply into a fixed verdict of infected, clean or invalid when the object is
 * built, and exposes that verdict through read-only getters and a short text form.
 */
package de.prinonor.clamav;

/**
 * Holds one scan result.
 *
 */
public class Result {
    
    private final boolean infected;
    private final boolean validResponse;
    private final String virusName;

    public Result(String deamonReturn) {
        String raw = deamonReturn == null ? "" : deamonReturn.trim();

        // A reply ending in FOUND counts as infected. The name is the text after the first colon
        // with the trailing FOUND removed, so "stream: X FOUND" gives "X".
        if (raw.endsWith("FOUND")) {
            infected = true;
            validResponse = true;
            int idx = raw.indexOf(':');
            // If the reply has no colon, the whole reply is used as the tail.
            String tail = idx >= 0 ? raw.substring(idx + 1) : raw;
            tail = tail.trim();
            virusName = tail.substring(0, tail.length() - "FOUND".length()).trim();
        } else if (raw.endsWith("OK")) {
            infected = false;
            validResponse = true;
            virusName = null;
        } else {
            // Anything else counts as neither a valid response nor infected. This includes null
            // input, which is turned into an empty string above.
            infected = false;
            validResponse = false;
            virusName = null;
        }
    }

    public boolean isInfected() {
        return infected;
    }

    public boolean isValidResponse() {
        return validResponse;
    }

    public String getName() {
        return virusName;
    }

    /**
     * Always returns 0, because no signature id is parsed from the reply.
     */
    public int getiSigID() {
        return 0;
    }

    public String getDescription() {
        return toString();
    }

    @Override
    public String toString() {
        if (infected) {
            return "Malware [" + virusName + "]";
        }
        return validResponse ? "clean" : "no/invalid clamd response";
    }
}
