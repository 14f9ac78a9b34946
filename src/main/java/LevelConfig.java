/**
 * Level tuning values, set only by the static block below and readable and writable by any class
 * in the package.
 */
final class LevelConfig {
    static int softKeyWidth;
    static int softKeyHeight;
    static int joystickRadius;
    static int joystickDeadZone;
    static int levelValue05;
    static int joystickSectorRatio;
    static int hintButtonX;
    static int hintButtonY;
    static int actionButtonX;
    static int actionButtonY;
    static int secondButtonX;
    static int secondButtonY;
    static int levelValue13;
    /**
     * Stored as a byte, so any value assigned must fit in -128..127. The value 3 set below fits.
     */
    static byte maxTriggerPresses;
    static int levelValue15;
    static int levelValue16;
    static int levelValue17;
    static int levelValue18;
    static int levelValue19;
    static int levelValue20;
    static int levelValue21;
    static int levelValue22;
    static int dialogButtonX;
    static int dialogButtonY;
    static int dialogButtonWidth;
    static int dialogButtonHeight;
    static int levelValue27;
    static int levelValue28;
    static int levelValue29;
    static int levelValue30;
    static int levelValue31;
    static int levelValue32;
    static int levelValue33;
    static int levelValue34;
    static int levelValue35;
    static int levelValue36;
    static int levelValue37;
    static int levelValue38;
    static int levelValue39;
    /**
     * Named positions on the 800 by 480 screen, read by DrawUtil and TouchController.
     */
    static int gridX;
    static int gridY;
    static int gridCellWidth;
    static int gridCellHeight;
    static int gridSpacing;
    static int actionIconX;
    static int actionIconY;
    static int hintIconX;
    static int hintIconY;
    static int arrowHeight;
    static int hudSlot1X;
    static int hudSlot1Y;
    static int hudSlot2X;
    static int hudSlot2Y;
    static int hudSlot3X;
    static int hudSlot3Y;
    static int hudSlot4X;
    static int hudSlot4Y;
    static int hudSlot5X;
    static int hudSlot5Y;
    static int footerSlot1X;
    static int footerSlot1Y;
    static int footerSlot2X;
    static int footerSlot2Y;
    static int footerSlot3X;
    static int footerSlot3Y;
    static int menuItem0X;
    static int menuItem0Y;
    static int menuItem1X;
    static int menuItem1Y;
    static int menuItem2X;
    static int menuItem2Y;

    static {
        // Each assignment stands alone, so the order of these lines does not change any result.
        levelValue39 = 30;
        levelValue38 = 100;
        levelValue37 = 150;
        levelValue36 = 110;
        levelValue35 = 150;
        levelValue34 = 150;
        levelValue33 = 150;
        levelValue32 = 90;
        levelValue31 = 40;
        levelValue30 = 340;
        levelValue29 = 400;
        levelValue28 = 160;
        levelValue27 = 580;
        dialogButtonHeight = 160;
        dialogButtonWidth = 220;
        dialogButtonY = 280;
        dialogButtonX = 560;
        levelValue22 = 280;
        levelValue21 = 200;
        levelValue20 = 115;
        levelValue19 = 600;
        levelValue18 = 115;
        levelValue17 = 200;
        levelValue16 = 440;
        levelValue15 = 400;
        maxTriggerPresses = 3;
        levelValue13 = 18;
        secondButtonY = 320;
        secondButtonX = 720;
        actionButtonY = 400;
        actionButtonX = 580;
        hintButtonY = 44;
        hintButtonX = 756;
        joystickSectorRatio = 108;
        levelValue05 = 0;
        joystickDeadZone = 30;
        joystickRadius = 130;
        softKeyHeight = 110;
        softKeyWidth = 110;
        // Six 200 by 150 cells, 3 by 2 with 20 between, centred on the screen.
        gridX = 80;
        gridY = 80;
        gridCellWidth = 200;
        gridCellHeight = 150;
        gridSpacing = 20;
        // The action icon is drawn where action button A is touched (actionButtonX/10), and the
        // hint icon where the same frame 10 takes key -6 (hintButtonX/08).
        actionIconX = 580;
        actionIconY = 400;
        hintIconX = 756;
        hintIconY = 44;
        // The help arrows are as tall as their touch boxes, softKeyHeight, centred at y 240.
        arrowHeight = 110;
        // Touch regions of the pause menu items, at GameConfig.option0, 1, 2, 3 and 5.
        hudSlot1X = 200;
        hudSlot1Y = 170;
        hudSlot2X = 600;
        hudSlot2Y = 170;
        hudSlot3X = 200;
        hudSlot3Y = 280;
        hudSlot4X = 600;
        hudSlot4Y = 280;
        hudSlot5X = 400;
        hudSlot5Y = 390;
        // The in-game option lists: one centred column under the title; the footer slots are
        // their touch regions.
        menuItem0X = 400;
        menuItem0Y = 170;
        menuItem1X = 400;
        menuItem1Y = 280;
        menuItem2X = 400;
        menuItem2Y = 390;
        footerSlot1X = 400;
        footerSlot1Y = 170;
        footerSlot2X = 400;
        footerSlot2Y = 280;
        footerSlot3X = 400;
        footerSlot3Y = 390;
    }
}
