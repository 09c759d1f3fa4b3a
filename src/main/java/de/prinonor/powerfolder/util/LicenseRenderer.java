/*
 * Looks up each license number in the given LicenseKeyGenerator and reports it as text, as
 * validity or as trial status. Every method repeats the lookup, and an unknown number gives a
 * fixed text, false or true respectively.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.server.db.LicenseKeyGenerator;

/**
 * Converts License Numbers into text information
 */
public class LicenseRenderer {

    private LicenseKeyGenerator keyStore;

    public LicenseRenderer(LicenseKeyGenerator keyStore) {
        Reject.ifNull(keyStore, "KeyStore");
        this.keyStore = keyStore;
    }

    public String info(String licenseNumber) {
        LicenseKey key = keyStore.findKey(licenseNumber);
        if (key == null) {
            // An unknown number is echoed back inside the text rather than reported as an error.
            return "not readable (" + licenseNumber + ")";
        }
        return key.toString();
    }

    public boolean valid(String licenseNumber) {
        LicenseKey key = keyStore.findKey(licenseNumber);
        if (key == null) {
            return false;
        }
        return key.isValid();
    }

    public boolean trial(String licenseNumber) {
        LicenseKey key = keyStore.findKey(licenseNumber);
        if (key == null) {
            // An unknown number counts as a trial, so callers must not treat true here as proof
            // that a key exists.
            return true;
        }
        return key.isTrial();
    }
}
