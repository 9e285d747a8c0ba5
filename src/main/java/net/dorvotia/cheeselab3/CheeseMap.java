/*
 * Runs the mapping client's Swing main window and its link to a map server, keeping all state in
 * static fields that every method shares. main picks a look and feel and queues createAndShowGUI
 * on the event thread, which loads cheesemap.cfg into props, builds the canvas, toolbars, menus
 * and dialogs, and restores the saved window geometry, so it must run before anything that touches
 * canvas, map, toolbar or the dialogs. connect opens a socket and sends an auth transaction;
 * handle_tx then reads one transaction per call and dispatches it by message type to the canvas,
 * the dialogs and the registered CheeseMapListener objects, while edits go out through send_tx.
 * exit disconnects, writes the UI state back into props and saves the file before the JVM ends.
 */
package net.dorvotia.cheeselab3;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.dorvotia.swingx.AKDockLayout;
import net.dorvotia.swingx.JSelectedButton;
import net.dorvotia.swingx.JSelectedCheckMenuItem;
import net.dorvotia.swingx.JSelectedMenuItem;
import net.dorvotia.swingx.SelectedAction;

public class CheeseMap {
    /**
     * Progress dialog, created near the end of createAndShowGUI; handle_tx shows it for "progress"
     * messages and hides it on "CLOSE" or when a "refresh" reply arrives.
     */
    static CheeseProgress progress = null;

    /**
     * Replaced by connect with "cache/<server>_<port>", so server mapsrv on port 4000 gives
     * "cache/mapsrv_4000"; incoming tiles are saved under its tiles subdirectory.
     */
    static String cachedir = "cache/_null";
    /**
     * Id of the room most recently loaded into the room editor through set_edit_room.
     */
    static int edit_roomid = 0;
    static JFrame toplevel = null;
    /**
     * sock, in and out are set together in connect and nulled together in disconnect; sock being
     * null is the test used throughout for "not connected".
     */
    static Socket sock = null;
    static BufferedInputStream in = null;
    static PrintStream out = null;
    static CheeseCanvas canvas = null;
    static CheeseMapData map = null;
    static CheeseMapRoomEditor room_editor = null;
    static CheeseMapNavigator navi = null;
    static CheeseMapSearch find = null;
    static CheeseMapFollowDialog select_follow = null;
    static JToolBar toolbar = null;
    static CheeseMapToolbox toolbox = null;
    /**
     * Becomes true only when the server answers "auth", not when the socket opens; volatile so a
     * change made on one thread is seen by others.
     */
    static volatile boolean online = false;

    /**
     * Each action is shared by a toolbar button and a menu item, so both controls follow the same
     * selected and enabled state.
     */
    static SelectedAction connect_action, find_action, navi_action, ontop_action;

    /**
     * Reset on each connect and set when a "refresh" reply arrives; decides whether a later
     * "world" message asks for a fresh pull or only redraws locally.
     */
    static boolean did_refresh = false;

    /**
     * Round-trip flag for set_edit_room: cleared by clearping, set by setping when handle_tx sees
     * the server's "ping" reply.
     */
    static volatile boolean pinger = false;

    /**
     * Null until load_properties runs, so every prop_get_* call depends on createAndShowGUI having
     * started.
     */
    static Properties props = null;

    /**
     * Created on connect; disconnect clears its running field before closing the streams.
     */
    static NetworkBonanza bozo = null;

    /**
     * last_sendid is passed to CheeseTx.send_tx and replaced with the value it returns on each
     * send.
     */
    static int last_acceptid, last_sendid;

    /**
     * Raw Vector of CheeseMapListener objects; every notification walks it by index and casts each
     * element.
     */
    static Vector listeners = new Vector();

    /**
     * Order matters here: properties load first because later widgets read their defaults from
     * props, canvas exists before the actions that use its follow and zoom actions, and toplevel
     * exists before toggleToolbar adds bars to its content pane.
     */
    private static void createAndShowGUI() {
        load_properties();
        apply_properties();

        JFrame.setDefaultLookAndFeelDecorated(false);

        toplevel = new JFrame("CheeseMap 3");
        // Closing the window does nothing by itself so that the listener below can route through
        // exit, which saves preferences before quitting.
        toplevel.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        toplevel.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                exit();
            }
        });

        Container content = toplevel.getContentPane();
        // The canvas and toolbars are placed with "Center", "North", "South", "East" and "West"
        // string constraints, which save_ui_prefs later reads back from this layout.
        content.setLayout(new AKDockLayout());

        map = new CheeseMapData();

        canvas = new CheeseCanvas();
        content.add(canvas, "Center");
        canvas.set_render_grid(prop_get_boolean("render_grid",true));	// Default render grid: on
        canvas.set_render_future(prop_get_boolean("render_futures"));	// Default render futures: off
        canvas.set_render_notes(prop_get_boolean("render_notes"));	// Default render notes: off

        // Shared by the toolbar button and the File menu item; the action command it sees is
        // switched between "connect" and "disconnect" by set_connect_status.
        connect_action = new SelectedAction() {
            public void actionPerformed(ActionEvent e) {
                String cmd = e.getActionCommand();
                // The selected state is flipped before dispatching; connect and disconnect then
                // set the final state through set_connect_status.
                connect_action.setSelected(!isSelected());
                if(cmd.equals("connect")) {
                    CheeseLab.dmesg(3,"Connecting");
                    connect();
                } else if(cmd.equals("disconnect")) {
                    CheeseLab.dmesg(3,"Disconnecting");
                    disconnect();
                }
            }
        };
        find_action = new SelectedAction() {
            public void actionPerformed(ActionEvent e)
                { find.setVisible(true); }
        };
        find_action.putValue(Action.SHORT_DESCRIPTION, "Find");
        find_action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_F, InputEvent.CTRL_MASK));
        // Flips its own selection and shows or hides the navigator to match, keeping the View menu
        // check item and the dialog in step.
        navi_action = new SelectedAction() {
            public void actionPerformed(ActionEvent e) {
                setSelected(!isSelected());
                navi.setVisible(isSelected());
            }
        };
        navi_action.putValue(Action.SHORT_DESCRIPTION, "Navigator");
        navi_action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('n'));
        // Same toggle pattern as the navigator action, applied to the frame's always-on-top state.
        ontop_action = new SelectedAction() {
            public void actionPerformed(ActionEvent e) {
                setSelected(!isSelected());
                setAlwaysOnTop(isSelected());
            }
        };
        ontop_action.putValue(Action.SHORT_DESCRIPTION, "Always On Top");

        // Toolbars & toolbox
        toolbox = new CheeseMapToolbox();
        toolbar = new JToolBar();
        JSelectedButton sb;
        JButton bb;
        sb = new JSelectedButton(connect_action);
        sb.setIcon(new ImageIcon("ui/ui_disconnect.png"));
        sb.setSelectedIcon(new ImageIcon("ui/ui_connect.png"));
        toolbar.add(sb);
        // Sets the action command to "connect" and the tooltip to "Connect" before the user can
        // press the button.
        set_connect_status(false);
        bb = new JButton(find_action);
        bb.setIcon(new ImageIcon("ui/ui_find.png"));
        toolbar.add(bb);
        sb = new JSelectedButton(canvas.follow_action);
        sb.setIcon(new ImageIcon("ui/ui_follow.png"));
        toolbar.add(sb);
        toolbar.addSeparator();
        bb = new JButton(canvas.zoomin_action);
        bb.setIcon(new ImageIcon("ui/ui_zoomin.png"));
        toolbar.add(bb);
        bb = new JButton(canvas.zoomout_action);
        bb.setIcon(new ImageIcon("ui/ui_zoomout.png"));
        toolbar.add(bb);
        toolbar.addSeparator();
        bb = new JButton(canvas.levelup_action);
        bb.setIcon(new ImageIcon("ui/ui_u.png"));
        toolbar.add(bb);
        bb = new JButton(canvas.leveldown_action);
        bb.setIcon(new ImageIcon("ui/ui_d.png"));
        toolbar.add(bb);
        // Visibility and docking side come from the saved properties, defaulting to shown and
        // "North"; unknown location strings also end up at "North".
        toggleToolbar(toolbar, prop_get_boolean("show_toolbar",true),prop_get_string("toolbar_location","North"));
        toggleToolbar(toolbox, prop_get_boolean("show_toolbox",true),prop_get_string("toolbox_location","North"));

        // Menubar
        JMenuBar bar = new JMenuBar();
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menu.add(new JSelectedMenuItem(connect_action));
        JMenuItem item1 = new JMenuItem("Preferences", KeyEvent.VK_P);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
                { show_preferences(); }
        });
        menu.add(item1);
        item1 = new JMenuItem("Change Follow", KeyEvent.VK_F);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
                { select_follow.setVisible(true); }
        });
        menu.add(item1);
        item1 = new JMenuItem("Change Player Icon", KeyEvent.VK_I);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
                { change_avatar(); }
        });
        menu.add(item1);
        item1 = new JMenuItem("Sync Cache", KeyEvent.VK_H);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
                { do_refresh(); }
        });
        menu.add(item1);
        menu.addSeparator();
        item1 = new JMenuItem("Exit", KeyEvent.VK_X);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
                { exit(); }
        });
        menu.add(item1);
        bar.add(menu);
        menu = new JMenu("Edit");
        menu.setMnemonic('E');
        menu.add(new JSelectedMenuItem(find_action));
        menu.add(toolbox.createMenu("Tools"));
	menu.addSeparator();
	item1 = new JMenuItem("Merge All", KeyEvent.VK_A);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
                { canvas.merge_all(); }
        });
	menu.add(item1);
        bar.add(menu);
        menu = new JMenu("View");
        menu.setMnemonic('V');
	JMenu submenu = new JMenu("Toolbars");
	// Initial check state comes from toolbar.isVisible(), which the toggleToolbar calls above have
	// already set from show_toolbar, so those calls must stay before this menu is built.
	item1 = new JCheckBoxMenuItem("Navigation Toolbar", toolbar.isVisible());
	item1.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e)
		{ toggleToolbar(toolbar, ((JCheckBoxMenuItem) e.getSource()).isSelected()) ; }
	});
	submenu.add(item1);
	item1 = new JCheckBoxMenuItem("Editor Toolbar", toolbox.isVisible());
	item1.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e)
		{ toggleToolbar(toolbox, ((JCheckBoxMenuItem) e.getSource()).isSelected()) ; }
	});
	submenu.add(item1);
        menu.add(submenu);
        menu.add(new JSelectedCheckMenuItem(navi_action));
        menu.add(new JSelectedCheckMenuItem(canvas.follow_action));
        menu.add(new JSelectedMenuItem(canvas.levelup_action));
        menu.add(new JSelectedMenuItem(canvas.leveldown_action));
        menu.add(new JSelectedMenuItem(canvas.zoomin_action));
        menu.add(new JSelectedMenuItem(canvas.zoomout_action));
        // Each render check item starts from the canvas flag loaded from props, then updates the
        // flag and asks for a repaint so the change is drawn at once.
        item1 = new JCheckBoxMenuItem("Render Notes", canvas.get_render_notes());
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canvas.set_render_notes(((JCheckBoxMenuItem) e.getSource()).isSelected());
                canvas.repaint();
            }
        });
        menu.add(item1);
        item1 = new JCheckBoxMenuItem("Render Futures",
            canvas.get_render_future());
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canvas.set_render_future(((JCheckBoxMenuItem) e.getSource()).isSelected());
                canvas.repaint();
            }
        });
        menu.add(item1);
        item1 = new JCheckBoxMenuItem("Render Grid",
            canvas.get_render_grid());
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canvas.set_render_grid(((JCheckBoxMenuItem) e.getSource()).isSelected());
                canvas.repaint();
            }
        });
        menu.add(item1);
        bar.add(menu);
        menu = new JMenu("Window");
        menu.setMnemonic('W');
        menu.add(new JSelectedCheckMenuItem(ontop_action));
	item1 = new JMenuItem("New Friend View");
	item1.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e)
		{ new CheeseMapFriendView().setVisible(true); }
	});
	menu.add(item1);
	menu.addSeparator();
        bar.add(menu);
        menu = new JMenu("Help");
        menu.setMnemonic('H');
        item1 = new JMenuItem("Go to CheeseLab");
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        item1 = new JMenuItem("System Information");
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Memory figures are whole megabytes by integer division, e.g. 64 MiB total with
                // 16 MiB free gives (67108864 - 16777216) / 1024 / 1024 = 48.
                Runtime runtime = Runtime.getRuntime();
                String sysinfo = "Java version: " + System.getProperty("java.version") +
                        "\n" + "Memory used: " + (runtime.totalMemory() -
                        runtime.freeMemory()) / 1024 / 1024 + " of " +
                        runtime.maxMemory() / 1024 / 1024 + " MB\n\n";
                sysinfo += map.get_sysinfo();
                sysinfo += CheeseRendererCached.get_sysinfo();
                sysinfo += CheeseRendererThreaded.get_sysinfo();
                JOptionPane.showMessageDialog(toplevel, sysinfo,
                        "CheeseMap System Information", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        menu.add(item1);
        menu.addSeparator();
        item1 = new JMenuItem("About");
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Fallback text shown when ui/about.html cannot be read; an IOException below is
                // swallowed and leaves this text in place.
                String text = "<pre>CheeseLab MUME Mapping tools \n\n" +
                    "Version: " + CheeseLab.version() + "\n\n" +
                    "(c) Copyright Jane Doe and contributors 2004 - 2005\n\n" +
                    "Visit: http://www.mapmaker.example/mud/cheeselab.html\n\n</pre>";
                try {
                    StringBuffer contents = new StringBuffer();
                    BufferedReader in = new BufferedReader(new FileReader("ui/about.html"));
                    String line = null;
                    while ((line = in.readLine()) != null)
                        { contents.append(line).append(System.getProperty("line.separator")); }
                    in.close();
                    text = contents.toString();
                    File cwd = new File(".");
                    String dir = cwd.getCanonicalPath() + "/ui/";
                    CheeseLab.dmesg(3,"Got canonical path: " + dir);
                    // Every @@VERSION@@ gets the running version, and the first @@BASE@@ gets a
                    // file: URL of the ui directory so relative images and links in the page
                    // resolve against it.
                    text = text.replaceAll("@@VERSION@@",CheeseLab.version());
                    String w = "@@BASE@@";
                    int t = text.indexOf(w);
                    text = text.substring(0,t) + "file:///" + dir + text.substring(t + w.length(),text.length());
                } catch(IOException ex) { }

                // The pane renders the text as HTML, cannot be edited, and takes the frame's
                // background so it blends into the dialog.
                JEditorPane jp = new JEditorPane("text/html",text);
                jp.setEditable(false);
                jp.setBackground(toplevel.getBackground());
                jp.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                            // no-op
                        }
                    }
                });
                JOptionPane.showMessageDialog(toplevel, new JScrollPane(jp),
                        "About CheeseMap", JOptionPane.PLAIN_MESSAGE);
            }
        });
        menu.add(item1);
        bar.add(menu);
        toplevel.setJMenuBar(bar);

        // Pack
        toplevel.pack();

        // See if we have a valid size for our toplevel window
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension dm = tk.getScreenSize();
        // Missing keys read as 0 through prop_get_int, so on a first run the width of 0 fails the
        // size test below and the default size is used.
        Rectangle toplev_pos = new Rectangle(
            prop_get_int("mainwin_x"), prop_get_int("mainwin_y"),
            prop_get_int("mainwin_w"), prop_get_int("mainwin_h")
        );

        // Rejects bounds with less than 20 px showing past the left or top edge, a side of 100 px
        // or less, or an origin within 20 px of the right or bottom screen edge; on a 1920x1080
        // screen a saved x of 1910 exceeds 1900 and is rejected.
        if(
            toplev_pos.x < (-toplev_pos.width + 20) ||
            toplev_pos.y < (-toplev_pos.height + 20) ||
            toplev_pos.width <= 100 ||
            toplev_pos.height <= 100 ||
            toplev_pos.x > (dm.getWidth() - 20) ||
            toplev_pos.y > (dm.getHeight() - 20) ||
            toplev_pos.x + toplev_pos.width >  (dm.getWidth() + toplev_pos.width - 20) ||
            toplev_pos.y + toplev_pos.height >  (dm.getHeight() + toplev_pos.height - 20)
        ) { // Invalid coordinates
            // Fallback size is the full screen width and one third of its height, e.g. 1920x360 on
            // a 1920x1080 screen.
            toplevel.setSize((int) dm.getWidth(), (int) dm.getHeight()/3);
        } else { // It checked out
            toplevel.setBounds(toplev_pos);
        }

        // A missing or unparsable tile_size reads as 0 and is skipped, as is any size larger than
        // the screen, leaving the canvas default.
        int tilesize = prop_get_int("tile_size");
        if(tilesize >= 1 && tilesize <= dm.getWidth() && tilesize <= dm.getHeight())
            set_tile_size(tilesize);

        toplevel.setVisible(true);
        // The saved choice is applied after the frame is visible; if the reflective call fails,
        // setAlwaysOnTop clears and disables the action.
        ontop_action.setSelected(prop_get_boolean("mainwin_ontop"));
        setAlwaysOnTop(ontop_action.isSelected());

        set_connect_status(false);
        canvas.set_follow_player(true);

        // The dialogs take toplevel as owner, so they are built only now; find_action and the
        // Change Follow item use find and select_follow, which stay null until here.
        room_editor = new CheeseMapRoomEditor(toplevel);
        find = new CheeseMapSearch(toplevel);
        navi = new CheeseMapNavigator(toplevel);
        progress = new CheeseProgress(toplevel);
        select_follow = new CheeseMapFollowDialog(toplevel);

        // Navigator visibility is restored last, from show_navigator, with the action state and
        // the dialog set to the same value.
        navi_action.setSelected(prop_get_boolean("show_navigator"));
        navi.setVisible(navi_action.isSelected());
    }

    // Calls setAlwaysOnTop reflectively; disables the action if the
    // frame does not support it
    private static void setAlwaysOnTop(boolean onTop) {
        Class cls = toplevel.getClass();
        try {
            Method m = cls.getMethod("setAlwaysOnTop",new Class[] {boolean.class});
            m.invoke(toplevel,new Object[] { new Boolean(onTop)});
        } catch(Exception e) {
            // Clearing the selection as well means save_ui_prefs will store mainwin_ontop as
            // false.
            ontop_action.setSelected(false);
            ontop_action.setEnabled(false);
        }
    }

    /**
     * Single-argument forms open the editor window as well.
     */
    public static void set_edit_room(int roomid) {
        set_edit_room(roomid,true);
    }
    public static void set_edit_room(CheeseRoomData r) {
        set_edit_room(r,true);
    }

    /**
     * Clears the ping flag, sends a ping on channel 1 and spins until checkping is true, which
     * happens once handle_tx processes the "ping" reply or once sock is null, so offline it
     * returns at once; the room is then fetched and passed on.
     */
    public static void set_edit_room(int roomid, boolean open_editor) {
        CheeseLab.dmesg(2,"setting edit room# to " + roomid);
        map.get_room(roomid);
        clearping("set_edit_room");
        send_tx(1,"ping","set_edit_room");
        while(!checkping()) { }
        set_edit_room(map.get_room(roomid), open_editor);
    }

    /**
     * r must not be null since its fields are read directly; following is turned off so the canvas
     * stays centred on the edited room.
     */
    public static void set_edit_room(CheeseRoomData r, boolean open_editor) {
        edit_roomid = r.roomid;
        canvas.center_on(r.x,r.y,r.z);
        room_editor.set_room(r);
        canvas.set_follow_player(false);

        if(open_editor)
            room_editor.setVisible(true);
    }

    /**
     * room_editor.get_room may yield null, which save_room ignores.
     */
    public static void save_edit_room() {
        CheeseRoomData r = room_editor.get_room();
        save_room(r);
    }

    /**
     * Synchronized on the class, like send_tx; the old copy is read from the local map before
     * sending so listeners receive both old and new versions.
     */
    public synchronized static void save_room(CheeseRoomData r) {
        if(r == null)
            return;
        CheeseRoomData oldroom = map.get_room(r.roomid,1L,false);

        // Listeners are notified right after this call without waiting for the server; when
        // offline send_tx just returns -1 and the local notification still happens.
        send_tx(1,"save",
            CheeseDecoder.encode_object(r));

        for(int i=0;i<listeners.size();i++)
            ((CheeseMapListener) listeners.elementAt(i)).roomChanged(r,oldroom);
    }

    /**
     * A room unknown to the local map is neither sent nor announced; the id is sent as decimal
     * text.
     */
    public synchronized static void delete_room(int roomid) {
        CheeseRoomData room = map.get_room(roomid,1L,false);
        if(room == null)
            return;
        send_tx(1,"delete",roomid+"");
        for(int i=0;i<listeners.size();i++)
            ((CheeseMapListener) listeners.elementAt(i)).roomDeleted(room);
    }

    /**
     * Builds a comma-separated payload of the target x,y,z followed by each room id, e.g. (2,-1,0)
     * with rooms 17 and 42 gives "2,-1,0,17,42"; an empty array sends just the three coordinates.
     */
    public synchronized static void move_rooms(Integer rooms[], int x, int y, int z) {
        CheeseLab.dmesg(3,"Gonna move rooms: " + x + "," + y + "," + z);
        String tx = x + "," + y + "," + z;
        for(int i=0;i<rooms.length;i++) {
            int roomid = rooms[i];
            CheeseLab.dmesg(4,"  > " + roomid);
            tx += "," + roomid;
        }
        send_tx(1,"move",tx);
    }

    /**
     * Hands the shared props object to the preferences dialog.
     */
    private static void show_preferences() {
        CheeseMapConfig c = new CheeseMapConfig(toplevel,props);
        c.setVisible(true);
    }

    /**
     * Any failure, such as a missing cheesemap.cfg, is printed and leaves props empty, so every
     * prop_get_* call falls back to its default; the try-with-resources closes the stream either
     * way.
     */
    private static void load_properties() {
        props = new Properties();
        try {
            try(FileInputStream in = new FileInputStream("cheesemap.cfg")) {
                props.load(in);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * connect calls this again so a loglevel edited in preferences takes effect on the next
     * connection.
     */
    public static void apply_properties() {
        try {
            CheeseLab.log_level = Integer.parseInt(props.getProperty("loglevel"));
        } catch(Exception e) {
            // bad or missing loglevel, just set it to something
            CheeseLab.log_level = 0;
        }
    }

    /**
     * Overwrites cheesemap.cfg with every key in props, including any that were only read at
     * startup.
     */
    public static void save_properties() {
        try {
            FileOutputStream out = new FileOutputStream("cheesemap.cfg");
            props.store(out,null);
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the command key that connect_action's handler dispatches on, along with the
     * tooltip, mnemonic and selected state.
     */
    private static void set_connect_status(boolean connected) {
        if(connected) {
            connect_action.putValue(Action.SHORT_DESCRIPTION, "Disconnect");
            connect_action.putValue(Action.ACTION_COMMAND_KEY, "disconnect");
            connect_action.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
            connect_action.setSelected(true);
        } else {
            connect_action.putValue(Action.SHORT_DESCRIPTION, "Connect");
            connect_action.putValue(Action.ACTION_COMMAND_KEY, "connect");
            connect_action.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
            connect_action.setSelected(false);
        }
    }

    /**
     * Re-shown toolbars from the View menu always dock at "North", not at their saved location.
     */
    private static void toggleToolbar(JToolBar bar, boolean visible) {
        toggleToolbar(bar,visible,"North");
    }
    /**
     * location is matched with equals against the horizontal and vertical side names; any other
     * value, such as "Center", docks the bar at "North" without changing its orientation.
     */
    private static void toggleToolbar(JToolBar bar, boolean visible, Object location) {
        Container content = toplevel.getContentPane();
        if(visible) {
            bar.setVisible(true);
            bar.setEnabled(true);
            Object[] constr_horiz = { "North", "South" };
            Object[] constr_vert = { "East", "West" };
            if(Arrays.asList(constr_horiz).contains(location)) {
                bar.setOrientation(JToolBar.HORIZONTAL);
                content.add(bar, location);
            } else if(Arrays.asList(constr_vert).contains(location)) {
                bar.setOrientation(JToolBar.VERTICAL);
                content.add(bar, location);
            } else {
                content.add(bar, "North");
            }
            content.validate();
        } else {
            // Hiding removes the bar from its parent so the layout reclaims its space; the parent
            // is null when the bar was never added.
            Container parent = bar.getParent();
            bar.setVisible(false);
            bar.setEnabled(false);
            if(parent != null) {
                parent.remove(bar);
                parent.validate();
            }
        }
    }


    /**
     * Can run when already disconnected: the socket block is skipped and the online check returns
     * early, so listeners hear onlineChanged only after an auth had succeeded.
     */
    private static void disconnect() {
        CheeseLab.dmesg(2,"disconnect");
        set_connect_status(false);
        if(sock != null) {
            // bozo is told to stop before the streams close; each close has its own try so one
            // failure does not skip the others.
            if(bozo != null)
                bozo.running = false;
            try { in.close(); } catch(Exception e) { }
            try { out.close(); } catch(Exception e) { }
            try { sock.close(); } catch(Exception e) { }
            in = null;
            out = null;
            sock = null;
            bozo = null;
        }

        if(!online)
            return;

        online = false;
        for(int i=0;i<listeners.size();i++)
            ((CheeseMapListener) listeners.elementAt(i)).onlineChanged(online);
    }

    /**
     * Starts from a clean state through disconnect, re-reads loglevel, and resets did_refresh so a
     * new session starts without a completed refresh.
     */
    private static void connect() {
        disconnect();	// cleans up for us
        connect_action.setSelected(true);
        connect_action.setSelected(false);

        apply_properties();

        String userid = "";
        String password = "";

        did_refresh = false;
        userid = props.getProperty("userid","default");
        password = props.getProperty("password","");
        // Prompts when a non-default userid has an empty password or when the stored password is
        // literally PROMPT; a cancelled or empty answer returns without connecting, while userid
        // default with no password connects as "default:".
        if((!userid.equals("default") && password.equals(""))
            || password.equals("PROMPT")) {
            password = JOptionPane.showInputDialog(toplevel,"Password");
            if(password == null || password.equals(""))
                return;
        }
        try {
            // A missing server or port makes the Socket or parseInt call throw, which the catch
            // below reports before cleaning up.
            sock = new Socket(props.getProperty("server"),
                Integer.parseInt(props.getProperty("port")));
            sock.setKeepAlive(true);
            in = new BufferedInputStream(sock.getInputStream());
            out = new PrintStream(sock.getOutputStream(),true);
            cachedir = "cache/" + props.getProperty("server") + "_" +
                props.getProperty("port");
            bozo = new NetworkBonanza();
            CheeseLab.dmesg(1,"Authenticating");
            // Authentication is sent as "userid:password"; the button shows connected at once, but
            // online only turns true when the "auth" reply arrives.
            send_tx(1,"auth", userid + ":" + password);
            set_connect_status(true);
	    canvas.set_follow_userid(userid);
	    send_player_tile();
            canvas.set_follow_player(true);
        } catch(Exception e) {
            CheeseLab.dmesg(0,"Unable to connect: " + e);
            JOptionPane.showMessageDialog(toplevel, "Unable to connect: " + e);
            disconnect();
            set_connect_status(false);
        }
    }

    /**
     * Reads tiles/player_<follow userid>.png and sends it as a "tile" only when the file yielded
     * data.
     */
    public static void send_player_tile() {
	CheeseFile file = new CheeseFile("tiles/player_" +
	    canvas.get_follow_userid() + ".png");
	if(file.data != null)
	    send_tx(1,"tile",
		CheeseDecoder.encode_object(file));
    }

    /**
     * Asks for confirmation, then requests every change newer than the map's highest mtime with
     * the progress dialog enabled.
     */
    public static void do_refresh() {
        if(JOptionPane.showConfirmDialog(toplevel, "Are you sure you want to " +
            "sync? If the database is large and you have not sync'd before " +
            "it may take a loooong time!", "Confirm Sync",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            CheeseLab.dmesg(2,"Performing pull of all new stuff: " +
                map.get_highest_mtime());
            doRefresh(true);
        }
    }

    /**
     * The string is converted with the platform default charset before sending.
     */
    public static int send_tx(int channel, String msgtype, String data) {
        return send_tx(channel, msgtype, data.getBytes());
    }

    /**
     * Returns -1 when not connected and 0 after handing the bytes to CheeseTx; synchronized so
     * concurrent callers take turns updating last_sendid and writing to out.
     */
    public synchronized static int send_tx(int channel, String msgtype, byte[] data) {
        if(sock == null)
            return -1;
        last_sendid = CheeseTx.send_tx(out, last_sendid, channel,
            msgtype, data);
        return 0;
    }

    /**
     * Reads and handles exactly one transaction per call, returning -1 when not connected or when
     * the stream ends, and 0 otherwise, including after an exception has caused a disconnect.
     */
    public static int handle_tx() {
        CheeseTx tx;
        if(sock == null)
            return -1;
        CheeseLab.dmesg(2,"Handle tx");
        tx = CheeseTx.accept_tx(in);

        try {
            // A null transaction is treated as the end of the connection.
            if(tx == null) {
                CheeseLab.dmesg(2,"Got null tx, bye");
                disconnect();
                return -1;
            }

            String msgtype = tx.msgtype;
            byte[] buffer = tx.buffer;
            CheeseLab.dmesg(2,"msgtype is: " + msgtype);

            // The local map's current copy of the player is fetched before listeners run, so each
            // gets both the new and old data.
            if(msgtype.equals("player")) {
                CheesePlayerData p = (CheesePlayerData) CheeseDecoder.decode_object(buffer);
                CheesePlayerData op = map.get_player(p.name);
                for(int i=0;i<listeners.size();i++)
                    ((CheeseMapListener) listeners.elementAt(i)).playerChanged(p,op);
            } else if(msgtype.equals("progress")) {
                // "CLOSE" hides the dialog after a 50 ms pause; any other text is shown as the
                // current progress message.
                String message =  new String(tx.buffer);
                if(message.equals("CLOSE")) {
                    Thread.sleep(50);
                    progress.setVisible(false);
                } else {
                    progress.set_message(message);
                    if(!progress.isShowing())
                        progress.setVisible(true);
                }
            } else if(msgtype.equals("search")) {
                find.set_search_results(buffer);
            } else if(msgtype.equals("auth")) {
                // Successful authentication marks the client online, tells listeners, and starts a
                // refresh with progress unless sync_on_world is set false.
                online = true;
                for(int i=0;i<listeners.size();i++)
                    ((CheeseMapListener) listeners.elementAt(i)).onlineChanged(online);
                if(prop_get_boolean("sync_on_world",true))
                    doRefresh(true);
            } else if(msgtype.equals("ping")) {
                setping();
            } else if(msgtype.equals("tile")) {
                // The file name comes from the server, so it is saved only when is_inside_dir
                // confirms it resolves under the cache tiles directory; "player_x.png" is
                // accepted, "../x.png" is ignored.
                CheeseFile file = (CheeseFile) CheeseDecoder.decode_object(tx.buffer);
                String tiledir = cachedir + "/tiles/";
                if(!is_inside_dir(new File(tiledir), file.filename)) {
                    CheeseLab.dmesg(2,"Ignoring tile with invalid name: " + file.filename);
                } else {
                    file.save(tiledir);
                    CheeseLab.dmesg(2,"Accepting tile: " + file.filename);
                    for(int i=0;i<listeners.size();i++)
                        ((CheeseMapListener) listeners.elementAt(i)).tileChanged(file.filename);
                }
            } else if(msgtype.equals("message")) {
                CheeseLab.dmesg(2,"Got message: " + new String(tx.buffer));
                JOptionPane.showMessageDialog(toplevel,new String(tx.buffer));
            } else if(msgtype.equals("refresh")) {
                // Marks that a full refresh has completed this session, which changes how later
                // "world" messages are handled.
                did_refresh = true;
                for(int i=0;i<listeners.size();i++)
                    ((CheeseMapListener) listeners.elementAt(i)).refreshFinished();
                progress.setVisible(false);
            } else if(msgtype.equals("map")) {
                // Map data is merged, then the canvas is told the map changed and repainted.
                map.update_map(buffer);
                canvas.map_changed();
                canvas.changed();	// force re-paint
            } else if(msgtype.equals("world")) {
                // With sync_on_world on, a session that has completed a refresh pulls again
                // without the progress dialog, otherwise the canvas only remaps and redraws; with
                // it off the message is ignored.
                if(prop_get_boolean("sync_on_world",true)) {
                    if(did_refresh)
                        doRefresh(false);
                    else {
                        canvas.world_changed();
                        canvas.remap();
                        canvas.map_changed();
                        canvas.changed(); // force re-paint
                    }
                }
            } else if(msgtype.equals("room")) {
                CheeseRoomData room = (CheeseRoomData) CheeseDecoder.decode_object(buffer);
                CheeseLab.dmesg(2,"Decoded room: " + room.roomid + " - " + room.x + "," +
                    room.y + "," + room.z + " - " + room.mtime);
                // Old copy is read before notifying so listeners can compare it with the incoming
                // room.
                CheeseRoomData oldroom = map.get_room(room.roomid,1L,false); 

                for(int i=0;i<listeners.size();i++)
                    ((CheeseMapListener) listeners.elementAt(i)).roomChanged(room,oldroom);
            } else {
                CheeseLab.dmesg(2,"Unknown message type: " + msgtype);
            }

        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
        }

        return 0;
    }

    /**
     * Canonical paths resolve ".." and links before comparing, and the separator is appended so a
     * sibling like tiles2 does not pass as a prefix match for tiles: base /c/tiles with name
     * "../tiles2/a.png" gives /c/tiles2/a.png, which fails.
     */
    private static boolean is_inside_dir(File base, String name) throws IOException {
        if(name == null)
            return false;
        String basePath = base.getCanonicalPath();
        String target = new File(base, name).getCanonicalPath();
        return target.startsWith(basePath + File.separator);
    }

    public static void setping() {
        pinger = true;
    }

    /**
     * Reports true while offline so the wait loop in set_edit_room cannot spin on a closed
     * connection.
     */
    public static boolean checkping() {
        if(sock == null)
            return true;
        return pinger;
    }

    /**
     * The message argument is accepted but not used.
     */
    public static void clearping(String msg) {
        pinger = false;
    }

    public static void set_edit_tool(String toolname) {
        canvas.setEditTool(toolname);
    }

    /**
     * Chooses the Windows look and feel when the lower-cased os.name starts with "windows" and the
     * cross-platform one otherwise; a failure to set it is ignored and Swing keeps its default.
     */
    public static void main(String args[]) {
        String os = System.getProperty("os.name");
        String LAF = null;

        System.out.println("Finding LAF for " + os);
        if(os.toLowerCase().matches("windows.*")) {
            System.out.println("Setting windows LAF");
            LAF = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
        } else {
            System.out.println("Default LAF");
            LAF = UIManager.getCrossPlatformLookAndFeelClassName();
        }

        if(LAF != null) {
            try {
                System.out.println("Setting LAF to " + LAF);
                UIManager.setLookAndFeel(LAF);
            } catch(Exception e) { }
        }

        // All GUI construction is queued onto the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
                CheeseLab.dmesg(2,"End of main_run()");
            }
        });
    }

    /**
     * Returns the larger side of the canvas tile size, e.g. 24x32 gives 32, which save_ui_prefs
     * stores as tile_size.
     */
    public static int get_tile_size() {
        Dimension d = canvas.get_tile_size();
        return (d.width < d.height) ?  d.height : d.width;
    }

    /**
     * Tiles are always set square.
     */
    public static void set_tile_size(int size) {
        canvas.set_tile_size(size,size);
    }

    /**
     * Happens as a result of the menu option being clicked: lets the user
     * pick a new player icon image.
     */
    public static void change_avatar() {
        // A cancelled chooser leaves f null and nothing happens; an icon width of -1 means the
        // image failed to load.
        JFileChooser chooser = new JFileChooser();
        File f = chooser.showDialog(CheeseMap.toplevel, "Select Image") ==
            JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
        if(f != null) {
            CheeseLab.dmesg(0,"They chose: " + f);
            ImageIcon ii = new ImageIcon(f.getAbsolutePath());
            if(ii.getIconWidth() == -1)
                JOptionPane.showMessageDialog(CheeseMap.toplevel,"Error loading image");
            else {
                // scale to 128x128
                Image scaled = ii.getImage().getScaledInstance(128,128,Image.SCALE_SMOOTH);

                // critical!  wait until the scaled image is fully prepared
                while(!canvas.prepareImage(scaled,-1,-1,canvas))
                    { }

                // Write it somewhere
                BufferedImage image = new BufferedImage(128,128,
                    BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                graphics.drawImage(scaled,0,0,null);
                graphics.dispose();

                // The first PNG writer that ImageIO reports is used.
                Iterator writers = ImageIO.getImageWritersByFormatName("png");
                    ImageWriter writer = (ImageWriter)writers.next();

                // The icon is written to the local tiles directory, not the server cache, under
                // the follow userid; listeners get the bare file name so they can reload it.
                File output = new File("tiles/player_" +
                    canvas.get_follow_userid() + ".png");
                try {
                    ImageOutputStream ios = ImageIO.createImageOutputStream(output);
                    writer.setOutput(ios);
                    writer.write(image);
                    ios.close();
                    for(int j=0;j<CheeseMap.listeners.size();j++)
                        ((CheeseMapListener) CheeseMap.listeners.elementAt(j)).
                            tileChanged("player_" + CheeseMap.canvas.get_follow_userid() + ".png");

                    // Only send when connected
                    if(CheeseMap.sock != null)
                        CheeseMap.send_player_tile();
                    JOptionPane.showMessageDialog(toplevel,"Icon changed");
                } catch(Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(toplevel,"Unable to save icon: " + e);
                }
            }
        }
    }

    /**
     * Disconnects before saving preferences and saves before System.exit, so the config file is
     * written before the JVM stops.
     */
    public static void exit() {
        disconnect();
        save_ui_prefs();
        System.exit(0);
    }

    /**
     * Copies window bounds, render flags, tile size and toolbar state into props, lets the
     * navigator add its own settings, and writes the file last so it holds all of them.
     */
    public static void save_ui_prefs() {
        Rectangle tlsiz = toplevel.getBounds();

        props.setProperty("mainwin_x",Integer.toString(tlsiz.x));
        props.setProperty("mainwin_y",Integer.toString(tlsiz.y));
        props.setProperty("mainwin_w",Integer.toString(tlsiz.width));
        props.setProperty("mainwin_h",Integer.toString(tlsiz.height));
        props.setProperty("mainwin_ontop",
            ontop_action.isSelected() ? "true" : "false");
        props.setProperty("tile_size",Integer.toString(get_tile_size()));
        props.setProperty("render_grid",
                canvas.get_render_grid() ? "true" : "false");
        props.setProperty("render_notes",
                canvas.get_render_notes() ?  "true" : "false");
        props.setProperty("render_futures",
                canvas.get_render_future() ? "true" : "false");
        props.setProperty("show_navigator",
            navi_action.isSelected() ? "true" : "false");
        props.setProperty("show_toolbar",
            toolbar.isVisible() ? "true" : "false");
        props.setProperty("show_toolbox",
            toolbox.isVisible() ? "true" : "false");
        AKDockLayout topcont = (AKDockLayout) toplevel.getContentPane().getLayout();
        // When the layout reports no constraint for a bar, the previously stored location is kept.
        String constraint = (String) topcont.getConstraints(toolbar);
        if(constraint != null)
            props.setProperty("toolbar_location", constraint );
        constraint = (String) topcont.getConstraints(toolbox);
        if(constraint != null)
            props.setProperty("toolbox_location", constraint );
        navi.save_ui_prefs();
        save_properties();
    }

    /**
     * Missing keys give the default; values match case-insensitively, so "YES", "True" and "1" are
     * true while any other text, such as "on", is false.
     */
    public static boolean prop_get_boolean(String name) {
        return prop_get_boolean(name,false);
    }
    public static boolean prop_get_boolean(String name,boolean default_value) {
        String value = props.getProperty(name);
        if(value == null)
            return default_value;
        value = value.toLowerCase();
        if(value.equals("1") || value.equals("true") || value.equals("yes"))
            return true;
        return false;
    }
    public static String prop_get_string(String name) {
        return prop_get_string(name,"");
    }
    /**
     * Returns the stored text unchanged, or the default when the key is absent.
     */
    public static String prop_get_string(String name,String default_value) {
        String value = props.getProperty(name);
        if(value == null)
            value = default_value;
        return value;
    }
    public static int prop_get_int(String name) {
        return prop_get_int(name,0);
    }
    /**
     * An absent or unparsable value, such as "12px", yields the default.
     */
    public static int prop_get_int(String name,int default_value) {
        String value = props.getProperty(name);
        int retval = default_value;
        if(value == null)
            return retval;
        try {
            retval = Integer.parseInt(value);
        } catch(NumberFormatException e) { }
        return retval;
    }

    /**
     * These methods pass straight through to the canvas, so they need createAndShowGUI to have
     * built it first.
     */
    public static void set_follow_player(boolean f) {
        canvas.set_follow_player(f);
    }

    public static void set_follow_userid(String userid) {
	canvas.set_follow_userid(userid);
    }

    public static boolean get_follow_player() {
        return canvas.get_follow_player();
    }

    public static String get_follow_userid() {
	return canvas.get_follow_userid();
    }

    public static void set_origin(int x, int y, int z) {
        canvas.set_origin(x,y,z);
    }

    /**
     * Vector.add accepts duplicates, so a listener registered twice receives each event twice;
     * remove drops only the first matching entry.
     */
    public static void addCheeseMapListener(CheeseMapListener listener) {
        listeners.add(listener);
    }

    public static void removeCheeseMapListener(CheeseMapListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are told the refresh started before the request goes out; the payload is the
     * highest mtime, with " noprogress" appended when progress is false, e.g. "1234 noprogress".
     */
    public static void doRefresh(boolean progress) {
        for(int i=0;i<listeners.size();i++)
            ((CheeseMapListener) listeners.elementAt(i)).refreshStarted();

        send_tx(1,"refresh",Long.toString(map.get_highest_mtime()) +
            (progress ? "" : " noprogress"));
    }
}
