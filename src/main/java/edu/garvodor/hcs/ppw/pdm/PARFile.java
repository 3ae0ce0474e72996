package edu.garvodor.hcs.ppw.pdm;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.pdm.v1_1.PPWDataManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * A loaded PAR experiment file. The name is a local path or a URL (it holds "://"); either may be
 * gzipped. A URL or a gzipped file is first copied, uncompressed, into a temporary file, so that
 * the trace can be read per thread.
 */
public class PARFile {
	HighLevelPDM pdm;

	/**
	 * Reads everything but the trace records; the progress may be null.
	 */
	public PARFile(ProgressInterface prog, String fileOrURL, int aggMethod) throws IOException {
		if (fileOrURL == null)
			throw new IOException("No experiment file given");
		boolean isURL = (fileOrURL.indexOf("://") >= 0);
		File local = new File(fileOrURL);
		InputStream in = new BufferedInputStream(isURL ? new URL(fileOrURL).openStream() : new FileInputStream(local));
		in.mark(2);
		boolean gzipped = (in.read() == 0x1f && in.read() == 0x8b);
		in.reset();
		if (isURL || gzipped) {
			local = File.createTempFile("ppw", ".par");
			local.deleteOnExit();
			OutputStream out = new FileOutputStream(local);
			InputStream src = (gzipped ? new GZIPInputStream(in) : in);
			byte[] buf = new byte[65536];
			for (int n = src.read(buf); n >= 0; n = src.read(buf)) {
				out.write(buf, 0, n);
			}
			out.close();
		}
		in.close();
		pdm = new HighLevelPDM(new PPWDataManager(local, prog), fileOrURL, aggMethod);
	}

	/** Always the same instance for this file. */
	public HighLevelPDM getHighLevelPDM() {
		return pdm;
	}
}
