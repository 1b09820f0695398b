package com.blogspot.dordenix.undergroundiap.commons;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.jaxb.GpsPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.LinkType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Finds the routes between two stations of the current city: the fastest one and its
 * alternatives (k shortest loopless paths over rides and walking transfers). A link with an
 * opening window (start hour, end hour, week days) is used only when it is open at the moment the
 * route passes it: counted forwards from app.curTime for a departure, backwards from it for an
 * arrival. Routes that differ only in their walks count once.
 */
public class NewRouteBuilder {

    /** Paths the search looks at per route asked for, at most. */
    private static final int PATHS_PER_ROUTE = 10;

    /** Start station. */
    private final StationType from;
    /** Finish station. */
    private final StationType to;
    /** The application with the current city and the chosen time. */
    private final App app;
    /** Extra time over the fastest route an alternative may take, in percent. */
    private final long maxExtraPercent;
    /** Walking transfers a route may have, at most. */
    private final long maxWalks;
    /** Routes returned, at most. */
    private final int maxRoutes;

    /** Stations of the city (graph nodes). */
    private final List<StationType> nodes = new ArrayList<StationType>();
    /** Line of each node. */
    private final List<LineType> nodeLines = new ArrayList<LineType>();
    /** All links (graph edges). */
    private final List<Edge> edges = new ArrayList<Edge>();
    /** Edge indices leaving each node in the search direction. */
    private List<List<Integer>> adj;
    /** True when searching from the start (departure time); false from the finish (arrival time). */
    private boolean departure;
    /** The chosen time in ms. */
    private long curTime;

    /** A link between two nodes. */
    private static final class Edge {
        final int from;
        final int to;
        final long secs;
        final boolean walk;
        final LinkType link;

        Edge(final int f, final int t, final long s, final boolean w, final LinkType l) {
            from = f;
            to = t;
            secs = s;
            walk = w;
            link = l;
        }
    }

    /** A path in the search direction. */
    private static final class Path {
        final int[] nodes;
        final int[] edges;
        /** cost[i] = seconds to reach nodes[i]. */
        final long[] cost;
        final int walks;

        Path(final int[] n, final int[] e, final long[] c, final int w) {
            nodes = n;
            edges = e;
            cost = c;
            walks = w;
        }

        long total() {
            return cost[cost.length - 1];
        }
    }

    /**
     * @param fromSt - start station
     * @param toSt - finish station
     * @param application - the application (current city, curTime, curTimeDeparture)
     * @param maxExtraPct - extra time over the fastest route an alternative may take, in percent
     * @param maxTransfers - walking transfers a route may have, at most
     * @param maxRoutesNumber - routes returned, at most
     */
    public NewRouteBuilder(final StationType fromSt, final StationType toSt, final App application,
            final long maxExtraPct, final long maxTransfers, final int maxRoutesNumber) {
        from = fromSt;
        to = toSt;
        app = application;
        maxExtraPercent = maxExtraPct;
        maxWalks = maxTransfers;
        maxRoutes = maxRoutesNumber;
    }

    /**
     * @return the routes, best first, as head nodes of Way chains; empty (never null) when the
     *         stations are equal or nothing connects them
     */
    public List<Way> findRoutes() {
        final List<Way> rv = new ArrayList<Way>();
        // A route from a station to itself is empty rather than null.
        if (from == null || to == null || from.equals(to)) {
            return rv;
        }
        final Map<Long, Integer> idx = new HashMap<Long, Integer>();
        for (final LineType line : app.getCity().getSubway().getLine()) {
            for (final StationType st : line.getStation()) {
                // A station id listed on two lines keeps its later node index in idx, although
                // both entries become nodes.
                idx.put(st.getId().getId(), Integer.valueOf(nodes.size()));
                nodes.add(st);
                nodeLines.add(line);
            }
        }
        final Integer start = idx.get(from.getId().getId());
        final Integer finish = idx.get(to.getId().getId());
        // A station not found on any line of the current city gives no routes.
        if (start == null || finish == null) {
            return rv;
        }
        for (int u = 0; u < nodes.size(); u++) {
            addEdges(idx, u, nodes.get(u).getLinkedToStation(), false);
            addEdges(idx, u, nodes.get(u).getTransitionToStation(), true);
        }
        departure = app.curTimeDeparture;
        curTime = app.curTime;
        adj = new ArrayList<List<Integer>>();
        for (int i = 0; i < nodes.size(); i++) {
            adj.add(new ArrayList<Integer>());
        }
        for (int e = 0; e < edges.size(); e++) {
            // For an arrival search each edge is listed under its to node. The search then runs
            // from the finish back towards the start.
            adj.get(departure ? edges.get(e).from : edges.get(e).to).add(Integer.valueOf(e));
        }
        for (final Path p : findPaths(departure ? start.intValue() : finish.intValue(),
                departure ? finish.intValue() : start.intValue())) {
            rv.add(toWay(p));
        }
        return rv;
    }

    private void addEdges(final Map<Long, Integer> idx, final int u, final List<LinkType> links, final boolean walk) {
        if (links == null) {
            return;
        }
        for (final LinkType link : links) {
            final Integer v = idx.get(link.getLinkedTo().getId());
            // Links to unknown stations and links back to the same node are skipped. A missing
            // transit time counts as 0 s.
            if (v != null && v.intValue() != u) {
                final Long secs = link.getTransitTimeSeconds();
                edges.add(new Edge(u, v.intValue(), secs == null ? 0L : secs.longValue(), walk, link));
            }
        }
    }

    /** @return the node an edge leads to in the search direction */
    private int head(final Edge e) {
        return departure ? e.to : e.from;
    }

    /**
     * @param e - edge
     * @param costSoFar - seconds of the route already searched when the edge is taken
     * @return true when the edge is open at the moment it is travelled
     */
    private boolean isOpen(final Edge e, final long costSoFar) {
        final LinkType l = e.link;
        if (l.getStartHour() == null && l.getEndHour() == null && l.getDays() == null) {
            return true;
        }
        final Calendar c = Calendar.getInstance();
        // For a departure, the window is checked when the edge is entered: 08:00 plus 600 s gives
        // 08:10. For an arrival it is checked counting back from curTime: 09:00 minus (600 + 120)
        // s gives 08:48, the moment the edge is entered going forwards.
        c.setTimeInMillis(departure ? curTime + costSoFar * 1000L : curTime - (costSoFar + e.secs) * 1000L);
        return l.isOpenAt(c);
    }

    /**
     * Fastest path by Dijkstra (fewer walks on equal time).
     *
     * @return the path from src to dst, or null
     */
    private Path shortest(final int src, final int dst, final long startCost, final int startWalks,
            final Set<Integer> bannedEdges, final boolean[] bannedNodes) {
        final int n = nodes.size();
        final long[] dist = new long[n];
        final int[] walks = new int[n];
        final int[] via = new int[n];
        Arrays.fill(dist, Long.MAX_VALUE);
        Arrays.fill(via, -1);
        dist[src] = startCost;
        walks[src] = startWalks;
        final PriorityQueue<long[]> q = new PriorityQueue<long[]>(16, new Comparator<long[]>() {
            public int compare(final long[] a, final long[] b) {
                // Entries are {seconds, walks, node}. Equal times go to fewer walks.
                return a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]);
            }
        });
        q.add(new long[] {startCost, startWalks, src});
        while (!q.isEmpty()) {
            final long[] top = q.poll();
            final int u = (int) top[2];
            // A node can be queued several times. Only the entry matching its current best seconds
            // and walks is expanded.
            if (top[0] != dist[u] || top[1] != walks[u]) {
                continue;
            }
            if (u == dst) {
                // The destination is settled, so no shorter way to it can follow.
                break;
            }
            for (final Integer ei : adj.get(u)) {
                final Edge e = edges.get(ei.intValue());
                final int v = head(e);
                // dist[u] already includes startCost, so a spur search checks opening windows at
                // the moment its root reached u.
                if (bannedNodes[v] || bannedEdges.contains(ei) || !isOpen(e, dist[u])) {
                    continue;
                }
                final long nc = dist[u] + e.secs;
                final int nw = walks[u] + (e.walk ? 1 : 0);
                // Equal time with fewer walks also counts as an improvement.
                if (nc < dist[v] || nc == dist[v] && nw < walks[v]) {
                    dist[v] = nc;
                    walks[v] = nw;
                    via[v] = ei.intValue();
                    q.add(new long[] {nc, nw, v});
                }
            }
        }
        if (dist[dst] == Long.MAX_VALUE) {
            return null;
        }
        final List<Integer> rev = new ArrayList<Integer>();
        // This walks back along via. In the search direction an edge's tail is its from node for a
        // departure and its to node for an arrival.
        for (int v = dst; v != src; v = departure ? edges.get(via[v]).from : edges.get(via[v]).to) {
            rev.add(Integer.valueOf(via[v]));
        }
        final int len = rev.size();
        final int[] pn = new int[len + 1];
        final int[] pe = new int[len];
        final long[] pc = new long[len + 1];
        pn[0] = src;
        // Costs start at startCost, so a spur's costs continue from its root's.
        pc[0] = startCost;
        int w = startWalks;
        for (int i = 0; i < len; i++) {
            pe[i] = rev.get(len - 1 - i).intValue();
            final Edge e = edges.get(pe[i]);
            pn[i + 1] = head(e);
            pc[i + 1] = pc[i] + e.secs;
            w += e.walk ? 1 : 0;
        }
        return new Path(pn, pe, pc, w);
    }

    /**
     * Yen's k shortest loopless paths, kept while they are within the limits.
     */
    private List<Path> findPaths(final int src, final int dst) {
        final List<Path> accepted = new ArrayList<Path>();
        final Path first = shortest(src, dst, 0L, 0, new HashSet<Integer>(), new boolean[nodes.size()]);
        if (first == null) {
            return accepted;
        }
        final List<Path> found = new ArrayList<Path>();
        final PriorityQueue<Path> candidates = new PriorityQueue<Path>(16, new Comparator<Path>() {
            public int compare(final Path a, final Path b) {
                return a.total() != b.total() ? Long.compare(a.total(), b.total()) : Integer.compare(a.walks, b.walks);
            }
        });
        final Set<String> seen = new HashSet<String>();
        final Set<String> keys = new HashSet<String>();
        // seen holds the edge sequences already queued, so a candidate reached from two roots is
        // queued once.
        seen.add(Arrays.toString(first.edges));
        Path cur = first;
        long bestTime = -1L;
        // The search looks at most at maxRoutes × 10 paths; for example, 3 routes allow 30.
        while (cur != null && found.size() < maxRoutes * PATHS_PER_ROUTE) {
            // Candidates come out in increasing time, so once one is over the limit all later ones
            // are too. For example, a best time of 1200 s with 20 % stops above 1440 s. bestTime
            // belongs to the first accepted path, not the first found.
            if (bestTime >= 0L && cur.total() * 100L > bestTime * (100L + maxExtraPercent)) {
                break;
            }
            found.add(cur);
            // A path over the walk limit still goes into found, so alternatives branching from it
            // are searched. It is not itself returned.
            if (cur.walks <= maxWalks) {
                // Paths with the same rides and only different walks count once.
                if (keys.add(ridesKey(cur))) {
                    accepted.add(cur);
                    if (bestTime < 0L) {
                        bestTime = cur.total();
                    }
                    if (accepted.size() >= maxRoutes) {
                        break;
                    }
                }
            }
            // the root (the first i nodes of cur) grows by one node a step: its nodes and walks
            final boolean[] bannedNodes = new boolean[nodes.size()];
            int rootWalks = 0;
            for (int i = 0; i < cur.edges.length; i++) {
                final int[] root = Arrays.copyOf(cur.edges, i);
                final Set<Integer> bannedEdges = new HashSet<Integer>();
                for (final Path p : found) {
                    // Every found path sharing this root has its next edge banned, which forces
                    // the spur to leave the root a new way.
                    if (p.edges.length > i && Arrays.equals(Arrays.copyOf(p.edges, i), root)) {
                        bannedEdges.add(Integer.valueOf(p.edges[i]));
                    }
                }
                // The spur starts with the root's seconds and walks, so opening windows and totals
                // continue from the root.
                final Path spur = shortest(cur.nodes[i], dst, cur.cost[i], rootWalks, bannedEdges, bannedNodes);
                if (spur != null) {
                    final Path total = join(cur, i, spur);
                    if (seen.add(Arrays.toString(total.edges))) {
                        candidates.add(total);
                    }
                }
                // Root nodes are banned only after their own spur search, which keeps later spurs
                // from looping back through the root.
                bannedNodes[cur.nodes[i]] = true;
                rootWalks += edges.get(cur.edges[i]).walk ? 1 : 0;
            }
            cur = candidates.poll();
        }
        return accepted;
    }

    /** @return the first i edges of root followed by spur */
    private static Path join(final Path root, final int i, final Path spur) {
        final int[] n = new int[i + spur.nodes.length];
        final int[] e = new int[i + spur.edges.length];
        // spur.nodes[0] is root.nodes[i] and spur.cost[0] is root.cost[i], so only the first i
        // entries come from the root.
        final long[] c = new long[i + spur.cost.length];
        System.arraycopy(root.nodes, 0, n, 0, i);
        System.arraycopy(spur.nodes, 0, n, i, spur.nodes.length);
        System.arraycopy(root.edges, 0, e, 0, i);
        System.arraycopy(spur.edges, 0, e, i, spur.edges.length);
        System.arraycopy(root.cost, 0, c, 0, i);
        System.arraycopy(spur.cost, 0, c, i, spur.cost.length);
        // spur.walks already counts the root's walks, because the spur search started from
        // rootWalks.
        return new Path(n, e, c, spur.walks);
    }

    /** @return the ride segments (boarding and leaving stations) of a path, which tell routes apart */
    private String ridesKey(final Path p) {
        final StringBuilder sb = new StringBuilder();
        boolean riding = false;
        for (int i = 0; i < p.edges.length; i++) {
            final Edge e = edges.get(p.edges[i]);
            // A ride run adds its boarding and leaving node indices. For example, walk, ride
            // 3→4→5, walk, ride 7→8 gives "3-5 7-8". Walks add nothing, so paths that differ only
            // in their walks share a key.
            if (!e.walk && !riding) {
                sb.append(p.nodes[i]).append('-');
            } else if (e.walk && riding) {
                sb.append(p.nodes[i]).append(' ');
            }
            riding = !e.walk;
        }
        if (riding) {
            sb.append(p.nodes[p.nodes.length - 1]);
        }
        return sb.toString();
    }

    /** @return the path as a Way chain from the start station, with the head returned */
    private Way toWay(final Path p) {
        final int len = p.edges.length;
        final int[] n = new int[len + 1];
        final Edge[] e = new Edge[len];
        for (int i = 0; i <= len; i++) {
            // Arrival paths run from the finish to the start, so nodes and edges are reversed to
            // build the chain from the start station.
            n[i] = departure ? p.nodes[i] : p.nodes[len - i];
        }
        for (int i = 0; i < len; i++) {
            e[i] = edges.get(departure ? p.edges[i] : p.edges[len - 1 - i]);
        }
        final Way head = new Way(nodes.get(n[0]), nodeLines.get(n[0]));
        Way w = head;
        for (int i = 0; i < len; i++) {
            final Way next = new Way(nodes.get(n[i + 1]), nodeLines.get(n[i + 1]));
            w.addNext(next, e[i].walk, e[i].secs);
            w = next;
        }
        return head;
    }

    /**
     * @param from - position
     * @param to - target
     * @return direction of the initial bearing from one point to the other: 1 north, 2 north-east,
     *         3 east, 4 south-east, 5 south, 6 south-west, 7 west, 8 north-west
     */
    public static int getGpsDirectionFrom1to2(final GpsPositionType from, final GpsPositionType to) {
        final double lat1 = Math.toRadians(from.getLatitude().getLatitude().doubleValue());
        final double lat2 = Math.toRadians(to.getLatitude().getLatitude().doubleValue());
        final double dLon = Math.toRadians(to.getLongitude().getLongitude().doubleValue()
                - from.getLongitude().getLongitude().doubleValue());
        final double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        // The bearing lies in −180…180. Adding 22.5 centres each 45° sector, and the double modulo
        // folds negative values. For example, −30 gives 352.5, then sector 7, so 8 (north-west);
        // 90 gives 112.5, sector 2, so 3 (east).
        return 1 + (int) Math.floor(((bearing + 22.5D) % 360D + 360D) % 360D / 45D);
    }
}
