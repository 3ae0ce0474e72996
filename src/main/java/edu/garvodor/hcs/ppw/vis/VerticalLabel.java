package edu.garvodor.hcs.ppw.vis;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * <p>
 * A label whose text reads upwards, turned a quarter left, such as the title of a
 * chart's vertical axis.
 * </p>
 */
public class VerticalLabel extends JLabel
{
	public VerticalLabel(String text)
	{
		super(text);
	}

	/** The size of the horizontal label, turned. */
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		return new Dimension(d.height, d.width);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setFont(getFont());
		g2.setColor(getForeground());
		FontMetrics fm = g2.getFontMetrics();
		// After the turn, x runs up the component from its bottom and y runs right, so the
		// text is centred on both.
		g2.rotate(-Math.PI / 2);
		int textWidth = fm.stringWidth(getText());
		g2.drawString(getText(), -(getHeight() + textWidth) / 2,
			(getWidth() + fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}
}
