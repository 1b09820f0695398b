package com.blogspot.dordenix.undergroundiap.commons;

import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers: clock time, fuzzy comparison of names, and matching of spoken phrases to stations
 * and routes.
 */
public final class Strings {

    /** A name matches a phrase when they are more than this many percent alike. */
    private static final int GOOD_MATCH_PERCENTS = 75;
    /** Words that may open a spoken route ("from X to Y"). */
    private static final List<String> ROUTE_PREFIXES = Arrays.asList("from", "от", "из", "с", "со");
    /** Words that part the two stations of a spoken route. */
    private static final List<String> ROUTE_SEPARATORS = Arrays.asList("to", "до", "в", "во", "на", "-");

    private Strings() {
    }

    /**
     * @param d - time
     * @return the time as HH:mm
     */
    public static String formatDateHhMm(final Date d) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII on any device locale. The device's default time zone applies.
        return new SimpleDateFormat("HH:mm", Locale.US).format(d);
    }

    /**
     * Compares two names ignoring case, punctuation and spaces (and ё against е).
     *
     * @param a - one name
     * @param b - the other name
     * @return how alike they are, 0..100 (100 = the same)
     */
    public static int dirtyEqualsPercents(final String a, final String b) {
        final String x = normalize(a);
        final String y = normalize(b);
        final int max = Math.max(x.length(), y.length());
        // Two names that are both empty after normalising count as the same. One empty name
        // against a non-empty one scores 0.
        if (max == 0) {
            return 100;
        }
        // Two-row edit distance: prev holds the row for the previous character of x, and cur is
        // filled from it.
        int[] prev = new int[y.length() + 1];
        int[] cur = new int[y.length() + 1];
        for (int j = 0; j <= y.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= x.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= y.length(); j++) {
                final int subst = prev[j - 1] + (x.charAt(i - 1) == y.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(subst, Math.min(prev[j], cur[j - 1]) + 1);
            }
            // The rows are swapped, not copied, so after the loop prev holds the last row and
            // prev[y.length()] is the full edit distance.
            final int[] t = prev;
            prev = cur;
            cur = t;
        }
        // Score is the share of the longer name left unchanged. Example: "kievskaya" against
        // "kiyevskaya" has distance 1 and max 10, so 90; "arbat" against "arbatskaya" has distance
        // 5 and max 10, so 50.
        return (int) Math.round(100D * (max - prev[y.length()]) / max);
    }

    private static String normalize(final String s) {
        final StringBuilder sb = new StringBuilder();
        if (s != null) {
            // Lower-casing comes before the replace, so a capital Ё also becomes е.
            for (final char c : s.toLowerCase(Locale.US).replace('ё', 'е').toCharArray()) {
                if (Character.isLetterOrDigit(c)) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Finds the station a spoken phrase names: a station name or a favourite's name.
     *
     * @param matches - recognised phrases, most likely first
     * @param stations - stations of the city
     * @param favStations - favourite stations (with their favourite names), may be null
     * @return the best matching station, or null when none is alike enough
     */
    public static StationType getBestVoiceStation(final List<String> matches, final List<StationType> stations,
            final List<StationType> favStations) {
        StationType best = null;
        // The start score is the threshold and the test is strictly greater, so 75 is rejected and
        // 76 accepted. Ties keep the earlier, more likely phrase.
        int bestScore = GOOD_MATCH_PERCENTS;
        if (matches != null) {
            for (final String phrase : matches) {
                final Object[] m = bestStation(phrase, stations, favStations);
                if (((Integer) m[1]).intValue() > bestScore) {
                    best = (StationType) m[0];
                    bestScore = ((Integer) m[1]).intValue();
                }
            }
        }
        return best;
    }

    /**
     * Finds the route a spoken phrase names, either a favourite route's name or "from X to Y"
     * (also in Russian: "от X до Y"), and copies its two stations into the given blank stations.
     * The blanks keep a null id when nothing matches well enough.
     *
     * @param outFrom - blank station that gets the start
     * @param outTo - blank station that gets the finish
     * @param matches - recognised phrases, most likely first
     * @param stations - stations of the city
     * @param favStations - favourite stations, may be null
     * @param favRoutes - favourite routes, may be null
     */
    public static void getBestVoiceRouteStations(final StationType outFrom, final StationType outTo,
            final List<String> matches, final List<StationType> stations, final List<StationType> favStations,
            final List<FavRoute> favRoutes) {
        StationType bestFrom = null;
        StationType bestTo = null;
        int bestScore = GOOD_MATCH_PERCENTS;
        if (matches == null) {
            return;
        }
        for (final String phrase : matches) {
            if (favRoutes != null) {
                for (final FavRoute r : favRoutes) {
                    final int score = dirtyEqualsPercents(phrase, r.getFavName());
                    final StationType a = SubwaySearch.findStationById(r.getStationAId(), stations);
                    final StationType b = SubwaySearch.findStationById(r.getStationBId(), stations);
                    if (score > bestScore && a != null && b != null) {
                        bestScore = score;
                        bestFrom = a;
                        bestTo = b;
                    }
                }
            }
            // Words are split on whitespace only, so "-" counts as a separator only when it stands
            // apart with spaces around it.
            final String[] words = phrase.trim().toLowerCase(Locale.getDefault()).split("\\s+");
            final int first = words.length > 0 && ROUTE_PREFIXES.contains(words[0]) ? 1 : 0;
            // k starts past the first station word and stops before the last word, so both halves
            // are never empty.
            for (int k = first + 1; k < words.length - 1; k++) {
                if (ROUTE_SEPARATORS.contains(words[k])) {
                    final Object[] a = bestStation(join(words, first, k), stations, favStations);
                    final Object[] b = bestStation(join(words, k + 1, words.length), stations, favStations);
                    // A spoken route is only as good as its weaker half.
                    final int score = Math.min(((Integer) a[1]).intValue(), ((Integer) b[1]).intValue());
                    // A route whose two halves name the same station is skipped.
                    if (score > bestScore && !a[0].equals(b[0])) {
                        bestScore = score;
                        bestFrom = (StationType) a[0];
                        bestTo = (StationType) b[0];
                    }
                }
            }
        }
        // bestTo is set together with bestFrom, so both are copied or neither is.
        if (bestFrom != null) {
            copy(bestFrom, outFrom);
            copy(bestTo, outTo);
        }
    }

    private static String join(final String[] words, final int from, final int to) {
        final StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(i > from ? " " : "").append(words[i]);
        }
        return sb.toString();
    }

    /**
     * @return {the station whose name or favourite name is most alike the text, its score}; the
     *         station is null when there is none
     */
    private static Object[] bestStation(final String text, final List<StationType> stations,
            final List<StationType> favStations) {
        StationType best = null;
        // The start of -1 lets even a zero-score station be returned, so the station is null only
        // when both lists are empty or null.
        int bestScore = -1;
        if (stations != null) {
            for (final StationType st : stations) {
                // Official names are tried first, so a favourite name must score strictly higher
                // to win.
                final int score = dirtyEqualsPercents(text, st.getName().getName());
                if (score > bestScore) {
                    best = st;
                    bestScore = score;
                }
            }
        }
        if (favStations != null) {
            for (final StationType st : favStations) {
                final int score = dirtyEqualsPercents(text, st.getFavName());
                if (score > bestScore) {
                    best = st;
                    bestScore = score;
                }
            }
        }
        return new Object[] {best, Integer.valueOf(bestScore)};
    }

    private static void copy(final StationType src, final StationType dst) {
        // Fields are copied one by one into the caller's object, so references held to outFrom and
        // outTo see the result.
        dst.setId(src.getId());
        dst.setName(src.getName());
        dst.setIcon(src.getIcon());
        dst.setFavName(src.getFavName());
        dst.setSchedulesUrl(src.getSchedulesUrl());
        dst.setMap(src.getMap());
        dst.setGps(src.getGps());
        dst.setLinkedToStation(src.getLinkedToStation());
        dst.setTransitionToStation(src.getTransitionToStation());
        dst.setTransit(src.getTransit());
        dst.setExit(src.getExit());
        dst.setDistance(src.getDistance());
    }
}
