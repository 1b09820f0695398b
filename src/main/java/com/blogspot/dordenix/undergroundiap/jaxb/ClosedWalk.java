package com.blogspot.dordenix.undergroundiap.jaxb;

/**
 * A walking transfer that is closed at the checked time (App.getClosedWalks()).
 */
public class ClosedWalk {

    /** Display name: "from - to". */
    private final String favName;
    /** Station the transfer leaves. */
    private final StationType from;
    /** Station the transfer reaches. */
    private final StationType to;

    /**
     * @param fromSt - station the transfer leaves
     * @param toSt - station the transfer reaches
     */
    public ClosedWalk(final StationType fromSt, final StationType toSt) {
        from = fromSt;
        to = toSt;
        // Built once from the two station names, e.g. "A" and "B" give "A - B"; renaming a station
        // later leaves it unchanged.
        favName = fromSt.getName().getName() + " - " + toSt.getName().getName();
    }

    /** @return display name */
    public String getFavName() {
        return favName;
    }

    /** @return station the transfer leaves */
    public StationType getFrom() {
        return from;
    }

    /** @return station the transfer reaches */
    public StationType getTo() {
        return to;
    }
}
