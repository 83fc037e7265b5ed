/*
 * Stand-in for the support library's media router (android.support.v7.media, not served by any
 * registry here): one router per application with its routes, the selected route, and callbacks
 * on select and unselect. A cast route's extras carry its CastDevice.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A router per application context with a fixed default route; addCallback ignores its selector
 * and flags, which the support library uses to filter route events and start active scans.
 */
public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static final Map<Context, MediaRouter> routers = new WeakHashMap<Context, MediaRouter>();

    private final RouteInfo defaultRoute = new RouteInfo("Phone", null, new Bundle());
    private RouteInfo selectedRoute = defaultRoute;
    private final List<Callback> callbacks = new ArrayList<Callback>();

    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        MediaRouter router = routers.get(app);
        if (router == null) {
            router = new MediaRouter();
            routers.put(app, router);
        }
        return router;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // A callback added twice fires twice here; the support library keeps one record per
        // callback.
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Selecting the default route unselects the one before. */
    public void selectRoute(RouteInfo route) {
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            if (old != defaultRoute) {
                callback.onRouteUnselected(this, old);
            }
            if (route != defaultRoute) {
                callback.onRouteSelected(this, route);
            }
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String name;
        private final String controlCategory;
        private final Bundle extras;

        public RouteInfo(String name, String controlCategory, Bundle extras) {
            this.name = name;
            this.controlCategory = controlCategory;
            this.extras = extras;
        }

        public boolean supportsControlCategory(String category) {
            return category.equals(controlCategory);
        }

        public Bundle getExtras() {
            return extras;
        }

        @Override
        public String toString() {
            return "RouteInfo{" + name + "}";
        }
    }
}
