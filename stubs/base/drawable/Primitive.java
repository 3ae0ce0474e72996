// Stands in for the SLOG-2 library's base.drawable.Primitive (no registry serves that library).
package base.drawable;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * A drawable of a category with a fixed number of vertices (a state or an arrow has two) and an
 * optional info buffer holding the values of the category's info keys.
 */
public class Primitive {
    Category category;
    Coord[] vertices;
    byte[] infoBuffer;

    public Primitive(Category c, int nVertices) {
        category = c;
        vertices = new Coord[nVertices];
    }

    public void setVertex(int i, Coord c) {
        vertices[i] = c;
    }

    /**
     * Binds the drawable to the map's category of the same index and marks that category used.
     * A category missing from the map is left as it is, and unused.
     */
    public void resolveCategory(Map map) {
        Category c = (Category) map.get(new Integer(category.getIndex()));
        if (c != null) {
            category = c;
            c.setUsed(true);
        }
    }

    public void setInfoBuffer(byte[] buf) {
        infoBuffer = buf;
    }

    public Category getCategory() {
        return category;
    }

    public Coord[] getVertices() {
        return vertices;
    }

    /** Writes the drawable in the layout described in OutputLog. */
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(category.getIndex());
        out.writeInt(vertices.length);
        for (int i = 0; i < vertices.length; i++) {
            out.writeDouble(vertices[i].time);
            out.writeInt(vertices[i].lineID);
        }
        out.writeInt(infoBuffer == null ? 0 : infoBuffer.length);
        if (infoBuffer != null) {
            out.write(infoBuffer);
        }
    }
}
