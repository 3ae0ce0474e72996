// Stands in for the SLOG-2 library's logformat.slog2.CategoryMap (no registry serves that library).
package logformat.slog2;

import base.drawable.Category;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The categories of a log, keyed by their Integer index.
 */
public class CategoryMap extends HashMap {
    /** Drops the categories that no drawable has used. */
    public void removeUnusedCategories() {
        Iterator it = values().iterator();
        while (it.hasNext()) {
            if (!((Category) it.next()).isUsed()) {
                it.remove();
            }
        }
    }
}
