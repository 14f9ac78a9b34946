/**
 * Sprite-slot tables, set only by the static block below. A slot is an index into
 * DrawUtil.sprites.
 */
final class ImageSet {
    /**
     * One entry per sprite slot, 0x58 in all, naming the archive that fills it: "/6" for the
     * level and interface sprites 0 to 0x4d (entry = slot), "/3" for the splash sheets, "/25" for
     * the fonts 79 and 80 and "/9" for the tilesets. Slot 85 is only ever cleared, so it has none.
     * SpriteTable.spriteCount copies its length once.
     */
    static String[] slotArchives = new String[0x58];
    /**
     * Indexed by a level record's type byte: the "/6" slot that type needs when the level loads,
     * or -1 for none. A type's own sheet sits at the slot of the same number (hero kinds 0, 8
     * and 18 are slots 0, 8 and 0x12, which pull in their shared slots 0x41 and 0x31). The
     * slots the interface draws itself have no type: 14 and 33 (results), 16 (overlay), 19 (HUD),
     * 51 (dialog) and 66 (loading bar).
     */
    static int[] slotByKind = new int[0x4e];

    static {
        for (int slot = 0; slot < 0x4e; slot++) {
            slotArchives[slot] = "/6";
            slotByKind[slot] = slot;
        }
        slotArchives[78] = "/3";
        slotArchives[79] = "/25";
        slotArchives[80] = "/25";
        slotArchives[81] = "/3";
        slotArchives[82] = "/3";
        slotArchives[83] = "/9";
        slotArchives[84] = "/9";
        slotArchives[86] = "/9";
        slotArchives[87] = "/9";
        slotByKind[14] = -1;
        slotByKind[16] = -1;
        slotByKind[19] = -1;
        slotByKind[33] = -1;
        slotByKind[51] = -1;
        slotByKind[66] = -1;
    }
}
