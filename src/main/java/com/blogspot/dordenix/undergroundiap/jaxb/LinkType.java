package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.Calendar;

/**
 * An edge to another station: a ride to a neighbour on the line or a walking transfer. A transfer
 * may have an opening window (startHour to endHour on the given days); outside it App marks the
 * transfer closed.
 */
public class LinkType {

    /** Id of the station linked to. */
    private IdType linkedTo;
    /** Travel or walking time in seconds. */
    private Long transitTimeSeconds;
    /** Opening hour (0..23), null when always open. */
    private Integer startHour;
    /** Closing hour (1..24), null when always open. */
    private Integer endHour;
    /** Open week days as ISO digits (1 Monday .. 7 Sunday), null for every day. */
    private String days;
    /** Closed at the time App last checked. */
    private boolean closed;

    /** @return id of the station linked to */
    public IdType getLinkedTo() {
        return linkedTo;
    }

    /** @param value - id of the station linked to */
    public void setLinkedTo(final IdType value) {
        linkedTo = value;
    }

    /** @return travel or walking time in seconds */
    public Long getTransitTimeSeconds() {
        return transitTimeSeconds;
    }

    /** @param value - travel or walking time in seconds */
    public void setTransitTimeSeconds(final Long value) {
        transitTimeSeconds = value;
    }

    /** @return opening hour, null when always open */
    public Integer getStartHour() {
        return startHour;
    }

    /** @param value - opening hour */
    public void setStartHour(final Integer value) {
        startHour = value;
    }

    /** @return closing hour, null when always open */
    public Integer getEndHour() {
        return endHour;
    }

    /** @param value - closing hour */
    public void setEndHour(final Integer value) {
        endHour = value;
    }

    /** @return open week days (ISO digits), null for every day */
    public String getDays() {
        return days;
    }

    /** @param value - open week days (ISO digits) */
    public void setDays(final String value) {
        days = value;
    }

    /** @return true when the transfer is closed at the time App last checked */
    public boolean isClosed() {
        return closed;
    }

    /** @param value - closed at the checked time */
    public void setClosed(final boolean value) {
        closed = value;
    }

    /**
     * @param cal - the moment
     * @return true when the link is open then: on one of its days (digits, 1 = Monday), from
     *         startHour to endHour, which may pass midnight
     */
    public boolean isOpenAt(final Calendar cal) {
        // Calendar numbers days 1 Sunday to 7 Saturday; adding 5 mod 7 shifts them to ISO digits:
        // Monday 2 gives '1', Saturday 7 gives '6', Sunday 1 gives '7'.
        final char isoDay = (char) ('1' + (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        // With no days string every day passes; otherwise the day's digit must appear in it.
        if (days != null && days.indexOf(isoDay) < 0) {
            return false;
        }
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        // A missing hour widens the window to its edge, so with neither hour set the link is open
        // all day.
        final int start = startHour == null ? 0 : startHour.intValue();
        final int end = endHour == null ? 24 : endHour.intValue();
        // A start after the end passes midnight: start 22, end 2 is open for hours 22, 23, 0 and
        // 1. The end hour itself is always shut.
        return start <= end ? hour >= start && hour < end : hour >= start || hour < end;
    }
}
