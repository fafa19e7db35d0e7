/*
 * Parses a state text of the form "serials:STATE:reason" into a list of distinct serial numbers, a
 * state name and a reason. Call validate first: until then the getters return null. serialNumbers
 * is reset on each call, but stateName and reason change only on success. After a failure the
 * getters may therefore show a partial serial list alongside values from an earlier call.
 */
package uz.yt.cams.common.validator;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class StateTextValidator {
    /**
     * For example "1A,ff:REVOKED:key lost" gives hex serials 0x1A and 0xFF, one of three states,
     * and a non-empty reason that may itself contain colons.
     */
    protected static final String RX = "^([0-9A-Fa-f]+)(,[0-9A-Fa-f]+)*:(ACTIVE|SUSPENDED|REVOKED):.+$";
    protected List<BigInteger> serialNumbers;
    protected String stateName;
    protected String reason;

    public void validate(String stateText) throws ParseException {
        try {
            serialNumbers = new LinkedList<>();
            if (!stateText.matches(RX)) {
                // Offset -1 marks a whole-pattern mismatch for the catch block below.
                throw new ParseException(stateText, -1);
            }

            String[] cols = stateText.split(":");

            String[] sns = cols[0].split(",");

            // index is the character offset of the current serial. For "1A,1a:ACTIVE:x" the second
            // serial starts at 3 and has the same value as 0x1A, so the error offset is 3.
            int index = 0;
            for (String sn : sns) {
                BigInteger bi = new BigInteger(sn, 16);
                if (serialNumbers.contains(bi)) {
                    throw new ParseException(stateText, index);
                }
                serialNumbers.add(bi);
                index += sn.length() + 1;
            }

            stateName = cols[1];
            // The reason starts after the second colon rather than coming from cols[2], so colons
            // inside it are kept. For example "5:ACTIVE:a:b" gives the reason "a:b".
            int i = stateText.indexOf(':', stateText.indexOf(':', 0) + 1) + 1;
            reason = stateText.substring(i);
        } catch (ParseException pe) {
            // A mismatch is reported at offset 0 with the pattern in the message; a duplicate
            // keeps its offset.
            if (pe.getErrorOffset() == -1) {
                throw new ParseException("Match error >> " + RX + " : " + stateText, 0);
            } else {
                throw new ParseException("Error at " + pe.getErrorOffset() + " : " + stateText, pe.getErrorOffset());
            }
        }
    }

    public List<BigInteger> getSerialNumbers() {
        return serialNumbers;
    }

    public String getStateName() {
        return stateName;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Serials are printed in decimal, not in the hex form they were parsed from.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("STATE: ").append(stateName).append("\n");
        sb.append("REASON: ").append(reason).append("\n");
        for (BigInteger bi : serialNumbers) {
            sb.append("\t").append(bi.toString()).append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }

}
