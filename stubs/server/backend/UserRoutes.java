/* Stand-in backend (see Backend.java): accounts, SMS codes, login, user info, tips, app update, pages. */
package backend;

final class UserRoutes {
    private UserRoutes() {
    }

    static void register() {
    }
}
