package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Children are added lazily: the label in setIcon and the check box in setSelected. setText alone
 * adds nothing.
 */
public class TreeNodeComponent extends JComponent {
   private JLabel name = new JLabel();
   private JCheckBox selected = new JCheckBox();
   
   public TreeNodeComponent() {
      JPanel thepanel = new JPanel();
      thepanel.setLayout(new BorderLayout());
   }
   public void setText(String text) {
      name.setText(text);
   }
   
   public void setIcon(Icon icon) {
      name.setIcon(icon);
      add(name, BorderLayout.CENTER);
   }
   
   public void setSelected(boolean b) {
      selected.setSelected(b);
      add(selected,BorderLayout.EAST);
      setVisible(true);
   }
}
