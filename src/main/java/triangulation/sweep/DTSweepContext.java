/*
 * Keeps the working state of a sweep-line Delaunay triangulation. prepare computes two helper
 * points below the bounding box and sorts the input points by y, then x. createInitialFront builds
 * the first triangle and a three-node advancing front from those points, and the node and neighbor
 * methods then work on that front. Triangles collect in triangleList until clearWorkingState
 * passes them on, while markRegion hands triangles straight to the triangulatable. front is null
 * until createInitialFront runs, so the front methods need that call first.
 */
package triangulation.sweep;

import geometry.polygon.triangulation.Triangulatable;
import geometry.polygon.triangulation.TriangulationAlgorithm;
import geometry.polygon.triangulation.TriangulationContext;
import geometry.polygon.triangulation.TriangulationEdge;
import geometry.polygon.triangulation.TriangulationPoint;
import geometry.polygon.triangulation.delaunay.DelaunayTriangle;
import geometry.polygon.triangulation.point.Point;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

/**
 * Holds the state of a sweep-line triangulation.
 */
public class DTSweepContext extends TriangulationContext<SweepState> {
    /**
     * Fraction of each extent added around the bounds; with x spanning 0..10 and y spanning 0..20
     * the margins are 3 and 6.
     */
    private final float boundsMargin = 0.3f; // Relative margin added around the bounds of the points
    /**
     * Assigned only in createInitialFront; addNode, removeNode, findNode and linkNeighbors all
     * dereference it.
     */
    protected AdvancingFront front; // triangulation front

    /**
     * Created once per context and mutated in place rather than rebuilt per step.
     */
    protected NodeInfo nodeInfo = new NodeInfo();
    protected ScanState scanState = new ScanState();
    /**
     * Orders points by y, then x; prepare uses it to sort the input.
     */
    private PointComparator comparator = new PointComparator();

    /**
     * Set in prepare at or below the lowest input y; both become vertices of the first triangle.
     */
    private TriangulationPoint startPoint;
    private TriangulationPoint endPoint;

    /**
     * Running reset here means triangleList starts empty.
     */
    public DTSweepContext() {
        reset();
    }

    public void removeTriangle(DelaunayTriangle triangle) {
        triangleList.remove(triangle);
    }

    /**
     * Collects every triangle reachable from the given one without crossing a constrained edge
     */
    protected void markRegion(DelaunayTriangle d) {

        // A null start triangle marks nothing.
        if(d == null)
            return;

        // Breadth-first traversal
        Deque<DelaunayTriangle> q = new ArrayDeque<>();
        q.addFirst(d);

        // The seed is flagged before the loop and every neighbor is flagged before it is queued,
        // so the interior flag doubles as the visited mark and each triangle is added at most
        // once; triangles already flagged beforehand are never entered.
        d.setInterior(true);
        DelaunayTriangle t;
        while (!q.isEmpty()) {
            // Remove the next triangle at the front
            t = q.removeFirst();

            // Each dequeued triangle goes straight to the triangulatable, not to triangleList.
            triangulatable.addTriangle(t);

            for (int i = 0; i < 3; i++) {
                // Only constrained edges stop the spread; a null neighbor is skipped by the check
                // below.
                if (!t.constrainedEdges[i]) {  // Edge is not constrained
                    DelaunayTriangle nt = t.neighbors[i];
                    // Check for neighbor triangle and whether it has already been included
                    // in the region
                    if (nt != null && !nt.isInterior()) {
                        nt.setInterior(true);
                        q.addLast(nt);
                    }
                }
            }

        }
    }

    @Override
    public void reset() {
        super.reset();
        // Runs after super.reset so base state is cleared first, then the working triangle list is
        // emptied.
        triangleList.clear();
    }

    public void setStartPoint(TriangulationPoint p)	{ startPoint = p; }
    public TriangulationPoint getStartPoint()			{ return startPoint; }

    public void setEndPoint(TriangulationPoint p)		{ endPoint = p; }
    public TriangulationPoint getEndPoint()			{ return endPoint; }


    /**
     * add node in advancing front
     *
     * @param node new
     */
    public void addNode(FrontNode node) {
        front.addNode(node);
    }


    public void removeNode(FrontNode node) {
        front.removeNode(node);
    }

    /**
     * @return the front node located for the given point
     */
    public FrontNode findNode(TriangulationPoint x) {
        return front.locateNode(x);
    }

    /**
     * Needs prepare first: points.get(0) must be the lowest point after sorting, and the start and
     * end helpers must already be set.
     */
    public void createInitialFront()	{
        // Initial triangle
        DelaunayTriangle triangle = new DelaunayTriangle(points.get(0), getEndPoint(), getStartPoint());

        // The first triangle is also the first entry of the working list.
        addToList(triangle);

        FrontNode h1 = new FrontNode(triangle.points[1]);
        h1.triangle = triangle;

        FrontNode h0 = new FrontNode(triangle.points[0]);
        h0.triangle = triangle;

        // Unlike h0 and h1, h2 gets no triangle.
        FrontNode h2 = new FrontNode(triangle.points[2]);

        // h1 becomes the head and h2 the tail.
        front = new AdvancingFront(h1, h2);

        front.addNode(h0);
        // The links are set explicitly so the front reads head, h0, tail in both directions after
        // addNode.
        front.head.next = h0;
        h0.next = front.tail;
        h0.prev = front.head;

        front.tail.prev = h0;
    }


    /**
     * Assigns the triangle to the front nodes found at its edges that have no neighbor
     */
    public void linkNeighbors(DelaunayTriangle dt) {
        // For each vertex index whose neighbor slot is null, the point adjacentPoint returns for
        // that vertex is looked up in the front; a found node takes this triangle, and a miss
        // leaves the front unchanged.
        for (int i = 0; i < 3; i++) {
            // Look up a front node for every null neighbor of the given triangle
            if (dt.neighbors[i] == null) {
                FrontNode n = front.locatePoint(dt.adjacentPoint(dt.points[i]));
                if (n != null) {
                    n.triangle = dt;
                }
            }
        }
    }

    /**
     * Prepares the context for the given triangulatable
     *
     * @param tcx
     */
    @Override
    public void prepare(Triangulatable tcx) {
        // The base preparation runs first; points must then hold at least one point, since get(0)
        // seeds the bounds.
        super.prepare(tcx);

        double xmax, xmin;
        double ymax, ymin;

        // Calculate bounds
        xmin = xmax = points.get(0).getX();
        ymin = ymax = points.get(0).getY();

        // Find the maximum boundary in the 2D plane containing all the vertices in the set
        for (TriangulationPoint p : points) {
            if (p.getX() > xmax)
                xmax = p.getX();
            if (p.getX() < xmin)
                xmin = p.getX();
            if (p.getY() > ymax)
                ymax = p.getY();
            if (p.getY() < ymin)
                ymin = p.getY();
        }

        // Expanding by a margin in each dimension
        double deltaX = boundsMargin * (xmax - xmin);
        double deltaY = boundsMargin * (ymax - ymin);

        // Adding a margin
        Point p1 = new Point(xmax + deltaX, ymin - deltaY);
        Point p2 = new Point(xmin - deltaX, ymin - deltaY);

        // Points below the bounds, used as start and end of the front
        setStartPoint(p1);
        setEndPoint(p2);

        // Sort the points by y, then by x
        Collections.sort(points, comparator);
    }

    /**
     * Hands the collected triangles over and clears the list
     */
    public void clearWorkingState()	{
        // The triangles are handed over before the list is cleared, so this order must stay.
        triangulatable.addTriangles(triangleList);
        triangleList.clear();
    }

    /**
     * Every edge created through this context is a SweepEdge.
     */
    @Override
    public TriangulationEdge createEdge(TriangulationPoint p1, TriangulationPoint p2) {

        // This is a custom edge type
        return new SweepEdge(p1, p2);
    }

    @Override
    public TriangulationAlgorithm getAlgorithm() {
        return TriangulationAlgorithm.DTSweep;
    }

    /**
     * Mutable object to hold info for each traversed node.
     *
     */
    class NodeInfo {
        /**
         * Left, right and apex front nodes of the current step, plus the sweep position and a
         * flag, all overwritten in place.
         */
        FrontNode leftNode;
        FrontNode rightNode;
        FrontNode apexNode;

        public double sweepPosition;
        public boolean flagged;
    }

    /**
     * Mutable object to hold info for the current state of scan procedure.
     *
     */
    class ScanState {
        /**
         * Edge being scanned and whether the scan has finished.
         */
        SweepEdge edge;
        public boolean done;
    }
}
