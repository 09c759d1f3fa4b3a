/*
 * Checks how Result reads single clamd reply lines. A FOUND reply is valid and infected, with the
 * signature name taken from between the colon and FOUND. An OK reply is valid, clean and has no
 * name. An ERROR reply and a null reply are not valid.
 */
package de.prinonor.clamav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResultTest {

    @Test
    void clamdRepliesGiveVerdicts() {
        // The trailing NUL character must not end up in the signature name.
        Result found = new Result("stream: Eicar-Test-Signature FOUND\0");
        assertTrue(found.isInfected());
        assertTrue(found.isValidResponse());
        assertEquals("Eicar-Test-Signature", found.getName());

        Result ok = new Result("stream: OK");
        assertFalse(ok.isInfected());
        assertTrue(ok.isValidResponse());
        assertNull(ok.getName());

        Result error = new Result("INSTREAM size limit exceeded. ERROR");
        assertFalse(error.isInfected());
        assertFalse(error.isValidResponse());
        assertFalse(new Result(null).isValidResponse());
    }
}
