/**
 * Level tuning values, set only by the static block below and readable and writable by any class
 * in the package.
 */
final class LevelConfig {
    static int levelValue01;
    static int levelValue02;
    static int levelValue03;
    static int levelValue04;
    static int levelValue05;
    static int levelValue06;
    static int levelValue07;
    static int levelValue08;
    static int levelValue09;
    static int levelValue10;
    static int levelValue11;
    static int levelValue12;
    static int levelValue13;
    /**
     * Stored as a byte, so any value assigned must fit in -128..127. The value 3 set below fits.
     */
    static byte levelByte14;
    static int levelValue15;
    static int levelValue16;
    static int levelValue17;
    static int levelValue18;
    static int levelValue19;
    static int levelValue20;
    static int levelValue21;
    static int levelValue22;
    static int levelValue23;
    static int levelValue24;
    static int levelValue25;
    static int levelValue26;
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
        levelValue26 = 160;
        levelValue25 = 220;
        levelValue24 = 280;
        levelValue23 = 560;
        levelValue22 = 280;
        levelValue21 = 200;
        levelValue20 = 115;
        levelValue19 = 600;
        levelValue18 = 115;
        levelValue17 = 200;
        levelValue16 = 440;
        levelValue15 = 400;
        levelByte14 = 3;
        levelValue13 = 18;
        levelValue12 = 320;
        levelValue11 = 720;
        levelValue10 = 400;
        levelValue09 = 580;
        levelValue08 = 44;
        levelValue07 = 756;
        levelValue06 = 108;
        levelValue05 = 0;
        levelValue04 = 30;
        levelValue03 = 130;
        levelValue02 = 110;
        levelValue01 = 110;
    }
}
