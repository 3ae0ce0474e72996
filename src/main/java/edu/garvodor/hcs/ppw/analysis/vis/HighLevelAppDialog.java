/*
 * Lets the user edit every parameter of a new AnalysisParameterSet in a modal dialog, then writes
 * the values back into that set. The constructor gives each parameter a label and an input: a
 * check box for boolean parameters and a text field for integer and double ones. It places them by
 * hand in rows. Pressing Run, or Enter through the default button, checks and stores the inputs in
 * actionPerformed. The caller reads the set with getValues after showDialog returns.
 */
package edu.garvodor.hcs.ppw.analysis.vis;

import edu.garvodor.hcs.ppw.analysis.AnalysisParameter;
import edu.garvodor.hcs.ppw.analysis.AnalysisParameterSet;
import edu.garvodor.hcs.ppw.analysis.BooleanAnalysisParameter;
import edu.garvodor.hcs.ppw.analysis.DoubleAnalysisParameter;
import edu.garvodor.hcs.ppw.analysis.IntegerAnalysisParameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import org.jfree.ui.RefineryUtilities;

/**
 * Implements a Dialog of run-time parameters.
 */
public class HighLevelAppDialog extends JDialog implements ActionListener {
  JButton button;

  /**
   * Input for each parameter, at the same index as its label, its name and its place in the
   * parameter list.
   */
  JComponent[] components;

  JLabel[] labels;

  /**
   * Description text of each label, kept so a label's text can be reset once its entry parses.
   */
  String[] names;

  /**
   * Parameter set being edited; it is set to null when the window is closed, so getValues then
   * tells the caller that Run was not used.
   */
  AnalysisParameterSet ap;

  public HighLevelAppDialog(String title) {
    dialogInit();
    setTitle(title);
    setModal(true);
    setLayout(new FlowLayout());
    // Closing the window throws away the set and hides the dialog; this listener does all close
    // handling because the default close operation is set to do nothing.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        ap = null;
        setVisible(false);
      }
    });
    JPanel p = new JPanel();
    p.setPreferredSize(new Dimension(400, 280));
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    setContentPane(p);
    JPanel middle = new JPanel();
    middle.setPreferredSize(new Dimension(380, 230));
    middle.setAlignmentX(0.5f);
    // With a null layout, every child of this panel is placed with setBounds below, so a new
    // component needs explicit bounds or it will not show.
    middle.setLayout(null);

    // populate information, creating swing components
    ap = new AnalysisParameterSet();
    int numParams = ap.getNumParams();
    components = new JComponent[numParams];
    labels = new JLabel[numParams];
    ArrayList apList = ap.getParameters();
    names = new String[numParams];
    Insets insets = middle.getInsets();
    JTextField textField;
    JCheckBox checkBox;

    // Each input is stored at the same index i as its parameter, so actionPerformed can match it
    // back to that parameter.
    for (int i = 0; i < numParams; i++) {
      AnalysisParameter param = (AnalysisParameter) apList.get(i);

      if (param instanceof BooleanAnalysisParameter) {
        BooleanAnalysisParameter bParam = (BooleanAnalysisParameter) param;
        labels[i] = new JLabel(param.getDescription());
        labels[i].setAlignmentY(Component.CENTER_ALIGNMENT);
        boolean checked = (Boolean) bParam.getValue();
        checkBox = new JCheckBox();
        checkBox.setMargin(new Insets(0, -1, 0, 0));
        checkBox.setSelected(checked);
        checkBox.setAlignmentY(Component.CENTER_ALIGNMENT);
        components[i] = checkBox;
        names[i] = labels[i].getText();

      } else if (param instanceof IntegerAnalysisParameter) {
        IntegerAnalysisParameter iParam = (IntegerAnalysisParameter) param;

        labels[i] = new JLabel(param.getDescription());
        labels[i].setAlignmentY(Component.CENTER_ALIGNMENT);
        String str = String.valueOf((Integer) iParam.getValue());
        textField = new JTextField(str, 5);
        textField.setEditable(true);
        textField.setMaximumSize(new Dimension(50, 2));
        textField.setAlignmentY(Component.CENTER_ALIGNMENT);
        components[i] = textField;
        names[i] = labels[i].getText();

      } else if (param instanceof DoubleAnalysisParameter) {
        DoubleAnalysisParameter dParam = (DoubleAnalysisParameter) param;

        labels[i] = new JLabel(param.getDescription());
        labels[i].setAlignmentY(Component.CENTER_ALIGNMENT);
        String str = String.valueOf((Double) dParam.getValue());
        textField = new JTextField(str, 5);
        textField.setEditable(true);
        textField.setMaximumSize(new Dimension(50, 2));
        textField.setAlignmentY(Component.CENTER_ALIGNMENT);
        components[i] = textField;
        names[i] = labels[i].getText();
      }
    }

    // add and size things appropriately
    int vertical = 10;
    int horizontal = 10;
    int max = 0;

    // The widest label's width plus 5 pixels sets the x offset of the input column, so every input
    // lines up just right of the longest label.
    for (int i = 0; i < numParams; i++) {
      Dimension size = labels[i].getPreferredSize();

      if (size.width > max) {
        max = size.width;
      }
    }

    max += 5;

    Dimension size;

    // Rows are 25 pixels apart, starting 10 pixels inside the insets; if the widest label is 180
    // wide, max is 185, so row 2 has its label at x 10, y 60 and its input at x 195, y 57, raised
    // 3 pixels to line up with the label text.
    for (int i = 0; i < numParams; i++) {
      middle.add(labels[i]);
      size = labels[i].getPreferredSize();
      labels[i].setBounds(horizontal + insets.left, vertical + insets.top,
          size.width, size.height);
      horizontal += max;
      middle.add(components[i]);
      size = components[i].getPreferredSize();
      components[i].setBounds(horizontal + insets.left,
          (vertical - 3) + insets.top, size.width, size.height);
      horizontal = 10;
      vertical += 25;
    }

    JScrollPane scrollMiddle = new JScrollPane(middle);
    scrollMiddle.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollMiddle.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollMiddle.setWheelScrollingEnabled(true);
    p.add(scrollMiddle);

    button = new JButton("Run");
    getRootPane().setDefaultButton(button);
    button.addActionListener(this);
    button.setActionCommand("go");
    button.setAlignmentX(Component.CENTER_ALIGNMENT);
    p.add(button);

    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
  }

  public void actionPerformed(ActionEvent e) {
    boolean cancel = false;

    // Each text field is parsed first; a bad one turns its label red and sets cancel, while a good
    // one restores the label's text and color and stores the parsed value.
    if (e.getActionCommand().equalsIgnoreCase("go")) {
      for (int i = 0; i < labels.length; i++) {
        // This relies on getParameters returning the parameters in the same order as when the
        // components were built.
        AnalysisParameter genParam = (AnalysisParameter) ap.getParameters()
            .get(i);
        if (genParam instanceof DoubleAnalysisParameter) {
          DoubleAnalysisParameter param = (DoubleAnalysisParameter) genParam;
          JTextField textField = (JTextField) components[i];

          try {
            Double.parseDouble(textField.getText());
            labels[i].setText(names[i]);
            labels[i].setForeground(UIManager.getColor("Label.foreground"));
            param.setValue(new Double(textField.getText()));
          } catch (java.lang.NumberFormatException ex) {
            labels[i].setForeground(Color.RED);
            cancel = true;
          }

        } else if (genParam instanceof IntegerAnalysisParameter) {
          IntegerAnalysisParameter param = (IntegerAnalysisParameter) genParam;
          JTextField textField = (JTextField) components[i];

          try {
            Integer.parseInt(textField.getText());
            labels[i].setText(names[i]);
            labels[i].setForeground(UIManager.getColor("Label.foreground"));
            param.setValue(new Integer(textField.getText()));
          } catch (java.lang.NumberFormatException ex) {
            labels[i].setForeground(Color.RED);
            cancel = true;
          }

        } else if (genParam instanceof BooleanAnalysisParameter) {
          BooleanAnalysisParameter param = (BooleanAnalysisParameter) genParam;
          JCheckBox checkBox = (JCheckBox) components[i];
          boolean checked = checkBox.isSelected();
          param.setValue(checked);
        }
      }

      // Any failed field keeps the dialog open for correction; fields that parsed are already
      // written into the set at this point.
      if (cancel) {
        return;
      }

      // Hiding the modal dialog is what lets showDialog return to its caller.
      setVisible(false);
    }
  }

  /**
   * Returns null if the window was closed instead of pressing Run.
   */
  public AnalysisParameterSet getValues() {
    return this.ap;
  }

  /**
   * setVisible blocks here until the dialog is hidden, because the dialog is modal.
   */
  public void showDialog() {
    pack();
    RefineryUtilities.centerFrameOnScreen(this);
    setVisible(true);
  }
}
