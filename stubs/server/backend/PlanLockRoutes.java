/* Stand-in backend (see Backend.java): viewing a plan by share code, joining it, and locking plans. */
package backend;

final class PlanLockRoutes {
    private PlanLockRoutes() {
    }

    static void register() {
    }
}
