// Stands in for the SLOG-2 library's logformat.slog2.output.TreeTrunk (no registry serves that library).
package logformat.slog2.output;

import base.drawable.Category;
import base.drawable.Coord;
import base.drawable.Primitive;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Passes drawables to the OutputLog as they come, through its buffer, and keeps the line IDs they
 * use. The shadow map (Topology to shadow Category) names the category that stands for all
 * drawables of a topology; it is marked used once a drawable of that topology arrives.
 */
public class TreeTrunk {
    OutputLog out;
    Map shadowMap;
    TreeSet lineIDs = new TreeSet();

    public TreeTrunk(OutputLog out, Map shadowMap) {
        this.out = out;
        this.shadowMap = shadowMap;
    }

    public void addDrawable(Primitive p) throws IOException {
        Category shadow = (Category) shadowMap.get(p.getCategory().getTopology());
        if (shadow != null) {
            shadow.setUsed(true);
        }
        Coord[] v = p.getVertices();
        for (int i = 0; i < v.length; i++) {
            lineIDs.add(new Integer(v[i].lineID));
        }
        out.writeDrawable(p);
    }

    /** Writes out what is still buffered. */
    public void flushToFile() throws IOException {
        out.flush();
    }

    /** Maps each line ID that a drawable used to itself. */
    public Map getIdentityLineIDMap() {
        TreeMap map = new TreeMap();
        for (Iterator it = lineIDs.iterator(); it.hasNext();) {
            Object id = it.next();
            map.put(id, id);
        }
        return map;
    }
}
