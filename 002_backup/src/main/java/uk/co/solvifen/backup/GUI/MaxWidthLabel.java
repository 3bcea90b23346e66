/*
 * JLabel whose preferred width is capped at a settable maximum, 400 by default, while the height
 * stays as the label computes it, so a label wanting 600 reports 400.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.Dimension;

import javax.swing.JLabel;

public class MaxWidthLabel extends JLabel {
	private int _maxWidth = 400;
	
	public MaxWidthLabel(String label) {
		super(label);
	}
	
	public void setMaxWidth(int maxWidth) {
		_maxWidth = maxWidth;
	}
	
	public int getMaxWidth() {
		return _maxWidth;
	}
	
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();  
		return new Dimension((int) Math.min(_maxWidth, d.getWidth()), (int) d.getHeight());
	}

}
