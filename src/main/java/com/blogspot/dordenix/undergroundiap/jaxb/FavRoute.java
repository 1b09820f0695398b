package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.Calendar;

/**
 * A favourite or recent route between two stations. A favourite may be an auto route: when the
 * start station is detected between the start and end time on one of its week days, the route is
 * built at once. Equal when both station ids are equal.
 */
public class FavRoute {

    /** Id of the start station. */
    private final Long stationAId;
    /** Id of the finish station. */
    private final Long stationBId;
    /** Favourite name, or the label of a recent route. */
    private final String favName;
    /** Auto route window start (hour and minute of the day). */
    private final Calendar autoRouteStartTime;
    /** Auto route window end (hour and minute of the day). */
    private final Calendar autoRouteEndTime;
    /** Week days as decimal digits read from the right: Monday last, Sunday seventh; 0 = no auto route. */
    private final long autoRouteWeekDays;

    /**
     * @param aId - id of the start station
     * @param bId - id of the finish station
     * @param name - favourite name or label
     * @param startHour - auto route window start hour
     * @param startMinute - auto route window start minute
     * @param endHour - auto route window end hour
     * @param endMinute - auto route window end minute
     * @param weekDays - week days mask (0 when the route is not an auto route)
     */
    public FavRoute(final Long aId, final Long bId, final String name, final long startHour,
            final long startMinute, final long endHour, final long endMinute, final long weekDays) {
        stationAId = aId;
        stationBId = bId;
        favName = name;
        // Both calendars carry the date of construction as well; only their hour and minute are
        // meant to count, e.g. 7 and 30 give 07:30:00.000.
        autoRouteStartTime = timeOfDay(startHour, startMinute);
        autoRouteEndTime = timeOfDay(endHour, endMinute);
        autoRouteWeekDays = weekDays;
    }

    private static Calendar timeOfDay(final long hour, final long minute) {
        final Calendar c = Calendar.getInstance();
        // Calendar is lenient by default, so an hour of 24 or more rolls over into the next day
        // instead of failing.
        c.set(Calendar.HOUR_OF_DAY, (int) hour);
        c.set(Calendar.MINUTE, (int) minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** @return id of the start station */
    public Long getStationAId() {
        return stationAId;
    }

    /** @return id of the finish station */
    public Long getStationBId() {
        return stationBId;
    }

    /** @return favourite name or label */
    public String getFavName() {
        return favName;
    }

    /** @return true when the route has auto route week days */
    public boolean isAutoRoute() {
        // Any nonzero mask makes this an auto route, whatever the start and end times are.
        return autoRouteWeekDays != 0L;
    }

    /** @return auto route window start (only hour and minute count) */
    public Calendar getAutoRouteStartTime() {
        return autoRouteStartTime;
    }

    /** @return auto route window end (only hour and minute count) */
    public Calendar getAutoRouteEndTime() {
        return autoRouteEndTime;
    }

    /** @return week days mask: decimal digits from the right, Monday last, Sunday seventh */
    public long getAutoRouteWeekDays() {
        return autoRouteWeekDays;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof FavRoute)) {
            return false;
        }
        final FavRoute r = (FavRoute) o;
        // The name and the auto route window are ignored: two routes between the same stations are
        // equal whatever they are called.
        return stationAId.equals(r.stationAId) && stationBId.equals(r.stationBId);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Consistent with equals; e.g. station ids 2 and 5 give 2 * 31 + 5 = 67.
        return stationAId.hashCode() * 31 + stationBId.hashCode();
    }
}
