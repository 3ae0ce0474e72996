// Stands in for the SLOG-2 library's base.drawable.Topology (no registry serves that library).
package base.drawable;

/**
 * The shape of a drawable. The two topologies are compared by identity and serve as keys of the
 * shadow map handed to TreeTrunk.
 */
public class Topology {
    public static final Topology STATE = new Topology(1, "State");
    public static final Topology ARROW = new Topology(2, "Arrow");

    final int id;
    final String name;

    Topology(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
