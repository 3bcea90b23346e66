/*
 * A JPanel that asks an enclosing scroll pane for a 500 by 300 viewport. It scrolls 16 pixels per
 * unit step and stretches to the viewport width, so only vertical scrolling occurs.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class ScrollablePanel extends JPanel implements Scrollable{

	private int _maxWidth = 500;
	private int _maxHeight = 300;
	private int _minHeight = 70;
	private int _scrollUnitIncrement = 16;
	private double _scrollBlockRatio = 0.80d;

	public ScrollablePanel() {
		super();
	}

	public ScrollablePanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public ScrollablePanel(LayoutManager layout) {
		super(layout);
	}

	public ScrollablePanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(_maxWidth, _maxHeight);
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return _scrollUnitIncrement;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		// A block step is 80% of the visible height; for example, 300 gives 240.
		return (int) (visibleRect.height * _scrollBlockRatio);
	}

	public boolean getScrollableTracksViewportWidth() {
		// Width follows the viewport and height does not, so tall content scrolls vertically.
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

}
