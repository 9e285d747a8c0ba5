/*
 * Draws a one-pixel-per-room overview of the whole map level that has the most rooms, scaled to
 * fit the window. A yellow rectangle marks the area the main canvas shows. Clicking or dragging
 * recenters the main map there. The map is rendered into an off-screen image sized from the cache
 * stats; paintComponent redraws it only when the map has changed. updateStats recomputes the image
 * size and origin after each refresh and on going online. viewChanged, called by the main canvas,
 * moves the marker.
 */
package net.dorvotia.cheeselab3;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CheeseMapNavigatorCanvas extends CheeseCanvas
	implements CheeseCanvasListener
{
	/**
	 * Off-screen rendering of the level; null forces a new image and a full redraw on the next
	 * paint.
	 */
	private BufferedImage sc = null;
	private Point mv_s = null;
	/**
	 * Global view corners of the main canvas converted to this canvas's local coordinates; both
	 * must be set before the marker is drawn.
	 */
	private Point mv_e = null;
	private int cols = 0;
	private int rows = 0;
	/**
	 * Size of the main canvas view in tiles, used to center it on a click.
	 */
	private int mv_cols, mv_rows;
	private Dimension scsize = new Dimension(1, 1);

	CheeseMapNavigatorCanvas()
	{
		super();
		// One pixel per room, so the off-screen image is exactly cols by rows pixels.
		set_tile_size(1,1);
		set_render_future(false);
		set_render_notes(false);
		set_render_grid(false);
		CheeseMap.canvas.addCanvasListener(this);
		setPreferredSize(new Dimension(
			CheeseMap.prop_get_int("navi_w", 400),
			CheeseMap.prop_get_int("navi_h", 200)
		));
	} /* constructor */

	public void paintComponent(Graphics g)
	{
		if (!CheeseMap.online)
		{
			super.paintComponent(g);
			return;
		}

		// Redraws only when no refresh is running and the image is missing or older than the
		// latest map change; otherwise the existing image is only rescaled.
		if (!refreshing && (sc == null || last_map < changed_map))
		{
			if (sc == null)
			{
				sc = getGraphicsConfiguration().createCompatibleImage(scsize.width, scsize.height);
			}
			remap();
			updateMapOrigin();
			last_map = changed_map;
			renderer.prepare();
			Date rstart = new Date();
			renderer.draw_map(sc);
			Date rend = new Date();
			long rdiff = rend.getTime() - rstart.getTime();
			double secs = rdiff / 1000.0;
			CheeseLab.dmesg(2, "Navigator render time: " + rdiff + "ms (" + secs + " secs)");
		}
		if (sc != null)
		{
			// Stretches the image to the component, so the aspect ratio holds only as far as
			// updateStats set the preferred size.
			g.drawImage(sc, 0, 0, getWidth(), getHeight(), null);
		}
		if (mv_s != null && mv_e != null)
		{
			g.setColor(Color.yellow);
			Point s = osc_to_c(new Point(mv_s.x, mv_s.y));
			Point e = osc_to_c(new Point(mv_e.x, mv_e.y));
			g.drawRect(s.x, s.y, e.x - s.x, e.y - s.y);
		}
	} /* paintComponent */

	private Point c_to_osc(Point p)
	{
		/* Convert from screen X/Y coordinate to off-screen coordinate */
		double scale_x = (double) scsize.width / (double) getWidth();
		double scale_y = (double) scsize.height / (double) getHeight();
		return new Point((int)(p.x * scale_x), (int)(p.y * scale_y));
	}

	private Point osc_to_c(Point p)
	{
		/* Convert from off-screen coordinate to screen X/Y coordinate */
		double scale_x = (double) getWidth() / (double) scsize.width;
		double scale_y = (double) getHeight() / (double) scsize.height;
		return new Point((int)(p.x * scale_x), (int)(p.y * scale_y));
	}

	private void updateStats()
	{
		int x = CheeseMap.map.stats.min_x;
		int y = CheeseMap.map.stats.min_y;
		// Minimum coordinates still at Integer.MAX_VALUE are taken to mean the cache stats have
		// not been filled in.
		if (x >= Integer.MAX_VALUE || y >= Integer.MAX_VALUE)
		{
			CheeseLab.dmesg(2, "Unable to draw navigator (yet): Cache stats are missing.");
			return;
		}
		cols = CheeseMap.map.stats.max_x - x;
		rows = CheeseMap.map.stats.max_y - y;
		/* Select the largest level */
		HashMap nrooms_z = CheeseMap.map.stats.nrooms_z;
		int z = 0, nz = 0;
		for (Iterator i = nrooms_z.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry e = (Map.Entry) i.next();
			Integer key = (Integer) e.getKey();
			Integer val = (Integer) e.getValue();
			// Strict comparison keeps the first level found on a tie. With an empty map z stays 0.
			if (nz < val)
			{
				nz = val;
				z = key;
			}
		}
		/* Don't re-orient the navicanvas constantly */
		Dimension tmp = new Dimension(
			cols * get_tile_size().width,
			rows * get_tile_size().height
		);
		// Only a real size change rebuilds the image and resizes the window, so refreshes with
		// unchanged bounds keep the current layout.
		if (!scsize.equals(tmp))
		{
			/* Force a new off-screen image */
			sc = null;
			scsize = tmp;
			/* Resize the window: Keep the height/width ratio */
			setPreferredSize(new Dimension(
				getWidth(),
				(int) ((double) scsize.height * getWidth() / scsize.width)
			));
			/* Repack the navigator window */
			CheeseMap.navi.pack();
			/* Update the marker for the current view */
			viewChanged(CheeseMap.canvas);
		}
		Point3d o = get_origin();
		// Moving the origin changes the local coordinates, so the marker is recomputed too.
		if (o.x != x || o.y != y || o.z != z)
		{
			set_origin(x, y, z);
			viewChanged(CheeseMap.canvas);
		}
	}

	public void mouseReleased(MouseEvent e) { }
	public void mouseMoved(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }

	public void mouseClicked(MouseEvent e) { }

	public void mousePressed(MouseEvent e) {
		/* Move to the selected area */
		Point l = c_to_osc(e.getPoint());
		// Subtracting half the main view's tile count centers the clicked point; for example,
		// mv_cols 40 moves the origin 20 columns left.
		Point3d g = local_to_global(l.x, l.y);
		g.x -= mv_cols / 2;
		g.y -= mv_rows / 2;
		// Following the player is turned off, or it would snap the main view straight back.
		CheeseMap.set_follow_player(false);
		CheeseMap.set_origin(g.x, g.y, g.z);
	}

	public void mouseDragged(MouseEvent e) {
		/* Navigator: Just keep moving until someone releases the mouse button */
		this.mousePressed(e);
	}

	public void keyPressed(KeyEvent e) { }

	public String getToolTipText(MouseEvent e)
	{
		return null;
	}

	/* Can't track player */
	public void playerChanged(CheesePlayerData p) {}

	public void viewChanged(CheeseCanvas c)
	{
		Point3d p = c.get_origin();
		Dimension t = c.get_tile_size();
		// Whole tiles visible; for example, an 800-pixel canvas with 16-pixel tiles gives 50
		// columns.
		mv_cols = c.getWidth() / t.width;
		mv_rows = c.getHeight() / t.height;
		mv_s = global_to_local(p.x, p.y, p.z);
		mv_e = global_to_local(p.x + mv_cols, p.y + mv_rows, p.z);
		repaint();
	}

	public void onlineChanged(boolean online)
	{
		// The superclass runs first, then offline drops the image and online recomputes size and
		// origin from fresh stats.
		super.onlineChanged(online);
		if (!online)
			sc = null;
		else
			updateStats();
	}

	public void refreshFinished()
	{
		super.refreshFinished();
		updateStats();
	}
}
