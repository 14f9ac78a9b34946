interface TableData {
    /**
     * Interface fields are final references, but the array contents can still be changed by any
     * caller.
     */
    int[] medalThresholds = { 3, 7, 19, 29, 38};

    /**
     * The A and B tables each have 16 entries and differ only in some positions. Keep all four the
     * same length so that one index can be used across them.
     */
    int[] scoreGoals = { 200, 170, 190, 200, 550, 500, 230, 200, 9, 380, 180, 385, 450, 250, 100, 100 };

    int[] hardScoreGoals = { 200, 170, 190, 200, 550, 500, 280, 200, 9, 380, 180, 425, 450, 250, 100, 100 };

    int[] timeGoals = { 180, 180, 300, 240, 300, 420, 450, 150, 150, 150, 80, 90, 90, 90, 0, 0 };

    int[] hardTimeGoals = { 120, 135, 255, 180, 210, 345, 375, 105, 75, 240, 110, 150, 150, 165, 0, 0 };

    /**
     * initTables always returns true, so this flag is always true once TableData is initialized.
     * The value is written out: the MIDP host rewrites the game's classes with a tool that cannot
     * call an interface's static method.
     */
    boolean initialized = true;

    static boolean initTables() {
        return true;
    }
}
