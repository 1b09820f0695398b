package com.blogspot.dordenix.undergroundiap.view;

import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extra bend points of route segments between two stations (the data's was/wa elements), so that
 * a drawn route follows a curved track.
 */
public class RoutePainterWorkArounds {

    /** Bend points by "from:to" station ids, in travel order. */
    private final Map<String, List<MapPositionType>> points = new HashMap<String, List<MapPositionType>>();

    /**
     * Adds a bend point at the end of a segment's points.
     * @param fromId - station the segment leaves
     * @param toId - station the segment reaches
     * @param point - the bend point
     */
    public void addWaPoint(final Long fromId, final Long toId, final MapPositionType point) {
        // Points are appended in the order they are added, which is taken as the travel order from
        // fromId to toId.
        List<MapPositionType> list = points.get(fromId + ":" + toId);
        if (list == null) {
            list = new ArrayList<MapPositionType>();
            points.put(fromId + ":" + toId, list);
        }
        list.add(point);
    }

    /**
     * @param fromId - station the segment leaves
     * @param toId - station the segment reaches
     * @return bend points in travel order, or null when the segment is straight
     */
    public List<MapPositionType> getAdditionalWaPoints(final Long fromId, final Long toId) {
        final List<MapPositionType> list = points.get(fromId + ":" + toId);
        if (list != null) {
            // The stored list itself is returned, so a caller that changes it changes the stored
            // points.
            return list;
        }
        // A segment stored only the other way is reused reversed: stored 5:9 as [p1, p2], asked
        // 9:5, gives [p2, p1].
        final List<MapPositionType> back = points.get(toId + ":" + fromId);
        if (back == null) {
            return null;
        }
        // Reverses a copy, so the stored order stays as it is.
        final List<MapPositionType> reversed = new ArrayList<MapPositionType>(back);
        Collections.reverse(reversed);
        return reversed;
    }
}
