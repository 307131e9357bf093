/* Stand-in backend (see Backend.java): anonymous letters and random-plan applications (discovery tab). */
package backend;

final class LetterRoutes {
    private LetterRoutes() {
    }

    static void register() {
    }
}
