/*
 * Paints a room map onto an off-screen image. prepare() copies tile size, map origin, theme, grid
 * flag and the player list from the canvas and map into fields, so it must run before any draw
 * call; until then tile_width is zero and draw_map's division throws. draw_map fills the
 * background, draws two z-levels of tiles with exit, note and selection overlays, then warp lines
 * and note text on top. draw_hud lists online players and draw_players marks positions and the
 * followed player's future path. Every picture comes through get_image, which searches tile
 * folders, scales, optionally grids and caches in a static map.
 */
package net.dorvotia.cheeselab3;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;

class CheeseRendererBasic extends CheeseRenderer {
	/**
	 * Only a default; prepare() replaces it with the canvas setting.
	 */
	boolean render_grid = true;

	int tile_width;
	int tile_height;

	/**
	 * Global room coordinates shown at the top-left tile; origin_z is the active level, the only
	 * one that gets overlays, notes and player markers.
	 */
	int origin_x;
	int origin_y;
	int origin_z;

	private String theme;

	/**
	 * Snapshot taken in prepare(); when null, draw_hud and draw_players return without drawing.
	 */
	CheesePlayerData[] players;

	/**
	 * Static, so all renderers share loaded images; the synchronized wrapper guards concurrent get
	 * and put calls.
	 */
	private static Map image_cache = Collections.synchronizedMap(new HashMap());
	/**
	 * Each entry is an int[8]: source x,y,z, target x,y,z, then the pixel offset of the line start
	 * inside the source tile. get_exit_tile fills it during the tile pass and draw_map draws it
	 * afterwards.
	 */
	private Vector warplines = new Vector();

    public void prepare() {
		super.prepare();

		Dimension tile_size = canvas.get_tile_size();

		players = CheeseMap.map.get_players();

		tile_width = tile_size.width;
		tile_height = tile_size.height;

		Point3d origin = canvas.get_map_origin();
		origin_x = origin.x;
		origin_y = origin.y;
		origin_z = origin.z;

		theme = canvas.get_theme();

		render_grid = canvas.get_render_grid();		
    }

    public void draw_map(Image buffer) {
        boolean gridded = render_grid;
        int rend_x = origin_x;
        int rend_y = origin_y;
        int rend_z = origin_z;

		// Integer division, but the loops below run to cols and rows inclusive, so a partly
		// visible edge tile is still drawn: a 500 px wide canvas with 32 px tiles gives cols 15
		// and draws 16 columns, 512 px.
		int cols = (canvas.getWidth() / tile_width);
		int rows = (canvas.getHeight() / tile_height);

		CheeseLab.dmesg(3, "Size: "+rows+","+cols);
        CheeseLab.dmesg(3, "Origin: "+rend_x+","+rend_y+","+rend_z);
        
		int start_x = rend_x;
		int start_y = rend_y;
		int start_z = rend_z;

		// Must be emptied before the tile pass, since each get_exit_tile call below may append
		// lines.
		warplines.clear();

		Graphics2D sg = (Graphics2D)buffer.getGraphics();
		sg.setFont(new Font(null, Font.BOLD, 12));
		sg.setColor(new Color(50, 50, 50));
        sg.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        Vector textnodes = new Vector();
        
        // The level above the origin (z=1) is drawn first and blackened; the active level (z=0)
        // then covers it wherever it has a room.
        for (int z = 1; z >= 0; z--) {
			for (int x = 0; x <= cols; x++) {
				int local_x = x*tile_width;
				for (int y = 0; y <= rows; y++) {
					int local_y = y*tile_height;
					int global_x = start_x+x;
					int global_y = start_y+y;
					int global_z = start_z+z;
					CheeseRoomData room = CheeseMap.map.get_room(global_x, global_y, global_z);
					if (room != null) {
						String tilename = canvas.tilename(room);
						sg.drawImage(get_image("t_"+tilename, gridded), local_x, local_y, null);

						// The six directions are checked in turn; get_exit_tile returns null when
						// an exit needs no overlay, for example a plain adjacent east exit without
						// a door.
						String exittile = get_exit_tile(room, room.exit_e, room.door_e, "e");
						if (exittile != null) { 
							sg.drawImage(get_image(exittile), local_x, local_y, null);
						}
						exittile = get_exit_tile(room, room.exit_w, room.door_w, "w"); 
						if (exittile != null) { 
							sg.drawImage(get_image(exittile), local_x, local_y, null);
						}
						exittile = get_exit_tile(room, room.exit_n, room.door_n, "n"); 
						if (exittile != null) { 
							sg.drawImage(get_image(exittile), local_x, local_y, null);
						}
						exittile = get_exit_tile(room, room.exit_s, room.door_s, "s"); 
						if (exittile != null) { 
							sg.drawImage(get_image(exittile), local_x, local_y, null);
						}
						exittile = get_exit_tile(room, room.exit_u, room.door_u, "u"); 
						if (exittile != null) { 
							sg.drawImage(get_image(exittile), local_x, local_y, null);
						}
						exittile = get_exit_tile(room, room.exit_d, room.door_d, "d"); 
						if (exittile != null) { 
							sg.drawImage(get_image(exittile), local_x, local_y, null);
						}
						
						if (global_z == rend_z) { // we are rendering an active level
							boolean drew_an_overlay = false;
							for (int i = 0; i < room.overlays.length; i++) { // loop through room overlay list
								if (! room.overlays[i].equals("")) { // if it's not blank
									CheeseLab.dmesg(3, "Overlay: "+room.overlays[i]);
									sg.drawImage(get_image("overlay_"+room.overlays[i]), local_x, local_y, null); // draw it
									drew_an_overlay = true;
								}
							}
							if (room.notes != null && ! room.notes.equals("")) { // if there are notes
								// short notes are printed as text, longer ones get the notes overlay
								if (room.notes.length() < canvas.get_render_notes_length() && canvas.get_render_notes()) {
									textnodes.add(room); // gather all the rooms with text, so the text is drawn on top of all tiles
								} else {
									if (! drew_an_overlay) { // nothing else overlays  we will draw the default notes overlay
										CheeseLab.dmesg(3, "Doing default notes overlay");
										sg.drawImage(get_image("overlay_notes"), local_x, local_y, null);
									}
								}
							}
						} else {
							sg.drawImage(get_image("overlay_blacken"), local_x, local_y, null); // draw the blacken overlay
						}
						// Selection and infobox markers are drawn on both levels, after any
						// blackening, so they stay visible.
						if (canvas.room_is_selected(room.roomid)) {
							CheeseLab.dmesg(3, "Drawing selected");
							sg.drawImage(get_image("selected"), local_x, local_y, null); // draw selected outline
						}

						if (room.roomid == CheeseMap.edit_roomid) {
							sg.drawImage(get_image("infobox"), local_x, local_y, null); // draw infobox
						}
					}
				}
			}
		}
		sg.setColor(new Color(255, 0, 0));
		for (int i = 0; i < warplines.size(); i++) {
			int[] points = (int[])warplines.get(i);
			Point pstart = canvas.global_to_local_reference(points[0], points[1], points[2], rend_x, rend_y, rend_z);
			Point pend = canvas.global_to_local_reference(points[3], points[4], points[5], rend_x, rend_y, rend_z);
			// The line starts at the source tile's corner plus the stored offset and ends at the
			// centre of the target tile.
			sg.drawLine(pstart.x+points[6], pstart.y+points[7], pend.x+tile_width/2, pend.y+tile_height/2);
		}
		for (int i = 0; i < textnodes.size(); i++) {
			CheeseRoomData room = (CheeseRoomData)textnodes.get(i);
			Point p = canvas.global_to_local_reference(room.x, room.y, room.z, rend_x, rend_y, rend_z);
			int local_x = p.x;
			int local_y = p.y;
			int offset_x = 4;
			int offset_y = tile_height-4;
			// With 32 px tiles, rooms with even x get their text baseline at 16 px and odd x at 28
			// px, so notes in neighbouring columns sit at different heights.
			if (room.x % 2 == 0) {
				offset_y = tile_height/2;
			}
			// Black first, then light gray one pixel down and right, so the text gets a dark
			// shadow.
			sg.setColor(Color.BLACK);
			sg.drawString(room.notes, local_x+offset_x, local_y+offset_y);
			sg.setColor(Color.LIGHT_GRAY);
			sg.drawString(room.notes, local_x+offset_x+1, local_y+offset_y+1);
		}
		sg.dispose();
    }

    /**
     * Each online player gets one line, right-aligned to 5 px from the canvas edge and stacked
     * downward from y=5.
     */
    public void draw_hud(Image buffer) {
		if (players == null) { return; }
		Graphics2D sg = (Graphics2D)buffer.getGraphics();
		CheeseLab.dmesg(3, "Loading player map");
		int hud_y = 5;
		int hud_x = canvas.getWidth()-5;
		sg.setFont(new Font(null, Font.BOLD, 12));
		sg.setColor(Color.WHITE);

		FontMetrics metrics = sg.getFontMetrics();

		for (int i = 0; i < players.length; i++) {
			if (players[i].online) {
				String username = players[i].name;
				// The followed player's own line is labelled "YOU" instead of the name.
				if (username.equals(canvas.get_follow_userid())) {
					username = "YOU";
				}
				String player_info_string = username+": "+players[i].hit_curr+"/"+players[i].hit_max+" hits "+players[i].mana_curr+"/"+players[i].mana_max+" mana "+players[i].move_curr+"/"+players[i].move_max+" moves";
				Rectangle2D bounds = metrics.getStringBounds(player_info_string, sg);
				sg.setColor(Color.BLACK);
				// Subtracting the string width right-aligns it: on an 800 px canvas hud_x is 795,
				// so a 200 px string starts at x=595.
				sg.drawString(player_info_string, (int)(hud_x-bounds.getWidth()), (int)(hud_y+bounds.getHeight()));
				sg.setColor(Color.WHITE);
				sg.drawString(player_info_string, (int)(hud_x-bounds.getWidth())+1, (int)(hud_y+bounds.getHeight())+1);
				// Advances by the string height, so the next player's line sits below this one.
				hud_y  = (int)(hud_y+bounds.getHeight());
			}
		}
		sg.dispose();
    }

    public void draw_players(Image buffer) {
		if (players == null) { return; }
		Graphics2D sg = (Graphics2D)buffer.getGraphics();
        int rend_x = origin_x;
        int rend_y = origin_y;
        int rend_z = origin_z;
        
		CheeseLab.dmesg(3, "Loading player map");
		sg.setFont(new Font(null, Font.BOLD, 12));
		sg.setColor(Color.WHITE);

		for (int i = 0; i < players.length; i++) {
			Point p = canvas.global_to_local_reference(players[i].x, players[i].y, players[i].z, rend_x, rend_y, rend_z);
			// p is the tile's top-left corner; markers are drawn only on the active level and
			// within the canvas bounds.
			if (players[i].z == rend_z && p.x >= 0 && p.x <= canvas.getWidth() && p.y >= 0 && p.y <= canvas.getHeight()) { // player is on current level and in visible range
				String playername = players[i].name;
				sg.drawImage(get_image("player_"+playername), p.x, p.y, null);
				// A room id of 0 adds the lost marker on top of the player's own image.
				if (players[i].roomid == 0) {
					sg.drawImage(get_image("player_lost"), p.x, p.y, null);
				}
			} // player is on current level
			// This path is drawn whether or not the player marker was visible.
			if (players[i].name.equals(canvas.get_follow_userid()) && canvas.get_render_future()) { // this is the player we're following, and we're drawing future
				CheeseLab.dmesg(3, "Drawing future placement");
				Point last_point = canvas.global_to_local_reference(players[i].x, players[i].y, players[i].z, rend_x, rend_y, rend_z);
				last_point.x += tile_width/2;
				last_point.y += tile_height/2;
				sg.setColor(Color.YELLOW);
				// Points are joined centre to centre, each segment starting where the last one
				// ended; entries whose field 1 is "0" are skipped, so the path continues from the
				// previous valid point.
				for (int ii = 0; ii < players[i].future.length; ii++) { // each element in futures is a comma separated string, fields 1-3 are the room's x,y,z
					if (! players[i].future[ii].equals("")) { // if it's not blank
						String[] split = players[i].future[ii].split(",");
						if (! split[1].equals("0")) {
							Point next_point = canvas.global_to_local_reference(Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]), rend_x, rend_y, rend_z);
							next_point.x += tile_width/2;
							next_point.y += tile_height/2;
							sg.drawLine(last_point.x, last_point.y, next_point.x, next_point.y);
							last_point = next_point;
						}
					}
				}
			}
		}
		sg.dispose();
    }

    /**
     * exit is 0 for none, -2 for a death trap, -1 for unexplored, otherwise the id of the
     * connected room. A door string starting with "-" or "+" marks unlocked or locked. Besides
     * returning the overlay name, this may append to warplines.
     */
    private String get_exit_tile(CheeseRoomData room, int exit, String door, String dir) {
		String tilename = null;
		if (exit == 0) { // no exit
			tilename = "overlay_noexit_"+dir;
		} else if (exit == -2) { // death trap
			tilename = "overlay_dt_"+dir;
		} else if (exit == -1) { // unexplored
			tilename = "overlay_unexplored_"+dir;
		} else {	
			// treat it like a door if was marked one by the user OR
			// treat it like a door if it's up or down and has a room
			if (! door.equals("")) { // door exists
				if (door.startsWith("-")) { // unlocked door
					tilename = "overlay_door_unlocked_"+dir;          
				} else if (door.startsWith("+")) { // locked door
					tilename = "overlay_door_locked_"+dir;          
				} else {
					tilename = "overlay_door_"+dir;          
				}
			} else if (dir.equals("u") || dir.equals("d")) { // up and down exits always get an overlay
				tilename = "overlay_exit_"+dir;
			}
			// Adjacency is measured as the sum of the x, y and z distances, so a diagonal
			// neighbour counts 2, not 1.
			CheeseRoomData connect = CheeseMap.map.get_room(exit);
			int roomdiff = 0;
			roomdiff += Math.abs(connect.x-room.x);
			roomdiff += Math.abs(connect.y-room.y);
			roomdiff += Math.abs(connect.z-room.z);
			// an adjacent room only counts as a normal exit if it lies in the exit's direction
			if (roomdiff == 1) {
				if (dir.equals("e")) { if (room.x-connect.x != -1) { roomdiff = 0; } }
				else if (dir.equals("w")) { if (room.x-connect.x != 1) { roomdiff = 0; } }
				else if (dir.equals("n")) { if (room.y-connect.y != 1) { roomdiff = 0; } }
				else if (dir.equals("s")) { if (room.y-connect.y != -1) { roomdiff = 0; } }
				else if (dir.equals("u")) { if (room.z-connect.z != -1) { roomdiff = 0; } }
				else if (dir.equals("d")) { if (room.z-connect.z != 1) { roomdiff = 0; } }
			}
			// A non-adjacent link between two rooms on the active level becomes a red line;
			// otherwise the warp overlay replaces any door or up/down tile chosen above.
			if (roomdiff != 1) {
				if (connect.z == room.z && room.z == origin_z) {
					int offset_x = 0;
					int offset_y = 0;
					// Compass exits start at the midpoint of that tile edge; up and down start 3
					// px in from the top-left and bottom-right corners.
					if (dir.equals("e")) { offset_x = tile_width; offset_y = tile_height/2; } 
					else if (dir.equals("w")) { offset_x = 0; offset_y = tile_height/2; } 
					else if (dir.equals("n")) { offset_x = tile_width/2; offset_y = 0; } 
					else if (dir.equals("s")) { offset_x = tile_width/2; offset_y = tile_height; } 
					else if (dir.equals("u")) { offset_x = 3; offset_y = 3; } 
					else if (dir.equals("d")) { offset_x = tile_width-3; offset_y = tile_height-3; } 
					CheeseLab.dmesg(3, "Adding warplines");
					int[] line = new int[8];
					line[0] = room.x; line[1] = room.y; line[2] = room.z;
					line[3] = connect.x; line[4] = connect.y; line[5] = connect.z;
					line[6] = offset_x; line[7] = offset_y;
					warplines.add(line);
				} else {
					tilename = "overlay_warp_"+dir;          
				}
			}
		}
		return tilename;
    }

    /**
     * The overloads fill in the current tile size and no grid.
     */
    public Image get_image(String name) {
        return get_image(name, false);
    }

    public Image get_image(String name, boolean gridded) {
        return get_image(name, tile_width, tile_height, gridded);
    }

    public Image get_image(String name, int width, int height) {
        return get_image(name, width, height, false);
    }

    public Image get_image(String name, int width, int height, boolean gridded) {

        // The key holds the theme, size and grid flag because each entry is loaded for a theme,
        // scaled and gridded; the cache is static, so every renderer shares it.
        String keyname = name+"-"+theme+"-"+width+"-"+height+"-"+gridded;
        Image im = (Image)image_cache.get(keyname);
        
        if (im == null) {
            CheeseLab.dmesg(3, "Image not in cache, getting: "+keyname);
                                  
			Toolkit.getDefaultToolkit();

			// search locations, most specific first
			String tilenames[] = new String[] {
				"local/tiles/"+name+".png",
				CheeseMap.cachedir+"/tiles/"+name+".png",
				"tiles/"+theme+"/"+name+".png",
				"tiles/default/"+name+".png",
				"tiles/"+name+".png"
			};
			
			CheeseLab.dmesg(3, "Loading: "+name);
            for (int i = 0; i < tilenames.length; i++) {
                ImageIcon ii = new ImageIcon(tilenames[i]);
                // ImageIcon reports width -1 when the file could not be loaded, so the search
                // moves on to the next location.
                if (ii.getIconWidth() != -1) {
                    CheeseLab.dmesg(3, "Got match: "+tilenames[i]);
                    im = ii.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
                    // getScaledInstance produces its pixels asynchronously; polling until
                    // prepareImage reports completion keeps the copy below from capturing a blank
                    // or partial image.
                    while (! canvas.prepareImage(im, -1, -1, canvas)) { try { Thread.sleep(1); } catch (InterruptedException e) {} }
					// The scaled picture is copied into a bitmask-transparent image, and the grid,
					// fetched ungridded at tile size, is drawn over it when requested.
					Image t = canvas.createCompatibleImage(width, height, Transparency.BITMASK);

					Graphics gg = t.getGraphics();
					gg.drawImage(im, 0, 0, null);
					if (gridded) {
						gg.drawImage(get_image("grid"), 0, 0, null);
					}
					gg.dispose();
					im = t;
					break;
                }
            }
            
            // Only successful loads are cached, so a name that is not found is searched for again
            // on every call.
            if (im != null) {
                image_cache.put(keyname, im);
            }

        }
        // A name that cannot be found is drawn with the "missing" image at the same size and grid
        // setting.
        if (im == null) { return get_image("missing", width, height, gridded); }

        return im;
    }

}
