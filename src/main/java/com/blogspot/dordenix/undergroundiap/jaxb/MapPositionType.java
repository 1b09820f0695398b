package com.blogspot.dordenix.undergroundiap.jaxb;

/**
 * A point in pixels on the map picture; equal when x and y are equal.
 */
public class MapPositionType {

    /** X in pixels. */
    private Long x;
    /** Y in pixels. */
    private Long y;

    /** @return x in pixels */
    public Long getX() {
        return x;
    }

    /** @param value - x in pixels */
    public void setX(final Long value) {
        x = value;
    }

    /** @return y in pixels */
    public Long getY() {
        return y;
    }

    /** @param value - y in pixels */
    public void setY(final Long value) {
        y = value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof MapPositionType)) {
            return false;
        }
        final MapPositionType p = (MapPositionType) o;
        // Two null coordinates count as equal; a null against a value does not.
        return (x == null ? p.x == null : x.equals(p.x)) && (y == null ? p.y == null : y.equals(p.y));
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Agrees with equals, with null counting as 0: (1, 2) hashes to 31 * 1 + 2 = 33. Changing
        // x or y while the point sits in a hash set loses the entry.
        return 31 * (x == null ? 0 : x.hashCode()) + (y == null ? 0 : y.hashCode());
    }
}
