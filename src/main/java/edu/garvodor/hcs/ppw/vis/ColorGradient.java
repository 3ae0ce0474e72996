package edu.garvodor.hcs.ppw.vis;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormat;

import javax.swing.JPanel;

/**
 * <p>
 * A vertical colour scale from 0 at the bottom to a maximum value at the top, with
 * labelled steps and the unit above it. {@link #getColor(double, double)} gives the
 * colour of a value on the same scale, so the cells of a chart can be painted to
 * match it.
 * </p>
 */
public class ColorGradient extends JPanel
{
	double max;
	String unit;
	/** The number of steps between 0 and max; a label is drawn at each step. */
	int steps;
	DecimalFormat format;

	/** Pixels around the bar, and the bar's width. */
	static final int border = 10;
	static final int barWidth = 20;

	public ColorGradient(double max, String unit, int steps, String decimalPattern)
	{
		updateGradient(max, unit, steps, decimalPattern);
	}

	/** Sets a new scale; the caller repaints the component. */
	public void updateGradient(double max, String unit, int steps, String decimalPattern)
	{
		this.max = max;
		this.unit = unit;
		this.steps = steps;
		format = new DecimalFormat(decimalPattern);
		revalidate();
	}

	/**
	 * Returns the colour of value on a scale from 0 (blue) to max (red); values
	 * outside the scale get the colour of its nearest end.
	 */
	public static Color getColor(double value, double max)
	{
		double f = (max > 0 ? value / max : 0);
		f = Math.max(0.0, Math.min(1.0, f));
		return Color.getHSBColor((float)((1.0 - f) * 2.0 / 3.0), 1.0f, 1.0f);
	}

	public Dimension getPreferredSize()
	{
		FontMetrics fm = getFontMetrics(getFont());
		int labelWidth = Math.max(fm.stringWidth(format.format(max)), fm.stringWidth(unit) - barWidth);
		return new Dimension(2 * border + barWidth + 6 + labelWidth, 200);
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		FontMetrics fm = g.getFontMetrics();
		int top = border + fm.getHeight();
		int height = getHeight() - border - top;
		if (height <= 0 || steps <= 0)
			return;

		g.setColor(Color.black);
		g.drawString(unit, border, border + fm.getAscent() - 4);

		// the top row of the bar has the colour of max, the bottom row that of 0
		for (int y = 0; y < height; y++) {
			g.setColor(getColor(height - 1 - y, height - 1));
			g.drawLine(border, top + y, border + barWidth, top + y);
		}
		g.setColor(Color.black);
		g.drawRect(border, top, barWidth, height);

		for (int i = 0; i <= steps; i++) {
			int y = top + height - i * height / steps;
			g.drawLine(border + barWidth, y, border + barWidth + 4, y);
			g.drawString(format.format(max * i / steps), border + barWidth + 6,
				y + fm.getAscent() / 2);
		}
	}
}
