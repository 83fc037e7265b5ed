/*
 * Stand-in for the support library's MediaRouteSelector (not served by any registry here).
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * A null category is kept here, whereas the support library's builder rejects it.
 */
public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(categories);
        }
    }
}
