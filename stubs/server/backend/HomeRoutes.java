/* Stand-in backend (see Backend.java): plan pages and plan actions (home tab). */
package backend;

final class HomeRoutes {
    private HomeRoutes() {
    }

    static void register() {
    }
}
