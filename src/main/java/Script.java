/**
 * Loads a table of scripts from a byte array into a static linked list, then steps the running
 * ones on each call to updateAll. Each script has channels, and each channel's code is a run of
 * blocks tagged with a frame number. A channel of type 1 drives Geometry.cameraDummy, one of type
 * 2 drives a sprite found by id, and other types drive nothing. Each step runs the ops of every
 * channel's current block. Movement ops glide toward their target over several frames, while the
 * other ops fire only on the block's own frame, which is also when the channel moves to its next
 * block. When every channel has run past its code the script finishes, restores the sprites it
 * took over, and may execute a chained script chosen through the shared 20-slot trigger table,
 * which waits for a digit key press or for a timeout. The expected order is loadScripts, then
 * startScript, then repeated updateAll; resetAll rewinds every script.
 */
public final class Script implements OpcodeSizeTable {
    /**
     * Head of the singly linked list of loaded scripts, kept in file order; every lookup and
     * update walks it from here.
     */
    private static Script head = null;
    /**
     * Recomputed on each updateAll call: true if any running script carries flag bit 0.
     */
    private static boolean anyActive = false;
    
    private Script next = null;
    private short id;
    /**
     * Step counter for the whole script, shared by all its channels and compared with each block's
     * frame number; resetState sets it back to 0.
     */
    private int frame = 0;
    /**
     * Per channel, the offset into code[ch] of the block being run; startPcs keeps the first
     * block's offset so resetState can rewind.
     */
    private int[] pcs = null;
    private int[] startPcs = null;
    /**
     * One array per channel, copied from the channel's type byte onward, so code[0] is the channel
     * type and code[2..3] hold the sprite id for type 2.
     */
    private byte[][] code;
    /**
     * Bits 0 to 3 come from startScript; bit 16 means running and bit 17 means finished.
     */
    private int flags;
    /**
     * Bit ch is set while channel ch has taken over its sprite, so restoreSprite undoes that only
     * once.
     */
    private int heldChannels;
    
    /**
     * Id of the script to execute when this one finishes, or -1 for none; set from a fired
     * trigger's chain id.
     */
    private int pendingScript = -1;
    /**
     * Set in updateAll by key 19 and cleared at the end of the same call, so it lasts for a single
     * update.
     */
    public static boolean fastForward = false;
    /**
     * Set by hasWaitOp when script 70 is running on level 8.
     */
    static boolean sawScript70 = false;
    /**
     * While 0 or more, stepScript shows a button prompt on the player's child instead of running
     * code; a matching key press or the script finishing sets it back to -1.
     */
    public static int pendingCommand = -1;
    /** Objects are sent action 14 in DrawUtil.drawFrame only while this is true; nothing clears it. */
    public static boolean enabled = true;
    
    /**
     * Indexed by channel number, so channels must stay below 32; they hold the position a type 2
     * channel last moved its sprite to, or -1 for none.
     */
    private static int[] savedX = new int[32];
    private static int[] savedY = new int[32];
    private static Geometry[] savedSprites = new Geometry[32];
    
    /**
     * Animation of the prompt child captured on the first prompt step, or -1 when no prompt is
     * showing.
     */
    private static int promptAnimation = -1;
    
    /**
     * One row per trigger: 0 chain script id (-1 means the slot is free), 1 type, 2 digit, 3
     * timeout, 4 placement, 5 presses left, 6 y offset, 7 creation time, 8 owning script id.
     */
    public static int[][] triggers = new int[20][9];
    private static int[] startPresses = new int[20];
    /**
     * Id of the script that created a trigger with timeout -1; while this is above 0,
     * deactivateTriggers returns at once.
     */
    private static int pendingEntry = -1;

    private void setFlag(int bit) {
        flags |= bit;
    }

    private boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    /**
     * A script counts as running from execute until every one of its channels has run past its
     * code.
     */
    public final boolean isRunning() {
        return hasFlag(0x10000);
    }

    /**
     * Linear walk that returns the first script with a matching id, or null; startScript and the
     * chaining code use the result without a null check, so ids must name loaded scripts.
     */
    public static Script findById(int id) {
        for (Script s = head; s != null; s = s.next) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * Bit 1 marks a script that updateAll is allowed to fast-forward.
     */
    public static boolean anySkippableRunning() {
        for (Script s = head; s != null; s = s.next) {
            if (s.hasFlag(1 << 16) && s.hasFlag(1 << 1))
                return true;
        }
        return false;
    }
    
    /**
     * Returns true once a running script with id 61 or 62 is met. The walk stops there, so a
     * running script 70 that comes later in the list does not set sawScript70.
     */
    public static boolean hasWaitOp() {
        for (Script s = head; s != null; s = s.next) {
            if (s.hasFlag(1 << 16)) {
                if ((s.id == 70) & (DrawUtil.level == 8)) {
                    sawScript70 = true;
                }
                if (s.id == 61 || s.id == 62) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any running script has an id outside the seven listed, which this check ignores.
     */
    public static boolean anyBusy() {
        for (Script s = head; s != null; s = s.next) {
            if (s.hasFlag(1 << 16)) {
                if (s.id == 1084 || s.id == 219 || s.id == 186 || s.id == 94 || s.id == 130 || s.id == 225 || s.id == 223)
                    continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing the saved positions and the zoom happens on every call, even when the script does
     * not start.
     */
    private void execute() {
        clearSavedState();
        if (Geometry.worldZoom != 256) {
            Geometry.worldZoom = 256;
        }
        // A finished script stays finished until resetState clears its flags, either through bit 3
        // or through resetAll, so calling execute again does nothing.
        if (hasFlag(0x10000)) {
            // already running
        } else if (hasFlag(0x20000)) {
            // already finished
        } else {
            // Bit 2 spawns a marker geometry tagged with this script's id.
            if (hasFlag(1 << 2)) {
                Geometry marker = Geometry.spawn(-4, 0, 0);
                marker.setAction(0xC, 0x28);
                marker.setId(id);
            }
            // A pending reset is ended first; otherwise a fast-forwardable script calls
            // setPending(5, -2, false), and the script calls setPending(-1, -2, false) when it
            // finishes.
            if (DrawUtil.resetPending) {
                DrawUtil.endWait();
            } else if (hasFlag(1 << 1)) {
                DrawUtil.setPending(5, -2, false);
            }
            setFlag(1 << 16);
        }
    }

    /**
     * Only the low four bits of startFlags are ORed in, and nothing here clears them, so flags
     * from earlier calls remain. A missing id throws before execute is reached.
     */
    public static void startScript(int id, int startFlags) {
        Script script;
        (script = Script.findById(id)).flags |= startFlags & 15;
        script.execute();
    }

    /**
     * Rewinds every loaded script and frees all trigger slots; saved positions and pendingCommand
     * are left untouched.
     */
    public static void resetAll() {
        for (Script s = head; s != null; s = s.next) {
            s.resetState();
        }
        clearTriggers();
    }
    
    /**
     * Rewinds each channel to its first block and frame to 0, so execute can start the script
     * again.
     */
    private void resetState() {
        frame = 0;
        for (int n = code.length, i = 0; i < n; i++) {
            // flags and heldChannels are cleared inside the loop, so a script with zero channels
            // keeps its flags.
            pcs[i] = startPcs[i];
            flags = 0;
            heldChannels = 0;
        }
        pendingScript = -1;
    }

    /**
     * Reads a little-endian signed 16-bit value: bytes 0x34, 0x12 give 0x1234, and bytes 0xFF,
     * 0xFF give -1.
     */
    private static short readShort(byte[] code, int pos) {
        return (short) ((code[pos] & 255) + ((code[(pos + 1)] & 255) << 8));
    }

    /**
     * Returns the number of operand bytes that follow an opcode byte, not counting the opcode
     * itself. The reader and loadScripts rely on it to skip ops, so it must agree with what each
     * op really holds. Opcodes are passed as signed bytes, so any value of 128 or more arrives
     * negative and falls to the default size 0.
     */
    private static int opcodeSize(int opcode) {
        int size = 0;
        // Opcodes from 100 up take their size from OpcodeSizeTable, indexed by opcode minus 100.
        if (opcode >= 100) {
            size = OpcodeSizeTable.sizes[opcode - 100];
            return size;
        }
        switch (opcode)
        {
            case 11:
            case 12:
            case 21:
            case 31:
            case 41:
                // There is no break, so these fall into the next case and get 2 + 2 = 4 bytes.
                size += 2;
            case 22:
            case 25:
                size += 2;
                break;
            case 42:
            case 32:
                size++;
                break;
            case 23:
            case 24:
            case 43:
            case 44:
                size += 4;
                break;
            case 34:
            case 35:
            case 36:
                // The shift binds after the addition: 34 gives 2 + 2 = 4, 35 gives 2 + 4 = 6, and
                // 36 gives 2 + 6 = 8.
                size = size + 2 + ((opcode - 34) % 3 + 1 << 1);
                break;
            case 37:
            case 38:
            case 39:
                // Here 37 gives (0 + 1) << 1 = 2, 38 gives 4, and 39 gives 6.
                size += ((opcode - 34) % 3 + 1 << 1);
                break;
            case 99:
                size += 8;
                // fallthrough
            default:
                break;
        }
        return size;
    }

    /**
     * Layout: a count byte, then for each script an id short, a channel count byte and two skipped
     * bytes, then the channels. The count is one signed byte, so it is read as at most 127.
     */
    public static void loadScripts(byte[] data) {
        // Any list from an earlier load is dropped.
        head = null;
        int[] pos = new int[] {0};
        short count = data[pos[0]++];
        for (int i = 0; i < count; i++) {
            Script script = new Script();
            if (head == null) {
                head = script;
            } else {
                // Appending at the tail keeps the scripts in file order, and findById returns the
                // first match in that order.
                Script last = head;
                while (last.next != null) {
                    last = last.next;
                }
                last.next = script;
            }
            script.id = Script.readShort(data, pos[0]);
            pos[0] += 2;
            byte channelCount = data[pos[0]++];
            script.code = new byte[channelCount][];
            script.startPcs = new int[channelCount];
            script.pcs = new int[channelCount];
            script.frame = 0;
            // Two bytes of the script header are not used.
            pos[0] += 2;
            for (int ch = 0; ch < channelCount; ch++) {
                // The channel copy starts at its type byte, so stepScript can read the type and
                // sprite id straight from code[ch].
                int start = pos[0];
                byte channelType = data[pos[0]++];
                // The byte after the type is skipped.
                pos[0]++;
                switch (channelType) {
                    case 2:
                    case 3:
                        // Types 2 and 3 carry a 16-bit sprite id at code[2..3]; stepScript and
                        // readPlayerTarget read it only for type 2.
                        pos[0] += 2;
                }
                short blockCount = Script.readShort(data, pos[0]);
                pos[0] += 2;
                int codeStart = pos[0];
                // The blocks are walked only to find the channel's length. Each block is a frame
                // short, an op count byte, and ops sized by opcodeSize.
                for (int b = 0; b < blockCount; b++) {
                    pos[0] += 2;
                    byte opCount = data[pos[0]++];
                    for (int o = 0; o < opCount; o++) {
                        byte opcode = data[pos[0]++];
                        pos[0] += Script.opcodeSize(opcode);
                    }
                }
                int length = pos[0] - start;
                script.code[ch] = new byte[length];
                System.arraycopy(data, start, script.code[ch], 0, length);
                // The first pc points just past the channel header: 6 for a type 2 or 3 channel (1
                // + 1 + 2 + 2), and 4 for any other type.
                int offset = codeStart - start;
                script.startPcs[ch] = offset;
                script.pcs[ch] = offset;
            }
        }
        // Triggers from before the load are freed.
        clearTriggers();
    }

    /**
     * Steps every running script once and returns whether any running script has bit 0.
     * Fast-forward can start only when no wait timer is counting down and no reset is pending.
     */
    public static boolean updateAll() {
        anyActive = false;
        Script script = head;
        if (DrawUtil.waitTimer <= 0 && !DrawUtil.resetPending && DrawUtil.isKeyJustPressed(19)) {
            fastForward = true;
        }
        while (script != null) {
            if (script.hasFlag(1 << 16)) {
                // A skippable script under fastForward queues sound 28, then loops on stepScript
                // until it finishes or a wait timer starts.
                if (fastForward && script.hasFlag(1 << 1)) {
                    // run to completion
                    DrawUtil.queueSound(28);
                    // Under fastForward a script with bit 1 is stepped until it no longer runs (bit
                    // 16), all within one call, unless a wait holds the scripts.
                    while (script.hasFlag(1 << 16) && DrawUtil.waitTimer <= 0) {
                        script.stepScript();
                    }
                } else {
                    // A running script without bit 1 switches fastForward off, so scripts after it
                    // in the list are stepped normally in this same call.
                    fastForward = false;
                    script.stepScript();
                    DrawUtil.ranScript = true;
                }
                // This is checked after stepping, so a script that finished during this call still
                // counts, unless bit 3 reset its flags.
                if (script.hasFlag(1 << 0)) {
                    anyActive = true;
                }
            }
            script = script.next;
        }
        if (fastForward) {
            fastForward = false;
        }
        return anyActive;
    }

    /**
     * Forgets the saved positions of all 32 channels, clears the target position of each sprite
     * that was remembered, and removes bit 23 from the camera dummy.
     */
    public static void clearSavedState() {
        for (int i = 0; i < 32; i++) {
            savedX[i] = -1;
            savedY[i] = -1;
            if (savedSprites[i] != null) {
                savedSprites[i].setTargetPos(-1, -1);
            }
            savedSprites[i] = null;
        }
        Geometry.cameraDummy.removeFlags(1 << 23);
    }

    /**
     * Either runs the button prompt or, when no prompt is active, runs one frame of every channel
     * and then checks this script's triggers. The prompt is skipped only while fast-forwarding
     * with a skippable script running. Neither the prompt step nor a waiting step advances frame.
     */
    private void stepScript() {
        if (pendingCommand >= 0 && (!anySkippableRunning() || !fastForward)) {
            Geometry prompt = Geometry.player.getChild();
            // promptAnimation remembers the child's animation from the first pending frame so
            // showAnimation can toggle between it and it+1 without drifting.
            if (promptAnimation == -1) {
                promptAnimation = prompt.getAnimation();
            }
            // Showing promptAnimation + 1 while the touch button is held and promptAnimation
            // otherwise gives a pressed look.
            if (DrawUtil.touchController != null && DrawUtil.touchController.isButtonPressed(pendingCommand)) {
                prompt.showAnimation(promptAnimation + 1);
            } else {
                prompt.showAnimation(promptAnimation);
            }
            // Command c is answered by key 6 + c; command 5 also accepts key 5. Answering releases
            // the player's child.
            if (DrawUtil.isKeyJustPressed(6 + pendingCommand) || (pendingCommand == 5 && DrawUtil.isKeyJustPressed(5))) {
                pendingCommand = -1;
                Geometry.player.release();
                promptAnimation = -1;
            }
        } else {
            promptAnimation = -1;
            
            // A running wait timer stalls the whole script for this step.
            if (DrawUtil.waitTimer > 0) {
                return;
            }

            // A pending reset becomes a wait of waitTime, but this step still runs.
            if (DrawUtil.resetPending) {
                DrawUtil.waitTimer = DrawUtil.waitTime;
                DrawUtil.resetPending = false;
            }
            int n = this.code.length;
            // This stays true only if no channel still has a block to run. A type 2 channel whose
            // sprite is missing is skipped, so for this step it does not keep the script alive.
            boolean finished = true;
            Geometry sprite = null;
            byte channelType;
            for (int ch = 0; ch < n; ch++) {
                byte[] code = this.code[ch];
                
                 sprite = null;
                
                // Other channel types run with a null sprite, so ops 22, 23, 24, 43, 44, 106 and
                // 115 need a channel of type 1 or 2 with a sprite present.
                switch (channelType = code[0]) {
                    case 1:
                        sprite = Geometry.cameraDummy;
                        break;
                    case 2:
                        int spriteId = (code[2] & 255) + ((code[3] & 255) << 8);
                        sprite = Geometry.findSprite(spriteId);
                        if (sprite == null)
                            continue;
                }
                
                // Running past the end of the code marks the channel as done. Type 2 channels get
                // their sprite restored once, guarded by heldChannels.
                if (pcs[ch] >= code.length) {
                    if (channelType == 2) {
                        restoreSprite(ch, sprite);
                    }
                    continue;
                }
                
                finished = false;
                // Taking over a sprite enables it, sets flag bit 23 on it and records the channel
                // in heldChannels; restoreSprite undoes all three.
                if (sprite != null) {
                    sprite.setEnabled(true);
                    sprite.addFlags(1 << 23);
                    heldChannels |= (1 << ch);
                }
                int pc = pcs[ch];
                short frameNum = Script.readShort(code, pc);
                // Only an exact frame match fires the one-shot ops and moves the channel on, so
                // block frame numbers must rise from block to block; a block whose number is
                // already behind frame is never left.
                boolean frameMatch = frame == frameNum;
                pc += 2;
                int opCount = code[pc];
                pc += 1;
                
                for (int o = 0; o < opCount; o++) {
                    
                    byte opcode = code[pc++];
                    int p = pc;
                    switch (opcode) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                            short targetX = 0;
                            short targetY = 0;
                            short duration = -1;
                            short argX = Script.readShort(code, p);
                            p += 2;
                            short argY = Script.readShort(code, p);
                            // Movement runs on every step up to and including the block's frame.
                            // Each step covers 1 / (1 + frameNum - frame) of the remaining
                            // distance, so the last step has divisor 1 and lands exactly on the
                            // target. Example: x goes from 0 to 100 with frameNum 4, giving 0 +
                            // 100/5 = 20, then 20 + 80/4 = 40, then 60, 80, and finally 100.
                            if (frame <= frameNum) {
                                targetX = argX;
                                targetY = argY;
                                duration = frameNum;
                            }
                            if (duration >= 0 && sprite != null) {
                                int newX;
                                int newY;
                                // A type 1 channel starts from Geometry.cameraX and cameraY, and
                                // its break leaves the whole opcode case, so no position is saved
                                // for it.
                                if (channelType == 1) {
                                    newX = Geometry.cameraX + (targetX - Geometry.cameraX) / (1 + duration - frame);
                                    newY = Geometry.cameraY + (targetY - Geometry.cameraY) / (1 + duration - frame);
                                    sprite.setPos(newX, newY);
                                    Geometry.focusOn(sprite.posX, sprite.posY);
                                    break;
                                }
                                // If something else moved the sprite away from its saved spot on
                                // both axes, it is put back there before this step; a change on
                                // one axis alone is kept.
                                if ((savedX[ch] != -1 || savedY[ch] != -1) && sprite.posX != savedX[ch] && sprite.posY != savedY[ch])
                                {
                                    sprite.setPos(savedX[ch], savedY[ch]);
                                }
                                newX = sprite.posX + (targetX - sprite.posX) / (1 + duration - frame);
                                newY = sprite.posY + (targetY - sprite.posY) / (1 + duration - frame);
                                sprite.setPos(newX, newY);

                                // Remembering the position and the sprite lets clearSavedState
                                // reset the target of that sprite later.
                                savedX[ch] = sprite.posX;
                                savedY[ch] = sprite.posY;
                                savedSprites[ch] = sprite;
                                sprite.setTargetPos(savedX[ch], savedY[ch]);
                                if (channelType == 1)
                                    Geometry.focusOn(sprite.posX, sprite.posY);
                            }
                            break;
                            
                        case 22:
                            if (frameMatch) {
                                sprite.setAngle(Script.readShort(code, p));
                            }
                            break;
                        case 23:
                        case 43:
                            if (frameMatch) {
                                int flagsValue = (code[p] & 255) + ((code[p + 1] & 255) << 8) + ((code[p + 2] & 255) << 16) + ((code[p + 3] & 255) << 24);

                                // For opcode 23 the flag bit 0x800000 also brings bit 1024; opcode
                                // 43 applies the value exactly as given.
                                if (opcode == 23 && (flagsValue & 0x800000) == 0x800000) {
                                    flagsValue |= 1024;
                                }
                                sprite.addFlags(flagsValue);
                            }
                            break;
                        case 24:
                        case 44:
                            if (frameMatch) {
                                int flagsValue = (code[p] & 255) + ((code[p + 1] & 255) << 8) + ((code[p + 2] & 255) << 16) + ((code[p + 3] & 255) << 24);

                                // Opcode 24 widens the removal in the same way as opcode 23;
                                // opcode 44 removes exactly the given bits.
                                if (opcode == 24 && (flagsValue & 0x800000) == 0x800000) {
                                    flagsValue |= 1024;
                                }
                                sprite.removeFlags(flagsValue);
                            }
                            break;
                        case 102:
                            // A command of 7 or less sets that switch on when value is 1 and off
                            // otherwise; a larger command is queued as a sound of that number.
                            // Fast-forward skips both.
                            if (frameMatch && !fastForward) {
                                short command = Script.readShort(code, p);
                                p += 2;
                                short value = Script.readShort(code, p);
                                if (command <= 7) {
                                    DrawUtil.setSwitch(command, value == 1);
                                } else {
                                    DrawUtil.queueSound(command);
                                }
                            }
                            break;
                        case 103:
                            if (frameMatch) {
                                short phase = Script.readShort(code, p);
                                // Phase 0 resets the phase to 0; any other value moves to the next
                                // phase.
                                if (phase == 0) {
                                    DrawUtil.setPhase(0);
                                } else {
                                    DrawUtil.nextPhase();
                                }
                            }
                            break;
                        case 104:
                            if (frameMatch) {
                                short x = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short y = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                if (!fastForward) {
                                    // The fifth operand byte selects the moveCamera mode: 0 passes
                                    // true, and any other value passes false.
                                    Geometry.moveCamera(x, y, (code[p] & 255) == 0);
                                }
                            }
                            break;
                        case 105:
                            if (frameMatch) {
                                // The first two operand bytes are skipped; the dialog lines loaded
                                // are for level + 1.
                                p += 2;
                                short x = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short y = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                if (!fastForward && DrawUtil.loadDialogLines(0, 1 + DrawUtil.level, x, y)) {
                                    DrawUtil.queueState(21);
                                }
                            }
                            
                            break;
                        case 106:
                            if (frameMatch) {
                                short action = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short index = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short x = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short y = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));

                                // The channel's own sprite queries itself with the four operands.
                                sprite.query(action, index, x, y, sprite);
                            }
                            break;
                        case 107:
                            if (frameMatch) {
                                short chainId = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short type = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                int digit = (code[p] & 255) + ((code[p + 1] & 255) << 8) + ((code[p + 2] & 255) << 16) + ((code[p + 3] & 255) << 24);
                                p += 4;
                                short timeout = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                int placement = (code[p] & 255) + ((code[p + 1] & 255) << 8) + ((code[p + 2] & 255) << 16) + ((code[p + 3] & 255) << 24);
                                p += 4;
                                int presses = (code[p] & 255) + ((code[p + 1] & 255) << 8) + ((code[p + 2] & 255) << 16) + ((code[p + 3] & 255) << 24);
                                p += 4;
                                int offsetY = (code[p] & 255) + ((code[p + 1] & 255) << 8) + ((code[p + 2] & 255) << 16) + ((code[p + 3] & 255) << 24);
                                
                                // find free trigger slot
                                int slot = 0;
                                // The first slot with column 0 set to -1 is used; if all 20 are
                                // taken, the trigger is dropped, but findPromptDigit still runs.
                                while (slot < 20) {
                                    if (Script.triggers[slot][0] == -1) {
                                        triggers[slot][0] = chainId;
                                        triggers[slot][1] = type;
                                        triggers[slot][2] = digit;
                                        
                                        // A digit of 11 is replaced by randomRange(0, 9). Then a
                                        // 0, whether given or drawn, is replaced by randomRange(1,
                                        // 9).
                                        if (1 << triggers[slot][2] == 2048) {
                                            triggers[slot][2] = DrawUtil.randomRange(0, 9);
                                        }
                                        if (triggers[slot][2] == 0) {
                                            triggers[slot][2] = DrawUtil.randomRange(1, 9);
                                        }
                                        
                                        triggers[slot][3] = timeout;
                                        triggers[slot][4] = placement;
                                        triggers[slot][5] = presses;
                                        // Column 5 is capped at LevelConfig.maxTriggerPresses, and
                                        // startPresses keeps that capped starting value.
                                        if (triggers[slot][5] > LevelConfig.maxTriggerPresses) {
                                            triggers[slot][5] = LevelConfig.maxTriggerPresses;
                                        }
                                        triggers[slot][6] = offsetY;
                                        // Column 7 is the creation time; a trigger's first update
                                        // is found by comparing it with stateTime.
                                        triggers[slot][7] = DrawUtil.stateTime;
                                        triggers[slot][8] = id;
                                        
                                        // Timeout -1 marks the trigger as pending entry, which
                                        // blocks deactivateTriggers until the entry is cleared.
                                        if (timeout == -1) {
                                            pendingEntry = id;
                                        }
                                        startPresses[slot] = triggers[slot][5];
                                        break;
                                    }
                                    ++slot;
                                }
                                DrawUtil.findPromptDigit();
                            }
                            break;
                        case 112:
                            if (frameMatch) {
                                short spriteId = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short action = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short index = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short x = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                p += 2;
                                short y = (short) ((code[p] & 255) + ((code[p + 1] & 255) << 8));
                                Geometry target = null;
                                // A sprite id of 0 or less, or one that is not found, makes the
                                // player the target; the channel's own sprite, which may be null,
                                // is passed as the last argument.
                                if (spriteId > 0) {
                                    target = Geometry.findSprite(spriteId);
                                }
                                if (target == null) {
                                    target = Geometry.player;
                                }
                                if (target != null) {
                                    target.query(action, index, x, y, sprite);
                                }
                            }
                            break;
                        case 115:
                            // This op has no frame check, so it sets the offset again on every
                            // step while its block is current.
                            short offsetX = Script.readShort(code, p);
                            p += 2;
                            sprite.setOffset(offsetX, Script.readShort(code, p));
                            break;
                    }
                    // The pc always moves by opcodeSize, however many bytes the case read, so an
                    // opcode that no case handles is still skipped correctly.
                    pc += Script.opcodeSize(opcode);
                }
                // Without a match the pc stays put and the same block runs again on the next step.
                if (frameMatch) {
                    pcs[ch] = pc;
                }
            }
            
            frame ++;
            
            // On finish, deactivateTriggers(id, true) frees this script's triggers and may turn a
            // type 2 trigger's chain id into pendingScript, unless pendingEntry blocks it.
            if (finished) {
                // all channels reached EOF
                setFlag(1 << 17);
                flags &= ~(1 << 16);
                deactivateTriggers(id, true);
                
                for (int ch = 0; ch < code.length; ch++) {
                    byte[] code = this.code[ch];
                    switch(code[0]) {
                        case 1:
                            Geometry.cameraDummy.removeFlags(1 << 23);
                            break;
                            
                        case 2:
                            int spriteId = (code[2] & 255) + ((code[3] & 255) << 8);
                            sprite = Geometry.findSprite(spriteId);
                            restoreSprite(ch, sprite);
                            break;
                    }
                }
                
                pendingCommand = -1;
                
                // The chained script inherits bit 2 and is executed at once, but only when not
                // fast-forwarding; in either case the chain is then forgotten.
                if (pendingScript >= 0 && !fastForward) {
                    Script other = Script.findById(pendingScript);
                    if (hasFlag(1 << 2)) {
                        other.setFlag(1 << 2);
                    }
                    
                    other.execute();
                    pendingScript = -1;
                }
                Geometry.setFocus(Geometry.player);
                if (hasFlag(1 << 1)) {
                    DrawUtil.setPending(-1, -2, false);
                }
                // Bit 3 then rewinds the script, its flags and chain included, so it can run again.
                if (hasFlag(1 << 3))
                    resetState();
            }
                
            // Checks this script's triggers. The first one that fires ends the scan, and slot then
            // still points at it.
            boolean stopped = false;
            
            int slot = 0;
            while (slot < 20) {
                boolean fired = false;
                
                if (Script.triggers[slot][8] == id && Script.triggers[slot][0] != -1) {
                    boolean inWindow = false;
                    int timeout = triggers[slot][3];
                    // Timeout -1 means the trigger never expires: inWindow is true while the
                    // trigger is still within its time window, or always for -1.
                    boolean endless = timeout == -1;
                    // Example: a trigger made at stateTime 100 with timeout 30 is in its window up
                    // to stateTime 129.
                    inWindow = DrawUtil.stateTime - triggers[slot][7] < timeout;
                    inWindow |= endless;
                    int placement = triggers[slot][4];
                    int trigType = triggers[slot][1];
                    // Types 0 and 3 wait for a digit key, and type 3 needs several presses. Type 2
                    // fires when its window closes. Any other type never fires here.
                    switch (trigType) {
                        case 0:
                        case 3:
                            Geometry character = Geometry.player;
                                
                            if (inWindow) {
                                
                                // A trigger is created earlier in this same stepScript call, so
                                // its first check sees column 7 equal to stateTime.
                                if (triggers[slot][7] == DrawUtil.stateTime) {
                                    /* first update */
                                    int duration = triggers[slot][3];

                                    // Placements 0, 3 and 4 show an icon for the digit as the
                                    // player's child; a stack of icons is spawned when more than
                                    // one press is needed.
                                    if (placement == 0 || placement == 3 || placement == 4) {
                                        Geometry icon;
                                        if (startPresses[slot] > 1) {
                                            icon = character.spawnChild(triggers[slot][2], -1);
                                        } else {
                                            icon = character.getOrSpawn(triggers[slot][2], duration);
                                        }
                                        character.setChild(icon);
                                        // extent[1] starts at the press count and counts down as
                                        // presses arrive, while extent[0] keeps the starting
                                        // value.
                                        icon.extent[0] = (icon.extent[1] = startPresses[slot]);
                                        if (3 == placement) {
                                            // Placement 3 offsets the icon from the player by
                                            // columns 5 and 6.
                                            character.getChild().setPos(character.posX + triggers[slot][5], character.posY + triggers[slot][6]);
                                        }
                                        // The popup opens where the icon stands on screen; below it stays there while the
                                        // camera moves, and TouchController puts the digit's touch button on the same spot.
                                        TouchController.iconPopUpX = icon.posX - Geometry.cameraX;
                                        TouchController.iconPopUpY = icon.posY - Geometry.cameraY;
                                    } else {
                                        character.setChild(null);
                                    }
                                } else {
                                    /* subsequent update */
                                    if (hasFlag(1 << 0) && character.getChild() != null) {
                                        // With bit 0 set, the child is stopped before
                                        // clearChildren runs.
                                        character.getChild().stop();
                                    }
                                    character.clearChildren();
                                    if (4 == placement) {
                                        character.updateBounds();
                                        // Placement 4 lifts the child above the player's bounds by
                                        // two tile heights.
                                        character.getChild().setPos(character.posX, character.bounds[1] - (ButtonLayout.tileHeight << 1));
                                    }
                                }
                                character.getChild().setPos(Geometry.cameraX + TouchController.iconPopUpX, Geometry.cameraY + TouchController.iconPopUpY);

                                // The key check uses the mask 1 << digit.
                                if (Geometry.digitKeyPressed(1 << Script.triggers[slot][2], false)) {
                                    
                                    if (triggers[slot][1] == 3) {
                                        // Each press lowers the count; while presses remain, break
                                        // leaves the switch without firing. With 3 presses, the
                                        // first two break and the third fires.
                                        Script.triggers[slot][5] = Script.triggers[slot][5] - 1;
                                        character.getChild().extent[1] = Script.triggers[slot][5];
                                        if (triggers[slot][5] > 0) {
                                            break;
                                        }
                                    }
                                    fired = true;
                                    if (character.getChild() != null) {
                                        character.release();
                                    }
                                }
                            } else {
                                // Outside its window a key trigger only releases the player's
                                // child; it does not fire and keeps its slot until it is
                                // deactivated.
                                if (character.getChild() != null) {
                                    character.release();
                                }
                            }
                            break;
                        case 2:
                            if (!inWindow) {
                                fired = true;
                            }
                            break;
                    }
                }
                if (fired) {
                    stopped = true;
                    break;
                }

                ++slot;
            }
            // The fired trigger's chain id becomes pendingScript, and a value of 0 or less means
            // none. pendingEntry is cleared so deactivateTriggers can free this script's triggers.
            // setScript is false, so no type 2 trigger replaces the chain.
            if (stopped != false) {
                DrawUtil.clearPromptDigit();
                pendingScript = triggers[slot][0];
                if (pendingScript <= 0) {
                    pendingScript = -1;
                }
                if (pendingEntry > 0) {
                    pendingEntry = -1;
                }
                deactivateTriggers(triggers[slot][8], false);
                // If focus has returned to the focus sprite, the rest of the script runs at once,
                // recursively, until it finishes, unless a wait holds the scripts.
                if (Geometry.checkFocus(Geometry.player)) {
                    while (hasFlag(1 << 16) && DrawUtil.waitTimer <= 0) {
                        stepScript();
                    }
                }
            }
        }
    }

    /**
     * Hands a taken-over sprite back, restoring its sequence from the saved sequenceState and
     * undoing flag bit 23.
     */
    private void restoreSprite(int ch, Geometry sprite) {
        // heldChannels guards this so each channel's sprite is restored only once, and only if the
        // channel took it over.
        if ((heldChannels & (1 << ch)) == 0) {
            return;
        }
        
        heldChannels &= ~(1 << ch);
        
        // When query 20 returns 1, only flag bit 23 is removed.
        if (1 == sprite.query(20, 0, 0, 0, null)) {
            sprite.removeFlags(1 << 23);
            return;
        }
        // Unless sequenceState holds that exact value, the sequence is rebuilt from its high and
        // low 16 bits.
        if (sprite.sequenceState != -86065491) {
            // Bit 29 is sampled before setSequence runs.
            boolean blockingX = sprite.hasFlag(536870912);
            sprite.setSequence(sprite.getAnimation(), sprite.sequenceState & -65536, sprite.sequenceState & 65535);
            if (sprite == Geometry.player) {
                // With bit 29 set, the player is lifted by its height, its bounds are updated and
                // its stack is shortened by one.
                if (blockingX) {
                    sprite.setLayer(-1);
                    int height = sprite.getHeight();
                    sprite.setPosY(sprite.posY - height);
                    sprite.updateBounds();
                    sprite.stack.setSize((sprite.stack.getSize() - 1));
                }
                sprite.resetStates();
                // Facing 0 or 131072 sets action 0.
                if (Geometry.player.facing == 0 || Geometry.player.facing == 131072) {
                    sprite.setAction(0, 0);
                }
            }
        } else if (sprite == Geometry.player) {
            sprite.playSound(22);
        }
        sprite.removeFlags(1 << 23);
    }

    /**
     * Only type 2 channels get a sprite; every other channel leaves geometry null and is passed
     * over. When the target is found, it is written into r and r itself is returned.
     */
    public final int[] readPlayerTarget(int[] r) {
        for (int n = code.length, ch = 0; ch < n; ch++) {
            Geometry geometry = null;
            byte[] code = this.code[ch];
                switch (code[0]) {
                    case 2:
                        int spriteId = (code[2] & 255) + ((code[3] & 255) << 8);
                        if ((geometry = Geometry.findSprite(spriteId)) == null) {
                            continue;
                        }
                    default:
                }
                // Looks only at the current block of a channel driving player and returns the
                // first opcode 21 target. It returns null if none is found, and r is filled only
                // on success.
                if (geometry == Geometry.player && pcs[ch] < code.length) {
                    int pc = pcs[ch];
                    pc += 2;
                    byte opCount = code[pc++];
                    for (int o = 0; o < opCount; o++) {
                        byte opcode = code[pc++];
                        int w = pc;
                        switch (opcode) {
                            case 21:
                                short x = Script.readShort(code, w);
                                w += 2;
                                short y = Script.readShort(code, w);
                                r[0] = x;
                                r[1] = y;
                                return r;
                        }
                        pc += Script.opcodeSize(opcode);
                    }
                }
            
        }

        return null;
    }

    /**
     * Frees all 20 slots by setting columns 0 and 8 to -1; the other columns keep their old values
     * until a slot is reused.
     */
    private static void clearTriggers() {
        pendingEntry = -1;
        for (int i = 0; i < 20; i++) {
            triggers[i][0] = -1;
            triggers[i][8] = -1;
        }
    }

    /**
     * Frees every slot owned by scriptId. With setScript, each type 2 trigger's chain id is copied
     * into pendingScript, so the last one in slot order wins, and a value of 0 or less becomes -1.
     */
    private void deactivateTriggers(int scriptId, boolean setScript) {
        if (pendingEntry > 0)
            return;
        
        for (int i = 0; i < 20; i++) {
            if (Script.triggers[i][8] == scriptId) {
                if (Script.triggers[i][1] == 2 && setScript) {
                    pendingScript = Script.triggers[i][0];
                    if (pendingScript <= 0) {
                        pendingScript = -1;
                    }
                }
                triggers[i][0] = -1;
                triggers[i][8] = -1;
            }
        }
    }
}
