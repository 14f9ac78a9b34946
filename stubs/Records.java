/**
 * Stand-in for the maker's online records service, which is not rebuilt. It is never available,
 * so the credits go on without it.
 */
final class Records {
    static boolean isAvailable() {
        return false;
    }
}
