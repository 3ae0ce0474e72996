// Stands in for the SLOG-2 library's base.drawable.Category (no registry serves that library).
package base.drawable;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A kind of drawable: its index, name, topology, colour, width and info keys. The info keys are a
 * text with %d (int), %e (float) and %s (string) tokens, in the order the drawables' info buffers
 * hold their values. A category is used once a drawable has resolved to it through a CategoryMap,
 * or, for a shadow category, once TreeTrunk has received a drawable of its topology.
 */
public class Category {
    int index;
    String name;
    Topology topology;
    ColorAlpha color;
    int width;
    String infoKeys;
    boolean used;

    public Category(int idx, String name, int width) {
        this.index = idx;
        this.name = name;
        this.width = width;
    }

    public Category(int idx, String name, Topology topo, ColorAlpha color, int width) {
        this(idx, name, width);
        this.topology = topo;
        this.color = color;
    }

    /**
     * The category that stands for all drawables of a topology. Its index is negative, so it
     * never meets the indexes 0 and up of the callers' own categories.
     */
    public static Category getShadowCategory(Topology topo) {
        return new Category(-topo.id, "Shadow " + topo, topo, new ColorAlpha(Color.GRAY), 1);
    }

    public int getIndex() {
        return index;
    }

    public Topology getTopology() {
        return topology;
    }

    public void setTopology(Topology topo) {
        topology = topo;
    }

    public void setColor(ColorAlpha color) {
        this.color = color;
    }

    public void setInfoKeys(String keys) {
        infoKeys = keys;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /** Writes the category in the layout described in OutputLog. */
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(index);
        out.writeUTF(name);
        out.writeUTF(topology.toString());
        out.writeInt(color.getRGB());
        out.writeInt(width);
        out.writeUTF(infoKeys == null ? "" : infoKeys);
    }
}
