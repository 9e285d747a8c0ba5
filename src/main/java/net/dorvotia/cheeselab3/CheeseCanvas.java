/*
 * Draws a tiled map of rooms one z level at a time and turns mouse and key input into panning,
 * selection and room edits. Painting uses two offscreen volatile images. The map layer is redrawn
 * by the renderer only when changed_map has moved past last_map. The screen layer copies the map
 * layer and adds players, the HUD and the dashed selection outline whenever changed differs from
 * last_sync. CheeseMap events arrive through the listener callbacks and bump these counters, as do
 * the view setters, while edits from tools and the context menu are sent to CheeseMap rather than
 * applied here.
 */
package net.dorvotia.cheeselab3;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import net.dorvotia.swingx.JSelectedCheckMenuItem;
import net.dorvotia.swingx.JSelectedMenuItem;
import net.dorvotia.swingx.SelectedAction;

/**
 * This is the class that does all of the rendering etc. for CheeseLab.
 *
 */

class CheeseCanvas extends JComponent implements CheeseMapListener,
							MouseListener,
							MouseMotionListener,
							KeyListener
{
   /**
    * Tool ids double as indexes into toolnames and tool_cursors, so all three must stay in the
    * same order.
    */
   static final int TOOL_SELECT    = 0;
   static final int TOOL_MERGE     = 1;
   static final int TOOL_MOVE      = 2;
   static final int TOOL_DELETE    = 3;
   static final int TOOL_POINT     = 4;
   final String[] toolnames = { "select_tool",    "merge_tool",
				"move_tool",      "delete_tool",
				"point_tool" };


   private int selectedid = 0;

   /**
    * Built during field initialisation, before the constructor body runs; the delete cursor is
    * loaded by createCursor from an image file.
    */
   Cursor[] tool_cursors = { new Cursor(Cursor.DEFAULT_CURSOR),
			     new Cursor(Cursor.HAND_CURSOR),
			     new Cursor(Cursor.MOVE_CURSOR),
			     createCursor("delete"),
			     new Cursor(Cursor.CROSSHAIR_CURSOR) };
   /**
    * Holds one of the TOOL_ constants and decides what a left-button release does.
    */
   private int tool_active = TOOL_SELECT;
   /**
    * Name of the tool to return to once the point tool has been used; setEditTool fills it from
    * getEditTool just before switching to the point tool.
    */
   private String tool_saved = "tool_select";
   /**
    * Room id the open context menu acts on, or 0 when the right click hit no room.
    */
   private int ctx_edit_roomid = 0;

   /**
    * drag_start is the tile under the press in map coordinates, while drag_start2d and drag_end2d
    * are pixel positions used for the pan offset and the rubber-band rectangle.
    */
   private Point3d drag_start;
   private Point drag_start2d;
   private Point drag_end2d;
   private boolean lclick_dragging = false;
   private boolean rclick_dragging = false;

   /**
    * Set by the "To room ..." menu entry and used at most once, by the next left-button release
    * under the point tool.
    */
   private PointToolCallback point_callback = null;

   private Cursor cursor_saved = getCursor();
   private Cursor cursor_movemap = new Cursor(Cursor.MOVE_CURSOR);
   private Cursor cursor_busy = new Cursor(Cursor.WAIT_CURSOR);

   private boolean render_grid = true;
   private boolean render_future = false;
   private boolean render_hud = true;
   private boolean render_notes = false;
   private int     render_notes_length = 15;

   /**
    * True between refreshStarted and refreshFinished; while set, the map layer is not redrawn and
    * room callbacks count changes without repainting.
    */
   protected boolean refreshing = false;

   // selected_rooms is keyed by room id, selected_areas by z level
   private HashMap selected_rooms = new HashMap();
   /**
    * selected_areas holds one Area per z level in tile units, one unit per tile; selected_area is
    * the current level's Area scaled to pixels, or null when nothing is selected on that level.
    */
   private HashMap selected_areas = new HashMap();
   private Area    selected_area = null;
   /**
    * Dash offset that grows by one stroke width on every screen-layer rebuild, so the outline
    * appears to crawl.
    */
   private float   ants_phase = 0.0f;
   /**
    * Room ids chosen when the move tool is pressed; the release sends the move for exactly these
    * ids.
    */
   private Integer[] moving_rooms = null;
   private Timer   ants_timer;

   private int tile_width = 32;
   private int tile_height = 32;

   /**
    * Map tile drawn at the top-left pixel of the canvas.
    */
   private int origin_x;
   private int origin_y;
   private int origin_z;

   /**
    * Origin at which the map layer was last drawn, copied by updateMapOrigin just before
    * renderer.draw_map.
    */
   private int map_origin_x;
   private int map_origin_y;
   private int map_origin_z;

   /**
    * Origin of the last remap; while it equals the current origin, a map change needs only
    * catchup_remap instead of a full remap.
    */
   private int remap_origin_x;
   private int remap_origin_y;
   private int remap_origin_z;

   private String theme;

   /**
    * changed counts requests to rebuild the screen layer and changed_map requests to redraw the
    * map layer; last_sync and last_map hold the values seen at the last rebuild, so any increment
    * since then causes work on the next paint.
    */
   protected long changed = 0;
   protected long changed_map = 0;
   protected long last_map = 0;
   protected long last_sync = 0;
   protected long last_mapdata = -1;

   // two volatile images for super fast rendering. yay! ;)
   private VolatileImage screencache = null;
   private VolatileImage mapcache = null;

   protected CheeseRenderer renderer;

   /**
    * Maps a room's terrain string to an image name; tilename falls back to "unknown" for strings
    * not listed here.
    */
   private HashMap tilenames = new HashMap();
   /**
    * CheeseCanvasListener objects told by sendEvents whenever the view moves or resizes.
    */
   private Vector listeners = new Vector();

   /**
    * The user id we are following with the map.  Not meaningful unless follow_player is true
    */
   protected String follow_userid = "";

   /**
    * Do we center the map on the follow_userid or not?
    */
   protected boolean follow_player = true;


   /**
    * Shared by the context menu and any other UI; set_follow_player keeps follow_action's selected
    * state equal to follow_player.
    */
   public SelectedAction follow_action;
   public SelectedAction zoomin_action;
   public SelectedAction zoomout_action;
   public SelectedAction levelup_action;
   public SelectedAction leveldown_action;


   /**
    * Registers the canvas for its own mouse, motion and key events, picks a renderer, subscribes
    * to CheeseMap events, builds the actions and starts the selection timer.
    */
   CheeseCanvas()
   {
      addMouseListener(this);
      addMouseMotionListener(this);
      addKeyListener(this);

      setToolTipText("Room Info");

      tilenames.put("@", "indoors");
      tilenames.put("<", "mountain");
      tilenames.put("+", "road");
      tilenames.put("#", "city");
      tilenames.put("~", "shallow_water");
      tilenames.put("\"", "brush");
      tilenames.put("_", "field");
      tilenames.put("w", "water");
      tilenames.put("=", "tunnel");
      tilenames.put("%", "forest");
      tilenames.put("W", "rapids");
      tilenames.put("O", "cavern");
      tilenames.put("(", "hills");
      tilenames.put("U", "underwater");

      // Only "cached", "basic" and "threaded" are recognised; any other value is logged and falls
      // back to the basic renderer.
      String r = CheeseMap.prop_get_string("renderer");
      if (r.equals("cached"))
      {
	 CheeseLab.dmesg(1, "Enabling experimental cached renderer");
	 renderer = new CheeseRendererCached();
      }
      else if (r.equals("basic"))
      {
	 CheeseLab.dmesg(1, "Enabling basic renderer");
	 renderer = new CheeseRendererBasic();
      }
      else if (r.equals("threaded"))
      {
	 CheeseLab.dmesg(1, "Enabling experimental threaded renderer");
	 renderer = new CheeseRendererThreaded();
      }
      else
      {
	 CheeseLab.dmesg(1, "Unknown renderer: '" + r + "', using basic renderer");
	 renderer = new CheeseRendererBasic();
      }
      renderer.set_canvas(this);

      CheeseMap.addCheeseMapListener(this);


      // Define the actions

      follow_action = new SelectedAction() {
	    public void actionPerformed(ActionEvent e) {
	       // The action reads its own selected state before setting the opposite, so each trigger
	       // flips follow mode.
	       CheeseCanvas.this.set_follow_player(!isSelected());
	    }
	 };
      follow_action.putValue(Action.SHORT_DESCRIPTION, "Follow Player");
      follow_action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('f'));


      zoomin_action = new SelectedAction() {
	    public void actionPerformed(ActionEvent e) {
	       CheeseCanvas.this.zoom_in();
	    }
	 };
      zoomin_action.putValue(Action.SHORT_DESCRIPTION, "Zoom IN (+)");
      zoomin_action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('+'));

      zoomout_action = new SelectedAction() {
	    public void actionPerformed(ActionEvent e) {
	       CheeseCanvas.this.zoom_out();
	    }
	 };
      zoomout_action.putValue(Action.SHORT_DESCRIPTION, "Zoom OUT (-)");
      zoomout_action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('-'));


      levelup_action = new SelectedAction() {
	    public void actionPerformed(ActionEvent e) {
	       CheeseCanvas.this.level_up();
	    }
	 };
      levelup_action.putValue(Action.SHORT_DESCRIPTION, "UP one level");

      leveldown_action = new SelectedAction() {
	    public void actionPerformed(ActionEvent e) {
	       CheeseCanvas.this.level_down();
	    }
	 };
      leveldown_action.putValue(Action.SHORT_DESCRIPTION, "DOWN one level");


      // Do a timer for flashing the selection area
      ants_timer = new Timer(250,
			   new ActionListener() {
			      public void actionPerformed(ActionEvent e) {
				 // Fires every 250 ms on the Swing event thread; it only bumps changed while a
				 // selection outline exists on the current level, and each bump advances
				 // ants_phase on the next paint.
				 if (selected_area != null)
				    changed();
			      }
			   }
			   );
      ants_timer.start();



      setBackground(Color.black);
      // Swing double buffering is turned off because paintComponent already draws from its own
      // offscreen image.
      setDoubleBuffered(false);

      // Make sure that the component can get key focus
      setFocusable(true);
      // Key focus is needed for keyPressed to receive the arrow and page keys.
      requestFocusInWindow();
   }


   public void mouseMoved(MouseEvent e)
   {
   }
    

   public void mouseDragged(MouseEvent e)
   {
      // Both buttons only record the pointer and repaint; renderComponent uses drag_end2d for the
      // move preview, the selection rectangle or the pan offset.
      if (lclick_dragging)
      {
   	 drag_end2d = e.getPoint();
	 repaint();
      }
      if (rclick_dragging)
      {
	 drag_end2d = e.getPoint();
	 repaint();
      }
   }


   public void mousePressed(MouseEvent e)
   {
      Point p = e.getPoint();

      // Button 1 is the left button and button 3 the right button.
      if (e.getButton() == 1)
      {
	 CheeseLab.dmesg(3, "Button 1 down");
	 drag_start =  local_to_global(p.x, p.y);
	 drag_start2d = p;
	 drag_end2d = p;
	 lclick_dragging = true;
	 // The move tool decides what to move at press time: the whole selection if there is one,
	 // otherwise the single room under the pointer, otherwise nothing; the renderer gets the same
	 // ids so it can draw the preview.
	 if (tool_active == TOOL_MOVE)
	 {
	    if (selected_rooms.isEmpty())
	    {
	       moving_rooms = null;
	       CheeseRoomData room = CheeseMap.map.get_room(drag_start.x, drag_start.y, drag_start.z);
	       if (room != null)
	       {
		  moving_rooms = new Integer[] { new Integer(room.roomid) };
	       }
	    }
	    else
	    {
	       moving_rooms = (Integer[]) selected_rooms.keySet().toArray(new Integer[0]);
	    }
	    renderer.prepare_move(moving_rooms);
	 }
      }
      else if (e.getButton() == 3)
      {
	 CheeseLab.dmesg(3, "Button 3 down");
	 drag_start = local_to_global(p.x, p.y);
	 drag_start2d = p;
	 drag_end2d = p;
	 rclick_dragging = true;
	 // The current cursor is saved so the right-button release can restore it after the pan
	 // cursor.
	 cursor_saved = getCursor();
	 setCursor(cursor_movemap);
      }
   }


   /**
    * A left release finishes the active tool's action; a right release either pans by the drag
    * distance in tiles or, when no tile boundary was crossed, opens the context menu for the room
    * under the pointer.
    */
   public void mouseReleased(MouseEvent e)
   {
      Point p = e.getPoint();
      Point3d drag_end = local_to_global(p.x, p.y);


      if (e.getButton() == 1)
      {
	 if (tool_active == TOOL_SELECT)
	 {
	    boolean select_3d = false;
	    // Without Shift the old selection is replaced; with Control the rectangle is applied to
	    // every level from stats.min_z to stats.max_z instead of only the pressed level.
	    if (!e.isShiftDown())
	    {
	       selected_rooms.clear();
	       selected_areas.clear();
	    }

	    if (e.isControlDown())
	       select_3d = true;

	    CheeseLab.dmesg(3, "Button 1 up");
	    int min_z, max_z;
	    if (select_3d)
	    {
	       min_z = CheeseMap.map.stats.min_z;
	       max_z = CheeseMap.map.stats.max_z;
	    }
	    else
	    {
	       min_z = max_z = drag_start.z;
	    }

	    // Corners are sorted so the loops run from low to high whichever way the user dragged.
	    int min_x, min_y, max_x, max_y;
	    if (drag_start.x < drag_end.x)
	    {
	       min_x = drag_start.x;
	       max_x = drag_end.x;
	    }
	    else
	    {
	       min_x = drag_end.x;
	       max_x = drag_start.x;
	    }
	    if (drag_start.y < drag_end.y)
	    {
	       min_y = drag_start.y;
	       max_y = drag_end.y;
	    }
	    else
	    {
	       min_y = drag_end.y;
	       max_y = drag_start.y;
	    }

	    int nareas = 0;
	    for (int z = min_z; z <= max_z; z++)
	    {
	       CheeseLab.dmesg(3, "Selecting rooms from: " + min_x + ","
				+ min_y + "," + z + " " + max_x + ","
				+ max_y + "," + z);
	       Area a = (Area) selected_areas.get(new Integer(z));
	       // r collects a run of neighbouring occupied tiles on one row, one tile high. With rooms
	       // at x 3, 4 and 6, min_x 3 and max_x 6: the empty tile at 5 adds the rectangle
	       // (3,y,2,1) and moves r.x to 6; x 6 reaches max_x and adds (6,y,1,1), giving two Area
	       // pieces.
	       Rectangle r = new Rectangle(min_x, min_y, 0, 1);
	       for (int y = min_y; y <= max_y; y++)
	       {
		  r.x = min_x; r.y = y; r.width = 0;
		  for (int x = min_x; x <= max_x; x++)
		  {
		     CheeseRoomData room = CheeseMap.map.get_room(x, y, z);

		     if (room != null)
		     {
			Integer roomid = new Integer(room.roomid);
			CheeseLab.dmesg(3, "Selecting: " + room.roomid);
			selected_rooms.put(roomid, roomid);
			r.width++;
		     }
		     // A run is flushed at a gap or at the row end; a run of width 0 adds nothing.
		     if (room == null || x == max_x)
		     {
			if (r.width > 0)
			{
			   if (a == null)
			   {
			      a = new Area(r);
			      selected_areas.put(new Integer(z), a);
			   }
			   else
			   {
			      a.add(new Area(r));
			   }
			   nareas++;
			}
			// The next run can only start after the current tile.
			r.x = x+1;
			r.width = 0;
		     }
		  }
	       }
	    }

	    CheeseLab.dmesg(1, "Added " + selected_rooms.size() + " rooms to selection");
	    CheeseLab.dmesg(1, "Created " + nareas + " Area objects in the process");

	    // Rebuilds the pixel outline for the level now shown.
	    updateSelectionArea();

	    this.requestFocus();
	 }
	 else if (tool_active == TOOL_MOVE)
	 {
	    // The move distance is in whole tiles, so a drag that stays inside one tile sends nothing.
	    int dx = drag_end.x - drag_start.x;
	    int dy = drag_end.y - drag_start.y;
	    if (moving_rooms != null && (dx != 0 || dy != 0))
	    {
	       CheeseMap.move_rooms(moving_rooms, dx, dy, 0);
	    }
	 }
	 else if (tool_active == TOOL_DELETE)
	 {
	    CheeseRoomData room = CheeseMap.map.get_room(drag_end.x, drag_end.y, drag_end.z);
	    if (room != null)
	    {
	       CheeseMap.delete_room(room.roomid);
	    }
	 }
	 else if (tool_active == TOOL_MERGE)
	 {
	    CheeseRoomData room = CheeseMap.map.get_room(drag_end.x, drag_end.y, drag_end.z);
	    if (room != null)
	    {
	       CheeseMap.send_tx(1, "merge", room.roomid + "");
	    }
	 }
	 else if (tool_active == TOOL_POINT)
	 {
	    // The previous tool is restored first, then the callback receives the pixel position once
	    // and is cleared.
	    setEditTool(tool_saved);
	    if (point_callback != null)
	    {
	       point_callback.pointedTo(p);
	       point_callback = null;
	    }
	 }

	 lclick_dragging = false;
	 changed();
      }

      if (e.getButton() == 3)
      {
	 // Start minus end, so the map follows the pointer: dragging from tile x 10 to tile x 13 gives
	 // dx -3 and moves the origin three tiles left.
	 int dx = drag_start.x - drag_end.x;
	 int dy = drag_start.y - drag_end.y;

	 rclick_dragging = false;
	 setCursor(cursor_saved);

	 // A zero tile delta counts as a click even if the pointer moved a few pixels within one tile.
	 if (dx == 0 && dy == 0)
	 {
	    repaint();

	    JPopupMenu menu = new JPopupMenu();
	    CheeseRoomData room = null;
	    room = CheeseMap.map.get_room(drag_end.x, drag_end.y, drag_end.z);

	    String r_name;
	    if (room != null)
	    {
	       r_name = room.name;
	       ctx_edit_roomid = room.roomid;
	    }
	    else
	    {
	       r_name = "No Room Here";
	       ctx_edit_roomid = 0;
	    }
	    // Long names are cut to 22 characters plus "... " so the menu title stays short.
	    if (r_name.length() > 25)
	       r_name = r_name.substring(0, 22) + "... ";

	    JMenuItem item =  new JMenuItem(r_name);
	    item.setEnabled(false);
	    menu.add(item);
	    menu.addSeparator();

	    if (ctx_edit_roomid != 0)
	    {
	       item = new JMenuItem("Open Room Editor");
	       item.addActionListener(new ActionListener() {
		     public void actionPerformed(ActionEvent e) {
			selectedid = ctx_edit_roomid;
			CheeseLab.dmesg(3, "Do editor for: " + ctx_edit_roomid);
			CheeseMap.set_edit_room(CheeseMap.map.get_room(ctx_edit_roomid));
		     }
		  });
	       menu.add(item);


	       // Each common overlay becomes a check item, ticked when the room already lists it;
	       // toggling it reaches save_overlay through CtxEditorListener.
	       String[] ovrl = CheeseMapRoomEditor.common_overlays;
	       JMenu submenu = new JMenu("Overlays");
	       for (int i = 0; i < ovrl.length; i++)
	       {
		  boolean checked = false;
		  ImageIcon icon = new ImageIcon(get_image("overlay_" + ovrl[i],
							   16, 16));
		  for (int j = 0; j < room.overlays.length; j++)
		  {
		     if (room.overlays[j].equals(ovrl[i]))
			checked = true;
		  }
		  item = new JCheckBoxMenuItem(ovrl[i], icon, checked);
		  item.addActionListener(new CtxEditorListener(ovrl[i], ctx_edit_roomid));
		  item.setActionCommand("set_overlay");
		  submenu.add(item);
	       }
	       menu.add(submenu);


	       // dirs and cur_exits share one order. The radio items read 0 as no exit, -1 as
	       // unexplored, -2 as a death trap and a positive value as the target room id.
	       String[]  dirs = { "N", "S", "E", "W", "U", "D" };
	       int[] cur_exits = { room.exit_n, room.exit_s,
				   room.exit_e, room.exit_w,
				   room.exit_u, room.exit_d };
	       for (int i = 0; i < dirs.length; i++)
	       {
		  JMenu m = new JMenu("Exit " + dirs[i]);
		  ButtonGroup bg = new ButtonGroup();
		  bg.add(item = new JRadioButtonMenuItem("None"));
		  if (cur_exits[i] == 0)
		     item.setSelected(true);
		  item.addActionListener(new CtxEditorListener(dirs[i], ctx_edit_roomid));
		  item.setActionCommand("set_exit_none");
		  m.add(item);

		  bg.add(item = new JRadioButtonMenuItem("Unexplored"));
		  if (cur_exits[i] == -1)
		     item.setSelected(true);
		  item.addActionListener(new CtxEditorListener(dirs[i], ctx_edit_roomid));
		  item.setActionCommand("set_exit_unexplored");
		  m.add(item);

		  bg.add(item = new JRadioButtonMenuItem("Death Trap"));
		  if (cur_exits[i] == -2)
		     item.setSelected(true);
		  item.addActionListener(new CtxEditorListener(dirs[i], ctx_edit_roomid));
		  item.setActionCommand("set_exit_dt");
		  m.add(item);

		  // Picking this entry switches to the point tool, so the next left click on the map
		  // chooses the target room.
		  bg.add(item = new JRadioButtonMenuItem("To room ..."));
		  if (cur_exits[i] > 0)
		  {
		     item.setText("To room " + cur_exits[i]);
		     item.setSelected(true);
		  }
		  item.addActionListener(new CtxEditorListener(dirs[i], ctx_edit_roomid));
		  item.setActionCommand("set_exit_from_map");
		  m.add(item);

		  menu.add(m);
	       }
	    }

	    menu.addSeparator();

	    menu.add(new JSelectedCheckMenuItem(follow_action));
	    menu.add(new JSelectedMenuItem(levelup_action));
	    menu.add(new JSelectedMenuItem(leveldown_action));
	    menu.add(new JSelectedMenuItem(zoomin_action));
	    menu.add(new JSelectedMenuItem(zoomout_action));

	    item = new JMenuItem("Merge Selected");
	    item.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
		     merge_selected();
		  }
	       });
	    menu.add(item);

	    menu.add(CheeseMap.toolbox.createMenu("Tools"));

	    menu.show(this, p.x, p.y);
	 }
	 else
	 {
	    // Panning also turns off follow mode, so the next player update does not recenter the
	    // view.
	    move_origin(dx, dy, 0);
	    set_follow_player(false);
	 }
      }
   }


   public void mouseEntered(MouseEvent e)
   {
   }


   public void mouseExited(MouseEvent e)
   {
   }


   public void mouseClicked(MouseEvent e)
   {
   }


   public String getToolTipText(MouseEvent e)
   {
      // Builds HTML with the room id, coordinates, name, notes and every door value that is
      // neither empty nor "exit"; outside a room it returns null, which Swing treats as no
      // tooltip.
      Point p = e.getPoint();
      Point3d p3d = local_to_global(p.x, p.y);
      String ret = new String();

      CheeseRoomData room = CheeseMap.map.get_room(p3d.x, p3d.y, p3d.z);
      if (room != null)
      {
	 String show_notes = room.notes;
	 if (show_notes == null)
	    show_notes = "";
	 if (!show_notes.equals(""))
	    show_notes = "<br>" + show_notes;

	 String show_hidden = "";
	 if (!room.door_n.equals("") && !room.door_n.equals("exit"))
	    show_hidden = show_hidden + "<br>Door north: " + room.door_n;
	 if (!room.door_s.equals("") && !room.door_s.equals("exit"))
	    show_hidden = show_hidden + "<br>Door south: " + room.door_s;
	 if (!room.door_e.equals("") && !room.door_e.equals("exit"))
	    show_hidden = show_hidden + "<br>Door east: " + room.door_e;
	 if (!room.door_w.equals("") && !room.door_w.equals("exit"))
	    show_hidden = show_hidden + "<br>Door west: " + room.door_w;
	 if (!room.door_u.equals("") && !room.door_u.equals("exit"))
	    show_hidden = show_hidden + "<br>Door up: " + room.door_u;
	 if (!room.door_d.equals("") && !room.door_d.equals("exit"))
	    show_hidden = show_hidden + "<br>Door down: " + room.door_d;

	 ret = "<html>#" + room.roomid + " - " + room.x + "," + room.y + "," + room.z +
	       "<br>" +
	       room.name +
	       show_notes +
	       show_hidden +
	       "</html>";
      }
      else
	 ret = null;

      return ret;
   }


   /**
    * When offline only the default painting is done. Otherwise both caches are created if missing,
    * checked against the current graphics configuration, marked dirty when contents were lost or
    * an image was replaced, and rendered, repeating while either image reports lost contents.
    */
   public void paintComponent(Graphics g)
   {
      /* If we aren't online, just do the default painting and return.
       */
      if (!CheeseMap.online)
      {
	 super.paintComponent(g);
	 return;
      }

      // Initialise the cache image if needed
      if (screencache == null)
      {
	 newScreenCache();
      }
      if (mapcache == null)
      {
	 newMapCache();
      }

      // Ensure that we are still connected to the GraphicsConfiguration
      // for the component.  If not, we'll have to recreate our cache image.
      GraphicsConfiguration gc = getGraphicsConfiguration();
      do
      {
	 int vc1 = screencache.validate(gc);
	 int vc2 = mapcache.validate(gc);
	 // IMAGE_RESTORED means the image survived but its contents are gone, so a redraw is enough,
	 // while IMAGE_INCOMPATIBLE needs a new image. changed(false) avoids scheduling another
	 // repaint from inside paint.
	 if (vc1 == VolatileImage.IMAGE_RESTORED)
	 {
	    CheeseLab.dmesg(2, "Surface loss on OSC detected.");
	    changed(false);
	 }
	 else if (vc1 == VolatileImage.IMAGE_INCOMPATIBLE)
	 {
	    CheeseLab.dmesg(2, "OSC VolatileImage to be recreated.");
	    newScreenCache();
	    changed(false);
	 }
	 // Losing the map image also needs map_changed, so the renderer redraws the map and not just
	 // the screen copy.
	 if (vc2 == VolatileImage.IMAGE_RESTORED)
	 {
	    CheeseLab.dmesg(2, "Surface loss on Map OSC detected.");
	    map_changed();
	    changed(false);
	 }
	 else if (vc2 == VolatileImage.IMAGE_INCOMPATIBLE)
	 {
	    CheeseLab.dmesg(2, "Map OSC VolatileImage to be recreated.");
	    newMapCache();
	    map_changed();
	    changed(false);
	 }

	 // Render onto the GraphicsConfiguration's compatible VolatileImage
	 renderComponent(g);
      }
      while (screencache.contentsLost() || mapcache.contentsLost());
   }


   private void renderComponent(Graphics g)
   {
      // While panning with the right button, just shift the cached screen
      if (rclick_dragging)
      {
	 // While right-drag panning, the last screen image is drawn shifted by the pixel drag and
	 // nothing is rerendered until release.
	 if (screencache != null)
	    g.drawImage(screencache, drag_end2d.x-drag_start2d.x, drag_end2d.y-drag_start2d.y, null);
	 return;
      }


      if (screencache != null)
      {
	 // A size mismatch drops the screen cache; listeners are then told and follow mode recenters,
	 // since the visible rows and columns changed.
	 if (screencache.getWidth(null) != this.getWidth())
	 {
	    screencache.flush();
	    screencache = null;
	 }
	 else if (screencache.getHeight(null) != this.getHeight())
	 {
	    screencache.flush();
	    screencache = null;
	 }

	 if (screencache == null)
	 {
	    sendEvents();
	    set_follow_player(this.follow_player);
	 }
      }
      if (screencache == null)
      {
	 newScreenCache();
	 // A new screen cache needs a remap of the new visible window, and changed(false) makes the
	 // block below rebuild it.
	 remap();
	 changed(false);
      }


      if (lclick_dragging && tool_active == TOOL_MOVE)
      {
	 /* Preview of the rooms being moved.
	  */
	 Point3d drag_end = local_to_global(drag_end2d.x, drag_end2d.y);
	 // The move preview draws straight onto the screen cache, bypassing the change counters.
	 renderer.draw_move(screencache, drag_end.x-drag_start.x, drag_end.y-drag_start.y);
      }
      else if ((changed != last_sync) || screencache == null)
      {
	 CheeseLab.dmesg(2, "Something changed: c" + changed + "/" + last_sync +
			  " m" + changed_map + "/" + last_map);
	 last_sync = changed;

	 // The map cache is kept the same size as the screen cache, since the map image is copied onto
	 // it at 0,0.
	 if (mapcache != null)
	 {
	    if (mapcache.getWidth() != screencache.getWidth())
	    {
	       mapcache.flush();
	       mapcache = null;
	    }
	    else if (mapcache.getHeight() != screencache.getHeight())
	    {
	       mapcache.flush();
	       mapcache = null;
	    }
	 }
	 if (mapcache == null)
	 {
	    newMapCache();
	    map_changed();
	 }

	 // During a refresh both the map redraw and renderer.prepare are skipped and the old map image
	 // is reused; refreshFinished asks for a repaint if the map changed meanwhile.
	 if (refreshing)
	 {
	    // Skip map rendering while a refresh is in progress
	 }
	 else
	 {
	    if (last_map < changed_map)
	    {
	       last_map = changed_map;


	       // When the origin has not moved since the last remap, catchup_remap is used; otherwise
	       // the whole visible window is remapped.
	       if (remap_origin_x == origin_x &&
		   remap_origin_y == origin_y &&
		   remap_origin_z == origin_z)
	       {
		  CheeseMap.map.catchup_remap();
	       }
	       else
	       {
		  remap();
	       }

	       // The origin is recorded for this map image before it is drawn.
	       updateMapOrigin();

	       renderer.prepare();

	       Date rstart = new Date();
	       renderer.draw_map(mapcache);
	       Date rend = new Date();
	       long rdiff = rend.getTime() - rstart.getTime();
	       double secs = rdiff / 1000.0;
	       CheeseLab.dmesg(2, "Render time: " + rdiff + "ms (" + secs + " secs)");
	    }
	    else
	    {
	       /* Note: renderer.prepare() still needs to be called, since it could
		* be playerdata that has changed, and not necessarily mapdata.
		*/
	       renderer.prepare();
	    }
	 }

	 /* Copy the map from mapcache, then add players + HUD onto
	  * screencache.
	  */

	 Graphics2D sg = (Graphics2D) screencache.getGraphics();
 	 // Each rebuild starts from a full copy of the map layer, so players and HUD from the previous
 	 // frame are overwritten.
 	 sg.drawImage(mapcache, 0, 0, null);

	 renderer.draw_players(screencache);

	 if (render_hud)
	    renderer.draw_hud(screencache);

	 if (selected_area != null)
	 {
	    // The stroke is a tenth of the tile width and dashes are five strokes long: 32-pixel tiles
	    // give a 3.2-pixel line with 16-pixel dashes, and the phase grows by 3.2 pixels each
	    // rebuild.
	    float line = tile_width / 10.0f;
	    ants_phase += line;
	    float dash1[] = { 5.0f*line };
	    BasicStroke dashed = new BasicStroke(line,
						 BasicStroke.CAP_BUTT,
						 BasicStroke.JOIN_MITER,
						 5.0f,
						 dash1,
						 ants_phase);
	    sg.setColor(Color.white);
	    sg.setStroke(dashed);
	    sg.draw(selected_area);
	 }

	 sg.dispose();
      }


      // Finally, paint the VolatileImage's conents to the component
      g.drawImage(screencache, 0, 0, null);


      // The rubber band is drawn on g after the cache copy, so it is never stored. Corners are
      // snapped to tiles and one tile is added so both end tiles are inside: with 32-pixel tiles,
      // corners at pixels 64 and 0 give x 0 and width 96, three tiles.
      if (lclick_dragging && tool_active == TOOL_SELECT)
      {
	 CheeseLab.dmesg(3, "Drawing rect");
	 Point3d drag_end = local_to_global(drag_end2d.x, drag_end2d.y);
	 Point s = global_to_local(drag_start.x, drag_start.y, drag_start.z);
	 Point e = global_to_local(drag_end.x, drag_end.y, drag_end.z);
	 int rsx, rsy, rex, rey;
	 if (s.x > e.x)
	 {
	    rsx = e.x;
	    rex = s.x-e.x+tile_width;
	 }
	 else
	 {
	    rsx = s.x;
	    rex = e.x-s.x+tile_width;
	 }
	 if (s.y > e.y)
	 {
	    rsy = e.y;
	    rey = s.y-e.y+tile_height;
	 }
	 else
	 {
	    rsy = s.y;
	    rey = e.y-s.y+tile_height;
	 }
	 g.setColor(Color.RED);
	 g.drawRect(rsx, rsy, rex, rey);
      }
   }


   private void updateSelectionArea()
   {
      // The transform subtracts the origin and then scales, matching global_to_local: with
      // origin_x 10 and 32-pixel tiles, tile x 12 lands at pixel 64.
      Area a = (Area) selected_areas.get(new Integer(origin_z));
      selected_area = a;
      if (a != null)
      {
	 AffineTransform trans = new AffineTransform();
	 trans.scale(tile_width, tile_height);
	 trans.translate(-origin_x, -origin_y);
	 selected_area = a.createTransformedArea(trans);
      }
   }


   public Point global_to_local_reference(int x, int y, int z,
					  int rx, int ry, int rxz)
   {
      Point p = new Point();
      // z and rxz are not used; the result is the top-left pixel of the tile relative to the
      // reference tile.
      p.x = (x - rx) * tile_width;
      p.y = (y - ry) * tile_height;

      return p;
   }


   public Point global_to_local(int x, int y, int z)
   {
      return global_to_local_reference(x, y, z, origin_x, origin_y, origin_z);
   }


   public Point3d local_to_global(int x, int y)
   {
      Point3d p = new Point3d();
      // Integer division picks the tile holding the pixel: with origin_x 10 and 32-pixel tiles,
      // pixel 70 falls in tile 12.
      p.x = (origin_x + (x/tile_width));
      p.y = (origin_y + (y/tile_height));
      p.z = origin_z;

      return p;
   }


   public void center_on(int x, int y, int z)
   {
      CheeseLab.dmesg(2, "Centering on: " + x + "," + y + "," + z);
      // With an 800 by 600 canvas and 32-pixel tiles there are 25 columns and 18 rows, so
      // centering on (100,50) sets the origin to (88,41).
      int cols = getWidth()/tile_width;
      int rows = getHeight()/tile_height;
      set_origin(x-cols/2, y-rows/2, z);
   }


   public void move_origin(int dx, int dy, int dz)
   {
      CheeseLab.dmesg(2, "Moving: " + dx + "," + dy + "," + dz);
      set_origin(origin_x + dx,
		 origin_y + dy,
		 origin_z + dz);
   }


   public void set_origin(int x, int y, int z)
   {
      CheeseLab.dmesg(2, "Setting origin: " + x + "," + y + "," + z);
      // Returning early on an unchanged origin avoids needless listener calls and redraws;
      // otherwise the selection outline and listeners are updated first, then both layers are
      // marked dirty.
      if (origin_x == x && origin_y == y && origin_z == z)
	 return;

      origin_x = x;
      origin_y = y;
      origin_z = z;

      sendEvents();
      map_changed();
      changed();
   }


   public void remap()
   {
      int rend_x = origin_x;
      int rend_y = origin_y;
      int rend_z = origin_z;

      remap_origin_x = rend_x;
      remap_origin_y = rend_y;
      remap_origin_z = rend_z;

      // Only whole tiles are counted, so the window runs from the origin across the visible column
      // and row counts on the current level alone, since end_z is origin_z plus one.
      int cols = getWidth()/tile_width;
      int rows = getHeight()/tile_height;

      CheeseLab.dmesg(2, "Remap");
      CheeseLab.dmesg(3, "Size: " +  rows + "," + cols);
      CheeseLab.dmesg(3, "Origin: " + rend_x + "," + rend_y + "," + rend_z);

      int start_x = rend_x;
      int start_y = rend_y;
      int start_z = rend_z;

      int end_x = start_x + cols;
      int end_y = start_y + rows;
      int end_z = rend_z + 1;

      CheeseMap.map.remap(start_x, start_y, start_z,
			  end_x, end_y, end_z);
   }


   public void map_changed()
   {
      // Both counters only grow; paint compares them with last_map and last_sync to decide what to
      // redraw.
      this.changed_map++;
   }


   public void changed()
   {
      changed(true);
   }


   public void changed(boolean redraw)
   {
      this.changed++;
      // Callers inside painting pass false, so counting a change does not queue another paint.
      if (redraw)
	 repaint();
   }


   public void world_changed()
   {
      // Updates the map's world data and marks the map layer dirty without repainting; callers
      // follow it with changed.
      CheeseMap.map.update_world();
      remap();
      map_changed();
   }


   public void keyTyped(KeyEvent e)
   {
   }


   public void keyReleased(KeyEvent e)
   {
   }


   /** KeyListener for moving the view, or the selected rooms with Ctrl */
   public void keyPressed(KeyEvent e)
   {
      // Arrow keys move one tile, or five with Shift, and Page Up or Page Down move one level.
      // With Control the selected rooms move by the same amounts instead of the view, and an empty
      // selection makes Control keys do nothing.
      int x = 0;
      int y = 0;
      int z = 0;

      int delta = 1;
      if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0)
	 delta = 5;

      if (e.getKeyCode() == KeyEvent.VK_UP)
	 y -= delta;
      else if (e.getKeyCode() == KeyEvent.VK_DOWN)
	 y += delta;
      else if (e.getKeyCode() == KeyEvent.VK_LEFT)
	 x -= delta;
      else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
	 x += delta;
      else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP)
	 z += 1;
      else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
	 z -= 1;

      if (x != 0 || y != 0 || z != 0)
      {
	 if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
	 {
	    if (!selected_rooms.isEmpty())
	    {
	       Integer[] roomids = (Integer[]) selected_rooms.keySet().toArray(new Integer[0]);
	       CheeseMap.move_rooms(roomids, x, y, z);
	    }
	 }
	 else
	 {
	    move_origin(x, y, z);
	 }
      }
   }


   public void set_tile_size(int width, int height)
   {
      // No lower bound is enforced here; check_zoom only disables zooming out once the width is 5
      // or less.
      tile_width = width;
      tile_height = height;

      check_zoom();

      remap();
      sendEvents();
      map_changed();
      changed();
   }


   public void merge_all()
   {
      // The busy cursor is set and restored within one event-thread call; one merge transaction is
      // sent for each room id in the map index.
      cursor_saved = getCursor();
      setCursor(cursor_busy);

      Object[] roomids = CheeseMap.map.index.keySet().toArray();
      for (int i = 0; i < roomids.length; i++)
	 CheeseMap.send_tx(1, "merge", roomids[i].toString());

      setCursor(cursor_saved);
   }


   public void merge_selected()
   {
      // Sends one merge transaction for each selected room id, in key-set order.
      cursor_saved = getCursor();
      setCursor(cursor_busy);

      Object[] roomids = selected_rooms.keySet().toArray();
      for (int i = 0; i < roomids.length; i++)
      {
	 CheeseMap.send_tx(1, "merge", ((Integer) roomids[i]).toString());
      }

      setCursor(cursor_saved);
   }


   // Edit tools
   public void setEditTool(String toolname)
   {
      // A name that matches no tool leaves the active tool and cursor unchanged; the point tool
      // records the current tool first, so the release can switch back.
      if (toolname.equals(toolnames[TOOL_SELECT]))
      {
	 setCursor(tool_cursors[TOOL_SELECT]);
	 tool_active = TOOL_SELECT;
      }
      else if (toolname.equals(toolnames[TOOL_MERGE]))
      {
	 setCursor(tool_cursors[TOOL_MERGE]);
	 tool_active = TOOL_MERGE;
      }
      else if (toolname.equals(toolnames[TOOL_MOVE]))
      {
	 setCursor(tool_cursors[TOOL_MOVE]);
	 tool_active = TOOL_MOVE;
      }
      else if (toolname.equals(toolnames[TOOL_DELETE]))
      {
	 setCursor(tool_cursors[TOOL_DELETE]);
	 tool_active = TOOL_DELETE;
      }
      else if (toolname.equals(toolnames[TOOL_POINT]))
      {
	 setCursor(tool_cursors[TOOL_POINT]);
	 tool_saved = getEditTool();
	 tool_active = TOOL_POINT;
      }
   }


   public String getEditTool()
   {
      return toolnames[tool_active];
   }


   private void save_exit(int from, String dir, int to)
   {
      CheeseLab.dmesg(3, "Save exit: " + from + " - " + dir + " -> " + to);
      // The room is fetched by id, then a ping is sent and checkping is polled until it answers.
      // After that the exit for the direction letter, with case ignored, is set, mtime is stamped
      // and the room saved; an unknown letter saves the room with only mtime changed.
      CheeseRoomData room = CheeseMap.map.get_room(from, System.currentTimeMillis());
      CheeseMap.send_tx(1, "ping", "set_edit_room");
      while (!CheeseMap.checkping()); // yuck, but convenient

      room.mtime = System.currentTimeMillis();

      if (dir.equalsIgnoreCase("u"))
      {
	 room.exit_u = to;
      }
      else if (dir.equalsIgnoreCase("d"))
      {
	 room.exit_d = to;
      }
      else if (dir.equalsIgnoreCase("n"))
      {
	 room.exit_n = to;
      }
      else if (dir.equalsIgnoreCase("s"))
      {
	 room.exit_s = to;
      }
      else if (dir.equalsIgnoreCase("e"))
      {
	 room.exit_e = to;
      }
      else if (dir.equalsIgnoreCase("w"))
      {
	 room.exit_w = to;
      }

      CheeseMap.save_room(room);
   }


   private void save_overlay(int from, String ovrl, boolean en)
   {
      // The list is rebuilt without empty entries and without any copy of ovrl, then ovrl is
      // appended when enabled, so enabling twice leaves one copy and disabling removes every copy.
      Vector novrls = new Vector();
      CheeseLab.dmesg(3, "Save overlay: " + from + " - " + ovrl + " -> " + en);
      CheeseRoomData room = CheeseMap.map.get_room(from, System.currentTimeMillis());
      CheeseMap.send_tx(1, "ping", "set_edit_room");
      while (!CheeseMap.checkping()); // yuck, but convenient

      room.mtime = System.currentTimeMillis();
      for (int i = 0; i < room.overlays.length; i++)
      {
	 String o = room.overlays[i];
	 if (!o.equals("") && !o.equals(ovrl))
	 {
	    novrls.add(o);
	 }
      }

      if (en)
	 novrls.add(ovrl);

      room.overlays = (String[]) novrls.toArray(new String[0]);
      CheeseMap.save_room(room);
   }


   Cursor createCursor(String name)
   {
     Toolkit tk = Toolkit.getDefaultToolkit();
     // The image path is relative, and the cursor's hotspot is its top-left corner.
     Image img = (new ImageIcon("ui/ui_cursor_" + name + ".png")).getImage();
     return tk.createCustomCursor(img, new Point(0, 0), name);
   }


   /**
    * Receives the pixel position of the click made with the point tool.
    */
   public abstract class PointToolCallback
   {
      abstract void pointedTo(Point p);
   }


   /**
    * Carries a direction letter or an overlay name along with the room id; the item's action
    * command chooses which save to run.
    */
   class CtxEditorListener implements ActionListener
   {
      String sdata;
      int roomid;

      CtxEditorListener(String sdata, int roomid)
      {
	 this.sdata = sdata;
	 this.roomid = roomid;
      }

      public void actionPerformed(ActionEvent e)
      {
	 String cmd = e.getActionCommand();
	 if (cmd.equals("set_exit_none"))
	 {
	    save_exit(roomid, sdata, 0);
	 }
	 else if (cmd.equals("set_exit_unexplored"))
	 {
	    save_exit(roomid, sdata, -1);
	 }
	 else if (cmd.equals("set_exit_dt"))
	 {
	    save_exit(roomid, sdata, -2);
	 }
	 else if (cmd.equals("set_exit_from_map"))
	 {
	    point_callback = new PointToolCallback() {
		  // The clicked pixel is turned into a tile at release time using the current origin; a
		  // click on an empty tile saves nothing.
		  void pointedTo(Point p) {
		     Point3d p3d = local_to_global(p.x, p.y);
		     CheeseRoomData room = CheeseMap.map.get_room(p3d.x, p3d.y, p3d.z);
		     if (room != null)
			save_exit(roomid, sdata, room.roomid);
		  }
	       };
	    setEditTool("point_tool");
	 }
	 else if (cmd.equals("set_overlay"))
	 {
	    // A check item's state has already flipped when its action fires, so isSelected is the new
	    // value.
	    JCheckBoxMenuItem src = (JCheckBoxMenuItem) e.getSource();
	    save_overlay(roomid, sdata, src.isSelected());
	 }
      }
   }


   public Image get_image(String name, int width, int height)
   {
      // Delegates to the renderer
      return renderer.get_image(name, width, height);
   }


   /**
    * Returns the text form of a room's terrain type
    */
   public String tilename(CheeseRoomData r)
   {
      String tilename = (String) tilenames.get(r.terrain);
      if (tilename == null) tilename = "unknown";

      return tilename;
   }


   public Dimension get_tile_size()
   {
      Dimension ret = new Dimension(tile_width, tile_height);
      return ret;
   }


   public boolean get_render_grid()
   {
      return render_grid;
   }

   public boolean get_render_future()
   {
      return render_future;
   }

   public boolean get_render_notes()
   {
      return render_notes;
   }


   public int get_render_notes_length()
   {
      return render_notes_length;
   }


   public Point3d get_origin()
   {
      // Each call returns a new Point3d, so callers cannot shift the view by editing it.
      Point3d ret = new Point3d();
      ret.x = origin_x;
      ret.y = origin_y;
      ret.z = origin_z;
      return ret;
   }


   public Point3d get_map_origin()
   {
      Point3d ret = new Point3d();
      ret.x = map_origin_x;
      ret.y = map_origin_y;
      ret.z = map_origin_z;
      return ret;
   }


   public void set_render_grid(boolean r)
   {
      // These flags affect the map image, so both layers are marked dirty and a repaint is queued.
      render_grid = r;
      map_changed();
      changed();
   }


   public void set_render_future(boolean r)
   {
      render_future = r;
      map_changed();
      changed();
   }


   public void set_render_notes(boolean r)
   {
      render_notes = r;
      map_changed();
      changed();
   }


   public String get_theme()
   {
      return theme;
   }


   public boolean room_is_selected(int roomid)
   {
      // Values equal their keys, so a non-null lookup means the id is selected.
      if (selected_rooms.get(new Integer(roomid)) != null)
	 return true;
      else
	 return false;
   }


   public BufferedImage createCompatibleImage(int width, int height)
   {
      return createCompatibleImage(width, height, Transparency.OPAQUE);
   }


   public BufferedImage createCompatibleImage(int width, int height, int transparency)
   {
      // The image is made for the screen cache's device configuration, creating the cache first if
      // it does not exist yet.
      if (screencache == null)
      {
	 newScreenCache();
      }
      return screencache.createGraphics().getDeviceConfiguration().createCompatibleImage(width, height, transparency);
   }


   private void newScreenCache()
   {
      CheeseLab.dmesg(2, "Creating new image for screen cache");
      if (screencache != null)
      {
	 screencache.flush();
	 screencache = null;
      }
      // Sized to the component at call time; the screen layer gets acceleration priority 1.0 and
      // the map layer 0.9.
      screencache = createVolatileImage(getWidth(), getHeight());
      setImageAccelerationPriority(screencache, 1.0);
   }


   private void newMapCache()
   {
      CheeseLab.dmesg(2, "Creating new image for map cache");
      if (mapcache != null)
      {
	 mapcache.flush();
	 mapcache = null;
      }
      mapcache = createVolatileImage(getWidth(), getHeight());
      setImageAccelerationPriority(mapcache, 0.9);
   }


   protected void updateMapOrigin()
   {
      map_origin_x = origin_x;
      map_origin_y = origin_y;
      map_origin_z = origin_z;
   }


   protected void sendEvents()
   {
      // The selection outline is moved to the new origin first, then each listener's viewChanged
      // is called in registration order.
      updateSelectionArea();
      for (int i = 0; i < listeners.size(); i++)
         ((CheeseCanvasListener) listeners.elementAt(i)).viewChanged(this);
   }


   public void addCanvasListener(CheeseCanvasListener l)
   {
      listeners.add(l);
   }


   public void removeCanvasListener(CheeseCanvasListener l)
   {
      listeners.remove(l);
   }


   public boolean roomInView(CheeseRoomData room)
   {
      // Only the tile's top-left pixel is tested, inclusive of width and height, and z is ignored:
      // a room one tile left of the origin lands at -32 and is out of view.
      Point p = global_to_local(room.x, room.y, room.z);
      if (p.x >= 0 && p.x <= getWidth() &&
	  p.y >= 0 && p.y <= getHeight())
	 return true;
      else
	 return false;
   }


   public boolean get_follow_player()
   {
      return follow_player;
   }

   public void set_follow_player(boolean f)
   {
      follow_player = f;
      // The view is centred only when follow mode is on and the followed player is known to the
      // map.
      follow_action.setSelected(f);
      CheesePlayerData p = CheeseMap.map.get_player(follow_userid);
      if (p != null && follow_player)
	 center_on(p.x, p.y, p.z);
   }


   public String get_follow_userid()
   {
      return follow_userid;
   }


   public void set_follow_userid(String userid)
   {
      follow_userid = userid;
      // Reapplying follow mode recenters at once on the new player.
      set_follow_player(follow_player);
   }


   public void zoom_in()
   {
      // Each step changes both sides by 5 pixels, so 32-pixel tiles become 37.
      resize_tiles(5);
      check_zoom();
   }


   public void zoom_out()
   {
      resize_tiles(-5);
      check_zoom();
   }


   public void resize_tiles(int howmuch)
   {
      Dimension tile_size = get_tile_size();
      set_tile_size(tile_size.width+howmuch, tile_size.height+howmuch);
   }


   public void level_up()
   {
      set_follow_player(false);
      move_origin(0, 0, 1);
   }


   public void level_down()
   {
      set_follow_player(false);
      move_origin(0, 0, -1);
   }


   public void check_zoom()
   {
      Dimension tile_size = get_tile_size();
      // Only zoom-out is limited: stepping from 10 to 5 disables it, and zooming in re-enables it.
      if (tile_size.width <= 5)
      {
	 zoomout_action.setEnabled(false);
      }
      else
      {
	 zoomout_action.setEnabled(true);
      }
   }


   public void roomChanged(CheeseRoomData newroom,
			   CheeseRoomData oldroom)
   {
      // A selected room that changed position has its tile removed from the old level's area and
      // added to the new level's, so the outline follows the room.
      if (oldroom != null && room_is_selected(oldroom.roomid) &&
	  (oldroom.x != newroom.x ||
	   oldroom.y != newroom.y ||
	   oldroom.z != newroom.z))
      {
	 Area a = (Area) selected_areas.get(new Integer(oldroom.z));
	 a.subtract(new Area(new Rectangle(oldroom.x, oldroom.y, 1, 1)));

	 Rectangle r = new Rectangle(newroom.x, newroom.y, 1, 1);
	 a = (Area) selected_areas.get(new Integer(newroom.z));
	 if (a == null)
	 {
	    a = new Area(r);
	    selected_areas.put(new Integer(newroom.z), a);
	 }
	 else
	 {
	    a.add(new Area(r));
	 }

	 updateSelectionArea();
      }


      // A redraw is needed only when the new or the old position is on screen;
      // changed(!refreshing) counts the change but skips repainting during a refresh.
      if (roomInView(newroom))
      {
	 world_changed();
	 changed(!refreshing);
      }
      else if (oldroom != null && roomInView(oldroom))
      {
	 world_changed();
	 changed(!refreshing);
      }
   }


   public void roomDeleted(CheeseRoomData room)
   {
      // The deleted room's tile is cut from its level's area; the pixel outline is rebuilt only
      // when that level is the one shown.
      if (room != null && room_is_selected(room.roomid))
      {
	 Area a = (Area) selected_areas.get(new Integer(room.z));
	 a.subtract(new Area(new Rectangle(room.x, room.y, 1, 1)));
	 if (room.z == origin_z)
	    updateSelectionArea();
      }

      if (roomInView(room))
      {
	 world_changed();
      }
      // A change is counted even when the room was off screen.
      changed(!refreshing);
   }


   public void playerChanged(CheesePlayerData p,
			     CheesePlayerData op)
   {
      // The followed player is matched by name against follow_userid; a repaint is queued only
      // when the player is or was online.
      if (p != null && follow_player && p.name.equals(follow_userid))
      {
	 CheeseLab.dmesg(3, "Moving origin: " + p.x + "," + p.y + "," + p.z);
	 center_on(p.x, p.y, p.z);
      }

      if (p.online || (op != null && op.online))
	 changed();
   }


   public void tileChanged(String fname) {}


   public void refreshStarted()
   {
      refreshing = true;
   }


   public void refreshFinished()
   {
      refreshing = false;
      // Map changes that arrived during the refresh were skipped by paint, so a repaint is queued
      // to draw them now.
      if (last_map < changed_map)
	 changed();
   }


   public void onlineChanged(boolean online)
   {
      // Going online or offline reloads the world and marks both layers dirty.
      world_changed();
      changed();
   }


   public boolean get_render_hud()
   {
      return render_hud;
   }


   public void set_render_hud(boolean render_hud)
   {
      this.render_hud = render_hud;
      changed();
   }


   /**
    * Call the method VolatileImage.setAccelerationPriority(float pri)
    * through reflection, ignoring any failure.
    */
   public void setImageAccelerationPriority(Image i, double pri)
   {
      Class c = i.getClass();
      try {
	 Method m = c.getMethod("setAccelerationPriority", new Class[] { float.class });
	 m.invoke(i, new Object[] { new Float((float)pri) });
      } catch (Exception e) {
	 // Method not available
      }
   }


   public void dispose()
   {
      // The listener list and selection map are set to null here, so this must come after the last
      // use of the canvas.
      CheeseMap.removeCheeseMapListener(this);
      ants_timer.stop();
      renderer.dispose();
      listeners = null;
      selected_rooms = null;
      screencache = null;
      mapcache = null;
   }
}
