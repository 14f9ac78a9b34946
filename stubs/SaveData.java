/**
 * Stand-in for the maker's online save service, which is not rebuilt. It holds no extras, so the
 * main menu leaves out the entry that only that service could fill.
 */
final class SaveData {
    static boolean hasExtras() {
        return false;
    }
}
