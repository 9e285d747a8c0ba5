/*
 * Draws the map view by pasting one pre-rendered tile image per room from a shared static cache,
 * then drawing red warp lines and note text on top. draw_map walks the visible grid for the
 * current level and the one above it, getting each tile through get_cached_tile. That method
 * rebuilds a tile when the room, or any room reached through its six exits, has a newer mtime than
 * the tile recorded. get_exit_tile picks the overlay image for one exit and records a warp line
 * when the linked room is not the adjacent cell in that direction. prepare refreshes tile_size,
 * which forms part of every cache key.
 */
package net.dorvotia.cheeselab3;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class CheeseRendererCached extends CheeseRendererBasic {
	/**
	 * Used both as the map's initial capacity and as the eviction threshold: at 95% (9500 entries)
	 * a fifth of that (2000 keys) is dropped.
	 */
	private static int tilecache_size = 10000;
	/**
	 * Static and synchronized, so every renderer instance shares one RenderCacheKey to
	 * RenderCacheItem map.
	 */
	private static Map memorytiles    = Collections.synchronizedMap(new HashMap(tilecache_size));
	/**
	 * Only the width goes into cache keys, so tiles rendered at different widths are stored apart.
	 */
	private Dimension  tile_size      = new Dimension(1, 1);
	boolean renderer_cached_alpha = false;
	
	/**
	 * Each entry is an int[8]: source x,y,z, target x,y,z, then the pixel offset of the exit
	 * inside the source tile. It is cleared and refilled on every draw_map.
	 */
	protected Vector warplines = new Vector();
	
	/**
	 * mtimes follows the order of get_cached_tile's check array: room, n, s, e, w, u, d, with 0
	 * where no room was linked. drew_an_overlay lets draw_map skip the default notes icon.
	 */
	class RenderCacheItem implements Serializable {
		BufferedImage image;
		long[]        mtimes;
		Vector        warplines;
		boolean       drew_an_overlay;
	}
	
	class RenderCacheKey implements Serializable {
		public int roomid;
		public int tile_size;
		
		RenderCacheKey(int r, int s) {
			roomid = r;
			tile_size = s;
		}
		/**
		 * Requires the exact same class, so a subclass instance never equals a base key.
		 */
		public boolean equals(Object obj) {
			if (obj == null || !obj.getClass().equals(this.getClass()))
				return false;
			RenderCacheKey k = (RenderCacheKey)obj;
			return (roomid == k.roomid && tile_size == k.tile_size);
		}
		public int hashCode() {
			// Example: roomid 12 at width 32 gives 5003*32+12 = 160108. Colliding hashes are still
			// told apart by equals.
			return 5003 * tile_size + roomid;
		}
	}
	CheeseRendererCached() {
		renderer_cached_alpha = CheeseMap.prop_get_boolean("renderer_cached_alpha");
	}
	public void prepare() {
		tile_size = canvas.get_tile_size();
		// The grid setting is baked into every tile image through get_image, so a change empties
		// the whole cache. The check runs before super.prepare.
		if (render_grid != canvas.get_render_grid())
			memorytiles.clear();
		super.prepare();
	}
	public void draw_map(Image buffer) {
		int rend_x = origin_x;
		int rend_y = origin_y;
		int rend_z = origin_z;
		// Integer division drops the partial tile at the edge, and the loops below use <= to cover
		// it. For example, a width of 650 with tile_width 32 gives cols 20, and x runs 0..20,
		// covering 672 pixels.
		int cols = canvas.getWidth() /  tile_width;
		int rows = canvas.getHeight() / tile_height;
		CheeseLab.dmesg(3, "Size: " + rows + "," + cols);
		CheeseLab.dmesg(3, "Origin: " + rend_x + "," + rend_y + "," + rend_z);
		
		int start_x = rend_x;
		int start_y = rend_y;
		int start_z = rend_z;
		
		warplines.clear();
		
		Graphics2D sg = (Graphics2D)buffer.getGraphics();
		
		sg.setFont(new Font(null, Font.BOLD, 12));
		sg.setColor(new Color(50, 50, 50));
		sg.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		
		Vector textnodes = new Vector();
		
		// The level above (z=1) is drawn first and the current level over it, so upper rooms show
		// only where no current room covers them, and they are darkened by overlay_blacken.
		for (int z = 1; z >= 0; z--) {
			for (int x = 0; x <= cols; x++) {
				int local_x = x * tile_width;
				for (int y = 0; y <= rows; y++) {
					int local_y      = y * tile_height;
					int global_x     = start_x + x;
					int global_y     = start_y + y;
					int global_z     = start_z + z;
					
					CheeseRoomData room = CheeseMap.map.get_room(global_x, global_y, global_z);
					if (room != null) {
						RenderCacheItem thisroom = get_cached_tile(room);
						sg.drawImage(thisroom.image, local_x, local_y, null);
						// Warp lines from both levels are collected here; only those starting on
						// rend_z are drawn below.
						warplines.addAll(thisroom.warplines);
						
						if (global_z == rend_z) {
							if (room.notes != null && !room.notes.equals("")) {
								// Short notes are queued and drawn after the warp lines so the
								// text sits on top. Long notes, or notes when note rendering is
								// off, get the generic icon unless the tile already carries an
								// overlay.
								if (room.notes.length() < canvas.get_render_notes_length() && canvas.get_render_notes()) {
									textnodes.add(room);
								} else if (!thisroom.drew_an_overlay) {
									CheeseLab.dmesg(3, "Doing default notes overlay");
									sg.drawImage(get_image("overlay_notes"), local_x, local_y, null);
								}
							}
						} else {
							sg.drawImage(get_image("overlay_blacken"), local_x, local_y, null);
						}
						if (canvas.room_is_selected(room.roomid)) {
							CheeseLab.dmesg(3, "Drawing selected");
							sg.drawImage(get_image("selected"), local_x, local_y, null);
						}
						if (room.roomid == CheeseMap.edit_roomid) {
							sg.drawImage(get_image("infobox"), local_x, local_y, null);
						}
					}
				}
			}
		}
		
//		Draw warplines
		sg.setColor(new Color(255, 0, 0));
		for (int i = 0; i < warplines.size(); i++) {
			int[] points = (int[])warplines.get(i);
			if (points[2] == rend_z) {
//				Draw the lines!
				Point pstart = canvas.global_to_local_reference(points[0], points[1], points[2], rend_x, rend_y, rend_z);
				Point pend   = canvas.global_to_local_reference(points[3], points[4], points[5], rend_x, rend_y, rend_z);
				// The line starts at the exit's point on the source tile and ends at the centre of
				// the target tile.
				sg.drawLine(pstart.x + points[6], pstart.y + points[7],	pend.x + tile_width / 2, pend.y + tile_height / 2);
			}
		}
		
//		Draw text nodes
		for (int i = 0; i < textnodes.size(); i++) {
			CheeseRoomData room = (CheeseRoomData)textnodes.get(i);
			Point p = canvas.global_to_local_reference(room.x, room.y, room.z, rend_x, rend_y, rend_z);
			int local_x      = p.x;
			int local_y      = p.y;
			int offset_x     = 4;
			int offset_y     = tile_height - 4;
			// Staggers labels: with tile_height 32, even x columns draw at y offset 16 and odd
			// columns at 28, so neighbouring notes overlap less.
			if ((room.x % 2) == 0) {
				offset_y     = tile_height / 2;
			}
			// Black text followed by light gray shifted one pixel gives a shadowed label.
			sg.setColor(Color.BLACK);
			sg.drawString(room.notes, local_x + offset_x, local_y + offset_y);
			sg.setColor(Color.LIGHT_GRAY);
			sg.drawString(room.notes, (local_x + offset_x) + 1, (local_y + offset_y) + 1);
		}
		
		sg.dispose();
	}
	
	protected RenderCacheItem get_cached_tile(CheeseRoomData room) {
		RenderCacheItem i = null;
		CheeseRoomData[] check = new CheeseRoomData[7];
		
		try {
			// Any exception from the lookup is printed and treated as a cache miss.
			i = (RenderCacheItem)memorytiles.get(new RenderCacheKey(room.roomid, tile_size.width));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The index order here must match RenderCacheItem.mtimes, since staleness compares them
		// slot by slot.
		check[0] = room;
		check[1] = room.exit_n > 0 ? CheeseMap.map.get_room(room.exit_n) : null;
		check[2] = room.exit_s > 0 ? CheeseMap.map.get_room(room.exit_s) : null;
		check[3] = room.exit_e > 0 ? CheeseMap.map.get_room(room.exit_e) : null;
		check[4] = room.exit_w > 0 ? CheeseMap.map.get_room(room.exit_w) : null;
		check[5] = room.exit_u > 0 ? CheeseMap.map.get_room(room.exit_u) : null;
		check[6] = room.exit_d > 0 ? CheeseMap.map.get_room(room.exit_d) : null;
		
		if (i != null) {
			boolean changed = false;
			// A tile is stale if any linked room is newer than recorded. A newly linked room beats
			// the recorded 0, while a link that now resolves to null is ignored.
			for (int tmpcount = 0; tmpcount < 7; tmpcount++)
				if (check[tmpcount] != null && check[tmpcount].mtime > i.mtimes[tmpcount])
					changed = true;
			if (changed) {
				i = null;
			}
		}
		
		if (i == null) {
			// Eviction is not ordered by age; it removes whichever keys the hash map's iterator
			// yields first.
			if (memorytiles.size() >= (tilecache_size * 0.95)) {
				Iterator it = memorytiles.keySet().iterator();
				int n = tilecache_size / 5;
				Object[] keys = new Object[n];
				
//				Copy out the keys to avoid exceptions
				try {
					// If iteration stops early, the unfilled slots stay null, and removing a null
					// key removes nothing.
					for (int j = 0; j < n; j++)
						keys[j] = it.next();
				} catch (ConcurrentModificationException e) {
//					Ignore these, we may not have grabbed all of the keys due to exceptions
				}
				
				for (int j = 0; j < n; j++)
					memorytiles.remove(keys[j]);
			}
			i = new RenderCacheItem();
			i.mtimes  = new long[7];
			i.warplines = new Vector();
			i.drew_an_overlay = false;
			for (int tmpcount = 0; tmpcount < 7; tmpcount++) {
				if (check[tmpcount] != null) {
					i.mtimes[tmpcount] = check[tmpcount].mtime;
				} else {
					i.mtimes[tmpcount] = 0;
				}
			}
			// A compatible image matches the canvas's screen format, so later drawImage calls need
			// no conversion.
			i.image = canvas.createCompatibleImage(tile_width, tile_height);
			Graphics2D sg = (Graphics2D)i.image.getGraphics();
			String tilename = canvas.tilename(room);
			// Layering order is base tile, then exits in the order e, w, n, s, u, d, then room
			// overlays, each drawn over the last.
			sg.drawImage(get_image("t_" + tilename, render_grid), 0, 0, null);
			// Warp lines go into the item's own vector, so they are cached with the image and
			// rebuilt only when the tile is.
			String exittile = get_exit_tile(room, room.exit_e, room.door_e, "e", i.warplines);
			if (exittile != null) sg.drawImage(get_image(exittile), 0, 0, null);
			exittile = get_exit_tile(room, room.exit_w, room.door_w, "w", i.warplines);
			if (exittile != null) sg.drawImage(get_image(exittile), 0, 0, null);
			exittile = get_exit_tile(room, room.exit_n, room.door_n, "n", i.warplines);
			if (exittile != null) sg.drawImage(get_image(exittile), 0, 0, null);
			exittile = get_exit_tile(room, room.exit_s, room.door_s, "s", i.warplines);
			if (exittile != null) sg.drawImage(get_image(exittile), 0, 0, null);
			exittile = get_exit_tile(room, room.exit_u, room.door_u, "u", i.warplines);
			if (exittile != null) sg.drawImage(get_image(exittile), 0, 0, null);
			exittile = get_exit_tile(room, room.exit_d, room.door_d, "d", i.warplines);
			if (exittile != null) sg.drawImage(get_image(exittile), 0, 0, null);
			for (int ii = 0; ii < room.overlays.length; ii++) {
				if (!room.overlays[ii].equals("")) {
					CheeseLab.dmesg(3, "Overlay: " + room.overlays[ii]);
					sg.drawImage(get_image("overlay_" + room.overlays[ii]), 0, 0, null);
					i.drew_an_overlay = true;
				}
			}
			sg.dispose();
			// Stored under the same key shape used for the lookup above, so the next call for this
			// room and width hits.
			memorytiles.put(new RenderCacheKey(room.roomid, tile_size.width), i);
		}
		
		return i;
	}
	
	/**
	 * exit is 0 for none, -2 for a death trap, -1 for unexplored, and otherwise the linked room
	 * id. For a plain n/s/e/w exit with no door, tilename stays null and nothing is drawn unless
	 * it is a warp.
	 */
	protected String get_exit_tile(CheeseRoomData room, int exit, String door, String dir, Vector warps) {
		String tilename = null;
		if (exit == 0) {						// No exit
			tilename		= "overlay_noexit_" + dir;
		} else if (exit == -2) {				// Death trap
			tilename		= "overlay_dt_" + dir;
		} else if (exit == -1) {				// Unexplored
			tilename		= "overlay_unexplored_" + dir;
		} else {
			if (!door.equals("")) {
				if (door.startsWith("-")) {		// Unlocked door
					tilename		= "overlay_door_unlocked_" + dir;
				} else if (door.startsWith("+")) {	// Locked door
					tilename		= "overlay_door_locked_" + dir;
				} else						// Door
					tilename		= "overlay_door_" + dir;
			} else if (dir.equals("u") || dir.equals("d")) {		// Up/Down - no door
				tilename		= "overlay_exit_" + dir;
			}
			
			//					Check to see if this is a warp
			CheeseRoomData connect  = CheeseMap.map.get_room(exit);
			// Manhattan distance between the rooms; 1 means adjacent. The direction checks below
			// zero it when the neighbour lies the wrong way. For example, an east exit from x=5 to
			// x=4 gives 5-4 = 1, not -1, so it counts as a warp. North means a smaller y.
			int    roomdiff = 0;
			roomdiff       += Math.abs(connect.x - room.x);
			roomdiff       += Math.abs(connect.y - room.y);
			roomdiff       += Math.abs(connect.z - room.z);
			if (roomdiff == 1) {
				if (dir.equals("e")) {					// Check East
					if (room.x - connect.x != -1)
						roomdiff = 0;
				} else if (dir.equals("w")) {		// Check West
					if (room.x - connect.x !=  1)
						roomdiff = 0;
				} else if (dir.equals("n")) {		// Check North
					if (room.y - connect.y !=  1)
						roomdiff = 0;
				} else if (dir.equals("s")) {		// Check South
					if (room.y - connect.y != -1)
						roomdiff = 0;
				} else if (dir.equals("u")) {		// Check Up
					if (room.z - connect.z != -1)
						roomdiff = 0;
				} else if (dir.equals("d")) {		// Check Down
					if (room.z - connect.z !=  1)
						roomdiff = 0;
				}
			}
			// A non-adjacent target on the same level becomes a drawn line. One on another level
			// replaces any door or exit tile with the warp overlay.
			if (roomdiff != 1) {
				if (connect.z == room.z) {
					int offset_x = 0;
					int offset_y = 0;
					if (dir.equals("e")) {
						offset_x = tile_width;
						offset_y = tile_height / 2;
					} else if (dir.equals("w")) {
						offset_x = 0;
						offset_y = tile_height / 2;
					} else if (dir.equals("n")) {
						offset_x = tile_width / 2;
						offset_y = 0;
					} else if (dir.equals("s")) {
						offset_x = tile_width / 2;
						offset_y = tile_height;
					} else if (dir.equals("u")) {
						// Up and down lines start from opposite corners, 3 pixels in, so they do
						// not meet the side exits.
						offset_x = 3;
						offset_y = 3;
					} else if (dir.equals("d")) {
						offset_x = tile_width - 3;
						offset_y = tile_height - 3;
					}
					CheeseLab.dmesg(3, "Adding warplines");
					int[] line = new int[8];
					line[0] = room.x;
					line[1] = room.y;
					line[2] = room.z;
					line[3] = connect.x;
					line[4] = connect.y;
					line[5] = connect.z;
					line[6] = offset_x;
					line[7] = offset_y;
					warps.add(line);
				} else {
					tilename		= "overlay_warp_" + dir;
				}
			}
		}
		return tilename;
	}
	public static String get_sysinfo() {
		String txt = "Tiles in cache: " + memorytiles.size();
		Class cl = (new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)).getClass();
		try {
			// Looked up by reflection; any failure there or while counting omits only the
			// accelerated count and keeps the tile total.
			Method m = cl.getMethod("getCapabilities", new Class[] { GraphicsConfiguration.class });
			Iterator it = memorytiles.values().iterator();
			int n = 0;
			// Capabilities are judged against the top-level window's graphics configuration.
			GraphicsConfiguration gc = CheeseMap.toplevel.getGraphicsConfiguration();
			while (it.hasNext()) {
				BufferedImage i = ((RenderCacheItem)it.next()).image;
				ImageCapabilities c = (ImageCapabilities)m.invoke(i, new Object[] { gc });
				if (c.isAccelerated())
					n++;
			}
			txt += " ( " + n + " accelerated )";
		} catch (Exception e) {
//			ignore exceptions, just don't add in the accelerated tidbit
		}
		txt += "\n";
		return txt;
	}
}
