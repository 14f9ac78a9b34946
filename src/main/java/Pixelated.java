/**
 * Menu constants that DrawUtil implements. Both are compile-time constants.
 */
interface Pixelated {
    /**
     * Visible-row count passed to initQueue, where it becomes visibleCount. 10 is the
     * longest list passed with it (mainMenuItems), so no menu hides or scrolls its entries, whose
     * positions are fixed per entry.
     */
    int MENU_ROWS = 10;
    /**
     * Y of a menu title, drawn at TOP_MARGIN + 10, and the centre of the overlay dialog's title.
     */
    int TOP_MARGIN = 80;
}
