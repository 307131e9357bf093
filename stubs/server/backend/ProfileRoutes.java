/* Stand-in backend (see Backend.java): goods, orders, notices, invitations, gift codes (profile tab). */
package backend;

final class ProfileRoutes {
    private ProfileRoutes() {
    }

    static void register() {
    }
}
