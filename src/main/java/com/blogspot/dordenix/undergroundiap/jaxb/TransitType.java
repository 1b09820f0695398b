package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.Set;
import java.util.TreeSet;

/**
 * The train cars (positions 1..5) that suit a transfer to a line, or the exit.
 */
public class TransitType {

    /** Line id of the transfer; null for an exit. */
    private Long toLine;
    /** Car positions, ascending. */
    private final Set<Integer> positions = new TreeSet<Integer>();

    /** @return line id of the transfer, null for an exit */
    public Long getToLine() {
        return toLine;
    }

    /** @param value - line id of the transfer */
    public void setToLine(final Long value) {
        toLine = value;
    }

    /** @return the car positions in ascending order (live set) */
    public Set<Integer> getPositions() {
        // TreeSet sorts and drops repeats, so positions "3 2" read twice leave 2, 3. No equals is
        // defined, so sets of TransitType hold objects by identity.
        return positions;
    }
}
