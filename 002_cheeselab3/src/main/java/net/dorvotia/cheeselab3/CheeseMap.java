/*
 * A Swing client that draws a map on a CheeseCanvas and keeps it in step with a server over one
 * socket, with all state held in static fields. main schedules createAndShowGUI on the event
 * thread; that method builds the actions, menus, toolbars, canvas and map data, then loads
 * cheesemap.cfg and creates the dialogs. connect opens the socket, sends "auth" and the player's
 * tile, and sets the cache folder; send_tx writes transactions, and handle_tx reads one incoming
 * transaction and dispatches it by message type to the map, canvas and dialogs. The pinger flag
 * links handle_tx to set_edit_room, which spins until a ping reply arrives, so handle_tx has to be
 * driven from another thread.
 */
package net.dorvotia.cheeselab3;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.dorvotia.swingx.AKDockLayout;
import net.dorvotia.swingx.JSelectedButton;
import net.dorvotia.swingx.JSelectedCheckMenuItem;
import net.dorvotia.swingx.JSelectedMenuItem;
import net.dorvotia.swingx.SelectedAction;

public class CheeseMap {
    /**
     * Shown and hidden by "progress" messages in handle_tx; it stays null until the last steps of
     * createAndShowGUI.
     */
    static CheeseProgress progress          = null;
    /**
     * connect replaces this with "cache/<server>_<port>", for example "cache/host_4000"; incoming
     * tiles are saved under its tiles subfolder.
     */
    static String         cachedir          = "cache/_null";
    static int            edit_roomid       = 0;

    /**
     * sock, in and out are set together in connect and cleared together in disconnect; send_tx,
     * handle_tx, checkping and change_avatar treat a null sock as offline.
     */
    static JFrame            toplevel     = null;
    static Socket            sock         = null;
    static BufferedInputStream  in           = null;
    static PrintStream       out          = null;
    static CheeseCanvas      canvas       = null;
    static CheeseMapData     map          = null;
    static CheeseMapRoomEditor room_editor = null;
    static CheeseMapNavigator navi        = null;
    static CheeseMapSearch   find         = null;
    static CheeseMapFollowDialog select_follow = null;
    static JToolBar          toolbar      = null;
    static CheeseMapToolbox  toolbox      = null;
    /**
     * Set true by the "auth" and "refresh" replies, and false by disconnect and while a sync
     * requested by do_refresh is still pending; volatile so that a write from the thread running
     * handle_tx is seen by other threads.
     */
    static volatile boolean  online       = false;
    /**
     * Its ACTION_COMMAND_KEY, switched by set_connect_status, decides whether a click connects or
     * disconnects.
     */
    static SelectedAction    connect_action;
    static SelectedAction    follow_action;
    static SelectedAction    zoomin_action;
    static SelectedAction    zoomout_action;
    static SelectedAction    levelup_action;
    static SelectedAction    leveldown_action;
    static SelectedAction    find_action;
    static SelectedAction    navi_action;

    /**
     * Comes from the "userid" property; it names the player to follow, the login sent with "auth"
     * and the tiles/player_<userid>.png avatar file.
     */
    static String  follow_userid = "";
    static boolean follow_player = true;

    /**
     * Cleared by clearping and set by a "ping" reply in handle_tx; set_edit_room spins on it
     * through checkping.
     */
    static volatile boolean pinger        = false;

    static Properties           props = null;
    /**
     * Only its running field is touched here: disconnect sets it to false before closing the
     * streams.
     */
    static NetworkBonanza       bozo  = null;
    static int                  last_acceptid;
    /**
     * Holds the sequence value that CheeseTx.send_tx returned, which send_tx passes into the next
     * call.
     */
    static int                  last_sendid;


    /**
     * Order matters: canvas exists before the View menu reads its render_* fields, map is attached
     * after the layout is set, and the dialogs that menu actions use (find, navi, select_follow)
     * are created at the end; all of this runs as one event-thread task, so no menu event is
     * handled before they exist.
     */
    private static void createAndShowGUI(){
        JFrame.setDefaultLookAndFeelDecorated(false);
        toplevel = new JFrame("CheeseMap v3.0beta16");
        toplevel.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container pane = toplevel.getContentPane();

        /* Create UI objects */
        canvas = new CheeseCanvas();

        connect_action = new SelectedAction () {
                public void actionPerformed(ActionEvent e) {
                    String cmd = e.getActionCommand();
                    // The selected state is flipped here, but the command string set by
                    // set_connect_status picks the branch, and connect and disconnect then set the
                    // final state themselves.
                    connect_action.setSelected(!isSelected());
                    if ( cmd.equals("connect") ) {
                        CheeseLab.dmesg(3, "Connecting");
                    
                        connect();
                    } else if ( cmd.equals("disconnect") ) {
                        CheeseLab.dmesg(3, "Disconnecting");
                    
                        disconnect();
                    }
                }
            };


        follow_action = new SelectedAction() {
                public void actionPerformed(ActionEvent e) {
                    // Passes the inverse of the current selection; set_follow_player updates the
                    // selection itself.
                    CheeseMap.set_follow_player(!isSelected());
                }
            };
        follow_action.putValue(Action.SHORT_DESCRIPTION, "Follow Player");
        follow_action.putValue(Action.ACCELERATOR_KEY,   KeyStroke.getKeyStroke('f'));

        zoomin_action = new SelectedAction() {
            public void actionPerformed(ActionEvent ae) {
                CheeseMap.zoom_in();
            }
        };
        zoomin_action.putValue(Action.SHORT_DESCRIPTION, "Zoom IN (+)");
        zoomin_action.putValue(Action.ACCELERATOR_KEY,   KeyStroke.getKeyStroke('+'));


        zoomout_action = new SelectedAction() {
                public void actionPerformed(ActionEvent ae) {
                CheeseMap.zoom_out();
            }
        };
        zoomout_action.putValue(Action.SHORT_DESCRIPTION, "Zoom OUT (-)");
        zoomout_action.putValue(Action.ACCELERATOR_KEY,   KeyStroke.getKeyStroke('-'));

        levelup_action = new SelectedAction() {
                public void actionPerformed(ActionEvent ae) {
                    CheeseMap.level_up();
                }
                
            };
        levelup_action.putValue(Action.SHORT_DESCRIPTION, "UP one level");
        levelup_action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP,   KeyEvent.CTRL_MASK));

        leveldown_action = new SelectedAction() {
                public void actionPerformed(ActionEvent ae) { CheeseMap.level_down();
            }
        };
        leveldown_action.putValue(Action.SHORT_DESCRIPTION, "DOWN one level");
        leveldown_action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,   KeyEvent.CTRL_MASK));
        
        find_action = new SelectedAction() {
                public void actionPerformed(ActionEvent ae) { find.setVisible(true); }
            };
        find_action.putValue(Action.SHORT_DESCRIPTION, "Find");
        find_action.putValue(Action.ACCELERATOR_KEY,   KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));

        navi_action = new SelectedAction() {
                // Flips the selection and makes the navigator's visibility match it.
                public void actionPerformed(ActionEvent ae) { setSelected(!isSelected()); navi.setVisible(isSelected()); }
            };
        navi_action.putValue(Action.SHORT_DESCRIPTION, "Navigator");



        toolbox    = new CheeseMapToolbox();
        toolbar    = new JToolBar();


        /* Create the File menu */
        JMenuBar menuBar = new JMenuBar();
        JMenu menu       = new JMenu ("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menu.add(new JSelectedMenuItem(connect_action));

        JMenuItem menuitem  = new JMenuItem("Preferences",  KeyEvent.VK_P);
        menuitem.addActionListener(new ActionListener() { 
                public void actionPerformed(ActionEvent e) { CheeseMap.show_preferences(); } } );
        menu.add(menuitem);

        menuitem  = new JMenuItem("Change Follow",  KeyEvent.VK_F);
        menuitem.addActionListener(new ActionListener() { 
                public void actionPerformed(ActionEvent e) { 
                    select_follow.setVisible(true);
                } 
            } );
        menu.add(menuitem);

        menuitem  = new JMenuItem("Change Player Icon",  KeyEvent.VK_I);
        menuitem.addActionListener(new ActionListener() { 
                public void actionPerformed(ActionEvent e) { CheeseMap.change_avatar(); } } );
        menu.add(menuitem);

        menuitem = new JMenuItem("Sync Cache", KeyEvent.VK_H);
        menuitem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { do_refresh(); } });
        menu.add(menuitem);

        menu.addSeparator();
            
        menuitem = new JMenuItem("Exit", KeyEvent.VK_X);
        menuitem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { exit(); } });
        menu.add(menuitem);

        menuBar.add(menu);

        /* Edit Menu */
        menu = new JMenu("Edit");
        menu.setMnemonic(KeyEvent.VK_E);
        menu.add(new JSelectedMenuItem(find_action));
        menu.add(toolbox.createMenu("Tools"));
        menu.addSeparator();
            
        menuitem = new JMenuItem("Merge All", KeyEvent.VK_A);
        menuitem.addActionListener(new ActionListener() { 
                public void actionPerformed(ActionEvent e) { 
                    JOptionPane.showMessageDialog(toplevel, "Not done, sorry");  } } );
        menu.add(menuitem);

        menuBar.add(menu);


        /* View Menu */
        menu = new JMenu ("View");
        menu.setMnemonic(KeyEvent.VK_V);
        JMenu submenu = new JMenu("Toolbars");

        // Each check box starts from the current visibility of its toolbar and adds or removes
        // that toolbar through toggleToolbar.
        menuitem = new JCheckBoxMenuItem("Navigation Toolbar", toolbar.isVisible());
        menuitem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    toggleToolbar(toolbar, ((JCheckBoxMenuItem)e.getSource()).isSelected());
                }
            });
        submenu.add(menuitem);

        menuitem = new JCheckBoxMenuItem("Editor Toolbar", toolbox.isVisible());
        menuitem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    toggleToolbar(toolbox, ((JCheckBoxMenuItem)e.getSource()).isSelected());
                }
            });
        submenu.add(menuitem);
        menu.add(submenu);


        menu.add(new JSelectedCheckMenuItem(navi_action));

        menu.add(new JSelectedCheckMenuItem(follow_action));
        menu.add(new JSelectedMenuItem(levelup_action));
        menu.add(new JSelectedMenuItem(leveldown_action));
        menu.add(new JSelectedMenuItem(zoomin_action));
        menu.add(new JSelectedMenuItem(zoomout_action));
        // The three render check boxes write straight into the canvas's flags and repaint.
        menuitem = new JCheckBoxMenuItem("Render Notes", canvas.render_notes);
        menuitem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    canvas.render_notes = ((JCheckBoxMenuItem)e.getSource()).isSelected();
                    canvas.repaint();
                }});
        menu.add(menuitem);

        menuitem = new JCheckBoxMenuItem("Render Futures", canvas.render_future);
        menuitem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    canvas.render_future = ((JCheckBoxMenuItem)e.getSource()).isSelected();
                    canvas.repaint();                    
                }});
        menu.add(menuitem);

        menuitem = new JCheckBoxMenuItem("Render Grid", canvas.render_grid);
        menuitem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    canvas.render_grid = ((JCheckBoxMenuItem)e.getSource()).isSelected();                    
                    // Calls set_tile_size with the unchanged width and height, the same call made
                    // after a tile arrives, before repainting.
                    canvas.set_tile_size(canvas.tile_width, canvas.tile_height);
                    canvas.repaint();
                }});
        menu.add(menuitem);

        menuBar.add(menu);
        toplevel.setJMenuBar(menuBar);

        /* Create the toolbar */
        JSelectedButton button = new JSelectedButton(connect_action);
        // The plain icon shows the disconnected state and the selected icon the connected state,
        // following the action's selection.
        button.setIcon(new ImageIcon("ui/ui_disconnect.png"));
        button.setSelectedIcon(new ImageIcon("ui/ui_connect.png"));
        toolbar.add(button);
        // Sets the action's command to "connect" and its description before the frame is shown.
        set_connect_status(false);
            
        /* Find button */
        JButton b2 = new JButton(find_action);
        b2.setIcon(new ImageIcon("ui/ui_find.png"));
        toolbar.add(b2);

        /* Follow Button */
        JSelectedButton b1 = new JSelectedButton(follow_action);
        b1.setIcon(new ImageIcon("ui/ui_follow.png"));
        toolbar.add(b1);

        toolbar.addSeparator();
    
        JButton b3 = new JButton(zoomin_action);
        b3.setIcon(new ImageIcon("ui/ui_zoomin.png"));
        toolbar.add(b3);

        b3 = new JButton(zoomout_action);
        b3.setIcon(new ImageIcon("ui/ui_zoomout.png"));
        toolbar.add(b3);

        toolbar.addSeparator();


        b3 = new JButton(levelup_action);
        b3.setIcon(new ImageIcon("ui/ui_u.png"));
        toolbar.add(b3);

        b3 = new JButton(leveldown_action);
        b3.setIcon(new ImageIcon("ui/ui_d.png"));
        toolbar.add(b3);


        // AKDockLayout places parts by the "North" and "Center" strings used here and in
        // toggleToolbar.
        pane.setLayout(new AKDockLayout());
        toggleToolbar(toolbar, true);
        toggleToolbar(toolbox, true);
        map = new CheeseMapData();
        pane.add(canvas,    "Center");
        canvas.set_map(map);

        toplevel.pack();
        Dimension maxbound = Toolkit.getDefaultToolkit().getScreenSize();
        // The frame spans the full screen width and one third of its height.
        toplevel.setSize((int)maxbound.getWidth(), (int)maxbound.getHeight()/3);
        toplevel.setVisible(true);

        // Properties load only after the frame is visible; set_follow_player then uses the userid
        // read from them, and it can look up the player because map already exists.
        load_properties();
        set_connect_status(false);
        set_follow_player(true);
        room_editor = new CheeseMapRoomEditor(toplevel);
        find        = new CheeseMapSearch(toplevel);
        navi        = new CheeseMapNavigator(toplevel);
        progress    = new CheeseProgress(toplevel);
        select_follow = new CheeseMapFollowDialog(toplevel);
    }

    /**
     * Both one-argument overloads open the editor window.
     */
    public static void set_edit_room(int roomid) { set_edit_room(roomid, true); }
    public static void set_edit_room(CheeseRoomData room) { set_edit_room(room, true); }

    public static void set_edit_room(int roomid, boolean show_editor) {
        CheeseLab.dmesg(2, "setting edit room# to "+roomid);

        // The room is looked up once, then a ping round trip is made before it is read again for
        // the editor.
        map.get_room(roomid);

        /* Wait for the server to answer the ping before reading the room again */
        clearping("set_edit_room");
        send_tx(1, "ping", "set_edit_room");
        while ( ! checkping() );
        
        set_edit_room(map.get_room(roomid), show_editor);
    }

    public static void set_edit_room(CheeseRoomData room, boolean show_editor) { 
        // Centres the canvas on the room and turns following off, so the next "player" message
        // does not pull the view back to the player.
        edit_roomid = room.roomid;
        canvas.center_on(room.x, room.y, room.z);
        room_editor.set_room(room);
        set_follow_player(false);

        if ( show_editor ) room_editor.setVisible(true);
    }

    public static void save_edit_room() { 
        // Encodes the room held by the editor and sends it as "save" on channel 1, then calls
        // canvas.changed, as the "room" and "world" handlers do.
        send_tx(1, "save", 
                CheeseDecoder.encode_object(room_editor.get_room()));
        canvas.changed();
    }

    private static void show_preferences() {
        new CheeseMapConfig(toplevel, props).setVisible(true);
    }

    private static void load_properties() {
        props = new Properties();
        // Reads cheesemap.cfg from the working directory; on any failure the stack trace is
        // printed, props stays empty and apply_properties still runs.
        try { FileInputStream stream = new FileInputStream("cheesemap.cfg"); props.load(stream); stream.close(); } catch (Exception e) { e.printStackTrace(); }
        apply_properties();
    }

    public static void apply_properties() {
        // getProperty returns null when "userid" is absent.
        follow_userid = props.getProperty("userid");
        /* Apply debugging settings */
        try {
            // A missing or non-numeric loglevel makes parseInt throw, so the level falls back to
            // 0; for example "3" gives 3 and "abc" gives 0.
            CheeseLab.log_level = Integer.parseInt(props.getProperty("loglevel"));
        } catch ( Exception e ) {
            CheeseLab.log_level = 0;
        }
    }
    public static void save_properties() {
        try {
            FileOutputStream stream = new FileOutputStream("cheesemap.cfg");
            // Writes every current property back to cheesemap.cfg with no header comment, since
            // the comments argument is null.
            props.store(stream, null);
            stream.close();
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Switches the shared connect action between its two states: description, command string,
     * mnemonic (D or C) and selection, which drives the toolbar icon.
     */
    private static void set_connect_status(boolean connected) {
        if ( connected ) {
            connect_action.putValue(Action.SHORT_DESCRIPTION,  "Disconnect");
            connect_action.putValue(Action.ACTION_COMMAND_KEY, "disconnect");
            connect_action.putValue(Action.MNEMONIC_KEY,       new Integer(KeyEvent.VK_D));
            connect_action.setSelected(true);
        } else {
            connect_action.putValue(Action.SHORT_DESCRIPTION,  "Connect");
            connect_action.putValue(Action.ACTION_COMMAND_KEY, "connect");
            connect_action.putValue(Action.MNEMONIC_KEY,       new Integer(KeyEvent.VK_C));
            connect_action.setSelected(false);
        }
    }



    private static void toggleToolbar(JToolBar tb, boolean show) {
        Container pane = toplevel.getContentPane();
        // Showing adds the toolbar to the North of the content pane; hiding removes it from
        // whatever parent holds it; validate then lays the pane out again.
        if ( show ) { 
            tb.setVisible(true); 
            tb.setEnabled(true); 
            pane.add(tb, "North");
            pane.validate();
        } else {
            Container parent = tb.getParent();
            tb.setVisible(false);
            tb.setEnabled(false);
            parent.remove(tb);
            parent.validate();
        }
    }



    /**
     * Each step changes the tile size by 5 pixels, and resize_tiles keeps tiles square from the
     * current width: a width of 40 becomes 45 on zoom in or 35 on zoom out.
     */
    public static void zoom_in() { resize_tiles(+5); }
    public static void zoom_out(){ resize_tiles(-5); }
    /**
     * Following is turned off first so that player updates do not move the view back to the
     * player's level.
     */
    public static void level_up()  { set_follow_player(false); canvas.move_origin(0, 0, 1); }
    public static void level_down(){ set_follow_player(false); canvas.move_origin(0, 0,-1); }




    /*---------------------------------------------------------------------- Networking -------------------------------------------------------------------------------------------------------------*/
    private static void disconnect() {
        CheeseLab.dmesg(2, "disconnect");
        // The action shows "Connect" again before any socket work, even when nothing is open.
        set_connect_status(false);

        if (sock != null) {
            // Each close has its own catch, so a failure in one still lets the next one run;
            // clearing the fields afterwards is what marks the client as offline.
            if ( bozo != null ) bozo.running = false;
            try{ in .close(); } catch (Exception e1) { }
            try{ out.close(); } catch (Exception e2) { }
            try{ sock.close(); } catch (Exception e3){ }
            in = null;
            out= null;
            sock=null;
            bozo=null;
        }

        online = false;
        canvas.repaint();
    }

    /**
     * disconnect runs first, so calling this while connected drops the old socket before opening a
     * new one.
     */
    private static void connect() {
        disconnect();
        apply_properties();
        
        String password;

        // A password property of exactly "PROMPT" asks the user instead of sending the stored
        // value.
        if ( props.getProperty("password", "").equals("PROMPT") ) { password = JOptionPane.showInputDialog(toplevel, "Password"); } 
        else                                                      { password = props.getProperty("password", ""); }

        try { 
            // A missing or non-numeric "port" property makes parseInt throw, which lands in the
            // catch below.
            sock = new Socket(props.getProperty("server"), Integer.parseInt(props.getProperty("port")));
            in   = new BufferedInputStream(sock.getInputStream());
            out  = new PrintStream(sock.getOutputStream(), true);
            bozo = new NetworkBonanza();

            CheeseLab.dmesg(1, "Authenticating");
            // Auth is sent as "userid:password"; online only becomes true later, when handle_tx
            // receives the "auth" reply.
            send_tx(1, "auth", follow_userid+":"+password);
            set_connect_status(true);

            // cachedir is set before map.initcache, which is called right after it.
            cachedir = "cache/"+props.getProperty("server")+"_"+props.getProperty("port");
            map.initcache();

            send_player_tile();
            set_follow_player(true);

        } catch ( Exception e ) {
            CheeseLab.dmesg(0, "Unable to connect: "+e);
            JOptionPane.showMessageDialog(toplevel, "Unable to connect: "+e);
            // Any failure while opening the socket or streams, or on the first sends, closes what
            // was opened and leaves the action showing "Connect".
            disconnect();
            set_connect_status(false);
        }
    }



    /**
     * Sends the local avatar file that change_avatar writes, wrapped in a CheeseFile, as a "tile"
     * message.
     */
    public static void send_player_tile() {
        send_tx(1, "tile", 
                CheeseDecoder.encode_object(new CheeseFile("tiles/player_"+follow_userid+".png")));
    }



    public static void do_refresh() {
        // online stays false until the server's "refresh" reply; declining the dialog restores it
        // at once.
        online=false;
        if ( JOptionPane.showConfirmDialog(toplevel, "Are you sure you want to sync? If the database is large and you have not sync'd before it may take a loooong time!", "Confirm Sync", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
            CheeseLab.dmesg(2, "Performing pull of all new stuff: "+map.get_highest_mtime());
            // The highest mtime the map holds goes out as a decimal string; when the "refresh"
            // reply arrives, handle_tx calls map.save_max_mtime.
            send_tx(1, "refresh", Long.toString(map.get_highest_mtime()));
        } else 
            online=true;
    }


    /**
     * getBytes uses the platform's default charset.
     */
    public static int send_tx(int channel, String msgtype, String payload) { return send_tx(channel, msgtype, payload.getBytes()); }
    /**
     * Returns -1 without sending when there is no socket, otherwise 0, whatever CheeseTx.send_tx
     * does with the stream.
     */
    public static int send_tx(int channel, String msgtype, byte[] payload){
        if ( sock == null ) return -1;

        last_sendid = CheeseTx.send_tx(out, last_sendid, channel, msgtype, payload);
        return 0;
    }

    /**
     * Reads one transaction per call, so the caller has to call it repeatedly; it returns -1 when
     * offline or at end of stream, and 0 after handling a message or after an exception, which
     * also disconnects.
     */
    public static int handle_tx(){
        if ( sock == null ) return -1;

        CheeseLab.dmesg(2, "Handle tx");
        CheeseTx tx = CheeseTx.accept_tx(in);
        int      acceptid, channel, len;
        String   msgtype;
        String   enc;
        byte[]   buffer;

        try {
            if ( tx == null ) {
                CheeseLab.dmesg(2, "Got null tx, bye");
                disconnect();
                return -1;
            }
            acceptid=tx.sequence;
            channel =tx.channel;
            msgtype =tx.msgtype;
            enc     =tx.enc;
            len     =tx.length;
            buffer  =tx.buffer;

            CheeseLab.dmesg(2, "msgtype is: "+msgtype);
            if ( msgtype.equals("player") ) {
                // The map is updated before the lookup, so the view is centred on the position
                // that has just arrived, and only while following is on.
                map.update_player(buffer);
                CheesePlayerData player = map.get_player(follow_userid);
                if ( player != null && follow_player ) {
                    CheeseLab.dmesg(3, "Moving origin: "+player.x+","+player.y+","+player.z);
                    canvas.center_on(player.x, player.y, player.z);
                }
            } else if ( msgtype.equals("progress") ) {
                String progress_value = new String(tx.buffer);
                // The payload "CLOSE" hides the progress dialog; any other text becomes its
                // message and shows the dialog if it is not already showing.
                if ( progress_value.equals("CLOSE") )
                    progress.setVisible(false);
                else {
                    progress.set_message(progress_value);
                    if ( ! progress.isShowing() )
                        progress.setVisible(true);
                }
            } else if ( msgtype.equals("search") ) {
                find.set_search_results(buffer);
            } else if ( msgtype.equals("auth") ) {
                online = true;
            } else if ( msgtype.equals("ping") ) {
                setping();
            } else if ( msgtype.equals("tile") ) {
                CheeseFile cf = (CheeseFile) CheeseDecoder.decode_object(tx.buffer);
                // A file name that resolves outside the cache tiles folder is logged and dropped;
                // the method returns 0 and the connection stays open.
                if ( ! is_inside_folder(cachedir+"/tiles/", cf.filename) ) {
                    CheeseLab.dmesg(0, "Rejecting tile outside cache folder: "+(cf.filename));
                    return 0;
                }
                cf.save(cachedir+"/tiles/");
                CheeseLab.dmesg(2, "Accepting tile: "+(cf.filename));
                // Called with the unchanged tile size after each saved tile, as after a grid or
                // avatar change.
                canvas.set_tile_size(canvas.tile_width, canvas.tile_height);
            } else if ( msgtype.equals("message") ){
                CheeseLab.dmesg(2, "Got message: "+new String(tx.buffer));
                JOptionPane.showMessageDialog(toplevel, new String(tx.buffer));
            } else if ( msgtype.equals("refresh") ) {
                online=true;
                map.save_max_mtime();
            } else if ( msgtype.equals("map") ) {
                canvas.update_map(buffer);
            } else if ( msgtype.equals("world") ) {
                canvas.changed();
            } else if ( msgtype.equals("room" ) ) {
                map.update_room(buffer);
                canvas.changed();
            } else {
                CheeseLab.dmesg(2, "Unknown message type: " +msgtype);
            }
        } catch ( Exception e ) {
            disconnect();
        }

        return 0;
    }

    /**
     * Both paths are made canonical, so ".." parts and symbolic links are resolved before the
     * comparison; with base "cache/h_1/tiles/", "a.png" passes, while "../x.png" resolves to
     * cache/h_1/x.png and fails, and "." resolves to the folder itself and fails.
     */
    private static boolean is_inside_folder(String base, String name) throws IOException {
        if ( name == null ) return false;
        File dir    = new File(base).getCanonicalFile();
        File target = new File(dir, name).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling folder such as "tiles2" does
        // not count as inside "tiles".
        return target.toPath().startsWith(dir.toPath()) && ! target.equals(dir);
    }

    public static void setping()   { pinger=true; }
    public static boolean checkping() { if ( sock == null ) return true; return pinger; }
    /**
     * The tag argument is ignored; each call only clears the shared flag.
     */
    public static void clearping(String tag) { pinger=false; }
    public static void set_edit_tool(String tool) { 
        if ( tool.equals("move_tool") ) {
            JOptionPane.showMessageDialog(toplevel, "Not done, sorry!\nUse keyboard to move rooms around for now.");
            toolbox.setActiveTool("select_tool");
        }    else 
            canvas.setEditTool(tool);
    }

    public static void set_follow_player(boolean follow_mode) {
        // Keeps the action's selection and the flag in step; turning following on recentres at
        // once when the player is already known to the map.
        follow_action.setSelected(follow_mode);
        follow_player = follow_mode;

        CheesePlayerData player = map.get_player(follow_userid);
        if ( player != null && follow_player )
            canvas.center_on(player.x, player.y, player.z);
    }

    public static void main(String[] args) {
        // Set before any window exists, so the frame is placed by the platform; the whole GUI is
        // then built on the event thread.
        System.setProperty("java.awt.Window.locationByPlatform", "true"); 
        SwingUtilities.invokeLater(new Runnable() {
                public void run() { createAndShowGUI(); CheeseLab.dmesg(2, "End of main_run()"); }
            });
    }




    public static void resize_tiles (int diff) { set_tile_size(canvas.tile_width+diff); }
    public static void set_tile_size(int tilesize) { canvas.set_tile_size(tilesize,tilesize); }



    public static void change_avatar() {
        JFileChooser jfc = new JFileChooser();
        File choice = jfc.showDialog(toplevel, "Select Avatar Image") == JFileChooser.APPROVE_OPTION ?
                      jfc.getSelectedFile() : null;
        if ( choice != null ) {
            CheeseLab.dmesg(0, "They chose: " + choice);
            
            /* Read in the image and resize it */
            ImageIcon bigicon = new ImageIcon(choice.getAbsolutePath());
            if ( bigicon.getIconWidth() == -1 ) { JOptionPane.showMessageDialog(toplevel, "Error loading image"); return; }
            Image bigimage = bigicon.getImage().getScaledInstance(128, 128, Image.SCALE_SMOOTH);
            while ( ! canvas.prepareImage(bigimage, -1, -1, canvas) )  ;

            // Draws the 128 by 128 result into an ARGB buffer so ImageIO can write it.
            BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(bigimage, 0, 0, null);
            g.dispose();

            // Uses the first PNG writer ImageIO offers; the file goes to tiles/ under the working
            // directory, not under cachedir, the same path send_player_tile reads.
            ImageWriter iw = (ImageWriter) ImageIO.getImageWritersByFormatName("png").next();
            File out=new File("tiles/player_"+follow_userid+".png");
            try {
                ImageOutputStream ios = ImageIO.createImageOutputStream(out);
                iw.setOutput(ios);
                iw.write(img);
                ios.close();
                // After the write, tile sizes are re-applied, the tile is sent only when
                // connected, and any failure in these steps is printed without telling the user.
                canvas.set_tile_size(canvas.tile_width,canvas.tile_height);
                if ( sock != null ) send_player_tile();
                JOptionPane.showMessageDialog(toplevel, "Avatar changed");
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }


    public static void exit() {
        // The socket is closed before the JVM stops.
        disconnect();
        System.exit(0);
    }
}
