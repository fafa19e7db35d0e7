/*
 * Checks StateTextValidator on texts of the form serials:state:reason, where serials are
 * comma-separated hexadecimal numbers, and on texts it must reject, including the offset and
 * message it reports.
 */
package uz.yt.cams.common.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;

class StateTextValidatorTest {

    @Test
    void parsesSerialsStateAndReason() throws ParseException {
        StateTextValidator validator = new StateTextValidator();
        // "1A" is 26 and "ff" is 255, so case does not matter; the reason keeps every colon after
        // the second one.
        validator.validate("1A,ff:REVOKED:key lost: again");
        assertEquals(List.of(BigInteger.valueOf(26), BigInteger.valueOf(255)), validator.getSerialNumbers());
        assertEquals("REVOKED", validator.getStateName());
        assertEquals("key lost: again", validator.getReason());
        assertEquals("STATE: REVOKED\nREASON: key lost: again\n\t26\n\t255\n\n", validator.toString());
    }

    @Test
    void rejectsRepeatedSerialsAndUnmatchedTexts() throws ParseException {
        StateTextValidator validator = new StateTextValidator();
        ParseException repeated = assertThrows(ParseException.class, () -> validator.validate("1a,1A:ACTIVE:x"));
        // "1a" and "1A" are both 26; offset 3 is where the second serial starts, just after "1a,".
        assertEquals(3, repeated.getErrorOffset());
        assertEquals("Error at 3 : 1a,1A:ACTIVE:x", repeated.getMessage());

        // A successful parse comes first, so the final check shows a failed parse leaves no
        // serials behind.
        validator.validate("1A:ACTIVE:x");
        // Empty text, an unknown state and a non-hex digit all fail matching at offset 0.
        for (String text : new String[] { "", "1A:DELETED:x", "1G:ACTIVE:x" }) {
            ParseException mismatch = assertThrows(ParseException.class, () -> validator.validate(text));
            assertEquals(0, mismatch.getErrorOffset());
            assertTrue(mismatch.getMessage().startsWith("Match error >> "));
        }
        assertTrue(validator.getSerialNumbers().isEmpty());
    }

}
