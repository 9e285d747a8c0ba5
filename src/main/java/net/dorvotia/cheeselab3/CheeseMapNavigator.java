/*
 * A small non-modal dialog that holds the map navigator canvas, placed from saved preferences or
 * by default at the owner's top-right corner. Closing it deselects the navigator action.
 * save_ui_prefs stores its position and canvas size under keys that this constructor and the
 * canvas read back.
 */
package net.dorvotia.cheeselab3;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import net.dorvotia.swingx.JEscDialog;

public class CheeseMapNavigator extends JEscDialog
{
	private CheeseMapNavigatorCanvas canvas = null;

	CheeseMapNavigator(Frame owner)
	{
		// false makes the dialog non-modal, so the main map stays usable while it is open.
		super(owner, false);
		setTitle("Navigator");

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Keeps the toggle action in step when the user closes the window directly.
				CheeseMap.navi_action.setSelected(false);
			}
		});

		Container cpane = getContentPane();

		canvas = new CheeseMapNavigatorCanvas();
		cpane.add(canvas);
		pack();

		// The default x puts the dialog's right edge on the owner's right edge; for example, owner
		// x 100 and width 800 with dialog width 300 gives 600. pack() must run first so getWidth()
		// is known.
		setLocation(CheeseMap.prop_get_int("navi_x", owner.getX() + owner.getWidth() - getWidth()),
			CheeseMap.prop_get_int("navi_y", owner.getY()));
	} /* contructor */

	public void save_ui_prefs()
	{
		Rectangle siz = getBounds();
		CheeseMap.props.setProperty("navi_x", Integer.toString(siz.x));
		CheeseMap.props.setProperty("navi_y", Integer.toString(siz.y));
		// The canvas size is saved rather than the window size, because the canvas constructor
		// reads navi_w/navi_h as its preferred size.
		CheeseMap.props.setProperty("navi_w", Integer.toString(canvas.getWidth()));
		CheeseMap.props.setProperty("navi_h", Integer.toString(canvas.getHeight()));
	}
}
