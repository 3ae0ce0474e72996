// Stands in for the SLOG-2 library's base.drawable.ColorAlpha (no registry serves that library).
package base.drawable;

import java.awt.Color;

/**
 * The colour of a category, opaque unless the given Color has an alpha.
 */
public class ColorAlpha extends Color {
    public ColorAlpha(int r, int g, int b) {
        super(r, g, b);
    }

    public ColorAlpha(Color c) {
        super(c.getRGB(), true);
    }
}
