package com.blogspot.dordenix.undergroundiap.jaxb;

import android.content.res.Resources;

import com.blogspot.dordenix.undergroundiap.R;

/**
 * One node of a route: a station with its line, linked to the previous and next nodes. Each move
 * to the next node is a ride or a walking transfer. The route getters work from any node.
 */
public class Way {

    /** Mean Earth radius in metres. */
    private static final double EARTH_RADIUS_METRES = 6371000D;

    /** Station of this node. */
    private final StationType station;
    /** Line of this node's station. */
    private final LineType line;
    /** Previous node, null at the head. */
    private Way previous;
    /** Next node, null at the tail. */
    private Way next;
    /** True when the previous node is left on foot; null at the head. */
    private Boolean prevWalkTransit;
    /** True when the next node is reached on foot; null at the tail. */
    private Boolean nextWalkTransit;
    /** Seconds from the start of the route to this node. */
    private long timeToCurrent;

    /**
     * @param st - station
     * @param ln - the station's line
     */
    public Way(final StationType st, final LineType ln) {
        station = st;
        line = ln;
    }

    /**
     * Links a node after this one without any check; a null is ignored.
     *
     * @param way - the node to follow this one
     */
    public void addNextForce(final Way way) {
        // The node joins with walk false and 0 seconds, so it gets this node's time.
        if (way != null) {
            addNext(way, false, 0L);
        }
    }

    /**
     * Links a node after this one.
     *
     * @param way - the node to follow this one
     * @param walk - true when it is reached on foot
     * @param secs - seconds from this node to it
     */
    public void addNext(final Way way, final boolean walk, final long secs) {
        // Replaces any link already here; way must not be null.
        next = way;
        nextWalkTransit = Boolean.valueOf(walk);
        way.previous = this;
        way.prevWalkTransit = nextWalkTransit;
        // Times add up: this node at 120 s plus 90 s puts way at 210 s. Later nodes are not
        // updated, so build the route from head to tail.
        way.timeToCurrent = timeToCurrent + secs;
    }

    /** @return station */
    public StationType getStation() {
        return station;
    }

    /** @return the station's line */
    public LineType getLine() {
        return line;
    }

    /** @return next node or null */
    public Way getNext() {
        return next;
    }

    /** @return previous node or null */
    public Way getPrevious() {
        return previous;
    }

    /** @return the head of the route */
    public Way getFirst() {
        // getFirst and getLast walk the links on each call, so every route getter costs a pass
        // over the route.
        Way w = this;
        while (w.previous != null) {
            w = w.previous;
        }
        return w;
    }

    /** @return the tail of the route */
    public Way getLast() {
        Way w = this;
        while (w.next != null) {
            w = w.next;
        }
        return w;
    }

    /** @return TRUE when the next node is reached on foot, null at the tail */
    public Boolean getNextWalkTransit() {
        return nextWalkTransit;
    }

    /** @return TRUE when this node is reached on foot, null at the head */
    public Boolean getPrevWalkTransit() {
        return prevWalkTransit;
    }

    /** @return total time of the route in seconds */
    public Long getRouteTimeSecs() {
        // The tail's running time is the route's total, whichever node is asked.
        return Long.valueOf(getLast().timeToCurrent);
    }

    /** @return seconds from the start of the route to this node */
    public Long getRouteTimeSecsToCurrent() {
        return Long.valueOf(timeToCurrent);
    }

    /** @return number of walking transfers of the route */
    public Integer getRouteTransitWalksCount() {
        int n = 0;
        for (Way w = getFirst(); w != null; w = w.next) {
            // The tail's flag is null, so each walk counts once, at the node it leaves.
            if (Boolean.TRUE.equals(w.nextWalkTransit)) {
                n++;
            }
        }
        return Integer.valueOf(n);
    }

    /** @return number of stations of the route */
    public Integer getRouteSize() {
        int n = 0;
        for (Way w = getFirst(); w != null; w = w.next) {
            n++;
        }
        return Integer.valueOf(n);
    }

    /** @return sum of the straight distances between the route's stations, in metres */
    public double getRouteDistanceMetres() {
        double rv = 0D;
        // A one-node route returns 0; a pair where either station lacks GPS adds nothing.
        for (Way w = getFirst(); w.next != null; w = w.next) {
            final GpsPositionType a = w.station.getGps();
            final GpsPositionType b = w.next.station.getGps();
            if (a != null && b != null) {
                final double lat1 = Math.toRadians(a.getLatitude().getLatitude().doubleValue());
                final double lat2 = Math.toRadians(b.getLatitude().getLatitude().doubleValue());
                final double dLat = lat2 - lat1;
                final double dLon = Math.toRadians(b.getLongitude().getLongitude().doubleValue()
                        - a.getLongitude().getLongitude().doubleValue());
                // Haversine formula; one degree of latitude comes to about 111195 m with this
                // radius.
                final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
                // min keeps rounding from pushing the root past 1, where asin would give NaN.
                rv += 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1D, Math.sqrt(h)));
            }
        }
        return rv;
    }

    /**
     * Widens the given box to hold the map points of all the route's stations.
     *
     * @param min - smallest x and y (unset values are filled)
     * @param max - largest x and y (unset values are filled)
     */
    public void findBorderPoints(final MapPositionType min, final MapPositionType max) {
        // Fields still null take the first map point. Stations without a map point are skipped,
        // and if none has one the box is left unchanged.
        for (Way w = getFirst(); w != null; w = w.next) {
            final MapPositionType p = w.station.getMap();
            if (p != null) {
                if (min.getX() == null || p.getX().longValue() < min.getX().longValue()) {
                    min.setX(p.getX());
                }
                if (min.getY() == null || p.getY().longValue() < min.getY().longValue()) {
                    min.setY(p.getY());
                }
                if (max.getX() == null || p.getX().longValue() > max.getX().longValue()) {
                    max.setX(p.getX());
                }
                if (max.getY() == null || p.getY().longValue() > max.getY().longValue()) {
                    max.setY(p.getY());
                }
            }
        }
    }

    /**
     * @param res - resources for the words
     * @return the route as plain text: ends, time, transfers, then each line's stations and the walks
     */
    public String buildSms(final Resources res) {
        final Way first = getFirst();
        final long secs = getRouteTimeSecs().longValue();
        // Seconds split into whole minutes and the rest: 135 s prints as 2 and 15.
        final StringBuilder sb = new StringBuilder(res.getString(R.string.word_from)).append(": ")
                .append(first.station.getName().getName()).append('\n')
                .append(res.getString(R.string.word_to)).append(": ")
                .append(getLast().station.getName().getName()).append('\n')
                .append(secs / 60).append(res.getString(R.string.minutes_trunc)).append(' ')
                .append(secs % 60).append(res.getString(R.string.secondes_trunc)).append(" (")
                .append(res.getString(R.string.sel_route_trans_short)).append(": ")
                .append(getRouteTransitWalksCount()).append(")\n");
        for (Way w = first; w != null; w = w.next) {
            // Rides print under the same header, so a header opens the route and follows each
            // walk.
            if (w.prevWalkTransit == null || w.prevWalkTransit.booleanValue()) {
                sb.append('\n').append('[').append(w.line.getName().getName()).append("]\n");
            }
            sb.append(w.station.getName().getName()).append('\n');
            if (Boolean.TRUE.equals(w.nextWalkTransit)) {
                sb.append(res.getString(R.string.store_sms_walk)).append('\n');
            }
        }
        // trim drops the newline after the last station.
        return sb.toString().trim();
    }
}
