package net.nornera.starter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel inside a scroll pane whose width and height either follow the viewport (FIT, or
 * STRETCH: follow it but never shrink below the preferred size, so a longer content scrolls) or
 * keep the preferred size (NONE).
 */
public class NStarterScrollablePanel extends JPanel implements Scrollable {
	private static final long serialVersionUID = 1L;

	public enum ScrollableSizeHint {
		NONE, FIT, STRETCH
	}

	private ScrollableSizeHint fScrollableWidth = ScrollableSizeHint.NONE;
	private ScrollableSizeHint fScrollableHeight = ScrollableSizeHint.NONE;

	public void setScrollableWidth(ScrollableSizeHint hint) {
		fScrollableWidth = hint;
		revalidate();
	}

	public void setScrollableHeight(ScrollableSizeHint hint) {
		fScrollableHeight = hint;
		revalidate();
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return tracks(fScrollableWidth, getPreferredSize().width, true);
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return tracks(fScrollableHeight, getPreferredSize().height, false);
	}

	private boolean tracks(ScrollableSizeHint hint, int preferred, boolean width) {
		if (hint == ScrollableSizeHint.NONE)
			return false;
		if (hint == ScrollableSizeHint.FIT)
			return true;
		Container parent = getParent();
		if (!(parent instanceof JViewport))
			return false;
		return (width ? parent.getWidth() : parent.getHeight()) > preferred;
	}
}
