/*
 * The game objects of a level: the player, what it meets, the map layers and the camera. Objects
 * live in three lists (heads[0..2], linked through nextUnit); list 0 is the one a checkpoint saves.
 * Each gameplay frame processInput reads the key slots into the player, updateAll moves every
 * object, resolves what touches the player and registers what is on screen with
 * DrawUtil.registerLayer; drawFrame then sends message 14 to paint each one through its Movement.
 *
 * Level records (entry 1 of a level archive, read by DrawUtil.parseScript): values[0] is the id
 * (above 0 to be found by scripts and saved at checkpoints), [1] and [2] the position in map pixels
 * (x is the centre, y the feet), [3] the start animation (-1: 0), [4] the flag and orientation word
 * (facing; bit 8 on a checkpoint keeps the player from being placed there), [5] the start frame,
 * then per kind:
 *   0, 4, 8, 18  hero. The last hero record of a level is the player. Animations 0 stand, 1 walk,
 *                2 jump, 3 hurt.
 *   1, 2         scenery in lists 1 and 2 (built by parseScript itself): placed and animated.
 *   3            checkpoint: touching it saves the level (DrawUtil.saveCheckpoint) and plays
 *                animation 2; a retry puts the player above the last one reached.
 *   5            goal: touching it ends the level (results screen, 19). [6] the time limit in
 *                seconds, 0 for none; running out sends 1015 to the player (game over, 22).
 *   6            hazard: touching it costs the player typeValue(6, DAMAGE) hit points; [6] and [7]
 *                are a patrol distance in x and y that it walks to and fro on a PathNode segment.
 *                The fire key in front of it, or touching it under the power-up, defeats it.
 *   7            pick-up: [6] the score it gives (0: typeValue(7, SCORE)); [7] 1 makes it count for
 *                the bonus medal; [8] n (1 to 3) makes it the level's medal n, lit among the HUD's
 *                three medal icons for 2 s and, at the goal, shown on the results and kept.
 *   33           script trigger: [6] the script the player starts by walking in (the screen fades,
 *                then the script runs with flags 7). Once per level. No sheet.
 *   16           power-up: [6] the variant, whose sheet is powerUpSlots[variant] (variant 0: slot
 *                16). Gives its score and the power-up (music 10, hazards fall at a touch).
 *   19, 25       vehicles: while the player touches one it is touchedVehicle, which changes the hero's
 *                touch buttons. Kind 19 has no sheet (slot 19 is the HUD).
 *   any other    placed on the sheet the level loader loads for it and animated.
 * Kinds no record can hold: -4 the marker a story script spawns (it fades the world back in when
 * its script has ended), -5 a prompt icon over an object (sheet 19, animation 20 + 2 * digit, the
 * next one lit), 500 the camera dummy of script channel 1, 502, 504 and 505 tile layers 0 and 1, 3
 * and 4 (through Movement.drawLayer), 506 the backdrop, 501 nothing.
 * A kind K object draws on DrawUtil.sprites[ImageSet.slotByKind[K]] (slot K, the sheet the level
 * loader loads for it), or for the kinds the loader maps through a table, the table's slot for the
 * record value it reads; typeValue holds each kind's size, speeds, hit points, damage and score.
 */
import javax.microedition.lcdui.Graphics;

public final class Geometry {
    // Columns of typeValue; prop 19 is the length of counters.
    private static final int WIDTH = 0;
    private static final int HEIGHT = 1;
    private static final int SPEED = 2;
    private static final int JUMP = 3;
    private static final int HIT_POINTS = 4;
    private static final int DAMAGE = 5;
    private static final int SCORE = 6;

    private static final int PROMPT = -5;
    // Player states kept in the action word actionWord (setState).
    private static final int DEAD = 5;
    private static final int FINISHED = 6;
    // Orientation bit of facing: faces and walks left.
    private static final int LEFT = 0x10000;
    private static final int GRAVITY = 1400;

    /**
     * One row a kind: kind, width, height, speed (px/s), jump speed (px/s), hit points, damage,
     * score, length of counters. Heroes use row 0.
     */
    private static final int[][] TYPES = {
        {0, 24, 48, 150, 520, 192, 0, 0, 8},
        {3, 30, 60, 0, 0, 0, 0, 0, 0},
        {5, 30, 60, 0, 0, 0, 0, 0, 0},
        {6, 30, 30, 60, 0, 0, 64, 50, 0},
        {7, 20, 20, 0, 0, 0, 0, 10, 0},
        {33, 60, 120, 0, 0, 0, 0, 0, 0},
        {16, 24, 24, 0, 0, 0, 0, 25, 0},
        {19, 60, 30, 0, 0, 0, 0, 0, 0},
        {25, 60, 30, 0, 0, 0, 0, 0, 0}
    };

    static Geometry player;
    /**
     * The object script channel 1 moves, kind 500.
     */
    static Geometry cameraDummy;
    /**
     * The object being updated; PathNode reads its recordValues[6] edge and its bounds.
     */
    static Geometry active;
    /**
     * The vehicle (kind 19 or 25) the player touches, or null.
     */
    static Geometry touchedVehicle;
    static Geometry[] heads;
    /**
     * What touches the player this frame.
     */
    static Geometry[] slots;
    /**
     * Top-left corner of the view in map pixels.
     */
    static int cameraX;
    static int cameraY;
    private static Geometry focus;
    private static int targetCameraX;
    private static int targetCameraY;
    /**
     * x of the HUD status icon, which drawFrame draws at (statusIconX, statusIconY).
     */
    static int statusIconX = ScreenSize.halfScreenWidth;
    /**
     * Gameplay updates since the dialog screen last opened.
     */
    static int frameCount;
    /**
     * World zoom in 8.8; scripts set it back to 1.0 and the world is always drawn at 1.0.
     */
    static int worldZoom = 256;
    static int hitEdge;
    static boolean powerUpActive;
    /**
     * Record blocks a checkpoint saves for each kind (serializeObject, restoreCheckpoint).
     */
    static int[] saveFlags;
    /**
     * Sprite slot by record value for the kinds the level loader maps through a table.
     */
    static byte[] kind29Slots, kind44Slots, powerUpSlots, kind23Slots, kind37Slots, kind38Slots, kind10Slots, kind69Slots, kind70Slots, kind74Slots;
    static int[] circlePointBuffer, linePointBuffer, blankRow;
    // Set once the visible objects are registered, cleared when drawFrame takes them.
    private static boolean registered;
    private static int[] walk = new int[3];

    int kind;
    int entityId;
    int posX;
    int posY;
    int facing;
    int animFrame;
    /**
     * Speed in 8.8 pixels a second.
     */
    int velocityX;
    int velY;
    /**
     * A hazard's place on its path, in 8.8 pixels.
     */
    int pathX;
    int pathY;
    /**
     * [0] hit points, [3] score, [7] fade target.
     */
    int[] counters;
    /**
     * Sequence state word of the animation, -86065491 when there is none.
     */
    int sequenceState = -86065491;
    /**
     * The action word (setState, setAction); the player keeps its state in the high half.
     */
    int actionWord;
    /**
     * The animation of the action; for other objects 1 once used up, defeated or reached.
     */
    int mode;
    int timer;
    int idleTime;
    /**
     * Milliseconds the player cannot be hurt again.
     */
    int hurtTimeLeft;
    int targetX;
    int targetY;
    int[] recordValues;
    int[] bounds;
    Movement movement;
    Geometry nextUnit;
    /**
     * The prompt icon over this object, or, on an icon, its owner.
     */
    Geometry target;
    int sortY;
    /**
     * [0] how many (a prompt's presses, a stack's size), [1] how many are left.
     */
    int[] extent;
    Geometry stack;
    boolean enabled = true;
    private int flags;
    private boolean dirty;
    private int layer = -1;
    private int shiftX;
    private int shiftY;
    private PathNode path;

    /**
     * Builds the object for a record of any kind but 1 and 2, or a runtime object, and puts it in
     * list 0. updateAll(list) or spawn gives it its sheet.
     */
    static Geometry create(int kind, int[] values) {
        Geometry g = new Geometry();
        g.kind = kind;
        g.entityId = values[0];
        g.posX = values[1];
        g.posY = values[2];
        g.facing = values[4];
        g.animFrame = values[5];
        g.recordValues = values;
        g.allocateArrays();
        if (kind == 0 || kind == 4 || kind == 8 || kind == 18) {
            player = g;
        } else if (kind == 500) {
            cameraDummy = g;
        }
        addToList(g, 0);
        return g;
    }

    static Geometry spawn(int kind, int x, int y) {
        Geometry g = create(kind, new int[] {0, x, y, -1, 0, 0});
        g.start();
        return g;
    }

    static void addToList(Geometry g, int list) {
        g.nextUnit = null;
        if (heads[list] == null) {
            heads[list] = g;
            return;
        }
        Geometry last = heads[list];
        while (last.nextUnit != null) {
            last = last.nextUnit;
        }
        last.nextUnit = g;
    }

    void removeFromLists() {
        for (int i = 0; i < heads.length; i++) {
            if (heads[i] == this) {
                heads[i] = nextUnit;
                return;
            }
            for (Geometry g = heads[i]; g != null; g = g.nextUnit) {
                if (g.nextUnit == this) {
                    g.nextUnit = nextUnit;
                    return;
                }
            }
        }
    }

    /**
     * Returns null when no object has the id.
     */
    static Geometry findSprite(int id) {
        for (int i = 0; i < heads.length; i++) {
            for (Geometry g = heads[i]; g != null; g = g.nextUnit) {
                if (g.entityId == id) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Empties the lists. The objects are hidden, so an entry drawFrame still holds paints nothing,
     * and player stays readable for the results screen.
     */
    static void flushLists() {
        for (int i = 0; i < heads.length; i++) {
            for (Geometry g = heads[i]; g != null; g = g.nextUnit) {
                g.addFlags(64);
            }
            heads[i] = null;
        }
        touchedVehicle = null;
        focus = null;
        active = null;
    }

    static void clearPools() {
        PathNode.clearPool();
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
    }

    /**
     * Called as drawFrame starts: the objects it is about to take are registered again next time.
     * While the iris wipe runs drawFrame takes none, so they stay registered.
     */
    static void clearRegistered() {
        if (DrawUtil.irisRadius < 0) {
            registered = false;
        }
    }

    static void resetLists() {
        heads = new Geometry[3];
        slots = new Geometry[8];
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * The scratch arrays DrawUtil's iris, pie disc and ellipse share.
     */
    static void allocateScratch() {
        circlePointBuffer = new int[ScreenSize.screenWidth + 2];
        linePointBuffer = new int[ScreenSize.screenWidth + 2];
        blankRow = new int[256];
    }

    /**
     * Blocks saved: 2 position, 128 used up. The player and checkpoints are never saved as records.
     */
    static void initSaveFlags() {
        saveFlags = new int[256];
        saveFlags[6] = 2 | 128;
        saveFlags[7] = 128;
        saveFlags[33] = 128;
        saveFlags[16] = 128;
        saveFlags[19] = 2;
        saveFlags[25] = 2;
    }

    /**
     * Variant 0 of the power-up uses slot 16 (also the HUD status icon); every other table maps its
     * variant 0 to the shared slot 9.
     */
    static void initSlotTables() {
        kind29Slots = new byte[] {9};
        kind44Slots = new byte[] {9};
        powerUpSlots = new byte[] {16};
        kind23Slots = new byte[] {9, 9};
        kind37Slots = new byte[] {9};
        kind38Slots = new byte[] {9};
        kind10Slots = new byte[] {9};
        kind69Slots = new byte[] {9};
        kind70Slots = new byte[] {9};
        kind74Slots = new byte[] {9};
    }

    /**
     * After a level's objects exist: the camera follows the player from where it stands.
     */
    static void followPlayer() {
        focus = player;
        centerCamera();
    }

    /**
     * Per-level state, before a level loads and after it is left.
     */
    static void resetLevelState() {
        powerUpActive = false;
        touchedVehicle = null;
        frameCount = 0;
        worldZoom = 256;
    }

    static int typeValue(int kind, int prop) {
        int column = prop == 19 ? 8 : prop + 1;
        if (kind == 4 || kind == 8 || kind == 18) {
            kind = 0;
        }
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i][0] == kind) {
                return TYPES[i][column];
            }
        }
        return prop == WIDTH || prop == HEIGHT ? ButtonLayout.tileWidth : 0;
    }

    void allocateArrays() {
        int n = typeValue(kind, 19);
        counters = n > 0 ? new int[n] : null;
        bounds = new int[4];
        extent = new int[] {1, 1};
    }

    /**
     * The pass after a level's records are all built: each object of the list takes its sheet,
     * start animation, size and path.
     */
    static void updateAll(int list) {
        for (Geometry g = heads[list]; g != null; g = g.nextUnit) {
            g.start();
        }
    }

    private void start() {
        int slot = sheetSlot();
        if (slot >= 0 && slot < DrawUtil.sprites.length && DrawUtil.sprites[slot] != null) {
            movement = new Movement(DrawUtil.sprites[slot], 0, 0);
            restartAnimation(recordValues[3] < 0 ? 0 : recordValues[3]);
        }
        if (counters != null && counters.length > 0) {
            counters[0] = getMaxHp();
        }
        switch (kind) {
            case 6:
                int x2 = posX + getParam(6);
                int y2 = posY + getParam(7);
                if (x2 != posX || y2 != posY) {
                    // PathNode reports the end of a leftward flat segment as a fall, so the segment
                    // always points right.
                    path = x2 < posX ? PathNode.getNode(PathNode.create(x2, y2, posX, posY, 0, false))
                            : PathNode.getNode(PathNode.create(posX, posY, x2, y2, 0, false));
                    applyAction(-2, 0, 0);
                }
                break;
            case 506:
                layer = Integer.MIN_VALUE;
                break;
            case 502:
            case 504:
                layer = Integer.MIN_VALUE + kind - 500;
                break;
            case 505:
                layer = Integer.MAX_VALUE;
                break;
        }
        updateBounds();
    }

    // The sheet the level loader loads for this object: a table's slot for the record value the
    // loader reads, else the kind's default.
    private int sheetSlot() {
        byte[] table = null;
        int k = 6;
        switch (kind) {
            case PROMPT:
                return 19;
            case 0x1d: table = kind29Slots; break;
            case 0x2c: table = kind44Slots; break;
            case 0x10: table = powerUpSlots; break;
            case 0x17: table = kind23Slots; break;
            case 0x46: table = kind70Slots; break;
            case 0x4a: table = kind74Slots; break;
            case 0x25: table = kind37Slots; k = 8; break;
            case 0x26: table = kind38Slots; k = 8; break;
            case 0x0a: table = kind10Slots; k = 10; break;
            case 0x45: table = kind69Slots; k = 7; break;
        }
        if (table != null && k < recordValues.length && recordValues[k] >= 0 && recordValues[k] < table.length) {
            return table[recordValues[k]];
        }
        return kind >= 0 && kind < ImageSet.slotByKind.length ? ImageSet.slotByKind[kind] : -1;
    }

    /**
     * The record value at index, 0 when the record has none.
     */
    int getParam(int index) {
        return index >= 0 && index < recordValues.length ? recordValues[index] : 0;
    }

    /**
     * One gameplay frame: every enabled object acts (those a script holds only animate), then what
     * touches the player, the camera, and the objects on screen are registered to be drawn.
     */
    static void updateAll() {
        int dt = DrawUtil.frameDelta;
        for (int i = 0; i < heads.length; i++) {
            Geometry next;
            for (Geometry g = heads[i]; g != null; g = next) {
                next = g.nextUnit;
                active = g;
                if (g.enabled && !g.hasFlag(1 << 23)) {
                    g.update(dt);
                }
                if (g.movement != null) {
                    g.movement.update(dt);
                }
            }
        }
        active = null;
        if (DrawUtil.medalFlashTime > 0) {
            DrawUtil.medalFlashTime -= dt;
        }
        if (player != null) {
            touchPlayer();
        }
        updateCamera();
        draw(0);
    }

    private void update(int dt) {
        switch (kind) {
            case 0:
            case 4:
            case 8:
            case 18:
                if (this == player) {
                    updatePlayer(dt);
                }
                break;
            case 5:
                // The level's time limit starts with its first frame and again after a retry,
                // which clears timer.
                if (timer == 0) {
                    timer = 1;
                    if (getParam(6) > 0) {
                        DrawUtil.countdownMs = getParam(6) * 1000;
                    }
                }
                break;
            case 6:
                if (path != null && !usedUp()) {
                    int[] opt = walk;
                    int step = toFixed(typeValue(kind, SPEED)) * dt / 1000;
                    if (path.walkPath(pathX, pathY, step, opt, (facing & LEFT) != 0) == null) {
                        facing ^= LEFT;
                    } else {
                        pathX = opt[0];
                        pathY = opt[1];
                        posX = fromFixed(pathX);
                        posY = fromFixed(pathY);
                    }
                }
                break;
            case -4:
                Script script = Script.findById(entityId);
                if (script == null || !script.isRunning()) {
                    if (DrawUtil.fadedOut) {
                        DrawUtil.fadeTimer = DrawUtil.transitionStep;
                    }
                    removeFromLists();
                }
                break;
            case PROMPT:
                if (timer > 0 && (timer -= dt) <= 0) {
                    addFlags(64);
                }
                break;
        }
        updateBounds();
    }

    private void updatePlayer(int dt) {
        int state = actionWord >> 16;
        if (state != 0) {
            velocityX = 0;
        }
        if (hurtTimeLeft > 0) {
            hurtTimeLeft -= dt;
        }
        velY += toFixed(GRAVITY) * dt / 1000;
        if (velY > toFixed(600)) {
            velY = toFixed(600);
        }
        int dx = (int) ((long) velocityX * dt / 1000) >> 8;
        int dy = (int) ((long) velY * dt / 1000) >> 8;
        int half = typeValue(kind, WIDTH) >> 1;
        int height = typeValue(kind, HEIGHT);
        if (dx != 0) {
            int x = posX + dx;
            int edge = dx > 0 ? x + half - 1 : x - half;
            if (solid(edge, edge, posY - height, posY - 1)) {
                int column = tile(edge, ButtonLayout.tileWidth);
                x = dx > 0 ? column * ButtonLayout.tileWidth - half : (column + 1) * ButtonLayout.tileWidth + half;
            }
            posX = x;
        }
        if (dy != 0) {
            int y = posY + dy;
            int edge = dy > 0 ? y - 1 : y - height;
            // A move of more than a tile in one frame (a fall reaches 40 px at 15 frames a second)
            // stops at the first solid row it passes, not in the floor beneath it.
            int step = dy > 0 ? 1 : -1;
            for (int row = tile(dy > 0 ? posY : posY - height - 1, ButtonLayout.tileHeight); row != tile(edge, ButtonLayout.tileHeight); row += step) {
                if (solid(posX - half, posX + half - 1, row * ButtonLayout.tileHeight, row * ButtonLayout.tileHeight)) {
                    edge = row * ButtonLayout.tileHeight;
                    break;
                }
            }
            if (solid(posX - half, posX + half - 1, edge, edge)) {
                int row = tile(edge, ButtonLayout.tileHeight);
                y = dy > 0 ? row * ButtonLayout.tileHeight : (row + 1) * ButtonLayout.tileHeight + height;
                velY = 0;
            }
            posY = y;
        }
        if (state == DEAD || hurtTimeLeft > 0) {
            showAnimation(3);
        } else if (!onFloor()) {
            showAnimation(2);
        } else {
            showAnimation(velocityX != 0 ? 1 : 0);
        }
    }

    private static int tile(int pixel, int size) {
        return pixel < 0 ? -1 : pixel / size;
    }

    // True when a tile in the pixel box is not empty; outside the map DrawUtil.tileAt answers 20,
    // so the map's edges are walls.
    private static boolean solid(int left, int right, int top, int bottom) {
        for (int ty = tile(top, ButtonLayout.tileHeight); ty <= tile(bottom, ButtonLayout.tileHeight); ty++) {
            for (int tx = tile(left, ButtonLayout.tileWidth); tx <= tile(right, ButtonLayout.tileWidth); tx++) {
                if (DrawUtil.tileAt(tx, ty) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean onFloor() {
        int half = typeValue(kind, WIDTH) >> 1;
        return solid(posX - half, posX + half - 1, posY, posY);
    }

    /**
     * The keys drive the player: 4 and 6 (or left and right) walk, 2, 1, 3 and 0 (or up) jump,
     * straight or to a side, 5 (fire) defeats a hazard in front. A player a script holds, one that
     * is disabled, dead or done takes no keys.
     */
    static void processInput() {
        Geometry p = player;
        if (p == null || !p.enabled || p.hasFlag(1 << 23) || p.actionWord >> 16 != 0) {
            return;
        }
        int speed = toFixed(typeValue(p.kind, SPEED));
        if (DrawUtil.isKeyDown(3) || DrawUtil.isKeyDown(10) || DrawUtil.isKeyDown(7) || DrawUtil.isKeyDown(13)) {
            p.velocityX = -speed;
            p.facing |= LEFT;
        } else if (DrawUtil.isKeyDown(4) || DrawUtil.isKeyDown(12) || DrawUtil.isKeyDown(9) || DrawUtil.isKeyDown(15)) {
            p.velocityX = speed;
            p.facing &= ~LEFT;
        } else {
            p.velocityX = 0;
        }
        if ((DrawUtil.isKeyJustPressed(1) || DrawUtil.isKeyJustPressed(8) || DrawUtil.isKeyJustPressed(7) || DrawUtil.isKeyJustPressed(9) || DrawUtil.isKeyJustPressed(6)) && p.onFloor()) {
            p.velY = -toFixed(typeValue(p.kind, JUMP));
        }
        if (DrawUtil.isKeyJustPressed(5) || DrawUtil.isKeyJustPressed(11)) {
            int reach = typeValue(p.kind, WIDTH);
            int[] box = {p.bounds[0] - ((p.facing & LEFT) != 0 ? reach : 0), p.bounds[1], p.bounds[2] + ((p.facing & LEFT) != 0 ? 0 : reach), p.bounds[3]};
            for (Geometry g = heads[0]; g != null; g = g.nextUnit) {
                if (g.kind == 6 && !g.usedUp() && DrawUtil.rectOverlaps(box, g.bounds)) {
                    g.useUp(p);
                }
            }
        }
    }

    // Collects in slots what overlaps the player and lets each act on it.
    private static void touchPlayer() {
        int n = 0;
        for (int i = 0; i < heads.length; i++) {
            for (Geometry g = heads[i]; g != null && n < slots.length; g = g.nextUnit) {
                if (g != player && g.kind >= 0 && g.kind < 500 && !g.usedUp() && !g.hasFlag(64) && DrawUtil.rectOverlaps(player.bounds, g.bounds)) {
                    slots[n++] = g;
                }
            }
        }
        Geometry unit = null;
        for (int i = 0; i < n; i++) {
            Geometry g = slots[i];
            slots[i] = null;
            if (player.actionWord >> 16 != 0) {
                continue;
            }
            switch (g.kind) {
                case 3:
                    if (g.mode == 0) {
                        g.mode = 1;
                        g.restartAnimation(2);
                        DrawUtil.saveCheckpoint(g);
                    }
                    break;
                case 5:
                    player.setState(FINISHED);
                    // The medals taken on this run are the results' to show, and the level's to keep.
                    DrawUtil.specialMedals = DrawUtil.flashMask;
                    DrawUtil.medalBits[(DrawUtil.level << 1) + DrawUtil.difficulty] |= DrawUtil.flashMask;
                    DrawUtil.queueState(19);
                    break;
                case 6:
                    if (powerUpActive) {
                        g.useUp(player);
                    } else {
                        player.hurt(typeValue(6, DAMAGE));
                    }
                    break;
                case 16:
                    powerUpActive = true;
                    DrawUtil.playEffect(10, true);
                    // fall through
                case 7:
                    if (g.kind == 7 && g.getParam(7) == 1) {
                        DrawUtil.bonusGoalMet = true;
                    }
                    if (g.kind == 7 && g.getParam(8) > 0) {
                        DrawUtil.flashMask |= 1 << g.getParam(8) - 1;
                        DrawUtil.flashMedals();
                    }
                    g.useUp(player);
                    break;
                case 33:
                    g.useUp(player);
                    DrawUtil.pendingDialog = g.getParam(6);
                    DrawUtil.fadingOut = true;
                    break;
                case 19:
                case 25:
                    unit = g;
                    break;
            }
        }
        if (unit != touchedVehicle) {
            touchedVehicle = unit;
            DrawUtil.updateVehicleKind();
        }
    }

    // Defeated, collected or fired: it gives its score and stays out of play unless a retry goes
    // back to a checkpoint saved before.
    private void useUp(Geometry by) {
        mode = 1;
        int score = kind == 7 && getParam(6) > 0 ? getParam(6) : typeValue(kind, SCORE);
        by.counters[3] += score;
    }

    private void hurt(int damage) {
        if (hasFlag(67108864) || hurtTimeLeft > 0) {
            return;
        }
        counters[0] -= damage;
        hurtTimeLeft = 1500;
        velY = -toFixed(typeValue(kind, JUMP)) >> 1;
        if (counters[0] <= 0) {
            counters[0] = 0;
            die();
        }
    }

    private void die() {
        setState(DEAD);
        DrawUtil.queueState(22);
    }

    /**
     * Registers the objects of lists from..2 that are on screen, at most the 12 DrawUtil holds,
     * once between two drawFrame calls.
     */
    static void draw(int from) {
        if (registered || heads == null) {
            return;
        }
        registered = true;
        int n = 0;
        for (int i = from; i < heads.length; i++) {
            for (Geometry g = heads[i]; g != null && n < 12; g = g.nextUnit) {
                boolean map = g.kind == 502 || g.kind == 504 || g.kind == 505 || g.kind == 506;
                if (map || g.movement != null && !g.usedUp() && !g.hasFlag(64)
                        && g.bounds[2] >= cameraX && g.bounds[0] <= cameraX + ScreenSize.screenWidth
                        && g.bounds[3] >= cameraY && g.bounds[1] <= cameraY + ScreenSize.screenHeight) {
                    g.sortY = g.layer != -1 ? g.layer : g.posY;
                    DrawUtil.registerLayer(g);
                    n++;
                }
            }
        }
    }

    private void paint() {
        Graphics g = DrawUtil.screenGraphics;
        switch (kind) {
            case 506:
                g.setColor(0);
                DrawUtil.fillRect(g, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                return;
            case 502:
                Movement.drawLayer(g, 0, cameraX, cameraY);
                Movement.drawLayer(g, 1, cameraX, cameraY);
                return;
            case 504:
                Movement.drawLayer(g, 3, cameraX, cameraY);
                return;
            case 505:
                Movement.drawLayer(g, 4, cameraX, cameraY);
                return;
        }
        if (movement != null && !usedUp()) {
            movement.x = posX - cameraX + shiftX;
            movement.y = posY - cameraY + shiftY;
            movement.draw();
            if (kind == PROMPT && extent[1] > 1) {
                DrawUtil.sprites[80].drawString(g, "" + extent[1], movement.x, bounds[1] - cameraY, 33);
            }
        }
    }

    static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        focus = null;
    }

    /**
     * Puts the view on the followed object at once.
     */
    static void centerCamera() {
        followFocus();
        cameraX = targetCameraX;
        cameraY = targetCameraY;
        clampCamera();
    }

    /**
     * Moves the view a quarter of the way to the followed object or to where moveCamera sent it.
     */
    static void updateCamera() {
        followFocus();
        cameraX += Math.abs(targetCameraX - cameraX) < 4 ? targetCameraX - cameraX : (targetCameraX - cameraX) / 4;
        cameraY += Math.abs(targetCameraY - cameraY) < 4 ? targetCameraY - cameraY : (targetCameraY - cameraY) / 4;
        clampCamera();
    }

    private static void followFocus() {
        if (focus != null) {
            targetCameraX = focus.posX - ScreenSize.halfScreenWidth;
            targetCameraY = focus.centerY() - ScreenSize.halfScreenHeight;
        }
    }

    // The view stays inside the map.
    private static void clampCamera() {
        cameraX = Math.max(0, Math.min(cameraX, DrawUtil.pixelWidth - ScreenSize.screenWidth));
        cameraY = Math.max(0, Math.min(cameraY, DrawUtil.pixelHeight - ScreenSize.screenHeight));
    }

    /**
     * Puts the view's top-left corner at (x, y) now and stops following.
     */
    static void focusOn(int x, int y) {
        focus = null;
        targetCameraX = x;
        targetCameraY = y;
        cameraX = x;
        cameraY = y;
        clampCamera();
    }

    /**
     * Sends the view's top-left corner to (x, y), at once when instant is set.
     */
    static void moveCamera(int x, int y, boolean instant) {
        focus = null;
        targetCameraX = x;
        targetCameraY = y;
        if (instant) {
            cameraX = x;
            cameraY = y;
            clampCamera();
        }
    }

    static void setFocus(Geometry g) {
        focus = g;
    }

    static boolean checkFocus(Geometry g) {
        return focus == g;
    }

    /**
     * True when a digit key in the mask (bit d for digit d) went down this frame, or is down when
     * held is set.
     */
    static boolean digitKeyPressed(int mask, boolean held) {
        for (int d = 0; d <= 9; d++) {
            if ((mask & 1 << d) != 0 && (held ? DrawUtil.isKeyDown(6 + d) : DrawUtil.isKeyJustPressed(6 + d))) {
                return true;
            }
        }
        return false;
    }

    static int toFixed(int value) {
        return value << 8;
    }

    static int fromFixed(int value) {
        return value >> 8;
    }

    /**
     * Length of (dx, dy) in the units of its arguments.
     */
    static int distance(int dx, int dy) {
        long square = (long) dx * dx + (long) dy * dy;
        int shift = 0;
        while (square > Integer.MAX_VALUE) {
            square >>= 2;
            shift++;
        }
        return DrawUtil.fixedSqrt((int) square) << shift;
    }

    /**
     * Angle of (dx, dy) in DrawUtil's angle steps, 0 along +x and a quarter along +y. DrawUtil's
     * fixedSin folds its table as a cosine (even, negative from a quarter to three quarters), so
     * fixedSin(a) is the cosine and fixedSin(a - quarterSteps) the sine.
     */
    static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a = 0;
        while (a < DrawUtil.quarterSteps && (long) DrawUtil.fixedSin(a - DrawUtil.quarterSteps) * ax < (long) DrawUtil.fixedSin(a) * ay) {
            a++;
        }
        if (dx < 0) {
            a = (DrawUtil.angleSteps >> 1) - a;
        }
        if (dy < 0) {
            a = DrawUtil.angleSteps - a;
        }
        return a & DrawUtil.angleSteps - 1;
    }

    static int[] vectorFromAngle(int length, int angle) {
        return new int[] {length * DrawUtil.fixedSin(angle) >> 8, length * DrawUtil.fixedSin(angle - DrawUtil.quarterSteps) >> 8};
    }

    /**
     * Whether the segment meets the box [left, top, right, bottom]; the hit nearest (x1, y1) is
     * left in DrawUtil.hitX and hitY.
     */
    static boolean intersectsBox(int x1, int y1, int x2, int y2, int[] box) {
        if (x1 >= box[0] && x1 <= box[2] && y1 >= box[1] && y1 <= box[3]) {
            DrawUtil.hitX = x1;
            DrawUtil.hitY = y1;
            return true;
        }
        int[] edges = {box[0], box[1], box[2], box[1], box[2], box[1], box[2], box[3], box[2], box[3], box[0], box[3], box[0], box[3], box[0], box[1]};
        int best = Integer.MAX_VALUE;
        int hitX = 0;
        int hitY = 0;
        for (int i = 0; i < 16; i += 4) {
            int result = DrawUtil.segmentIntersect(x1, y1, x2, y2, edges[i], edges[i + 1], edges[i + 2], edges[i + 3]);
            if (result == -1) {
                // On the edge's line: the nearest point of the box.
                DrawUtil.hitX = Math.max(box[0], Math.min(x1, box[2]));
                DrawUtil.hitY = Math.max(box[1], Math.min(y1, box[3]));
            }
            if (result != 0 && distance(DrawUtil.hitX - x1, DrawUtil.hitY - y1) < best) {
                best = distance(DrawUtil.hitX - x1, DrawUtil.hitY - y1);
                hitX = DrawUtil.hitX;
                hitY = DrawUtil.hitY;
            }
        }
        DrawUtil.hitX = hitX;
        DrawUtil.hitY = hitY;
        return best != Integer.MAX_VALUE;
    }

    /**
     * Only an object a script drives walks on past a waypoint.
     */
    static boolean canPassWaypoints() {
        return active != null && active.hasFlag(1 << 23);
    }

    static void fillAlphaRect(int x, int y, int w, int h, int argb) {
        DrawUtil.fillTable(argb);
        DrawUtil.fillClippedRect(DrawUtil.screenGraphics, x, y, w, h);
    }

    /**
     * 1 plays animation a from its start; 20 asks whether the script can let the object go as it
     * is (1), which the player is not; 1015 (time out, or the cheat) ends the player's life.
     */
    int query(int msg, int a, int b, int c, Geometry sender) {
        switch (msg) {
            case 1:
                restartAnimation(a);
                break;
            case 20:
                return this == player ? 0 : 1;
            case 1015:
                if (this == player && actionWord >> 16 == 0) {
                    die();
                }
                break;
        }
        return 0;
    }

    /**
     * 14 paints; -2 after a restore puts the object back in play (the player with full hit
     * points); -3 after a restore keeps it used up.
     */
    void applyAction(int msg, int a, int b) {
        switch (msg) {
            case 14:
                paint();
                break;
            case -2:
                if (this == player) {
                    setState(0);
                    hurtTimeLeft = 0;
                    counters[0] = getMaxHp();
                }
                pathX = toFixed(posX);
                pathY = toFixed(posY);
                break;
            case -3:
                mode = 1;
                break;
        }
    }

    boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    void addFlags(int bits) {
        flags |= bits;
    }

    void removeFlags(int bits) {
        flags &= ~bits;
    }

    /**
     * Tests the record's flag word, facing.
     */
    boolean isExtFlagSet(int bit) {
        return (facing & bit) != 0;
    }

    /**
     * Used up; a restore marks such an object with flag 1048576.
     */
    boolean isUsedUp() {
        return usedUp();
    }

    // Defeated, collected or fired (mode 1 on a kind other than a checkpoint, whose mode 1 means
    // reached): out of play and not drawn.
    private boolean usedUp() {
        return this != player && kind != 3 && mode == 1 || hasFlag(1048576);
    }

    /**
     * False once a script has moved the object to where it holds it.
     */
    boolean isClean() {
        return !dirty;
    }

    void clearDirty() {
        dirty = false;
    }

    /**
     * The hero runs left or right: the touch jump button then sends '1' or '3'.
     */
    boolean isMovingLeft() {
        return velocityX < 0;
    }

    boolean isMovingRight() {
        return velocityX > 0;
    }

    int centerX() {
        return bounds[0] + bounds[2] >> 1;
    }

    int centerY() {
        return bounds[1] + bounds[3] >> 1;
    }

    int getHp() {
        return counters == null ? 0 : counters[0];
    }

    int getMaxHp() {
        return typeValue(kind, HIT_POINTS);
    }

    int getHeight() {
        return bounds[3] - bounds[1];
    }

    int getSize() {
        return extent[0];
    }

    void setSize(int size) {
        extent[0] = size;
    }

    void setPos(int x, int y) {
        posX = x;
        posY = y;
        updateBounds();
    }

    void setPosX(int x) {
        posX = x;
    }

    void setPosY(int y) {
        posY = y;
    }

    /**
     * Puts the object at (x, y) and holds it there; (-1, -1) lets it go.
     */
    void setTargetPos(int x, int y) {
        targetX = x;
        targetY = y;
        if (x != -1 || y != -1) {
            dirty = true;
            setPos(x, y);
        }
    }

    /**
     * Sets the action word and its animation.
     */
    void setAction(int action, int animation) {
        actionWord = action;
        mode = animation;
    }

    void setState(int state) {
        actionWord = state << 16;
    }

    void setOffset(int dx, int dy) {
        shiftX = dx;
        shiftY = dy;
    }

    /**
     * Turns the object to face the angle's side.
     */
    void setAngle(int angle) {
        int a = angle & DrawUtil.angleSteps - 1;
        if (a > DrawUtil.quarterSteps && a < DrawUtil.angleSteps - DrawUtil.quarterSteps) {
            facing |= LEFT;
        } else {
            facing &= ~LEFT;
        }
    }

    /**
     * Draw order: -1 by the feet, else this value.
     */
    void setLayer(int value) {
        layer = value;
    }

    void setId(int id) {
        entityId = id;
    }

    void setEnabled(boolean on) {
        enabled = on;
    }

    void playSound(int id) {
        DrawUtil.queueSound(id);
    }

    int getAnimation() {
        return movement == null ? -1 : movement.animIndex;
    }

    /**
     * Shows animation n, going on from the current frame when it already plays.
     */
    void showAnimation(int n) {
        if (movement != null && movement.animIndex != n) {
            movement.setAnimation(n, -1);
        }
    }

    void restartAnimation(int n) {
        if (movement != null) {
            movement.setAnimation(n, -1);
        }
    }

    void setSequence(int n, int high, int low) {
        sequenceState = high | low & 65535;
        showAnimation(n);
    }

    void resetMotion() {
        velocityX = 0;
        velY = 0;
        pathX = 0;
        pathY = 0;
    }

    void resetStates() {
        actionWord = 0;
        mode = 0;
        resetMotion();
    }

    /**
     * Kind 0 comes back in the air and lands on its own.
     */
    void stopFalling() {
        velY = 0;
    }

    void snapToFloor() {
        updateBounds();
        while (!onFloor() && posY < DrawUtil.pixelHeight) {
            posY++;
        }
    }

    /**
     * Sets bounds from the position and the kind's size.
     */
    void updateBounds() {
        int half = typeValue(kind, WIDTH) >> 1;
        bounds[0] = posX - half;
        bounds[1] = posY - typeValue(kind, HEIGHT);
        bounds[2] = posX + half;
        bounds[3] = posY;
    }

    Geometry getChild() {
        return target;
    }

    /**
     * The prompt over this object becomes child; a former one leaves the lists.
     */
    void setChild(Geometry child) {
        if (target != null && target != child) {
            target.removeFromLists();
        }
        target = child;
    }

    /**
     * A prompt icon for the digit over this object, shown for duration ms (-1: until released).
     */
    Geometry spawnChild(int digit, int duration) {
        Geometry icon = spawn(PROMPT, posX, bounds[1] - (ButtonLayout.tileHeight << 1));
        icon.target = this;
        icon.timer = duration;
        icon.restartAnimation(20 + (digit << 1));
        return icon;
    }

    Geometry getOrSpawn(int digit, int duration) {
        if (target == null) {
            return spawnChild(digit, duration);
        }
        target.timer = duration;
        target.removeFlags(64);
        target.restartAnimation(20 + (digit << 1));
        return target;
    }

    /**
     * Removes the prompt icons this object spawned other than its child.
     */
    void clearChildren() {
        Geometry next;
        for (Geometry g = heads[0]; g != null; g = next) {
            next = g.nextUnit;
            if (g.kind == PROMPT && g.target == this && g != target) {
                g.removeFromLists();
            }
        }
    }

    /**
     * The prompt stays until it is released.
     */
    void stop() {
        timer = -1;
    }

    void release() {
        setChild(null);
    }
}
