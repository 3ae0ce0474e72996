// Stands in for the SLOG-2 library's base.drawable.Coord (no registry serves that library).
package base.drawable;

/**
 * A vertex of a drawable: a time in seconds on the timeline lineID.
 */
public class Coord {
    public final double time;
    public final int lineID;

    public Coord(double time, int lineID) {
        this.time = time;
        this.lineID = lineID;
    }
}
