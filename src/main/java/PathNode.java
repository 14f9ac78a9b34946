/*
 * Line segments live in one static pool of 512 slots, which create fills in order and clearPool
 * empties. setNext chains them into a doubly linked path. findHit and findHitBox scan the nodes
 * after the one they are called on for the nearest segment crossing a probe. They leave the
 * winning point in DrawUtil.hitX/hitY and an edge count in Geometry.hitEdge. walkPath moves a
 * fixed-point position a given distance along the chain, either way. It writes the new position
 * and an event code into opt.
 */
import javax.microedition.lcdui.Graphics;

public final class PathNode
{
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    /**
     * Low 8 bits pick the debug colour in draw, 0x10000 marks terminal nodes, 1024 marks edge
     * boundaries counted while scanning, 16 marks waypoints and 4096 triggers the extra stop
     * events in walkPath.
     */
    private int flags;
    private PathNode next;
    private PathNode prev;
    private static int count = 0;
    /**
     * Shared by every path; count is the next free slot, so a 513th create without clearPool
     * throws ArrayIndexOutOfBoundsException.
     */
    private static PathNode[] pool = new PathNode[512];

    private void addFlags(int val)
    {
        flags |= val;
    }

    /**
     * True when any one of the given bits is set, not only when all are.
     */
    public final boolean hasFlag(int bits)
    {
        if((flags & bits) != 0)
        {
            return true;
        }
        return false;
    }

    public final boolean isTerminal()
    {
        return hasFlag(0x10000);
    }

    private PathNode()
    {
    }

    public static void clearPool()
    {
        for(int i = 0; i < pool.length; i++)
        {
            pool[i] = null;
        }
        count = 0;
    }

    /**
     * Makes a zero-length terminal node at the origin.
     */
    public static int createNode(int extraFlags)
    {
        return create(0, 0, 0, 0, extraFlags, true);
    }

    /**
     * Slots are handed out in call order, and the returned index equals idx, for use with getNode.
     */
    public static int create(int x1, int y1, int x2, int y2, int extraFlags, boolean terminal)
    {
        int idx = count++;
        PathNode node = new PathNode();
        pool[idx] = node;
        node.x1 = x1;
        node.x2 = x2;
        node.y1 = y1;
        node.y2 = y2;
        node.addFlags(extraFlags);
        if(terminal)
        {
            node.addFlags(0x10000);
        }
        return count - 1;
    }

    /**
     * Returns null for slots emptied by clearPool or not yet created.
     */
    public static PathNode getNode(int idx)
    {
        return pool[idx];
    }

    /**
     * Also sets the reverse link, so node must not be null.
     */
    public final void setNext(PathNode node)
    {
        next = node;
        node.prev = this;
    }

    public final PathNode getNext()
    {
        return next;
    }

    public final void draw(Graphics g, int cameraX, int cameraY, int index)
    {
        // The low byte becomes a colour: each bit, from the lowest, sets bits 3i and 3i+1 when 1,
        // or bit 23-3i when 0. The loop ends at the highest set bit. For 5 (binary 101) this gives
        // 0x3 | 0x100000 | 0xC0 = 0x1000C3, and 0 gives black.
        int colorBits = (short)(flags & 0xffff) & 0xff;
        int color = 0;
        int bitIndex = 0;
        while(colorBits != 0)
        {
            if((colorBits & 1) == 0)
            {
                color |= 1 << 23 - bitIndex * 3;
            } else
            {
                color |= 1 << bitIndex * 3 + 1 | 1 << bitIndex * 3;
            }
            colorBits = colorBits >> 1;
            bitIndex++;
        }

        g.setColor(color);
        DrawUtil.drawLine(g, x1 - cameraX, y1 - cameraY, x2 - cameraX, y2 - cameraY);
        DrawUtil.drawRect(g, x2 - cameraX, y2 - cameraY, 2, 2);
        int angle = getAngle();
        // A 20-unit arrow from the start point along getAngle, tipped with a small triangle and
        // labelled with index.
        g.setColor(0xffff00ff);
        int arrow[] = Geometry.vectorFromAngle(20, angle);
        DrawUtil.drawLine(g, x1 - cameraX, y1 - cameraY, x1 + arrow[0] - cameraX, y1 + arrow[1] - cameraY);
        int x3 = x1 + arrow[0] - cameraX;
        int y3 = y1 + arrow[1] - cameraY;
        DrawUtil.fillTriangle(g, x3, y3, x3 + 4, y3, x3, y3 - 4);
        g.drawString((new StringBuffer()).append(index).append("").toString(), x3, y3, 0);
    }

    /**
     * Probes a vertical segment through the geometry's position, from above units up to below
     * units down, over all edges.
     */
    public final PathNode findNearest(Geometry g, int above, int below)
    {
        return findHit(g.posX, g.posY - above, g.posX, g.posY + below, false);
    }

    /**
     * Tests every node after this one against the segment from (x1, y1) to (x2, y2) and keeps the
     * closest hit. Every node flagged 1024 advances the edge counter, and when activeEdgeOnly is
     * true only nodes on the active edge count unless DrawUtil.anyEdge is set. Returns null when
     * nothing is hit.
     */
    public final PathNode findHit(int x1, int y1, int x2, int y2, boolean activeEdgeOnly)
    {
        PathNode node = next;
        PathNode best = null;
        int dist = 0x7fffffff;
        int hitx = 0;
        int hity = 0;
        int edgecnt = 0;
        while(node != null) 
        {
            if(node.hasFlag(1024))
            {
                edgecnt++;
            }
            if((!activeEdgeOnly || DrawUtil.anyEdge || Geometry.active.recordValues[6] == edgecnt))
            {
                int result = DrawUtil.segmentIntersect(node.x1, node.y1, node.x2, node.y2, x1, y1, x2, y2);
                boolean hit;
                // A result of -1 counts as a hit at the probe's start point.
                if(result == -1)
                {
                    DrawUtil.hitX = x1;
                    DrawUtil.hitY = y1;
                    hit = true;
                } else
                {
                    hit = result == 1;
                }
                if(hit)
                {
                    int curdist = Geometry.distance(DrawUtil.hitX - x2, DrawUtil.hitY - y1); // distance from the hit point

                    // Strict comparison keeps the earliest node on equal distances.
                    if(curdist < dist)
                    {
                        dist = curdist;
                        best = node;
                        hitx = DrawUtil.hitX;
                        hity = DrawUtil.hitY;
                        Geometry.hitEdge = edgecnt;
                    }
                }

            }
            node = node.next;
        }
        // DrawUtil.hitX and DrawUtil.hitY are overwritten by each test, so the closest hit is
        // restored before returning.
        if(best != null)
        {
            DrawUtil.hitX = hitx;
            DrawUtil.hitY = hity;
            return best;
        } else
        {
            return null;
        }
    }

    public final PathNode findHitBox(int box[])
    {
        PathNode best = null;
        int dist = 0x7fffffff;
        int hitx = 0;
        int hity = 0;
        for(PathNode node = next; node != null; node = node.next)
        { 
            if(Geometry.intersectsBox(node.x1, node.y1, node.x2, node.y2, box))
            {
                // distance from the hit point to the centre of the box
                int curdist = Geometry.distance(DrawUtil.hitX - (box[0] + box[2] >> 1), DrawUtil.hitY - (box[1] + box[3] >> 1));
                // Operator precedence makes each centre coordinate (low + high) >> 1; ties keep
                // the earliest node.
                if(curdist < dist)
                {
                    dist = curdist;
                    best = node;
                    hitx = DrawUtil.hitX;
                    hity = DrawUtil.hitY;
                    Geometry.hitEdge = 0;
                }
            }
        }

        if(best != null)
        {
            DrawUtil.hitX = hitx;
            DrawUtil.hitY = hity;
            return best;
        } else
        {
            return null;
        }
    }

    /**
     * x1/y1 and l are fixed-point; opt needs at least 3 slots and receives x, y and an event code.
     * back walks prev links from x2/y2 towards x1/y1.
     */
    public final PathNode walkPath(int x1, int y1, int l, int opt[], boolean back)
    {        
        PathNode node = this;
        int x = 0;
        int y = 0;

        do
        {
            int x2 = node.x1;
            int y2 = node.y1;
            int x3 = node.x2;
            int y3 = node.y2;
            if(back)
            {
                x2 = node.x2;
                y2 = node.y2;
                x3 = node.x1;
                y3 = node.y1;
            }
            
            int dx = x3 - x2;
            int dy = y3 - y2;
            int length = Geometry.distance(dx, dy); // Length of the current segment
            int remain = Geometry.fromFixed(Geometry.distance(Geometry.toFixed(x3) - x1, Geometry.toFixed(y3) - y1)); // Leftover distance, if any
                            // The distance between me and end node
            int travelled = Geometry.fromFixed(Geometry.distance(Geometry.toFixed(x2) - x1, Geometry.toFixed(y2) - y1)); // Proceeded distance, if any
                            // The distance between me and start node

            int scaledDx = (int)((long)l * dx + 128L >> 8);
            int scaledDy = (int)((long)l * dy + 128L >> 8);
            // (x, y) is the step of length l along the segment, rounded half up. With l = 512, dx
            // = 30 and length 50: scaledDx = (15360 + 128) >> 8 = 60, and x = ((60 << 9) / 50 + 1)
            // >> 1 = 307.
            x = (int)(((long)scaledDx << 8 << 1) / length + 1L) >> 1;
            y = (int)(((long)scaledDy << 8 << 1) / length + 1L) >> 1;
            int step = Geometry.distance(x, y);

            // Stop once the step ends on the current segment
            if((l == 0 || l < Geometry.toFixed(remain)) && (step == 0 || step < Geometry.toFixed(remain)) && (l == 0 || step == 0 || travelled < length)) { break; }

            // A single terminal node in the way is stepped over.
            PathNode nextNode = back ? node.prev : node.next;
            if(nextNode != null && nextNode.hasFlag(0x10000))
            {
                nextNode = back ? nextNode.prev : nextNode.next;
            }

            // End of the path
            if(nextNode == null)
            {
                opt[0] = x1 + x;
                opt[1] = y1 + y;
                // Running off a horizontal, non-rightward last segment reports event 6 and drops y
                // by the active bounds' height; any other path end reports 1.
                if(!node.isRightward() && node.y1 == node.y2)
                {
                    opt[2] = 6;
                    opt[1] += Geometry.toFixed(Geometry.active.bounds[3] - Geometry.active.bounds[1]);
                } else
                {
                    opt[2] = 1;
                }
                return null;
            }

            int nx1 = nextNode.x1;
            int ny1 = nextNode.y1;
            int nx2 = nextNode.x2;
            int ny2 = nextNode.y2;

            if(back)
            {
                nx1 = nextNode.x2;
                ny1 = nextNode.y2;
                nx2 = nextNode.x1;
                ny2 = nextNode.y1;
            }

            l -= Geometry.toFixed(remain); // Subtract units left on line from units left to proceed

            int dx1 = nx2 - nx1;
            int dy1 = ny2 - ny1;
            int nextLength = Geometry.distance(dx1, dy1);

            // The new start point is the next segment's start, shifted along it by the same
            // scaling applied to l % 8.
            int restDx = (int)((long)(l % 8) * dx1 + 128L >> 8);
            int restDy = (int)((long)(l % 8) * dy1 + 128L >> 8);

            int x1plus = (int)(((long)restDx << 8 << 1) / nextLength + 1L) >> 1;
            int y1plus = (int)(((long)restDy << 8 << 1) / nextLength + 1L) >> 1;

            x1 = Geometry.toFixed(nx1) + x1plus;
            y1 = Geometry.toFixed(ny1) + y1plus;

            // Stop at the end of this segment when the next node is a waypoint
            if(nextNode.hasFlag(16) && !Geometry.canPassWaypoints())
            {
                // The position is clamped to the current segment's end point in fixed-point, and
                // that node is returned.
                opt[0] = Geometry.toFixed(back ? node.x1 : node.x2);
                opt[1] = Geometry.toFixed(back ? node.y1 : node.y2);
                opt[2] = 2;
                return node;
            }

            node = nextNode;
        } while(true);

        // Events: 3 forward or 4 backward on an edge-marked node, otherwise 0, unless the 4096
        // checks below override them.
        opt[0] = x1 + x;
        opt[1] = y1 + y;
        opt[2] = 0; // no special event
        if(node.hasFlag(1024))
        {
            if(back)
            {
                opt[2] = 4;
            } else
            {
                opt[2] = 3;
            }
        }

        // On a 4096 node, an impassable waypoint gives 7, and a non-waypoint where the step
        // rounded to zero gives 5.
        if(node.hasFlag(4096))
        {
            if(node.hasFlag(16))
            {
                if(!Geometry.canPassWaypoints())
                {
                    opt[2] = 7;
                    return node;
                }
            } else
            if(x == 0 && y == 0)
            {
                opt[2] = 5;
                return node;
            }
        }

        return node;
    }

    public final int getSegmentAngle()
    {
        return segmentAngle();
    }

    public final int segmentAngle()
    {
        return Geometry.angleOf(x2 - x1, y2 - y1);
    }

    public final int getAngle()
    {
        int angle = segmentAngle();
        // Rotates by a quarter turn, wrapping once, so a segment angle below quarterSteps gives
        // angle - quarterSteps + angleSteps.
        angle -= DrawUtil.quarterSteps;
        if(angle < 0)
        {
            angle += DrawUtil.angleSteps;
        }
        return angle;
    }

    public final boolean isRightward()
    {
        // Vertical and leftward segments both count as not rightward.
        return x2 > x1;
    }

}
