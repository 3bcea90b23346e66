package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Finds the windows and components a user would see, for the GUI tests.
 */
class GuiTestUtil
{
	/** The first showing window of the type, waited for up to 10 seconds. */
	static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(50);
		}
		fail("no " + type.getSimpleName() + " showing");
		return null;
	}

	/** The showing frame or dialog with the title, waited for up to 10 seconds. */
	static Window waitForWindow(String title) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && title.equals(w instanceof Frame ? ((Frame) w).getTitle()
					: w instanceof Dialog ? ((Dialog) w).getTitle() : null))
					return w;
			Thread.sleep(50);
		}
		fail("no window " + title + " showing");
		return null;
	}

	/** The components of the type inside c, in layout order. */
	static <T extends Component> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	static AbstractButton button(Container c, String text)
	{
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		fail("no button " + text);
		return null;
	}

	/** The texts of all labels inside c, one a line. */
	static String labels(Container c)
	{
		StringBuilder sb = new StringBuilder();
		for (JLabel l : all(c, JLabel.class))
			sb.append(l.getText()).append('\n');
		return sb.toString();
	}
}
