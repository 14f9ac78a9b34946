/**
 * Tile size copied from GameConfig on first use: 30 by 30, halved by shift to 15.
 */
interface ButtonLayout {
    int tileWidth = GameConfig.mapTileWidth;
    int tileHeight = GameConfig.mapTileHeight;
    int halfTileWidth = tileWidth >> 1;
    int halfTileHeight = tileHeight >> 1;
}
