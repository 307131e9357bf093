/* Stand-in backend (see Backend.java): friends and reports (IM part). */
package backend;

public final class ImRoutes {
    private ImRoutes() {
    }

    static void register() {
    }

    /** Makes the two users friends (both ways). */
    public static void befriend(String userIdA, String userIdB) {
    }
}
