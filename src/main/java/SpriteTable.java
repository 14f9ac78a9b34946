interface SpriteTable {
    /**
     * Fixed when the interface is first initialized. If ImageSet.slotArchives is replaced later, this
     * count is not updated.
     */
    int spriteCount = ImageSet.slotArchives.length;
}
