// Stands in for com.centerkey.utils.BareBonesBrowserLaunch, the small outside class that opens
// a URL in the user's web browser; no package registry serves it. Only openURL is used here,
// and this version hands the URL on to java.awt.Desktop.
package com.centerkey.utils;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

public class BareBonesBrowserLaunch
{
	/** Opens the URL in the default browser, or shows why it cannot. */
	public static void openURL(String url)
	{
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Cannot open " + url + " in a web browser:\n" + e);
		}
	}
}
