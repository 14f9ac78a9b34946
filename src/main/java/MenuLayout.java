/**
 * Loading bar is 202 + 202 = 404 wide, centred by halving (canvasHeight - width), top 390.
 */
interface MenuLayout {
    int loadingBarWidth = 202 + GameConfig.loadingBarWidthExtra;
    int loadingBarX = Animation.canvasHeight - loadingBarWidth >> 1;
    int loadingBarTop = GameConfig.loadingBarY;
}
