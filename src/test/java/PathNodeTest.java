/*
 * Checks PathNode's search methods on short chains that each test builds. pool resets shared
 * static state (the square root table, the node pool, DrawUtil.anyEdge and the active Geometry)
 * and lays a head node, and node appends each new node after the last one. The searches start at
 * the head but skip it, and report their hit point through DrawUtil.hitX and hitY and the edge
 * through Geometry.hitEdge, which the tests read right after each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** PathNode's hit tests: a probe segment or a box against the path nodes after a head node. */
public class PathNodeTest {
    private PathNode head;
    private PathNode last;

    @Before
    public void pool() throws Exception {
        Reach.set(DrawUtil.class, "sqrtTable", Reach.roots());
        PathNode.clearPool();
        DrawUtil.anyEdge = false;
        Geometry.active = new Geometry();
        // Seven values, so that index 6, which the edge test sets, exists.
        Geometry.active.recordValues = new int[7];
        // The head crosses every probe first, but a search only looks at the nodes after it.
        head = last = node(0, 10, 200, 10, 0);
    }

    private PathNode node(int x1, int y1, int x2, int y2, int flags) {
        PathNode n = PathNode.getNode(PathNode.create(x1, y1, x2, y2, flags, false));
        if (last != null) {
            // Chain order is creation order, the head first.
            last.setNext(n);
        }
        return last = n;
    }

    @Test
    public void aProbeFindsTheHitNearestItsStartAndLeavesThatPoint() throws Exception {
        PathNode high = node(0, 50, 200, 50, 0);
        PathNode low = node(0, 100, 200, 100, 0);
        node(300, 0, 400, 300, 0);
        // Worked: the probe at x=100 from y 0 to 300 crosses high at y 50 and low at y 100, but
        // never the node from x 300 to 400.
        assertSame(high, head.findHit(100, 0, 100, 300, false));
        assertEquals(100, DrawUtil.hitX);
        assertEquals("the nearer hit's point, though the farther one was tested last", 50, DrawUtil.hitY);

        Geometry feet = new Geometry();
        feet.posX = 120;
        feet.posY = 80;
        assertSame(high, head.findNearest(feet, 40, 40));
        assertSame(low, head.findNearest(feet, 10, 40));
        assertNull(head.findNearest(feet, 10, 10));

        // along lies on x=100 from y 200 to 400, on the probe's own line.
        PathNode along = node(100, 200, 100, 400, 0);
        assertSame("a node on the probe's line is hit at the probe's start", along,
                head.findHit(100, 0, 100, 300, false));
        assertEquals(0, DrawUtil.hitY);
    }

    @Test
    public void onlyTheActiveObjectsEdgeCountsUnlessAnyEdgeIsSet() throws Exception {
        PathNode edge0 = node(0, 50, 200, 50, 0);
        PathNode edge1 = node(0, 100, 200, 100, 1024);
        node(0, 150, 200, 150, 0);
        PathNode edge2 = node(0, 200, 200, 200, 1024);
        Geometry.active.recordValues[6] = 1;
        // With true, only nodes flagged 1024 count and recordValues[6] picks one: 1 gives edge1, 2
        // gives edge2, and hitEdge reports which.
        assertSame(edge1, head.findHit(100, 0, 100, 300, true));
        assertEquals(1, Geometry.hitEdge);
        Geometry.active.recordValues[6] = 2;
        assertSame(edge2, head.findHit(100, 0, 100, 300, true));
        assertEquals(2, Geometry.hitEdge);
        assertSame(edge0, head.findHit(100, 0, 100, 300, false));
        DrawUtil.anyEdge = true;
        assertSame(edge0, head.findHit(100, 0, 100, 300, true));
    }

    @Test
    public void aBoxFindsTheNodeWhoseHitIsNearestItsCentre() throws Exception {
        node(105, 0, 105, 200, 0);
        PathNode through = node(0, 50, 200, 50, 0);
        node(0, 100, 200, 100, 0);
        int[] box = {90, 40, 110, 60};
        // The box's centre is (100, 50); through's hit comes back as (90, 50), on the box's left
        // side.
        assertSame(through, head.findHitBox(box));
        assertEquals(90, DrawUtil.hitX);
        assertEquals(50, DrawUtil.hitY);
        assertNull(head.findHitBox(new int[] {300, 300, 310, 310}));
    }
}
