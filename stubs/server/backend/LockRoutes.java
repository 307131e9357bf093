/* Stand-in backend (see Backend.java): Bluetooth locks. */
package backend;

final class LockRoutes {
    private LockRoutes() {
    }

    static void register() {
    }
}
