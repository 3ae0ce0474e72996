/*
 * Prints console progress: the title once, then one dot as progress passes each tenth of the
 * maximum, up to ten dots, with done adding any missing dots before ending the line.
 */
package edu.garvodor.hcs.ppw.cmdline;

import edu.garvodor.hcs.ppw.ProgressInterface;

/**
 * Shows progress on the console: the title, then a dot for each tenth of the work, then "done".
 */
public class TextProgressInterface implements ProgressInterface
{
	final int numToPrint = 10;
	int max = 100;
	int progress;
	int printed;

	public TextProgressInterface(String title)
	{
		System.out.print(title);
		System.out.flush();
	}

	public void setMaximum(int max)
	{
		this.max = max;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
		// The long product keeps progress times ten from overflowing. For example, progress 45 of
		// maximum 100 gives 4, so four dots in all; a maximum of zero or less prints none.
		int t = (max <= 0 ? 0 : (int)((long)progress * numToPrint / max));
		while (t > printed && printed < numToPrint)
		{
			printed++;
			System.out.print(".");
		}
		System.out.flush();
	}

	public void increaseProgress(int progress_value)
	{
		setProgress(progress + progress_value);
	}

	public void setNote(String note)
	{
	}

	public boolean isCanceled()
	{
		return false;
	}

	public void done()
	{
		setProgress(max);
		System.out.println(" done.");
	}
}
