// Stands in for the SLOG-2 library's logformat.slog2.LineIDMapList (no registry serves that library).
package logformat.slog2;

import java.util.ArrayList;

/**
 * The line-id maps of a log. Each map is a java.util.Map from a drawable's line ID (an Integer)
 * to the timeline (an Integer) it is shown on, as TreeTrunk.getIdentityLineIDMap makes it.
 */
public class LineIDMapList extends ArrayList {
}
