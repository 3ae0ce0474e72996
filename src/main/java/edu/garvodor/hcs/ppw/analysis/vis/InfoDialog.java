/*
 * Shows a block of read-only text in a modal dialog with an OK button. The constructor fills a
 * scrolling text area and lays it out, and showDialog sizes, centers and displays the dialog. The
 * caller stays blocked until OK or the window's close button ends the dialog.
 */
package edu.garvodor.hcs.ppw.analysis.vis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import org.jfree.ui.RefineryUtilities;

/**
 * This class implements a JTextArea in a dialog.
 */
public class InfoDialog extends JDialog implements ActionListener {
  /* area for text */
  private JTextArea dataArea;

  /* button for the user to click to remove the dialog */
  private JButton button;

  /* the background color */
  private Color background = new Color(224, 223, 227);

  public InfoDialog(String title, String dataText) {
    super();
    dialogInit();
    setTitle(title);
    setModal(true);
    setLayout(new FlowLayout());
    JPanel p = new JPanel();
    p.setPreferredSize(new Dimension(350, 250));
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    setContentPane(p);
    dataArea = new JTextArea(50,25);
    dataArea.setText(dataText);
    dataArea.setBackground(background);
    dataArea.setEditable(false);
    // Moving the caret to the start makes the scroll pane open at the top of long text rather than
    // at its end.
    dataArea.setCaretPosition(0);
    JScrollPane scrollPane = new JScrollPane(dataArea);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setWheelScrollingEnabled(true);
    scrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);
    scrollPane.setAlignmentY(Component.CENTER_ALIGNMENT);
    p.add(scrollPane);
    button = new JButton("OK");
    getRootPane().setDefaultButton(button);
    button.addActionListener(this);
    button.setActionCommand("ok");
    button.setMaximumSize(new Dimension(10,10));
    JPanel panel = new JPanel();
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);
    panel.setAlignmentY(Component.CENTER_ALIGNMENT);
    panel.add(button);
    p.add(panel);    
    // The window's close button disposes the dialog, while OK in actionPerformed only hides it.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
  }

  /**
   * Replaces the shown text; validate lays the area out again for the new content.
   */
  protected void setMessage(String text) {
    dataArea.setText(text);
    dataArea.validate();
  }

  /**
   * This method removes the dialog when the button is pushed.
   */
  public void actionPerformed(ActionEvent e) {
    if(e.getActionCommand().equalsIgnoreCase("ok")) {
      setVisible(false);
    }
  }

  /**
   * pack sizes the dialog from the panel's preferred 350 by 250 before centering, and setVisible
   * then blocks until the dialog is hidden or disposed, since it is modal.
   */
  public void showDialog() {
    pack();
    RefineryUtilities.centerFrameOnScreen(this);
    setVisible(true);
  }
}
