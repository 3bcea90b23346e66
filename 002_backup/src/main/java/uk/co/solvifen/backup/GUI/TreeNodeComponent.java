package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Children are added lazily: the label in setIcon and the check box in setSelected. setText alone
 * adds nothing.
 */
public class TreeNodeComponent extends JComponent {
   private JLabel name = new JLabel();
   private JCheckBox selected = new JCheckBox();
   
   public TreeNodeComponent() {
      setLayout(new BorderLayout());
      selected.setOpaque(false);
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

   /**
    * The children don't follow their parent's enabled state by themselves.
    */
   public void setEnabled(boolean b) {
      super.setEnabled(b);
      name.setEnabled(b);
      selected.setEnabled(b);
   }

   /**
    * A node that can't be ticked shows no check box.
    */
   public void setCheckable(boolean b) {
      selected.setVisible(b);
   }

   /**
    * Marks a tick that is there only because something below it is ticked: the box is drawn as
    * pressed. It is disarmed before it is released, as releasing an armed box flips its tick; a
    * disabled box takes neither.
    */
   public void setPartial(boolean b) {
      selected.getModel().setArmed(b);
      selected.getModel().setPressed(b);
   }
}
