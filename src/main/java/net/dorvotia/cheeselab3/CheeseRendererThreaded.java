/*
 * Renders the map on a low-priority background thread into an off-screen VolatileImage, then swaps
 * it with a second surface so the UI thread can blit the last finished frame. The UI-side draw_map
 * sizes the surface, bumps a request counter and waits briefly. The worker renders while that
 * counter still matches the value it started with, and abandons the pass when a newer request
 * arrives. osclock guards both surfaces and the origin of the published frame. prepare_move and
 * draw_move build a drag preview by shifting moved rooms over the published frame, and render
 * timings are kept in static fields for get_sysinfo.
 */
package net.dorvotia.cheeselab3;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.VolatileImage;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class CheeseRendererThreaded extends CheeseRendererCached implements Runnable, CheeseMapListener, CheeseCanvasListener {
	/**
	 * Tile widths below this use plain tile images: no cached tiles, exit tiles, warp lines or
	 * move repaint pass (see drawMap, prepare_move and draw_move).
	 */
	public static final int no_overlays_thr = 5;
	/**
	 * Counts instances so each render thread gets a distinct name suffix.
	 */
	static int threadCounter = 0;
	
	// threading
	Thread rendererThread = null;
	/**
	 * Surface the worker draws into; after a successful pass it is swapped with oldosc, which then
	 * holds the last finished frame that the UI thread blits.
	 */
	VolatileImage osc = null;
	VolatileImage oldosc = null;
	Date last_render = null;
	/**
	 * Map origin of the frame now in oldosc, used to place it when the view has scrolled and to
	 * detect rapid repeats at the same origin.
	 */
	int oldosc_x = 0;
	int oldosc_y = 0;
	int oldosc_z = 0;
	Object osclock;
	/**
	 * Counts consecutive renders started within 100 ms of the previous one at an unchanged origin.
	 */
	volatile int rapid_re_render_count = 0;
	volatile boolean stopThread = false;
	/**
	 * True while a UI caller sleeps briefly waiting for a render; the worker then notifies it
	 * instead of requesting a repaint.
	 */
	volatile boolean waiting = false;
	volatile boolean complete = false;
	/**
	 * Set when the worker itself requests a repaint, so the resulting draw_map only blits oldosc
	 * instead of asking for yet another render.
	 */
	volatile boolean skiprender = false;
	/**
	 * Incremented once per render request; rendering holds the value a pass started with, the
	 * worker sleeps while they are equal and drawMap aborts as soon as they differ.
	 */
	volatile long needtorender = 0;
	volatile long rendering = 0;
	private static volatile long max_time = 0;
	private static volatile long avg_time = 0;
	private static volatile long min_time = Long.MAX_VALUE;
	private static volatile long last_time = 0;
	
	// acceleration capabilities
	volatile GraphicsConfiguration gc = null;
	
	/**
	 * Screen mask of the tiles being moved, built by prepare_move and used by draw_move to blank
	 * and copy them.
	 */
	private Area move_area = null;
	private HashMap move_rooms = new HashMap();
	// read by the render thread while prepare_move fills it on the UI thread
	private Map move_affected_rooms = Collections.synchronizedMap(new HashMap());
	/**
	 * Tells the next drawMap to skip warp lines of affected rooms and stop after the tile pass,
	 * leaving those parts to draw_move.
	 */
	private boolean move_repaint = false;
	private Vector move_hidden_rooms = new Vector();
	
	/**
	 * The thread starts at once but sleeps in run until the first request, since both counters
	 * start at zero.
	 */
	CheeseRendererThreaded() {
		CheeseRendererThreaded.threadCounter++;
		int prio = Thread.MIN_PRIORITY;
		osclock = new Object();
		CheeseLab.dmesg(2,"Creating map painting thread");
		rendererThread = new Thread(this,"MapPainterThread-"+CheeseRendererThreaded.threadCounter);
		CheeseLab.dmesg(3,"Setting thread priority to "+prio);
		try {
			rendererThread.setPriority(prio);
		} catch (Exception e) {
			CheeseLab.dmesg(2,"Priority setting failed: "+e.getMessage());
		}
		
		CheeseMap.addCheeseMapListener(this);
		
		rendererThread.start();
	}
	
	/**
	 * The comparison uses tile_width as it stands before super.prepare runs, so both surfaces are
	 * blanked when the tile size changes.
	 */
	public void prepare() {
		/* if the tile width changes, clear the osc */
		Dimension tile_size = canvas.get_tile_size();
		if (tile_width != tile_size.width) {
			synchronized (osclock) {
				clearImage(oldosc);
				clearImage(osc);
			}
		}
		gc = canvas.getGraphicsConfiguration();
		super.prepare();
	}
	
	public void run() {
		CheeseLab.dmesg(2,rendererThread.getName()+" started");
		
		while (!stopThread) {
			synchronized (this) {
				// Looping on the condition covers spurious and unrelated wakeups.
				while (needtorender == rendering) {
					try {
						wait();
					} catch (InterruptedException e) {}
					if (stopThread) return;
				}
			}
			Date rstart = new Date();
			complete = false;
			synchronized (osclock) {
				if (last_render != null) {
					// A quick repeat counts only when the origin matches the last published frame;
					// any other case resets the count.
					if (oldosc_x == origin_x && oldosc_y == origin_y && oldosc_z == origin_z) {
						// same origin rendered again within 100ms
						if (rstart.getTime() - last_render.getTime() < 100) {
							rapid_re_render_count++;
						} else {
							rapid_re_render_count = 0;
						}
					} else {
						rapid_re_render_count = 0;
					}
				} else {
					rapid_re_render_count = 0;
				}
			}
			// The fourth consecutive quick repeat at one origin triggers a 500 ms pause and resets
			// the count; this sleep is included in the measured render time.
			if (rapid_re_render_count > 3) {
				rapid_re_render_count = 0;
				CheeseLab.dmesg(2,"Rapid re-rendering with same origin detected, sleeping a bit to slow down");
				try { Thread.sleep(500); } catch (InterruptedException e) {}
			}
			boolean rv = false;
			VolatileImage target;
			// Rendering is repeated while the surface lost its contents during the pass, unless
			// drawMap reported an abort.
			do {
				// Validated under osclock, since a resize in draw_map replaces osc.
				synchronized (osclock) {
					int valCode = osc.validate(gc);
					// An incompatible surface is replaced by a new one of the same size; other
					// validation results keep the existing surface.
					if (valCode == VolatileImage.IMAGE_INCOMPATIBLE) {
						CheeseLab.dmesg(2,"OSC recreated");
						int w = osc.getWidth();
						int h = osc.getHeight();
						osc.flush();
						osc = null;
						osc = canvas.createVolatileImage(w,h);
						canvas.setImageAccelerationPriority(osc,0.8);
					}
					target = osc;
				}
				rv = drawMap();
			} while (target.contentsLost() && rv == true);
			if (rv == true) {
				synchronized (osclock) {
					// A surface replaced by a resize during the render is not published; the resize
					// has asked for a new render.
					rv = osc == target;
					if (rv) {
						// rotate osc / oldosc
						VolatileImage tmp = osc;
						osc = oldosc;
						oldosc = tmp;
						oldosc_x = origin_x;
						oldosc_y = origin_y;
						oldosc_z = origin_z;
					}
				}
			}
			if (rv == true) {
				complete = true;
				// wake a waiting caller, otherwise request a repaint
				if (waiting) {
					synchronized (this) { notifyAll(); }
				} else {
					// This repaint comes from the worker, so draw_map should reuse the finished
					// frame rather than trigger a new pass.
					skiprender = true;
					canvas.map_changed();
					canvas.changed();
				}
			} else {
				CheeseLab.dmesg(2,"Rendering aborted due to new redraw!");
			}
			Date rend = new Date();
			long rdiff = rend.getTime() - rstart.getTime();
			double secs = rdiff / 1000.0;
			CheeseLab.dmesg(2,"Render time: "+rdiff+"ms ("+secs+" secs)");
			CheeseRendererThreaded.last_time = rdiff;
			if (rdiff < CheeseRendererThreaded.min_time) {
				CheeseRendererThreaded.min_time = rdiff;
			}
			if (rdiff > CheeseRendererThreaded.max_time) {
				CheeseRendererThreaded.max_time = rdiff;
			}
			// The first sample seeds the average directly so it does not start from zero.
			if (CheeseRendererThreaded.avg_time == 0) {
				CheeseRendererThreaded.avg_time = rdiff;
			} else {
				// Moving average weighting each new sample 1/20, in integer maths: avg 100 and
				// rdiff 200 give (1900 + 200) / 20 = 105.
				CheeseRendererThreaded.avg_time = (CheeseRendererThreaded.avg_time * 19 + rdiff)/20;
			}
			last_render = rend;
		}
		CheeseLab.dmesg(2,rendererThread.getName()+" stopped");
	}
	
	/**
	 * Fills the whole image black; a null image is ignored.
	 */
	protected void clearImage(Image o) {
		if (o == null) return;
		clearImage(o,0,0,o.getWidth(null),o.getHeight(null));
	}
	
	protected void clearImage(Image o,int x,int y,int w,int h) {
		if (o == null) return;
		Graphics g = o.getGraphics();
		g.setColor(Color.black);
		g.fillRect(x,y,w,h);
		g.dispose();
	}
	
	/**
	 * Called for each repaint: keeps osc the same size as buffer, requests a render, waits up to
	 * 20 ms, then shows the new frame or the old one shifted plus a loading note.
	 */
	public void draw_map(Image buffer) {
		Graphics g = buffer.getGraphics();
		if (skiprender) {
			skiprender = false;
			g.drawImage(oldosc,0,0,null);
			g.dispose();
			return;
		}
		synchronized (osclock) {
			if (osc != null) {
				// A size mismatch in either dimension discards the surface so a matching one is
				// created below.
				if (osc.getWidth() != buffer.getWidth(null)) {
					osc.flush();
					osc = null;
				} else if (osc.getHeight() != buffer.getHeight(null)) {
					osc.flush();
					osc = null;
				}
			}
			if (osc == null) {
				CheeseLab.dmesg(2,"Creating new image for off-screen rendering");
				osc = canvas.createVolatileImage(buffer.getWidth(null),buffer.getHeight(null));
				canvas.setImageAccelerationPriority(osc,0.8);
			}
		}
		
		// signal thread to start rendering
		needtorender++;
		synchronized (this) { notifyAll(); }
		// waiting is set after the notify, so a pass that finishes before this point requests a
		// repaint instead of waking this caller.
		waiting = true;
		synchronized (this) {
			try { wait(20); } catch (InterruptedException e) {}
		}
		waiting = false;
		
		if (complete) {
			drawOldOSC(g,0,0);
		} else {
			synchronized (osclock) {
				// The old frame can be reused only on the same level; it is drawn where its origin
				// now falls. Example: old origin at local (32,-16) draws it 32 px right and 16 px
				// up, then blacks out the left 32 px strip and the bottom 16 px strip.
				if (oldosc != null && origin_z == oldosc_z) {
					// Can use partial osc
					int offset_x = 0;
					int offset_y = 0;
					Point p = canvas.global_to_local(oldosc_x,oldosc_y,oldosc_z);
					offset_x = p.x;
					offset_y = p.y;
					CheeseLab.dmesg(3,"Drawing old screen to offset: "+offset_x+","+offset_y);
					drawOldOSC(g,offset_x,offset_y);
					g.setColor(Color.black);
					if (offset_x > 0) {
						g.fillRect(0,0,offset_x,buffer.getHeight(null));
					} else {
						g.fillRect(buffer.getWidth(null)+offset_x,0,-offset_x,buffer.getHeight(null));
					}
					if (offset_y > 0) {
						g.fillRect(0,0,buffer.getWidth(null),offset_y);
					} else {
						g.fillRect(0,buffer.getHeight(null)+offset_y,buffer.getWidth(null),-offset_y);
					}	
				} else {
					// Different level or no previous frame: show a black buffer.
					clearImage(buffer);
				}
			}
			drawLoadingText(buffer);
		}
		g.dispose();
	}
	
	private void drawLoadingText(Image buffer) {
		Graphics g = buffer.getGraphics();
		String str = "Loading ... ";
		FontMetrics metrics = g.getFontMetrics();
		Rectangle2D bounds = metrics.getStringBounds(str,g);
		g.setColor(Color.LIGHT_GRAY);
		// Places the text near the bottom-right corner: x is width minus text width plus 1, y is
		// height minus text height plus 1.
		g.drawString(str,(int)(buffer.getWidth(null) - bounds.getWidth()) + 1,(int)(buffer.getHeight(null) - bounds.getHeight()) + 1);
		g.dispose();
	}
	
	/**
	 * Resets all move state, then records the rooms to move and their screen mask; returns false
	 * for a null or empty list or when no surface exists yet, otherwise true.
	 */
	public boolean prepare_move(Integer[] rooms) {
		this.move_area = new Area();
		move_rooms.clear();
		move_affected_rooms.clear();
		move_hidden_rooms.clear();
		
		if (rooms == null) return false;
		if (rooms.length <= 0) return false;
		
		Dimension tile_size = canvas.get_tile_size();
		// this, and stuff related to doing this in the osc, can be removed if we do new_viewport before move
		for (int i=0;i<rooms.length;i++) {
			CheeseRoomData room = CheeseMap.map.get_room(rooms[i], 1L);
			move_rooms.put(new Integer(room.roomid),room);
			// Rooms on neither the current level nor the one above add nothing to the mask.
			if (room.z != origin_z) { 
				if (room.z != origin_z + 1) {
					continue;
				}
				// A room one level up with a room below it goes to the hidden list and stays out
				// of the mask.
				if (CheeseMap.map.get_roomid_by_coord(room.x,room.y,origin_z) != null) {
					// put the room in the area that needs overwriting, e.g. floor
					move_hidden_rooms.add(room);
					continue;
				}
			} else {
				// try to get the room directly above it in hopes we can draw that
				CheeseRoomData r1 = CheeseMap.map.get_room(room.x,room.y,room.z+1);
				if (r1 != null) {
					move_hidden_rooms.add(r1);
				}
			}
			Point p = canvas.global_to_local(room.x,room.y,room.z);
			move_area.add(new Area(new Rectangle(p,tile_size)));
		}
		// Small tiles need no exit overlay data, so no repaint pass is requested.
		if (tile_width < CheeseRendererThreaded.no_overlays_thr) return true;
		
		int cols,rows;
		synchronized (osclock) {
			if (osc == null) return false;
			cols = osc.getWidth() / tile_width;
			rows = osc.getHeight() / tile_height;
		}
		// Scans the visible grid plus one extra column and row for rooms with any exit leading
		// into a moved room, so their exit tiles can be redrawn.
		for (int x=0;x<=cols;x++) {
			for (int y=0;y<=rows;y++) {
				CheeseRoomData room = CheeseMap.map.get_room(origin_x + x, origin_y + y, origin_z);
				if (room != null) {
					if (move_rooms.get(new Integer(room.exit_n)) != null ||
						move_rooms.get(new Integer(room.exit_s)) != null ||
						move_rooms.get(new Integer(room.exit_e)) != null ||
						move_rooms.get(new Integer(room.exit_w)) != null ||
						move_rooms.get(new Integer(room.exit_u)) != null ||
						move_rooms.get(new Integer(room.exit_d)) != null) {
						move_affected_rooms.put(new Integer(room.roomid),room);
					}
				}
			}
		}
		// The moved rooms themselves also count as affected.
		move_affected_rooms.putAll(move_rooms);
		move_repaint = true;
		
		// need to re-render ASAP
		needtorender++;
		synchronized (this) { notifyAll(); }
		waiting = true;
		synchronized (this) {
			try { wait(100); } catch (InterruptedException e) {}
		}
		waiting = false;
		return true;
	}
	
	/**
	 * Draws the drag preview for a move of dx,dy tiles over the last finished frame; nothing is
	 * drawn when the buffer's graphics is not a Graphics2D.
	 */
	public void draw_move(Image buffer,int dx, int dy) {
		Graphics2D g = null;
		Vector w = new Vector();
		try {
			g = (Graphics2D) buffer.getGraphics();
		} catch (ClassCastException e) {
			return;
		}
		Dimension tile_size = canvas.get_tile_size();
		drawOldOSC(g,0,0);
		// Without a finished frame only the old image and the loading text are shown.
		if (!complete) {
			drawLoadingText(buffer);
			return;
		}
		// translate rooms by dx, dy
		Iterator it = move_rooms.values().iterator();
		while (it.hasNext()) {
			CheeseRoomData room = (CheeseRoomData) it.next();
			room.x += dx;
			room.y += dy;
		}
		
		// clear with moved rooms mask
		{
			// Blanks the vacated tiles in the same grey that drawMap uses as background.
			g.setClip(move_area);
			g.setColor(new Color(50,50,50));
			g.fillRect(0,0,buffer.getWidth(null),buffer.getHeight(null));
			g.setClip(null);
		}
		// redraw part of floor under moved rooms
		for (int i=0;i<move_hidden_rooms.size();i++) {
			CheeseRoomData room = (CheeseRoomData) move_hidden_rooms.elementAt(i);
			CheeseRoomData r2 = CheeseMap.map.get_room(room.x,room.y,origin_z);
			// The upper-level room is drawn darkened only where nothing stays at the current level
			// below it, that is, no room or a room that is being moved.
			if (r2 == null || move_rooms.get(new Integer(r2.roomid)) != null) {
				if (room.z == origin_z + 1) {
					// room.x, room.y is in moved area
					Point p = canvas.global_to_local(room.x,room.y,room.z);
					if (tile_width < CheeseRendererThreaded.no_overlays_thr) {
						String tilename = canvas.tilename(room);
						g.drawImage(get_image("t_"+tilename,render_grid),p.x,p.y,null);
					} else {
						CheeseRendererCached.RenderCacheItem r = get_cached_tile(room);
						g.drawImage(r.image,p.x,p.y,null);
					}
					g.drawImage(get_image("overlay_blacken"),p.x,p.y,null);
				}
			}
		}
		
		// draw the old osc shifted by dx, dy
		AffineTransform move_t = new AffineTransform();
		// Copies the moved tiles from the old frame shifted by whole tiles; dx 2 with 16 px tiles
		// is a 32 px shift, clipped to the mask shifted by the same amount.
		move_t.translate(dx*tile_size.width,dy*tile_size.height);
		g.setClip(move_area.createTransformedArea(move_t));
		drawOldOSC(g,dx*tile_size.width,dy*tile_size.height);
		g.setClip(null);
		
		if (tile_width >= CheeseRendererThreaded.no_overlays_thr) {
			// overlay exit tiles for moved rooms and world
			it = move_affected_rooms.values().iterator();
			while (it.hasNext()) {
				CheeseRoomData room = (CheeseRoomData) it.next();
				get_exit_tile(room,room.exit_n,"","n",w); 
				get_exit_tile(room,room.exit_s,"","s",w); 
				get_exit_tile(room,room.exit_e,"","e",w); 
				get_exit_tile(room,room.exit_w,"","w",w); 
				get_exit_tile(room,room.exit_u,"","u",w); 
				get_exit_tile(room,room.exit_d,"","d",w); 
			}
			// also do warplines for moved rooms and world
			w.addAll(warplines);
			
			g.setColor(new Color(255,0,0));
			for (int i=0;i<w.size();i++) {
				// Each entry is read as start x,y,z, end x,y,z, then a pixel offset for the start;
				// lines on the current level run from that offset to the centre of the end tile.
				int[] points = (int[]) w.get(i);
				if (points[2] == origin_z) {
					Point pstart = canvas.global_to_local_reference(points[0],points[1],points[2],origin_x,origin_y,origin_z);
					Point pend = canvas.global_to_local_reference(points[3],points[4],points[5],origin_x,origin_y,origin_z);
					g.drawLine(pstart.x + points[6], pstart.y + points[7], pend.x + tile_width/2, pend.y + tile_height/2);
				}
			}
		}
		// Undoes the temporary shift so the room objects keep their real coordinates.
		it = move_rooms.values().iterator();
		while (it.hasNext()) {
			CheeseRoomData room = (CheeseRoomData) it.next();
			room.x -= dx;
			room.y -= dy;
		}
		// debug
		g.setColor(Color.lightGray);
		g.drawString("Move: "+dx+","+dy,5,20);
	}
	
	// If this returns false, it needs re-rendering ASAP
	protected boolean drawMap() {
		// Records which request this pass serves; each later check against needtorender returns
		// false once a newer request has arrived.
		rendering = needtorender;
		int cols,rows;
		Graphics2D sg;
		
		int width,height;
		synchronized (osclock) {
			// No surface yet means nothing to draw into, so the pass reports an abort.
			if (osc == null) return false;
			cols = osc.getWidth() / tile_width;
			rows = osc.getHeight() / tile_height;
			sg = (Graphics2D) osc.getGraphics();
			width = osc.getWidth();
			height = osc.getHeight();
		}
		
		CheeseLab.dmesg(3,"Drawing!");
		// to avoid changin' around stuff that might be used right now
		int rend_x = origin_x;
		int rend_y = origin_y;
		int rend_z = origin_z;
		
		CheeseLab.dmesg(3,"Size: "+rows+","+cols);
		CheeseLab.dmesg(3,"Origin: "+rend_x+","+rend_y+","+rend_z);
		int start_x,start_y,start_z;
		start_x = rend_x;
		start_y = rend_y;
		start_z = rend_z;
		
		// Warp lines are rebuilt on every pass from the cached tiles drawn.
		warplines.clear();
		sg.setFont(new Font(null,Font.BOLD,12));
		sg.setColor(new Color(50,50,50));
		sg.fillRect(0,0,width,height);
		Vector textnodes = new Vector();
		// The level above is drawn first and darkened with overlay_blacken, then the current level
		// paints over it; each level covers cols+1 by rows+1 tiles to include the partly visible
		// edge.
		for (int z = 1;z >= 0;z--) {
			for (int x=0;x <= cols;x++) {
				int local_x = x * tile_width;
				for (int y=0;y <= rows;y++) {
					if (rendering != needtorender) { sg.dispose(); return false; }
					int local_y = y * tile_height;
					int global_x = start_x + x;
					int global_y = start_y + y;
					int global_z = start_z + z;
					CheeseRoomData room = CheeseMap.map.get_room(global_x,global_y,global_z);
					if (room != null) {
						RenderCacheItem thisroom = null;
						if (tile_width < CheeseRendererThreaded.no_overlays_thr) {
							String tilename = canvas.tilename(room);
							sg.drawImage(get_image("t_"+tilename,render_grid),local_x,local_y,null);
						} else {
							// get cached render of room
							thisroom = get_cached_tile(room);
							sg.drawImage(thisroom.image,local_x,local_y,null);
							// During a move pass the affected rooms' warp lines are left out,
							// since draw_move draws those at their moved positions.
							if (!move_repaint || move_affected_rooms.get(new Integer(room.roomid)) == null) {
								warplines.addAll(thisroom.warplines);
							}
						}
						
						if (global_z == rend_z) {
							if (room.notes != null) {
								if (!room.notes.equals("")) {
									// Short notes are queued for text when note rendering is on;
									// otherwise a generic notes overlay is drawn, but only for
									// cached tiles that drew no overlay of their own.
									if (room.notes.length() < canvas.get_render_notes_length() && canvas.get_render_notes()) {
										textnodes.add(room);
									} else {
										if ((thisroom != null) && (!thisroom.drew_an_overlay)) {
											CheeseLab.dmesg(3,"Doing default notes overlay");
											sg.drawImage(get_image("overlay_notes"),local_x,local_y,null);
										}
									}
								}
							}
						} else {
							sg.drawImage(get_image("overlay_blacken"),local_x,local_y,null);
						}
						
						// mark current edit room
						if (room.roomid == CheeseMap.edit_roomid) {
							sg.drawImage(get_image("infobox"),local_x,local_y,null);
						}
					}
				}
			}
		}
		// A move pass stops after the tiles, without warp lines or notes text, and clears the flag
		// so the next pass is complete.
		if (move_repaint) {
			// bail now
			move_repaint = false;
			sg.dispose();
			return true;
		}
		// draw warp lines
		sg.setColor(new Color(255,0,0));
		for (int i=0;i<warplines.size();i++) {
			if (rendering != needtorender) { sg.dispose(); return false; }
			int[] points = (int[]) warplines.get(i);
			if (points[2] == rend_z) {
				Point pstart = canvas.global_to_local_reference(points[0],points[1],points[2],rend_x,rend_y,rend_z);
				Point pend = canvas.global_to_local_reference(points[3],points[4],points[5],rend_x,rend_y,rend_z);
				sg.drawLine(pstart.x + points[6], pstart.y + points[7], pend.x + tile_width/2, pend.y + tile_height/2);
			}
		}
		
		// draw text for rooms with notes
		for (int i=0;i<textnodes.size();i++) {
			if (rendering != needtorender) { sg.dispose(); return false; }
			CheeseRoomData room = (CheeseRoomData) textnodes.get(i);
			Point p = canvas.global_to_local_reference(room.x,room.y,room.z,rend_x,rend_y,rend_z);
			int local_x = p.x;
			int local_y = p.y;
			int offset_x = 4;
			int offset_y = tile_height - 4;
			// Rooms at even x get text at mid-height, others near the bottom, staggering labels of
			// neighbouring columns; with 32 px tiles that is y offset 16 or 28.
			if ((room.x % 2) == 0) {
				offset_y = tile_height/2;
			}
			// Black then light grey shifted by one pixel gives the text a shadow.
			sg.setColor(Color.BLACK);
			sg.drawString(room.notes,local_x+offset_x,local_y+offset_y);
			sg.setColor(Color.LIGHT_GRAY);
			sg.drawString(room.notes,local_x+offset_x+1,local_y+offset_y+1);
		}
			
		sg.dispose();
		
		return true;
	}
	
	/**
	 * Blits the last finished frame at x,y; when validation fails (nothing is drawn) or the
	 * contents are lost while drawing, a completed state asks the canvas for a fresh render.
	 */
	private void drawOldOSC(Graphics g,int x,int y) {
		if (oldosc == null) return;
		boolean lost = false;
		int valCode = oldosc.validate(gc);
		if (valCode != VolatileImage.IMAGE_OK) {
			lost = true;
		} else {
			g.drawImage(oldosc,x,y,null);
			if (oldosc.contentsLost()) {
				lost = true;
			}
		}
		if (lost) {
			CheeseLab.dmesg(2,"Surface loss on OSC detected");
			if (complete) {
				canvas.map_changed();
				canvas.changed();
			}
		}
	}
	
	/**
	 * Keeps the canvas listener registration on the current canvas only.
	 */
	public void set_canvas(CheeseCanvas c) {
		if (canvas != null) {
			canvas.removeCanvasListener(this);
		}
		super.set_canvas(c);
		canvas.addCanvasListener(this);
	}
	
	public void dispose() {
		// Bumping the counter wakes the worker from its wait or makes a running pass abort, after
		// which it sees stopThread and ends.
		stopThread = true;
		needtorender++;
		synchronized (this) { notifyAll(); }
		if (canvas != null) {
			canvas.removeCanvasListener(this);
		}
		CheeseMap.removeCheeseMapListener(this);
		super.dispose();
	}
	
	public static String get_sysinfo() {
		// Empty until at least one pass has been timed.
		if (CheeseRendererThreaded.min_time == Long.MAX_VALUE) return "";
		return "Rendering times:\n    Last/Avg: "+CheeseRendererThreaded.last_time+"ms / "+CheeseRendererThreaded.avg_time+"ms\n"
			+"    Min/Max: "+CheeseRendererThreaded.min_time+"ms / "+CheeseRendererThreaded.max_time+"ms\n";
	}
	
	public void refreshStarted() {}
	public void refreshFinished() {}
	public void onlineChanged(boolean online) {}
	public void playerChanged(CheesePlayerData player,CheesePlayerData oldplayer) {}
	/**
	 * Content and view changes clear skiprender so the next draw_map asks for a fresh render.
	 */
	public void roomChanged(CheeseRoomData newroom,CheeseRoomData oldroom) {
		skiprender = false;
	}
	public void roomDeleted(CheeseRoomData room) {
		skiprender = false;
	}
	public void tileChanged(String fname) {
		skiprender = false;
	}
	public void viewChanged(CheeseCanvas c) {
		skiprender = false;
	}
}
