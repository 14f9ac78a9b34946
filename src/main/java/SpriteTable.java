interface SpriteTable {
    /**
     * Fixed when the interface is first initialized. If ImageSet.images is replaced later, this
     * count is not updated.
     */
    int spriteCount = ImageSet.images.length;
}
