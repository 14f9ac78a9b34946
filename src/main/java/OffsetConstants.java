/**
 * Credits scroll speed fixed on first use: 2 plus GameConfig.creditsSpeedExtra, giving 4.
 */
interface OffsetConstants {
    int creditsScrollSpeed = 2 + GameConfig.creditsSpeedExtra;
}
