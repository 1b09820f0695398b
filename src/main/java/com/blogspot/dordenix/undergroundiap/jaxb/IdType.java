package com.blogspot.dordenix.undergroundiap.jaxb;

/**
 * Id of a country, city, line or station; equal when the values are equal.
 */
public class IdType {

    /** The id value. */
    private Long id;

    /** @return the id value */
    public Long getId() {
        return id;
    }

    /** @param value - the id value */
    public void setId(final Long value) {
        id = value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        // Two ids that both hold null are equal; hashCode returns 0 for them to stay consistent.
        return o instanceof IdType && (id == null ? ((IdType) o).id == null : id.equals(((IdType) o).id));
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
