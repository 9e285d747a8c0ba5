package net.dorvotia.cheeselab3;

import static net.dorvotia.cheeselab3.Harness.awaitValue;
import static net.dorvotia.cheeselab3.Harness.update;
import static net.dorvotia.cheeselab3.Harness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;

/** The map client as a user starts it (CheeseMap.main under Xvfb) against a proxy on loopback. */
@TestMethodOrder(OrderAnnotation.class)
class CheeseMapTest {
	/**
	 * Room ids returned by insertRoom in start; later tests use them in database queries and to
	 * find the rooms' tiles.
	 */
	static int square, road, market;

	@BeforeAll
	static void start() throws Exception {
		Harness.prepareWorkdir();
		Harness.startMudAndProxy();
		// The road lies one tile north (y 9999) and the market one tile east (x 10001) of the
		// square, all on level 10000; test 5 relies on these positions when it merges, moves and
		// deletes by tile.
		square = BrokerTest.insertRoom("The Town Square", 10000, 10000, "exit_n");
		road = BrokerTest.insertRoom("The North Road", 10000, 9999, "exit_s");
		market = BrokerTest.insertRoom("The East Market", 10001, 10000, "exit_w");
		// Clearing the square's east exit to -1 leaves a link for merge_all in test 5 to create;
		// that test then expects exit_e to hold the market's id.
		update("update room_t set exit_e=-1 where roomid=?", square);
		// Gives the player a placeholder icon; test 11 compares this file byte for byte with
		// missing.png to prove that a cancelled icon pick changed nothing.
		Files.copy(Paths.get("tiles", "missing.png"), Paths.get("tiles", "player_default.png"));
		CheeseMap.main(new String[0]);
		// Polls until the navi field is set before the toolbar is touched.
		await(() -> CheeseMap.navi != null);
		// Component 0 of the toolbar is the button that test 12 clicks to disconnect and
		// reconnect.
		onEdt(() -> { ((AbstractButton) CheeseMap.toolbar.getComponent(0)).doClick(); return null; });
		// Waits until the client is online, has refreshed and indexes exactly the three rooms
		// inserted above.
		await(() -> CheeseMap.online && CheeseMap.did_refresh && CheeseMap.map.index.size() == 3);
	}

	/**
	 * Runs the callable on the event thread with invokeAndWait and blocks until it ends;
	 * one-element arrays carry the result and any exception out, because a lambda can only capture
	 * effectively final locals. An exception from the callable is rethrown on the calling thread,
	 * so it fails the test there.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] box = new Object[1];
		Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				box[0] = c.call();
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null)
			throw err[0];
		@SuppressWarnings("unchecked") T t = (T) box[0];
		return t;
	}

	/**
	 * Calls the condition on the calling thread, not the event thread, up to 150 times with 100 ms
	 * sleeps (about 15 seconds), and fails the test if it never returns true.
	 */
	static void await(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (c.call())
				return;
			Thread.sleep(100);
		}
		fail("condition not met");
	}

	/** Paints a canvas into an image and tells whether a room (the grey placeholder tile) shows. */
	static boolean drawsRooms(CheeseCanvas canvas) throws Exception {
		// Repaints up to 50 times, 100 ms apart, because a single paint may not yet show any room.
		for (int tries = 0; tries < 50; tries++) {
			boolean found = onEdt(() -> {
				canvas.changed(false);
				canvas.map_changed();
				// The image matches the canvas size; a canvas with zero width or height would make
				// the BufferedImage constructor throw.
				BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
				canvas.paint(img.getGraphics());
				// Masks off the alpha byte and stops at the first pixel that exactly matches the
				// placeholder grey.
				for (int x = 0; x < img.getWidth(); x++)
					for (int y = 0; y < img.getHeight(); y++)
						if ((img.getRGB(x, y) & 0xffffff) == 0x808080)
							return true;
				return false;
			});
			if (found)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Sends one mouse event to the main canvas on the event thread. The point is shifted 5 pixels
	 * right and down so that a tile's corner from tile() lands inside the tile rather than on its
	 * edge.
	 */
	static void mouse(int id, int button, Point p, int modifiers) throws Exception {
		onEdt(() -> {
			CheeseCanvas c = CheeseMap.canvas;
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, p.x + 5, p.y + 5, 1, false, button));
			return null;
		});
	}

	/**
	 * Converts map coordinates to canvas pixels on level 10000, the level every room in this class
	 * uses.
	 */
	static Point tile(int x, int y) {
		return CheeseMap.canvas.global_to_local(x, y, 10000);
	}

	@Test
	@Order(1)
	void windowShowsBothToolbarsAndConnectFillsTheCache() throws Exception {
		assertTrue(CheeseMap.toolbar.isShowing() && CheeseMap.toolbox.isShowing());
		assertNotEquals(CheeseMap.toolbar.getY(), CheeseMap.toolbox.getY());
		// Connecting is expected to have written the room cache under cachedir.
		assertTrue(Files.exists(Paths.get(CheeseMap.cachedir, "rooms.cache.db")));
		assertEquals("The North Road", CheeseMap.map.get_room(road).name);
		assertTrue(Files.exists(Paths.get("player_tiles", "player_default.png")));
	}

	@Test
	@Order(2)
	void everyRendererDrawsTheRooms() throws Exception {
		// The friend views below select player "default", so it must be known to the map first.
		await(() -> CheeseMap.map.get_player("default") != null);
		onEdt(() -> { CheeseMap.canvas.center_on(10000, 10000, 10000); return null; });
		assertTrue(drawsRooms(CheeseMap.canvas), "basic");
		// The renderer property is set before each friend view is built, so each view's canvas is
		// created while that renderer name is in effect.
		for (String renderer : new String[] { "cached", "threaded" }) {
			CheeseMap.props.setProperty("renderer", renderer);
			CheeseMapFriendView view = onEdt(() -> {
				CheeseMapFriendView v = new CheeseMapFriendView();
				v.setVisible(true);
				v.player_select.setSelectedItem(CheeseMap.map.get_player("default"));
				return v;
			});
			// The view's canvas is read by reflection with setAccessible before it is painted.
			java.lang.reflect.Field f = CheeseMapFriendView.class.getDeclaredField("canvas");
			f.setAccessible(true);
			assertTrue(drawsRooms((CheeseCanvas) f.get(view)), renderer);
			// Each view is disposed so the next renderer name gets a fresh window.
			onEdt(() -> { view.dispose(); return null; });
		}
		onEdt(() -> { CheeseMap.navi_action.actionPerformed(null); return null; });
		assertTrue(CheeseMap.navi.isShowing());
	}

	@Test
	@Order(3)
	void searchSortsByHeaderAndPickedRowOpensThatRoom() throws Exception {
		// Posting the action event acts like pressing Enter. None of the three names contains a
		// lowercase "the", yet three rows are expected, so the match must ignore case.
		onEdt(() -> { CheeseMap.find.search_name.setText("the"); CheeseMap.find.search_name.postActionEvent(); return null; });
		JTable table = CheeseMap.find.search_results;
		await(() -> table.getRowCount() == 3);
		JTableHeader header = table.getTableHeader();
		onEdt(() -> {
			// Two clicks on the name column's header sort and then reverse. The expected order
			// after both is descending: Town Square, North Road, East Market.
			Point p = header.getHeaderRect(1).getLocation();
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 2, p.y + 2, 1, false, MouseEvent.BUTTON1));
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 2, p.y + 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals("The Town Square", table.getValueAt(0, 1));
		assertEquals("The East Market", table.getValueAt(2, 1));
		// Selecting the first row (the square) should load that room into the editor.
		onEdt(() -> { table.setRowSelectionInterval(0, 0); return null; });
		await(() -> CheeseMap.edit_roomid == square);
	}

	@Test
	@Order(4)
	void roomEditorAndRightClickExitsSaveToTheDatabase() throws Exception {
		onEdt(() -> {
			CheeseMap.set_edit_room(road, false);
			CheeseMap.room_editor.notes.setText("Watch for bandits");
			CheeseMap.room_editor.actionPerformed(new ActionEvent(this, 0, "save"));
			return null;
		});
		awaitValue("Watch for bandits", "select notes from room_t where roomid=?", road);
		// an exit that is not a room number is refused and the room stays as it was
		onEdt(() -> { CheeseMap.room_editor.notes.setText("Changed"); CheeseMap.room_editor.exit_n.setText("north"); return null; });
		// invokeLater rather than onEdt, because the save opens a modal message dialog that would
		// keep invokeAndWait blocked until the dialog closed.
		SwingUtilities.invokeLater(() -> CheeseMap.room_editor.actionPerformed(new ActionEvent(this, 0, "save")));
		javax.swing.JDialog refused = awaitDialog(javax.swing.JOptionPane.class);
		onEdt(() -> { refused.dispose(); return null; });
		// The refused save leaves the in-memory room with the notes from the earlier save.
		assertEquals("Watch for bandits", CheeseMap.map.get_room(road).notes);
		onEdt(() -> {
			// Runs the context-menu action for the road's north exit directly; the database is
			// then expected to hold -2 in exit_n.
			CheeseMap.canvas.new CtxEditorListener("N", road).actionPerformed(new ActionEvent(this, 0, "set_exit_dt"));
			return null;
		});
		awaitValue(-2, "select exit_n from room_t where roomid=?", road);
	}

	@Test
	@Order(5)
	void editToolsAndMergeAllChangeTheDatabase() throws Exception {
		// merge_all is expected to link the three rooms: square north to road, square east to
		// market, and market west to square.
		onEdt(() -> { CheeseMap.canvas.center_on(10000, 10000, 10000); CheeseMap.canvas.merge_all(); return null; });
		awaitValue(road, "select exit_n from room_t where roomid=?", square);
		awaitValue(market, "select exit_e from room_t where roomid=?", square);
		awaitValue(square, "select exit_w from room_t where roomid=?", market);

		onEdt(() -> { CheeseMap.toolbox.setActiveTool("move_tool"); return null; });
		// With the move tool, dragging the market's tile from (10001,10000) to (10002,10001) moves
		// that room to x 10002, y 10001.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, tile(10001, 10000), InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, tile(10002, 10001), 0);
		awaitValue(10002, "select x from room_t where roomid=?", market);
		assertEquals(10001, value("select y from room_t where roomid=?", market));
		// a later drag that starts on an empty tile moves nothing
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, tile(10005, 10005), InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, tile(10006, 10005), 0);

		// Breaking the square–road link in the database lets the merge-tool click on the square
		// prove it relinks exit_n to the road.
		update("update room_t set exit_n=-1 where roomid=?", square);
		update("update room_t set exit_s=-1 where roomid=?", road);
		onEdt(() -> { CheeseMap.toolbox.setActiveTool("merge_tool"); return null; });
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, tile(10000, 10000), InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, tile(10000, 10000), 0);
		awaitValue(road, "select exit_n from room_t where roomid=?", square);
		// The earlier drag from an empty tile must not have moved the market.
		assertEquals(10002, value("select x from room_t where roomid=?", market));

		onEdt(() -> { CheeseMap.toolbox.setActiveTool("delete_tool"); return null; });
		// The delete tool on the road's tile removes its row, so later tests run without the road.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, tile(10000, 9999), InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, tile(10000, 9999), 0);
		awaitValue(0, "select count(*) from room_t where roomid=?", road);
	}

	@Test
	@Order(6)
	void playerIconsFromOtherClientsAreSaved() throws Exception {
		Files.write(Paths.get("player_bob.png"), Files.readAllBytes(Paths.get("tiles", "missing.png")));
		// Opens a second broker connection as user default, waits for its auth message and sends a
		// tile message with the encoded file. The map client is then expected to store it under
		// cachedir/tiles.
		try (BrokerTest.Broker other = new BrokerTest.Broker("default:")) {
			other.next("auth");
			other.send("tile", CheeseDecoder.encode_object(new CheeseFile("player_bob.png")));
			await(() -> Files.exists(Paths.get(CheeseMap.cachedir, "tiles", "player_bob.png")));
		}
	}

	@Test
	@Order(7)
	void preferencesWriteTheSettingsFile() throws Exception {
		onEdt(() -> {
			// Builds the preferences dialog on the live properties; actionPerformed(null) applies
			// it. The saved file must hold the new log level and keep userid default.
			CheeseMapConfig c = new CheeseMapConfig(CheeseMap.toplevel, CheeseMap.props);
			c.loglevel.setText("2");
			c.actionPerformed(null);
			return null;
		});
		assertEquals("2", Harness.props("cheesemap.cfg").getProperty("loglevel"));
		assertEquals("default", Harness.props("cheesemap.cfg").getProperty("userid"));
	}

	@Test
	@Order(8)
	void toolbarDraggedByItsHandleDocksAtThatEdgeAndTheLayoutIsSaved() throws Exception {
		onEdt(() -> {
			javax.swing.JToolBar box = CheeseMap.toolbox;
			java.awt.Container content = CheeseMap.toplevel.getContentPane();
			// The press starts 2 pixels in from the toolbox's left edge at mid height. The target
			// is 3 pixels from the content pane's left edge, converted into toolbox coordinates
			// because all three events go to the toolbox.
			Point handle = new Point(2, box.getHeight() / 2);
			Point target = SwingUtilities.convertPoint(content, 3, content.getHeight() / 2, box);
			box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, handle.x, handle.y, 1, false, MouseEvent.BUTTON1));
			box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, target.x, target.y, 0, false, MouseEvent.BUTTON1));
			box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_RELEASED, 0, 0, target.x, target.y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals("West", ((net.dorvotia.swingx.AKDockLayout) CheeseMap.toplevel.getContentPane().getLayout()).getConstraints(CheeseMap.toolbox));
		// validate lays the frame out again so the x positions reflect the new West constraint
		// before they are compared.
		onEdt(() -> { CheeseMap.toplevel.validate(); return null; });
		assertTrue(CheeseMap.toolbox.getX() < CheeseMap.canvas.getX() && CheeseMap.toolbar.isShowing());
		// Writes both toolbar edges to cheesemap.cfg; the main toolbar must still be at North.
		onEdt(() -> { CheeseMap.save_ui_prefs(); return null; });
		Properties saved = Harness.props("cheesemap.cfg");
		assertEquals("West", saved.getProperty("toolbox_location"));
		assertEquals("North", saved.getProperty("toolbar_location"));
	}

	/** Waits for a showing dialog that holds a component of that class. */
	static javax.swing.JDialog awaitDialog(Class<?> holding) throws Exception {
		// Polls up to 100 times at 100 ms (about 10 seconds) over all windows and returns the
		// first showing JDialog that holds a component of the class.
		for (int i = 0; i < 100; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing() && find((javax.swing.JDialog) w, holding) != null)
					return (javax.swing.JDialog) w;
			Thread.sleep(100);
		}
		fail("no dialog with a " + holding.getSimpleName());
		// fail throws, so this return is never reached and only satisfies the compiler.
		return null;
	}

	/**
	 * Searches only the top-level menu with that text. Each entry's direct children are checked
	 * when the entry is a submenu with a different label; any other entry is matched by its own
	 * text, so a submenu labelled with the item is returned itself. Deeper nesting is not
	 * searched.
	 */
	static javax.swing.JMenuItem menuItem(String menu, String item) {
		javax.swing.JMenuBar bar = CheeseMap.toplevel.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(menu))
				for (java.awt.Component k : bar.getMenu(i).getMenuComponents()) {
					if (k instanceof javax.swing.JMenu && !((javax.swing.JMenu) k).getText().equals(item))
						for (java.awt.Component sub : ((javax.swing.JMenu) k).getMenuComponents())
							if (sub instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) sub).getText().equals(item))
								return (javax.swing.JMenuItem) sub;
					if (k instanceof javax.swing.JMenuItem && item.equals(((javax.swing.JMenuItem) k).getText()))
						return (javax.swing.JMenuItem) k;
				}
		fail("no menu item " + menu + " > " + item);
		return null;
	}

	@Test
	@Order(9)
	void arrowKeysZoomLevelsDraggingAndTheNavigatorMoveTheView() throws Exception {
		CheeseCanvas c = CheeseMap.canvas;
		onEdt(() -> { c.center_on(10000, 10000, 10000); return null; });
		// Origin after centering on the square; the key and action steps are measured against it.
		Point3d o = c.get_origin();
		onEdt(() -> {
			// Right arrow should move the origin one tile east, level up should raise z by one,
			// and zoom in should give a tile width of 37.
			c.dispatchEvent(new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.CHAR_UNDEFINED));
			c.levelup_action.actionPerformed(null);
			c.zoomin_action.actionPerformed(null);
			return null;
		});
		assertEquals(o.x + 1, c.get_origin().x);
		assertEquals(o.z + 1, c.get_origin().z);
		assertEquals(37, c.get_tile_size().width);
		// Level and zoom are restored, so the drag below runs at the starting tile size.
		onEdt(() -> { c.leveldown_action.actionPerformed(null); c.zoomout_action.actionPerformed(null); return null; });
		Point3d before = c.get_origin();
		// A right-button drag of 64 pixels to the left is expected to move the origin two tiles
		// east and turn off follow-player.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, new Point(64, 32), InputEvent.BUTTON3_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, new Point(0, 32), 0);
		assertEquals(before.x + 2, c.get_origin().x);
		assertTrue(!c.get_follow_player());
		// The navigator's canvas is the first component of its content pane. A press at its
		// bottom-right corner should recentre the main view away from the dragged origin.
		CheeseCanvas navi = (CheeseCanvas) CheeseMap.navi.getContentPane().getComponent(0);
		onEdt(() -> {
			navi.dispatchEvent(new MouseEvent(navi, MouseEvent.MOUSE_PRESSED, 0, 0, navi.getWidth() - 1, navi.getHeight() - 1, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertNotEquals(before.x + 2, c.get_origin().x);
	}

	@Test
	@Order(10)
	void viewTogglesAlwaysOnTopAndSystemInformation() throws Exception {
		// Toggling Editor Toolbar twice must hide and then show the toolbox again. One Render Grid
		// click is expected to turn the grid off.
		onEdt(() -> { menuItem("View", "Editor Toolbar").doClick(); return null; });
		assertTrue(!CheeseMap.toolbox.isShowing());
		onEdt(() -> { menuItem("View", "Editor Toolbar").doClick(); menuItem("View", "Render Grid").doClick(); return null; });
		assertTrue(CheeseMap.toolbox.isShowing());
		assertTrue(!CheeseMap.canvas.get_render_grid());
		onEdt(() -> { menuItem("Window", "Always On Top").doClick(); return null; });
		assertTrue(CheeseMap.toplevel.isAlwaysOnTop());
		// invokeLater because System Information opens a modal dialog.
		SwingUtilities.invokeLater(() -> menuItem("Help", "System Information").doClick());
		javax.swing.JDialog info = awaitDialog(javax.swing.JOptionPane.class);
		assertEquals("CheeseMap System Information", info.getTitle());
		onEdt(() -> { info.dispose(); return null; });
	}

	@Test
	@Order(11)
	void changePlayerIconScalesWritesAndSendsTheImage() throws Exception {
		java.io.File picked = new java.io.File("picked.png");
		// A 40x20 image used as the picked file.
		javax.imageio.ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picked);
		// a file highlighted and then cancelled changes nothing
		pickIcon(picked, false);
		// An empty task on the event thread makes anything queued by the cancel run before the
		// file is compared.
		onEdt(() -> null);
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get("tiles", "missing.png")),
			Files.readAllBytes(Paths.get("tiles", "player_default.png"))));
		pickIcon(picked, true);
		javax.swing.JDialog done = awaitDialog(javax.swing.JOptionPane.class);
		onEdt(() -> { done.dispose(); return null; });
		BufferedImage icon = javax.imageio.ImageIO.read(new java.io.File("tiles/player_default.png"));
		// The 40x20 pick is expected to be stored as a 128x128 icon.
		assertEquals(128, icon.getWidth());
		assertEquals(128, icon.getHeight());
		// The new icon is expected to reach player_tiles, so that copy must end up identical.
		await(() -> java.util.Arrays.equals(Files.readAllBytes(Paths.get("tiles", "player_default.png")),
			Files.readAllBytes(Paths.get("player_tiles", "player_default.png"))));
	}

	@Test
	@Order(12)
	void mapRepliesAreTakenWithoutAQueuedWindowAndAfterReconnecting() throws Exception {
		int far = BrokerTest.insertRoom("The Far Hut", 20000, 20000, "exit_n");
		// Requests the map for a box around (20000,20000) on level 10000; the reply should make
		// the coordinate lookup return the new room.
		CheeseMap.send_tx(1, "map", "19999,19999,10000 20001,20001,10000");
		await(() -> Integer.valueOf(far).equals(CheeseMap.map.get_roomid_by_coord(20000, 20000, 10000)));
		assertTrue(CheeseMap.online);

		// Turned off for the reconnect steps and set back to true at the end, so the property is
		// left as it was.
		CheeseMap.props.setProperty("sync_on_world", "false");
		AbstractButton connect = (AbstractButton) CheeseMap.toolbar.getComponent(0);
		onEdt(() -> { connect.doClick(); return null; });
		await(() -> !CheeseMap.online);
		// A remap while offline must not prevent the later reconnect from coming online.
		CheeseMap.map.remap(30000, 30000, 10000, 30001, 30001, 10000);
		onEdt(() -> { connect.doClick(); return null; });
		await(() -> CheeseMap.online && CheeseMap.map.index != null);
		// Each retry requests an empty box again until the lookup there gives -1, showing that
		// replies are still taken after reconnecting.
		await(() -> {
			CheeseMap.map.remap(40000, 40000, 10000, 40001, 40001, 10000);
			return Integer.valueOf(-1).equals(CheeseMap.map.get_roomid_by_coord(40000, 40000, 10000));
		});
		CheeseMap.props.setProperty("sync_on_world", "true");
	}

	/** File > Change Player Icon: highlights the file in the chooser, then approves or cancels. */
	static void pickIcon(java.io.File picked, boolean approve) throws Exception {
		// invokeLater because change_avatar opens a modal file chooser.
		SwingUtilities.invokeLater(() -> CheeseMap.change_avatar());
		javax.swing.JDialog chooser = awaitDialog(javax.swing.JFileChooser.class);
		onEdt(() -> {
			javax.swing.JFileChooser fc = find(chooser, javax.swing.JFileChooser.class);
			// Highlights the picked file by its absolute path, then approves or cancels as asked.
			fc.setSelectedFile(picked.getAbsoluteFile());
			if (approve)
				fc.approveSelection();
			else
				fc.cancelSelection();
			return null;
		});
	}

	/**
	 * Depth-first over child components, returning the first match in component order; the
	 * container itself is not tested, and null means no match.
	 */
	static <T> T find(java.awt.Container c, Class<T> type) {
		for (java.awt.Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof java.awt.Container) {
				T t = find((java.awt.Container) k, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
