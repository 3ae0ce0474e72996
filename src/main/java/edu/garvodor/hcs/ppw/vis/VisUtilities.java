package edu.garvodor.hcs.ppw.vis;

import com.centerkey.utils.BareBonesBrowserLaunch;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * <p>
 * Contains utilities used by various classes in the visualization API.
 * </p>
 * 
 */
public class VisUtilities
{
   /**
    * Returns a JPanel suitable for inclusion in a Swing GUI that has scrollbars
    * and displays the provided String.  Convenience function.
    */
	public static JPanel getScrollableTextPanel(String txt, int xSize, int ySize)
	{
		return getScrollableTextPanel(txt, xSize, ySize, 10);
	}
	
	/**
	 * A spacerSize above 0 switches to a vertical BoxLayout with a gap of that many pixels above
	 * the text. A spacerSize of 0 keeps the panel's default layout with no gap.
	 */
	static JPanel getScrollableTextPanel(String txt, int xSize, int ySize, int spacerSize)
	{
		JPanel scrollPanel = new JPanel();
		if (spacerSize > 0)
			scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.Y_AXIS));
		
		JTextArea textArea = new JTextArea(txt);
		textArea.setEditable(false);
		
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setMaximumSize(new Dimension(xSize, ySize));
		scrollPane.setPreferredSize(new Dimension(xSize, ySize));
		// Left alignment keeps the scroll pane flush with the rigid spacer when BoxLayout is in
		// use.
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

		if (spacerSize > 0)
			scrollPanel.add(Box.createRigidArea(new Dimension(0, spacerSize)));
		
		scrollPanel.add(scrollPane);
		
		return scrollPanel;
	}
	            
   /**
    * Returns a JPanel suitable for inclusion in a GUI that contains an
    * exception stack trace as the contents of the first tab, and details
    * on how to report PPW bugs in the second tab.
    */
	public static JPanel getErrorTextPanel(String txt, int xSize, int ySize)
	{
		JPanel panel = new JPanel();
		JTabbedPane tabbedPane = new JTabbedPane();
		panel.add(tabbedPane);
		
		JPanel exPane = getScrollableTextPanel(txt, xSize, ySize, 0);
		tabbedPane.add("Exception", exPane);
		
		StringBuffer bugRep = new StringBuffer();
		bugRep.append("<html>");
		bugRep.append("You can report PPW bugs by navigating to our ");
		bugRep.append("<a href=\"http://bugzilla.example\">Bugzilla server</a>.");
		bugRep.append("<p>Submitting a detailed bug report can help us improve");
		bugRep.append(" the quality of the PPW tool.");
		bugRep.append("<p>When filing a bug report, it is most helpful if you give specific steps");
		bugRep.append(" to reproduce the bug, copy and paste the contents of the");
		bugRep.append(" Exception tab, and (if possible) attach the PAR file being");
		bugRep.append(" analyzed when the bug occurred.");
		JEditorPane ePane = new JEditorPane();
		ePane.setMaximumSize(new Dimension(xSize, ySize));
		ePane.setPreferredSize(new Dimension(xSize, ySize));
		ePane.setContentType("text/html");
		ePane.setEditable(false);
		ePane.setText(bugRep.toString());
		ePane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				// Only a click opens the browser; hover enter and exit events are ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					BareBonesBrowserLaunch.openURL(e.getURL().toString());
				}
			}
		});
		tabbedPane.add("Bug Reporting", ePane);
		
		return panel;
	}
	                
	public static void showError(Component parent, String msg, String title,
			final Throwable tr)
	{
          StringBuffer msgToShow = new StringBuffer();
          msgToShow.append("<html>");
          msgToShow.append(msg);
          msgToShow.append("<br><br><hr>To report PPW bugs, please go to our ");
          msgToShow.append("<a href=\"http://bugzilla.example\">Bugzilla server</a>.");
          JEditorPane ePane = new JEditorPane("text/html",
                msgToShow.toString());
          ePane.setOpaque(false);
          ePane.setEditable(false);
          ePane.addHyperlinkListener(new HyperlinkListener(){
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
               if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                  BareBonesBrowserLaunch.openURL(e.getURL().toString());
               }
            }
         });
         
         String []buttonNames = new String[] {
         	"More information...", "OK"
         };
			// Button index 0 ("More information...") maps to YES_OPTION, and "OK" is the default.
			// Closing the dialog returns CLOSED_OPTION, which is handled like OK.
			int n = JOptionPane.showOptionDialog(parent, ePane, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
				buttonNames, buttonNames[1]);
			if (n == JOptionPane.YES_OPTION) {
				JOptionPane.showMessageDialog(parent,
					getErrorTextPanel(throwableToStringWithStackTrace(tr), 500, 500),
					"Error details", JOptionPane.ERROR_MESSAGE);
			}
	}
	
	private static JPanel getErrorReportTab()
	{
		String msg = "This is a test.";
		return getScrollableTextPanel(msg, 500, 500);
	}
	
	public static void showErrorLater(final Component parent, final String msg,
			final String title, final Throwable tr)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				showError(parent, msg, title, tr);
			}
		});
	}
	
	/**
	 * Blocks until the dialog is dismissed. Must be called off the event dispatch thread, because
	 * invokeAndWait throws an Error there. Interruption and exceptions from showError are only
	 * printed.
	 */
	public static void showErrorNow(final Component parent, final String msg,
			final String title, final Throwable tr)
	{
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					showError(parent, msg, title, tr);
				}
			});
		} catch (Exception exc) {
			System.err.println(exc);
			exc.printStackTrace();
		}
	}
	            
   /** Returns a String representation of the Throwable, including its stack trace */
   public static String throwableToStringWithStackTrace(Throwable tr)
   {
      StringWriter sw = new StringWriter();
      // Stack frames from printStackTrace are tab-indented, so the tabs are widened to spaces
      // below.
      tr.printStackTrace(new PrintWriter(sw));
      String res = sw.toString();
      
      // Replace each tab with two spaces
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<res.length(); i++) {
         char c = res.charAt(i);
         if (c == '\t') {
            sb.append("  ");
         } else {
         	sb.append(c);
         }
      }
      
      return sb.toString();
   }
   
	/**
	 * Returns a String containing the text representation of the number of
    * bytes specified in the parameter.
    * In particular, the returned String shows the count of bytes,
    * kilobytes, or megabytes, rounded to 2 decimal places.
    * For instance, 513155 will be represented as 501.13KB, 16867 will
    * be represented as 16.47KB, and 3718 will be represented as 3.63KB.
    */      
   public static String bytesToString(int bytes)
   {
      StringBuffer result = new StringBuffer();  
      DecimalFormat format = (DecimalFormat)NumberFormat.getInstance();
      
      // Round to 2 decimal places
      String pattern = "#.##";
      format.applyPattern(pattern);

      if (bytes < 512) {
         result.append(bytes);
         result.append("B");
      } else if (bytes < 1024*1024) {
         float val = bytes / 1024.0f;
         result.append(format.format(val));
         result.append("KB");
      } else {
         float val = bytes / 1048576.0f;
         result.append(format.format(val));
         result.append("MB");
      }
         
      return result.toString();
   }
   
   /** Returns the minimum integer m such that m * div >= num */
   public static long ceil(long num, long div)
	{
		// With num = 10 and div = 4 the result is 3; with num = 8 the result is 2. A div of 0
		// throws ArithmeticException.
		if (num % div == 0)
			return num / div;
		else
			return (num / div) + 1;
	}
	
   /** Returns a String containing the given string plus padding up
    *  to the desired length. */
   public static String expandString(String s, int desiredLen, boolean useTabs)
   {
   	// The result always ends with exactly one separator, a tab or a space, so adjacent columns
   	// never run together. Example: ("ab", 4, false) gives "ab" plus three spaces, a length of 5.
   	if (useTabs)
   		return s + '\t';
   	
   	int l = s.length();
   	
   	if (l > desiredLen)
   		return s + " ";

      StringBuffer sb = new StringBuffer(s);
      while (sb.length() < desiredLen) {
         sb.append(" ");
      }
  	   sb.append(" ");
      return sb.toString();
   }
   
   /** Prints level space characters to out */
   public static void indent(PrintStream out, int level, boolean useTabs)
   {
   	// In tab mode nothing is printed, so tab-separated output has no leading indentation.
   	if (useTabs)
   		return;
   		
      while (level > 0) {
         out.print(' ');
         level--;
      }
   }
   
   /** Prints sz - characters to out, and terminates with a newline. */
   public static void drawLine(PrintStream out, int sz)
   {
      // A size of 0 or less prints only the newline.
      while (sz > 0) {
         out.print("-");
         sz--;
      }
      out.println();
   }
   
   /** Sets the look and feel to the native platform look and feel
    *  on Windows, and to the Java look and feel on OS X and Linux.
    */
   public static void setLookAndFeel()
   {
      try {
      	// Any failure, including a missing os.name property, is swallowed and the current look and
      	// feel stays in effect.
      	String osName = System.getProperty("os.name").toLowerCase();
      	// If we're on windows, use the windows look and feel
      	if (osName.startsWith("windows")) {
         	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      	} else {
        		UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        	}
     	} catch (Exception e) {
      }
   }
   
   /** For debugging, prints an exception stack trace if the current thread
    *  is not the Swing event dispatch thread. */
   public static void assertSwingWorkerThread()
   {
      if (! SwingUtilities.isEventDispatchThread()) {
         try {
            // The exception is thrown only to capture the caller's stack trace. It is caught here
            // and never propagates.
            throw new Exception("Oops!  You didn't call this from a dispatch thread.");
         } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
         }
      }
   }

}
