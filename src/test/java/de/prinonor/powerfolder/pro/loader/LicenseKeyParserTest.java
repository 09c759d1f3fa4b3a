/*
 * Key texts as the default factory reads them (a key file as the activation page takes it, and
 * key plus email): the fields are read, but a key whose signature does not check out is refused,
 * and one whose dates are past is refused and marked expired, an end date alone too. The tests
 * build refused inputs only: the signature is never computed; the default factory makes no key.
 */
package de.prinonor.powerfolder.pro.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LicenseKeyParserTest {

    private static final String EMAIL = "admin@example.org";
    /** 24 characters where the signature goes; not the signature of any payload here. */
    private static final String NOT_A_SIGNATURE = "AAAAAAAAAAAAAAAAAAAAAA==";

    private final LicenseKeyFactory factory = LicenseKeyFactory.getDefault();

    @Test
    void keyFileWithForeignSignatureIsReadButRefused() {
        String file = "License Key File\r\n" + LicenseKeyFactory.START_MARKER + "\r\n"
            + "Order Number: 1001\r\nEmail: " + EMAIL + "\r\n"
            + "License Key: " + keyText("K-1|25|2|PRO|2020-01-01|2999-12-31|50|100") + "\r\n"
            + LicenseKeyFactory.END_MARKER;
        LicenseKey key = factory.parseFromString(file);
        assertEquals("K-1", key.getKeyId());
        assertEquals(25, key.getMaxComputers());
        assertEquals(50, key.getMaxUsers());
        assertEquals(100, key.getAllowedGB());
        assertEquals(EMAIL, key.getEmail());
        assertFalse(key.isExpired());
        assertFalse(key.isValid());

        // The default factory reads keys but makes none.
        assertFalse(factory.isSupported());
        assertNull(factory.toFileContent(key));
        assertNull(factory.parseFromString("no key file"));
    }

    @Test
    void pastDatesAreExpiredAnEndDateAlsoAlone() {
        LicenseKey past = factory.parseKeyAndEmail(keyText("K-2|5|0|PRO|2020-01-01|2020-12-31|0|0"), EMAIL);
        assertTrue(past.isExpired());
        assertFalse(past.isValid());

        LicenseKey endOnly = factory.parseKeyAndEmail(keyText("K-3|5|0|PRO|-|2020-12-31|0|0"), EMAIL);
        assertTrue(endOnly.isExpired());
        assertFalse(endOnly.isValid());

        LicenseKey startOnly = factory.parseKeyAndEmail(keyText("K-4|5|0|PRO|2020-01-01|-|0|0"), EMAIL);
        assertFalse(startOnly.isExpired());
        LicenseKey notYet = factory.parseKeyAndEmail(keyText("K-5|5|0|PRO|2999-01-01|-|0|0"), EMAIL);
        assertTrue(notYet.isExpired());
    }

    /** A version 4 key text around the payload, with a signature that is not its own. */
    private static String keyText(String payload) {
        String body = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
            + NOT_A_SIGNATURE;
        return "4" + Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8));
    }
}
