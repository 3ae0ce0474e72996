package edu.garvodor.hcs.ppw;

/**
 * Receives the progress of a long job, such as loading, exporting or analysing a file. Progress
 * runs from 0 to the maximum; the job polls isCanceled and stops when it returns true.
 */
public interface ProgressInterface
{
	public void setMaximum(int max);

	public void setProgress(int progress);

	/**
	 * Adds the given amount to the current progress.
	 */
	public void increaseProgress(int progress_value);

	/**
	 * Shows a short note on what the job is doing now.
	 */
	public void setNote(String note);

	public boolean isCanceled();

	/**
	 * Called once when the job has finished, cancelled or not.
	 */
	public void done();
}
