/* Stand-in backend (see Backend.java): plan creation; the plans every other part reads. */
package backend;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlanRoutes {
    /** Plans by planId, in the JSON form of the app's ui.plan.PlanDetail. */
    public static final Map<String, JsonObject> PLANS = new ConcurrentHashMap<>();

    private PlanRoutes() {
    }

    static void register() {
    }
}
