/*
 * Proxies one player's client connection to the MUD server, passing bytes through while reading
 * server output to work out which mapped room the player is in and keeping a Derby room database
 * current; lines starting with '@' are answered locally. The proxy thread runs a selector loop
 * that sends player bytes through process_input and server bytes through process_output, each cut
 * into lines. On each prompt it wakes a second thread, started with this object as its Runnable,
 * whose run_finder calls find_me to match the room just seen. Both threads share movestack,
 * future, current and curr_room, and they coordinate on this object's monitor.
 */
package net.dorvotia.cheeselab3;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simmetrics.StringMetric;
import org.simmetrics.metrics.Levenshtein;

public class PlayerThread extends Thread {

    private volatile static long max_time = 0;
    private volatile static long avg_time = 0;
    private volatile static long min_time = Long.MAX_VALUE;
    private volatile static long last_time = 0;

    /**
     * The same four statistics for find_me runs on the finder thread. run_finder updates them with
     * a 200-sample weighting rather than the 2000 used for lines.
     */
    private volatile static long max_ftime = 0;
    private volatile static long avg_ftime = 0;
    private volatile static long min_ftime = Long.MAX_VALUE;
    private volatile static long last_ftime = 0;

    /**
     * mud is opened in run to the configured server, and sock is the player's connection handed to
     * the constructor; run switches both to non-blocking just before the selector loop.
     */
    SocketChannel   mud   = null;
    SocketChannel   sock  = null;
    
    // Are the threads running?
    boolean running = true;
    // Debug level shown to the player
    int debuglevel = 0;
    // The vetor of future destinations
    Vector future  = new Vector();
    // Has the player moved since the last prompt?
    boolean moved = false;
    // the last synchronization id we processed
    long last_syncid = 0;
    // Are we talking to a mud now?
    boolean online = false;
    // regex for score
    
    Pattern score_pattern = Pattern.compile("\\d+/\\d+ hits");
    /**
     * Both score patterns are tried with lookingAt on the stripped line, so the text must start
     * the line; a match sends the line to the hits, mana and moves parser.
     */
    Pattern info_pattern = Pattern.compile("You have \\d+/\\d+ hit");
    
    // Room color 
    String room_color = null;
    String last_auto_room_color = null;
    // Room description color
    String desc_color = "37";
    // autosave modes
    final int AUTOSAVE_NONE    = 0;
    final int AUTOSAVE_SIMPLE  = 1; // Save any unknonw room
    final int AUTOSAVE_MERGE   = 2; // Auto merge only
    final int AUTOSAVE_FORCE   = 3; // Auto force save only
    /**
     * STRICT and STRICTPLUS merge only when the matched room sits exactly at the dead-reckoned
     * coordinates. STRICTPLUS also drops candidates at other coordinates and force-saves when
     * nothing matched.
     */
    final int AUTOSAVE_STRICT  = 4;
    final int AUTOSAVE_STRICTPLUS = 5;
    // directions
    final int DIR_UNKNOWN = -1;
    /**
     * DIR_UNKNOWN is both the result of an unparsable direction and the marker pushed on movestack
     * for a forced move. DIR_NONE stands for a look with no move.
     */
    final int DIR_NONE    = 0;
    final int DIR_NORTH = 1;
    final int DIR_SOUTH = 2;
    final int DIR_EAST  = 3;
    final int DIR_WEST  = 4;
    final int DIR_UP    = 5;
    final int DIR_DOWN  = 6;
    // modes
    final int PROC_PROMPT = 0;
    /**
     * Records the kind of the last parsed server line. An edesc line is accepted only directly
     * after a room title or another edesc line, so description-colored text elsewhere is ignored.
     */
    final int PROC_ROOM_TITLE = 1; 
    final int PROC_EDESC = 2;
    final int PROC_EXITS = 3;
    // last output state
    int last_output = PROC_PROMPT;
    // autosave
    int autosave = AUTOSAVE_NONE;
    String autosave_default = "smart";

    // current location
    int     x = 10000;
    /**
     * Dead-reckoned position: find_me steps it by one per move and snaps it to a located room's
     * coordinates. The 10000 start applies only when no saved player row exists; save_player
     * persists the position.
     */
    int     y = 10000;
    int     z = 10000;

    // Our pathfinder
    PathFinder pathfinder  = null;

    // String similarity package
    StringMetric metrics = new Levenshtein();

    // Minimal similarity between name/edesc to auto match
    float min_name_similarity_pct  = 0.98f;
    /**
     * Minimum Levenshtein similarity, from 0 to 1, that a candidate room's name and edesc need.
     * run reloads both values from properties, and while autosave is on find_me requires 1.0
     * instead.
     */
    float min_edesc_similarity_pct = 0.98f;

    // The user we've validated
    String username;
    /**
     * Reloaded at each '@' command so that permission checks see changes made elsewhere. It stays
     * null until then when no player row exists for the user.
     */
    CheesePlayerData player_data;
    // Who are we following?
    String following = null;
    /**
     * Built from the leader's lowercased name when "You now follow" is seen, then matched against
     * lowercased server lines to catch the leader leaving. It is null whenever following is null.
     */
    Pattern following_ex = null;

    // Player stats
    int hits      = 0; 
    /**
     * Filled from score or info lines and written by save_player. Each parse resets all six to 0
     * first, so any stat missing from a line is stored as 0.
     */
    int hits_max  = 0;
    int moves     = 0;
    int moves_max = 0;
    int mana      = 0;
    int mana_max  = 0;

    // Failure/force move conditions
    Vector movefails;
    /**
     * Regex lists read per connection from move_pop.txt and move_force.txt. A line matching a
     * failure pattern pops the oldest queued move; a line matching a forced pattern replaces the
     * whole movestack with DIR_UNKNOWN.
     */
    Vector moveforced;
    
    // Partial line buffers
    ByteBuffer last_partial_input  = ByteBuffer.allocateDirect(10240);
    /**
     * Hold the unfinished tail of the last read from each side until its line ends; each buffer
     * keeps at most 10240 bytes.
     */
    ByteBuffer last_partial_output = ByteBuffer.allocateDirect(10240);
    /**
     * Holds player input back while autosave is on. process_input releases one line when this
     * buffer was empty, and each prompt releases one more.
     */
    ByteBuffer sync_io             = ByteBuffer.allocateDirect(10240);
    // Room we thought we were in last time
    CheeseRoomData last_room = null; 
    // Last move we did, enum number
    int     last_move = DIR_UNKNOWN;
    // Current room if we know where we are
    CheeseRoomData curr_room = null;
    // ID of the room we're expecting to be in
    int     expected_roomid;

    // The data we're workign on
    CheeseRoomData current = new CheeseRoomData();
    // Have we seen the exits line yet?
    boolean got_exits = false;
    // The last set of potential rooms
    Vector last_potential_rooms = null;

    // Our db
    Connection db;
    
    // The movement stack
    Vector movestack = new Vector();
    // Our preferences
    boolean pref_show_hidden_exits = false;
    /**
     * Set from the letters 'h', 'e' and 'l' in the player's preference string by
     * parse_player_options. They decide which doors print_hidden_exit shows and whether lock
     * markers are kept.
     */
    boolean pref_show_normal_exits = false;
    boolean pref_show_lock_status  = false;

    /**
     * The proxy thread increments needtofind at each prompt, and find_me copies it into finding
     * when it starts. The finder waits while the two are equal, and find_me aborts midway when
     * they differ, because that means a newer prompt has arrived.
     */
    private long       finding       = 0;                            // Last value of needtofind
    private long       needtofind    = 0;                            // Incremented on each prompt
    /**
     * Cleared at each prompt and set by run_finder when the find that just ended covered the
     * newest prompt. The proxy thread waits on it in autosave mode.
     */
    private boolean    find_complete;

    /**
     * Takes the accepted player channel and loads the move patterns. The thread must then be
     * started, and run does all further setup.
     */
    PlayerThread (SocketChannel s) {
        try {
            // Setting keep-alive and the traffic class is best effort; if either fails, the
            // failure is reported and the connection goes on.
            s.socket().setKeepAlive(true);
        } 
        catch (Exception e) { 
            e.printStackTrace();
        }
        sock = s;
        try {
            sock.socket().setTrafficClass(0x10);
        } 
        catch (SocketException e) {
            CheeseLab.dmesg(1, "Error setting TOS field: "+e.getMessage());
        }
        
        // The pattern files are read again for each new player, so edits apply to later
        // connections without a restart.
        load_movefails();
        load_moveforced();
    }
    
    private void load_movefails() {
        movefails = load_patterns_from_file("move_pop.txt");
    }
    
    private void load_moveforced() {
        moveforced = load_patterns_from_file("move_force.txt");
    }
    
    /**
     * Reads one regex per line, skipping lines that begin with '#'. An empty line compiles to a
     * pattern whose lookingAt matches any line. A read or compile error stops reading and returns
     * the patterns gathered so far, so the result is never null but may be empty.
     */
    private Vector load_patterns_from_file(String fname) {
        Vector retval = new Vector();
		try {
			BufferedReader r = new BufferedReader(new FileReader(fname));
			String ln;
			while ((ln = r.readLine()) != null) {
				if (ln.startsWith("#")) {
					continue;
				}
				CheeseLab.dmesg(2, "Adding pattern: '" +ln+"'");
				Pattern p = Pattern.compile(ln);
				retval.add(p);
			}
			r.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
    }

    /**
     * Turns preference letters into the three pref flags. A letter anywhere in the string counts,
     * so "he" sets hidden and normal exits and leaves lock status off; a null preference string
     * acts as empty.
     */
    private void parse_player_options() {
        // Reload player data
        player_data     = CheeseDecoder.get_player(username, db);
        pref_show_hidden_exits = false;
        pref_show_normal_exits = false;
        pref_show_lock_status  = false;
        String pref = player_data.preferences;
        if (pref == null) {
            pref = "";
        }
        pref_show_hidden_exits = pref.indexOf("h") != -1;
        pref_show_normal_exits = pref.indexOf("e") != -1;
        pref_show_lock_status  = pref.indexOf("l") != -1;
        CheeseLab.dmesg(3, "Parsed options: "+pref);
        CheeseLab.dmesg(3, " show hidden > "+pref_show_hidden_exits);
        CheeseLab.dmesg(3, " show normal > "+pref_show_normal_exits);
        CheeseLab.dmesg(3, " show locked > "+pref_show_lock_status);
    }

    /**
     * Closes the player socket and then the database connection. Errors are swallowed, including
     * the one from a db that was never opened.
     */
    private void closeup() {
        try {
            CheeseLab.dmesg(1, "Closing player socket");
            sock.close();
        } 
        catch (Exception e) {
            CheeseLab.dmesg(0, "Unable to close player socket");
        }
        try {
            db.close();
        }
        catch (Exception e) { }
    }

    /**
     * Entry point for both threads of this object. The proxy thread, which is this Thread, does
     * setup and runs the selector loop; any other thread running it becomes the finder.
     */
    public void run() {
        // The finder runs on its own thread, started below with this as its Runnable
        if (Thread.currentThread() != this) {
            run_finder();
            return;
        }
        CheeseLab.dmesg(1, "Starting proxy thread");
        // The partial-line and sync buffers start empty so the first lines are not joined to stale
        // bytes.
        last_partial_input.clear();
        last_partial_output.clear();
        sync_io.clear();

        try {
            // Both thresholds come from CheeseProxy.props. A missing or malformed value, including
            // a null from getProperty, falls back to 0.9 for names and 0.98 for edesc, so the name
            // default here is looser than the field's initial 0.98.
            min_name_similarity_pct  = Float.parseFloat(CheeseProxy.props.getProperty("min_name_similarity_pct"));
            min_edesc_similarity_pct = Float.parseFloat(CheeseProxy.props.getProperty("min_edesc_similarity_pct"));
        }
        catch (Exception e) {
            CheeseLab.dmesg(0, "Unable to load similarity pct from files, using defaults");
            min_name_similarity_pct  = .9f;
            min_edesc_similarity_pct = .98f;
        }
        // This may set null when the property is absent. @autosave then appends "null", which
        // matches no mode and turns autosave off.
        autosave_default = CheeseProxy.props.getProperty("default_autosave");
        // Open the DB
        try {
            // Each player thread opens its own connection to the embedded cheesedb database.
            // Without it, the thread closes the player socket and ends before any other setup.
            db = DriverManager.getConnection("jdbc:derby:cheesedb");
        }
        catch (Exception e) {
            CheeseLab.dmesg(0, "Unable to load database: "+e);
            closeup();
            return;
        }
        
        // Breadth-first path finder used by @goto. It is limited to 2000 iterations, told to avoid
        // water, and shares this thread's connection.
        pathfinder = new PathFinderBFS();
        pathfinder.set_option("avoid_water", "on");
        pathfinder.set_option("max_iterations", "2000");
        pathfinder.set_db(db);
        
        // First, show the greeting message
        try {
            // Greeting lines go through println_player, so each reaches the player with a "## "
            // prefix; a missing greeting.txt only logs an error.
            println_player("CheeseLab MUME Mapping Tools v."+CheeseLab.version());
            println_player("");
            FileInputStream fstream = new FileInputStream("greeting.txt");
            BufferedReader greet = new BufferedReader(new InputStreamReader(fstream));
            String ln;
            while ((ln = greet.readLine()) != null) {
                println_player(ln);
            }
            fstream.close();
            print_player("\r\n");
        }
        catch (Exception e) {
            CheeseLab.dmesg(0, "Error printing greeting: "+e);
        }
        
        // Authenticate if there is not one user with a blank password
        boolean perform_auth = true;
        // Login is skipped only when user_t holds exactly one row and the first row read has a
        // null or empty password; username then comes from that row. With zero users the count
        // still returns a row holding 0, the second query finds nothing, and the process exits. A
        // database error here leaves perform_auth true.
        try {
            PreparedStatement   s;
            ResultSet           rs;
            s = db.prepareStatement("select count(*) as c from user_t");
            rs = s.executeQuery();
            if (rs.next()) {
                int count = rs.getInt("c");
                s = db.prepareStatement("select userid, password from user_t");
                rs = s.executeQuery();
                if (rs.next()) {
                    String pw = rs.getString("password");
                    if (pw == null) {pw = "";}
                    if (pw.equals("") && count == 1) {
                        perform_auth = false;
                        username = rs.getString("userid");
                    }
                }
                else {
                    CheeseLab.dmesg(2, "Unable to check single user password?");
                    // System.exit ends the whole server process, and every player's connection
                    // with it, not just this thread.
                    System.exit(1);
                }
            }
            else {
                CheeseLab.dmesg(2, "No users?");
                System.exit(1);
            }
            rs.close();
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (perform_auth) {
            try {
                String password;
                // validate the incoming player user and password
                println_player("");
                print_player("Username: ");
                // The username and password come from readline_player, which reads from the socket
                // before it is switched to non-blocking and strips telnet and ANSI bytes and the
                // line ending.
                username = readline_player();
                print_player("Password: ");
    
                // for readpassword
                ByteBuffer codes = ByteBuffer.allocate(5);
                
                /* there is TELNET custom code that lets you turn off echoing */
                byte[] echo_off = new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x01 };
                byte[] echo_on = new byte[] { (byte) 0xff, (byte) 0xfc, (byte) 0x01 };
                // The five-byte buffer is reused each time: clear, put the three bytes, flip,
                // write. The echo-off sequence goes out before the password is read and echo-on
                // right after, so the client stops showing typed text only for that line.
                codes.clear();
                sock.write(codes.put(echo_off).flip());
                password = readline_player();
                codes.clear();
                sock.write(codes.put(echo_on).flip());
    
                // do the validation routine
                CheeseLab.dmesg(3, "Validating: "+username);
                PreparedStatement s = db.prepareStatement("select password from user_t where userid=?");
                s.setString(1, username);
                ResultSet rs = s.executeQuery();
                boolean login_ok = false;
                if (rs.next()) {
                    // The typed password must equal the stored value exactly. An unknown user
                    // yields no row and so a failed login, which closes the connection.
                    if (password.equals(rs.getString(1))) {
                        CheeseLab.dmesg(3, "OK!");
                        login_ok = true;
                    }
                }
                rs.close();
                s.close();
                if (!login_ok) {
                    println_player("Login failed");
                    closeup();
                    return;
                }
            }
            catch (Exception e) {
                CheeseLab.dmesg(0, "Error during auth: "+e);
                e.printStackTrace();
                closeup();
                return;
            }
        }
        
        // Load the last position
        CheesePlayerData tmp_p = CheeseDecoder.get_player (username, db);
        // A saved row restores the last coordinates and preferences. Without one, x, y and z keep
        // their 10000 start and player_data stays null until the first '@' command.
        if (tmp_p != null) {
            x = tmp_p.x;
            y = tmp_p.y;
            z = tmp_p.z;
            parse_player_options();
        }
        CheeseProxy.changed();
        
        try {
            // okay connect to mud
            println_player("Connecting to: "+CheeseProxy.props.getProperty("server")+":"+CheeseProxy.props.getProperty("port"));
            // The server connect runs in blocking mode. A failure is shown to the player and
            // closes the session before the finder thread exists.
            mud = SocketChannel.open();
            mud.connect(new InetSocketAddress(CheeseProxy.props.getProperty("server"), Integer.parseInt(CheeseProxy.props.getProperty("port"))));
        }
        catch (Exception e) {
            println_player("Unable to connect to mud: "+e);
            CheeseLab.dmesg(0, "Unable to connect to mud: "+e);
            e.printStackTrace();
            closeup();
            return;
        }
        
        // Set before the finder starts, because run_finder's loop and wait condition end as soon
        // as online is false.
        online = true;
        // Open the selector and register the two input keys
        Selector s = null;
        SelectionKey mud_key = null, sock_key = null;
        // Both channels must be non-blocking before register, which rejects blocking channels.
        // Each is registered for reads only, and writes are done directly in the loop.
        try {
            // Open selector
            s = Selector.open();
            // Set to non-blocking mode
            sock.configureBlocking(false);
            mud.configureBlocking(false);
            // register
            mud_key = mud.register(s, SelectionKey.OP_READ);
            sock_key = sock.register(s, SelectionKey.OP_READ);
        }
        catch (Exception e) {
            CheeseLab.dmesg(0, "Error setting up selector: "+e);
            e.printStackTrace();
        }
        // Okay spawn the finder thread
        new Thread(this).start();
        // Raise the priority of the proxy thread
        try {
            // NORM_PRIORITY + 5 equals MAX_PRIORITY. The finder thread was created just before
            // this call, so it kept the proxy thread's earlier priority.
            setPriority(NORM_PRIORITY + 5);
        } 
        catch (Exception e) {
            CheeseLab.dmesg(1, "Priority setting failed: "+e.getMessage());
        }
        
        CheeseLab.dmesg(2, "Starting main player loop");
        // One 100 KB buffer is reused for every read from either channel. Each read is processed
        // and written before the next, so no data lingers in it.
        ByteBuffer buf = ByteBuffer.allocateDirect(1024*100);
        while (online) {
            try {
                // select blocks until a channel is readable; a zero count carries on without
                // touching the key set.
                int num = s.select();
                if (num == 0) {
                    continue;
                }
                
                Set keys = s.selectedKeys();
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    SelectionKey key = (SelectionKey) it.next();
                    SocketChannel sc = (SocketChannel) key.channel();
                    // Read the data
                    buf.clear();
                    // A return of -1 (end of stream) or 0 ends the session by clearing online. The
                    // remaining selected keys in this pass are still handled.
                    if (sc.read(buf) < 1) {
                        CheeseLab.dmesg(2, "Read error, connection closed");
                        online = false;
                        continue;
                    }
                    // Before flip, remaining is the unused capacity; after flip the buffer covers
                    // exactly the bytes just read.
                    CheeseLab.dmesg(3, "Got "+buf.remaining()+" bytes left");
                    CheeseLab.dmesg(3, "  Limit is: "+buf.limit());
                    buf.flip();
    
                    // Player bytes go to the server via process_input, which may drop '@' lines
                    // and hold lines back. Server bytes reach the player unchanged via
                    // process_output, which only inspects them.
                    if (key == sock_key) {
                        CheeseLab.dmesg(3, "Printing to mud");
                        mud.write(process_input(buf));
                    }
                    else {
                        CheeseLab.dmesg(3, "Printing to player");
                        sock.write(process_output(buf));
                    }
                }
                // Selected keys stay in the set until removed, so clearing it is what lets the
                // next select report fresh readiness.
                keys.clear();
            }
            catch (Exception e) {
                CheeseLab.dmesg(0, "Error in main loop: "+e);
                e.printStackTrace();
                // Keys left selected are not reported again, so a closed player would go unseen
                s.selectedKeys().clear();
            }
        }
        
        // Save
        online = false;
        // Records the player as offline, since online is false here, together with the final
        // position and stats.
        save_player();

        // Close up the selector and automatically deregister our keys
        try {
            // Closing the selector also cancels both channel registrations.
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            mud.close();
        }
        catch (Exception e) {
            e.printStackTrace();    
        }
        
        CheeseLab.dmesg(2, "Closing server: "+this);
        closeup();
    }

    // Finds find_me() requests
    private void run_finder() {
        // Consumes prompt requests: it sleeps on this object's monitor until needtofind moves past
        // finding, runs find_me, records timing, then wakes waiters. Several prompts arriving
        // during one find collapse into a single further run, because find_me copies the newest
        // count.
        CheeseLab.dmesg(1, "Starting finder thread");
        while (online) {
            // Need to find me is set by the process_output_line routine
            synchronized (this) {
                // Waiting in a loop means a wakeup with no new request, or one after online was
                // cleared, is checked again before any work is done.
                while (needtofind == finding && online) {
                    // Wait to be needful
                    try {
                        wait();
                    }
                    catch (InterruptedException e) { }
                }
            }
            // Whenever we're woken up, see if it's to die
            if (online == false) {
                return;
            }

            Date rstart = new Date();
            find_me();
            Date rend = new Date();
            long rdiff = rend.getTime() - rstart.getTime();
            double secs = rdiff / 1000.0;
            CheeseLab.dmesg(3, "find time: "+rdiff+"ms ("+secs+" secs)");
            last_ftime = rdiff;
            if (rdiff < min_ftime) min_ftime = rdiff;
            if (rdiff > max_ftime) max_ftime = rdiff;
            if (avg_ftime == 0) {
                avg_ftime = rdiff;
            } 
            else {
                // A running average weighted 199 to 1 with integer division: an average of 100 ms
                // and a 300 ms find give (100*199+300)/200 = 101.
                avg_ftime = (avg_ftime * 199 + rdiff) / 200;
            }
            
            // Release a proxy thread waiting for this find, not one waiting for a newer one
            synchronized (this) {
                find_complete = finding == needtofind;
                // Wakes the proxy thread if it is waiting in the prompt branch of
                // process_output_line.
                this.notifyAll();
            }
        }
    }

    // Processes the lines of mud output and passes the data on to the player
    private ByteBuffer process_output(ByteBuffer b) {
        // wrap up the partial buffer and new buffer
        last_partial_output.put(b);
        // Appends the new read to the held-back tail, then takes complete lines one at a time and
        // feeds each to process_output_line. A trailing fragment with no newline or '>' is held
        // for the next read. The caller's buffer is returned for the player unchanged.
        byte[]      buff = null;
        boolean     looping = true;
        
        while (looping) {
            CheeseLab.dmesg(3, "Buffer has "+last_partial_output.remaining()+" bytes left");
            // The sequence is flip, take one line, compact. After compact the buffer is back in
            // write mode, and position() is the number of bytes still unread.
            last_partial_output.flip();
            buff = next_raw_line(last_partial_output);
            last_partial_output.compact();

            // Complete line
            if (buff.length != 0 && buff[buff.length - 1] == (byte)'\n') {
                CheeseLab.dmesg(4, " >> Got line: "+new String(buff));

                Date rstart = new Date();
                process_output_line(buff);
                Date rend = new Date();
                long rdiff = rend.getTime() - rstart.getTime();
                double secs = rdiff / 1000.0;
                CheeseLab.dmesg(3, "Line processing time: "+rdiff+"ms ("+secs+" secs)");
                // Any line that takes more than 15 ms to process is also logged at level 1
                // together with its text.
                if (rdiff > 15) {
                    CheeseLab.dmesg(1, "Line '"+(new String(buff))+"' processing time: "+rdiff+"ms ("+secs+" secs)");
                }
                last_time = rdiff;
                if (rdiff < min_time) min_time = rdiff;
                if (rdiff > max_time) max_time = rdiff;
                if (avg_time == 0) {
                    avg_time = rdiff;
                }
                else {
                    // Weighted 1999 to 1, so a single slow line barely moves the average: an
                    // average of 10 ms and one 2010 ms line give (10*1999+2010)/2000 = 11.
                    avg_time = (avg_time * 1999 + rdiff) / 2000;
                }
            }
            else if (buff.length != 0 && buff[buff.length - 1] == (byte)'>') {
                // Process the prompt, nothing of it is kept
                CheeseLab.dmesg(4, "Got prompt (i think), discarding: "+new String(buff));
                process_output_line(buff);
                // Emptied so that the prompt is not stored again as a partial line below.
                buff = new byte[0];
                // Lines after the prompt in the same read are processed too
                looping = last_partial_output.position() > 0;
            }
            else {
                // This branch covers an empty result, when every byte has been consumed, and an
                // unfinished line, which is then kept in buff.
                CheeseLab.dmesg(4, "Got partial, saving for later: "+(new String(buff)));
                looping = false;
            }
        }
        // Save any partial
        last_partial_output.clear();
        // next_raw_line has already consumed the fragment, so clearing and putting buff back
        // leaves only that fragment at the start of the buffer.
        last_partial_output.put(buff);
        
        // Pass the original data through to the player
        b.flip();
        // put consumed b and left its position at its limit, so flip resets it to cover exactly
        // the bytes read, and they pass to the player unmodified.
        return b;
    }

    /**
     * Classifies one raw server line and updates parsing state. A room title starts a new room, a
     * prompt fires the finder, description and exits lines fill current, and other lines are
     * checked for flee, failed or forced moves, following and score text. Color prefixes are
     * tested on the raw line and text on the stripped line.
     */
    private void process_output_line(byte[] l) {
        // No lines, nothing to do
        if (l.length == 0) {
            return;
        }
        // ANSI escape character
        byte[] escape = new byte[1]; escape[0] = 0x1b;
        String str_escape = new String(escape);

        // Before a room color is locked, any line starting with an escape and '[' can be a title;
        // afterwards only the locked code qualifies. desc_color stays "37", so the description
        // prefix is escape, '[' and "37".
        String  room_prefix = str_escape+"[";
        if (room_color != null) {
            room_prefix += room_color;
        }
        String  desc_prefix = str_escape+"[";
        if (desc_color != null) {
            desc_prefix += desc_color;
        }
        String str = new String(l);
        String clean_str = new String(strip_line(l));
        
        // Room title
        if (
            ( str.startsWith(room_prefix) || 
              str.startsWith("It is pitch black...") || 
              str.startsWith("You just see a dense fog around you") 
            ) && 
            str.indexOf("tells you '") == -1 && 
            str.indexOf("narrates '") == -1 && 
            !str.startsWith(desc_prefix)
           ) 
        {
            // Learns the title color from the text between "[" and the first 'm': an escape
            // followed by "[32mRoad" gives "32m". The color is applied only once find_me locates a
            // room.
            if (room_color == null && str.startsWith(room_prefix) && str.length() > 4) {
                last_auto_room_color = str.substring(2, str.indexOf("m")+1);
                cdebug(3, "Saving auto color: "+last_auto_room_color);
            }
            // A title means a new room is being shown, so the previous room's parsed data and the
            // exits flag are discarded.
            reset_current();
            cdebug(4, "This line is a room name");
            if (str.startsWith(room_prefix)) {
                // Dark and fog titles leave the name as reset_current set it, so find_me relies on
                // the other checks.
                current.name = strip_line(l);
            }
            last_output = PROC_ROOM_TITLE;
            // Tells find_me a room was shown since the last find. After a prompt with no new
            // title, find_me returns at once.
            moved = true;
        }
        // A prompt
        else if (l[l.length - 1] == (byte)'>') {
            cdebug(4, "This line is a prompt");
            last_output = PROC_PROMPT;
            // Pull out the terrain info if we can
            if (clean_str.length() > 2) {
                // Terrain is taken from the second character of the stripped prompt and
                // translated, so a prompt whose second character is 'f' stores terrain '%'.
                current.terrain = translate_terrain(clean_str.substring(1,2));
            }
            // Fire the location finder
            synchronized (this) {
                // Incrementing needtofind while holding the monitor and then notifying lets a
                // sleeping finder see the new request. find_complete is reset so the wait below
                // cannot pass on a stale result.
                needtofind++;
                find_complete = false;
                this.notifyAll();
            }
            // Wait for the location finder unless autosave is not set
            synchronized (this) {
                try {
                    // With autosave on, the proxy thread blocks until the finder has handled this
                    // newest prompt, so saves finish before the next held input line goes out;
                    // otherwise it waits at most 5 ms and goes on. wait releases the monitor so
                    // the finder can report back.
                    if (autosave != AUTOSAVE_NONE) {
                        while (!find_complete) {
                            wait();
                        }
                    }
                    else {
                        wait(5);
                    }
                }
                catch (InterruptedException e) { }
            }
            // Now send any buffered IO
            if (sync_io.position() > 0) {
                CheeseLab.dmesg(4, "Passing synchro io");
                // Releases one held line per prompt to the server; compact keeps the rest at the
                // front for later prompts.
                sync_io.flip();
                try {
                    mud.write(ByteBuffer.wrap(next_raw_line(sync_io)));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                sync_io.compact();
            }
        }
        // Got the edesc line
        else if (last_output == PROC_ROOM_TITLE && str.startsWith(desc_prefix)) {
            cdebug(4, "This line is an edesc line");
            // The first description line replaces any edesc, and later description lines are
            // joined to it with a newline.
            current.edesc = strip_line(l);
            last_output = PROC_EDESC;
        }
        // Multi-line desc...
        else if (last_output == PROC_EDESC && str.startsWith(desc_prefix)) {
            cdebug(4, "This line is another edesc line");
            current.edesc += "\n" + strip_line(l);
        }
        // Got the exits yay!
        else if (clean_str.startsWith("Exits: ")) {
            cdebug(4, "This is the exits line");
            got_exits = true;
            // substring(6) keeps the space after "Exits:", so "Exits: north, [east]." splits into
            // " north" and " [east].". Each entry becomes one direction with or without a door; an
            // entry with no direction letter becomes DIR_NONE and changes nothing.
            String just_exits = clean_str.substring(6);
            String exits[] = just_exits.split(",");
            // Now process each exit
            for (int i = 0; i < exits.length; i++) {
                int starts = 0;
                boolean door = false;
                int dir = DIR_UNKNOWN;
                CheeseLab.dmesg(4, "Processing exit: "+exits[i]);
                // The first of n, s, e, w, u or d met while scanning decides the direction, and a
                // '[' or '(' met before it marks a door. Reaching the end of the entry ends the
                // loop with DIR_NONE.
                while (dir == DIR_UNKNOWN) {
                    char c = exits[i].charAt(starts++);
                    if (c == '[') {
                        door = true;
                    }
                    if (c == '(') {
                        door = true;
                    }
                    if (c == 'n') {
                        dir  = DIR_NORTH;
                    }
                    if (c == 's') {
                        dir  = DIR_SOUTH;
                    }
                    if (c == 'e') {
                        dir  = DIR_EAST;
                    }
                    if (c == 'w') {
                        dir  = DIR_WEST;
                    }
                    if (c == 'u') {
                        dir  = DIR_UP;
                    }
                    if (c == 'd') {
                        dir  = DIR_DOWN;
                    }
                    if (dir == DIR_UNKNOWN && starts >= exits[i].length()) {
                        dir = DIR_NONE;
                    }
                }
                // -1 marks an unexplored exit
                switch (dir) {
                    case DIR_NORTH:
                        current.exit_n = -1;
                        // A door seen in the exits line is stored as the generic "exit" marker,
                        // not as a name; validate_exit counts any non-empty door string as a door.
                        current.door_n = door ? "exit" : "";
                        break;
                    case DIR_SOUTH:
                        current.exit_s = -1;
                        current.door_s = door ? "exit" : "";
                        break;
                    case DIR_EAST:
                        current.exit_e = -1;
                        current.door_e = door ? "exit" : "";
                        break;
                    case DIR_WEST:
                        current.exit_w = -1;
                        current.door_w = door ? "exit" : "";
                        break;
                    case DIR_UP:
                        current.exit_u = -1;
                        current.door_u = door ? "exit" : "";
                        break;
                    case DIR_DOWN:
                        current.exit_d = -1;
                        current.door_d = door ? "exit" : "";
                        break;
                }
                CheeseLab.dmesg(4, " > Got: "+dir+" ("+door+")");
            }
            last_output = PROC_EXITS;
        }
        // Check for flee
        else if (clean_str.startsWith("You flee") && !clean_str.equals("You flee head over heels.")) {
            // "You flee " is cut off together with the last character, so "You flee north." gives
            // north. Queued moves no longer apply, so the stack becomes just this move; "You flee
            // head over heels." names no direction and is excluded above.
            String dir = clean_str.substring(9, clean_str.length() - 1);
            last_move = direction_to_enum(dir);
            cdebug(3, "Detected flee to "+enum_to_dir(last_move)+" ("+dir+")");
            movestack.clear();
            movestack.add(new Integer(last_move));
        }
        // pop move matches
        else {
            // Only the first matching failure pattern counts. It pops the oldest queued move and
            // the oldest predicted room, so both stay aligned with the room titles still to come;
            // setting i to the size ends the loop.
            for (int i = 0; i < movefails.size(); i++) {
                Pattern p = (Pattern)movefails.get(i);
                if (p.matcher(clean_str).lookingAt()) {
                    cdebug(3, "Detected movement failure, pop!");
                    if (movestack.size() > 0) {
                        movestack.remove(0);
                    }
                    if (future.size() > 0) {
                        future.remove(0);
                    }
					cdebug(5, "Movestack:");
					for (int ii = 0; ii < movestack.size(); ii++) {
						cdebug(5, "  -> "+movestack.get(ii)+" - "+enum_to_dir(((Integer)movestack.get(ii)).intValue()));
					}
					i = movefails.size();
                }
            }
            // A forced move replaces all queued moves with DIR_UNKNOWN. find_me then considers
            // every room linked from the last one, stops autosaving and clears the predictions.
            for (int i = 0; i < moveforced.size(); i++) {
                Pattern p = (Pattern)moveforced.get(i);
                if (p.matcher(clean_str).lookingAt()) {
                    cdebug(3, "Move Forced!");
                    movestack.clear();
                    movestack.add(new Integer(DIR_UNKNOWN));
                    break;
                }
            }
        
            // Check the follow stuff
            if (clean_str.startsWith("You now follow")) {
                // The name runs from after "You now follow " to just before the last character,
                // and the text from the space before "(" onward is dropped. The pattern needs the
                // quoted lowercase name at the start of the line, then anything, then "leave" or
                // "leaves", then a word ending in a space or period, which becomes group 1.
                following = clean_str.substring("You now follow ".length(), clean_str.length()-1);
                String clean_fol = following;
                if (following.indexOf("(") > 0) {
                    clean_fol = following.substring(0, following.indexOf("(")-1);
                }
                cdebug(3, "Following: "+following);
                cdebug(4, "Clean name is '"+clean_fol+"'");
                clean_fol = clean_fol.toLowerCase();
                following_ex = Pattern.compile(Pattern.quote(clean_fol)+".* leaves? (\\S+)[ \\.]");
            }
            if (clean_str.startsWith("You will not follow anyone else now.")) {
                cdebug(3, "Stopped following");
                following = null;
                following_ex = null;
            }
            if (following != null) {
                String lower = clean_str.toLowerCase();
                Matcher m = following_ex.matcher(lower);
                // When the leader leaves, the player is taken along, so the stack becomes the
                // leader's direction alone. A word that is no direction pushes DIR_UNKNOWN, which
                // find_me treats as a forced move.
                if (m.lookingAt()) {
                    cdebug(3, "Leader moved");
                    String getdir = m.group(1);
                    cdebug(4, "Following: "+getdir);
                    movestack.clear();
                    movestack.add(new Integer(direction_to_enum(getdir)));
                }
            }
        
            // Rip out player score, if present
            if (score_pattern.matcher(clean_str).lookingAt() ||
			    info_pattern.matcher(clean_str).lookingAt()) {
                CheeseLab.dmesg(3, "Ripping player score");
                // Every "and" becomes a comma, then each comma-separated part naming hit, mana or
                // move yields its two numbers. "100/120 hits, 50/60 mana and 80/90 moves." gives
                // 100/120, 50/60 and 80/90, and the values are saved at once.
                String use = clean_str.replaceAll("and", ",");
                String[] parts = use.split(",");
                // Default to 0 if none found
                moves_max = 0;
                moves     = 0;
                mana_max  = 0;
                mana      = 0;
                hits_max  = 0;
                hits      = 0;
                for (int i = 0; i < parts.length; i++) {
                    int n[] = extract_digit_parts(parts[i]);
                    if (parts[i].indexOf("hit") != -1) {
                        hits = n[0];
                        hits_max = n[1];
                    }
                    else if (parts[i].indexOf("mana") != -1) {
                        mana = n[0];
                        mana_max = n[1];
                    }
                    else if (parts[i].indexOf("move") != -1) {
                        moves = n[0];
                        moves_max = n[1];
                    }
                }
                save_player();
            }
        }
    }

    /**
     * Drops everything but digits and '/', then parses the first two '/'-separated numbers, so "
     * 80/90 moves." gives [80, 90]. A missing or unparsable number leaves 0 in that slot and any
     * later one, so "12" gives [12, 0].
     */
    private int[] extract_digit_parts(String s) {
        int[] p = new int[2];
        String[] parts = s.replaceAll("[^0-9/]", "").split("/");
        try {
            p[0] = Integer.parseInt(parts[0]);
            p[1] = Integer.parseInt(parts[1]);
        }
        catch (Exception e) { }
        return p;
    }

    /**
     * Appends the player's bytes to the held tail and rebuilds b from the complete lines, each
     * replaced by process_input_line's result, so '@' commands vanish from what the server gets.
     * With autosave on, the result is queued in sync_io and at most one line is released now; the
     * rest wait for prompts.
     */
    private ByteBuffer process_input(ByteBuffer b) {
        last_partial_input.put(b);
        // b was just consumed by put, so it is cleared and reused as the output buffer.
        b.clear();
        byte[] buff = null;
        boolean looping = true;
        while (looping) {
            last_partial_input.flip();
            buff = next_raw_line(last_partial_input);
            last_partial_input.compact();
            // Only newline-terminated pieces are processed; anything else ends the loop and is
            // kept as the partial line.
            if (buff.length != 0 && buff[buff.length -1] == '\n') {
                CheeseLab.dmesg(4, "Got input line: "+new String(buff));
                b.put(process_input_line(buff));
            }
            else {
                looping = false;
            }
        }
        last_partial_input.clear();
        last_partial_input.put(buff);
        
        if (autosave != AUTOSAVE_NONE) {
            b.flip();
            CheeseLab.dmesg(4, "Queuing syncro io: "+b.limit());
            boolean pass_1_line = false;
            // For example, with sync_io empty and "n\ne\n" typed at once, "n\n" goes out now and
            // "e\n" waits for the next prompt, after the finder has placed the player.
            if (sync_io.position() == 0) {
                pass_1_line = true;
            }
            sync_io.put(b);
            b.clear();
            
            // Untill next prompt, passs just 1 line per prompt
            if (pass_1_line) {
                CheeseLab.dmesg(3, "Sync buffer was empty, passing 1 line");
                sync_io.flip();
                b.put(next_raw_line(sync_io));
                sync_io.compact();
            }
        }
        
        // Flipped for the caller's write. It is empty when every line was an '@' command or was
        // held back.
        b.flip();
        return b;
    }

    /**
     * Returns the bytes to send on for one input line: nothing for an '@' command, which runs
     * here, or the raw line unchanged otherwise. Plain lines that spell a direction are queued on
     * movestack, with a predicted destination added to future.
     */
    private byte[] process_input_line(byte[] l) {
        String input = new String(strip_line(l));
        CheeseLab.dmesg(4, "Processing input line: "+input);
        byte[] ret;
        
        // A server side command, don't pass it along...
        if (l[0] == '@') {
            // The '@' test uses the raw first byte, so a line starting with control bytes is
            // passed on even if its text begins with '@'. Commands are matched on the lowercased
            // text in order, and a command whose permission check fails falls through to the
            // unknown-command reply.
            String lower = input.toLowerCase();
            // update player, could have changed
            player_data = CheeseDecoder.get_player(username, db);
            CheeseLab.dmesg(4, "Server command: "+input);
            // @save
            if (lower.startsWith("@save") && player_data.can_save()) {
                cmd_save(input);
            }
            else if (lower.startsWith("@serverlog ") && player_data.is_administrator()) {
                // Sets the log level for the whole server, not just for this player.
                String[] parts = lower.split(" ");
                if (parts.length > 1) {
                    try {
                        CheeseLab.log_level = Integer.parseInt(parts[1]);
                        println_player("Log level changed");
                    }
                    catch (Exception e) {
                        println_player("Unable to parse log level");
                    }
                }
                else {
                    println_player("Invalid log level");
                }
            }
            // @autosave [merge|simple|strict|strict+|force|off]
            else if (lower.startsWith("@autosave") && player_data.can_save()) {
                // The default mode is appended, so split[1] is the typed mode or, if none was
                // typed, the default: "@autosave" with default "merge" gives merge. Any word
                // matching no mode turns autosave off, and only an empty default with no typed
                // mode leaves fewer than two words.
                String tosplit = lower+" "+autosave_default;
                String[] split = tosplit.split(" ");
                autosave = AUTOSAVE_NONE;
                if (split.length < 2) {
                    println_player("Error getting autosave mode, server misconfiguration");
                    autosave = AUTOSAVE_NONE;
                }
                else if (split[1].equals("merge")) {
                    println_player("Autosave merge");
                    autosave = AUTOSAVE_MERGE;
                }
                else if (split[1].equals("simple")) {
                    println_player("Autosave simple");
                    autosave = AUTOSAVE_SIMPLE;
                }
                else if (split[1].equals("strict")) {
                    println_player("Autosave strict");
                    autosave = AUTOSAVE_STRICT;
                }    
                else if (split[1].equals("strict+")) {
                    println_player("Autosave strict+");
                    autosave = AUTOSAVE_STRICTPLUS;
                }
                else if (split[1].equals("force")) {
                    println_player("Autosave force");
                    autosave = AUTOSAVE_FORCE;
                }
                else {
                    println_player("Autosave off");
                    autosave = AUTOSAVE_NONE;
                }
            }
            // @door
            else if (lower.startsWith("@door ") && player_data.can_save()) {
                // Works on the current known room only. The direction may be any prefix, so "@door
                // n gate" sets door_n to "gate"; with no third word the door becomes "". Door
                // names are stored lowercased because they come from the lowercased line.
                if (curr_room != null) {
                    String[] split = lower.split(" ");
                    int dir = direction_to_enum(split[1]);
                    String dstring = null;
                    String estring = null;
                    int to_id = 0;
                    switch (dir) {
                        case DIR_NORTH:
                            dstring = "door_n";
                            estring = "exit_n";
                            to_id = curr_room.exit_n;
                            break;
                        case DIR_SOUTH:
                            dstring = "door_s";
                            estring = "exit_s";
                            to_id = curr_room.exit_s;
                            break;
                        case DIR_EAST:
                            dstring = "door_e";
                            estring = "exit_e";
                            to_id = curr_room.exit_e;
                            break;
                        case DIR_WEST:
                            dstring = "door_w";
                            estring = "exit_w";
                            to_id = curr_room.exit_w;
                            break;
                        case DIR_UP:
                            dstring = "door_u";
                            estring = "exit_u";
                            to_id = curr_room.exit_u;
                            break;
                        case DIR_DOWN:
                            dstring = "door_d";
                            estring = "exit_d";
                            to_id = curr_room.exit_d;
                            break;
                    }
                    if (dstring != null) {
                        try {
                            String exitname;
                            if (split.length < 3) {
                                exitname = "";
                            }
                            else {
                                exitname = split[2];
                            }
                            // Make a note why these two lines are separate from the 
                            // update below. If there is a door on a noexit, we can't
                            // just obliterate it by setting it back to a boolean value...
                            if (to_id == 0) {
                                // Column names in both statements come from the switch's fixed
                                // strings; -1 marks the former wall as an unexplored exit.
                                PreparedStatement update = db.prepareStatement(
                                                            "update room_t set "+
                                                            estring+"=? where roomid=?"
                                                           );
                                update.setInt(1, -1);
                                update.setInt(2, curr_room.roomid);
                                update.executeUpdate();
                            }
                            // Records the door name together with who changed it and when.
                            PreparedStatement update = db.prepareStatement(
                                                            "update room_t set "+
                                                            dstring+"=?, mtime=?, userid=? where roomid=?"
                                                           );
                            update.setString(1, exitname);
                            update.setLong(2, System.currentTimeMillis());
                            update.setString(3, username);
                            update.setInt(4, curr_room.roomid);
                            update.executeUpdate();
                            update.close();
                            CheeseProxy.world_changed();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // @notes
            else if (lower.startsWith("@notes ") && player_data.can_save()) {
                if (curr_room != null) {
                    try {
                        // Notes keep the player's original case because they are cut from input,
                        // not from the lowercased copy.
                        String notes = input.substring("@notes ".length());
                        PreparedStatement update = db.prepareStatement(
                                                        "update room_t set notes=?, mtime=?, userid=? where roomid=?"
                                                       );
                        update.setString(1, notes);
                        update.setLong(2, System.currentTimeMillis());
                        update.setString(3, username);
                        update.setInt(4, curr_room.roomid);
                        update.executeUpdate();
                        update.close();
                        CheeseProxy.world_changed();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (lower.equals("@delete") && player_data.can_save()) {
                // Deletes the current room, then turns every exit in any direction that led to it
                // back into -1 (unexplored), so no room links to the missing id. The player's
                // position becomes unknown.
                if (curr_room != null) {
                    try {
                        // Get rid of this node
                        PreparedStatement update = db.prepareStatement(
                                                    "delete from room_t where roomid=?"
                                                   );
                        update.setInt(1, curr_room.roomid);
                        update.executeUpdate();
                        update.close();
                        // Update rooms that linked to it
                        String[] dirs = new String[] { "n","s","e","w","u","d" };
                        for (int i = 0; i < dirs.length; i++) {
                            update = db.prepareStatement(
                                        "update room_t set exit_"+dirs[i]+"=-1, userid=?, mtime=? where exit_"+dirs[i]+"=?"
                                        );
                            update.setString(1, username);
                            update.setLong(2, System.currentTimeMillis());
                            update.setInt(3, curr_room.roomid);
                            update.executeUpdate();
                            update.close();
                        }
                        curr_room = null;
                        CheeseProxy.world_changed();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // @stack
            else if (lower.equals("@stack")) {
                cmd_stack();
            }
            // @debug
            else if (lower.startsWith("@debug ")) {
                String[] parts = lower.split(" ");
                if (parts.length > 1) {
                    try {
                        // debuglevel decides which cdebug messages are echoed to this player.
                        debuglevel = Integer.parseInt(parts[1]);
                    }
                    catch (Exception e) {
                        println_player("Unable to parse debug level");
                    }
                }
            }
            // @help
            else if (lower.equals("@help")) {
                cmd_help();
            }
            // @user
            else if (lower.startsWith("@user ") && player_data.can_modify_users()) {
                cmd_user(input);
            }
            // @password
            else if (lower.startsWith("@password ")) {
                cmd_password(input);
            }
            // @update
            else if (lower.equals("@update") && player_data.can_save()) {
                // find_me sets expected_roomid only when the last move followed a known exit, so
                // @update merges what was just seen into the room that exit leads to. Exits go
                // through get_updated_exit to keep doors and known links. A seen door is copied
                // only where the stored room has none, so stored door names survive, and name and
                // edesc are replaced only when seen.
                if (expected_roomid > 0) {
                    CheeseRoomData tmp = CheeseDecoder.get_room(expected_roomid, db);
                    // Copy basic terrain
                    tmp.terrain = current.terrain;
                    // Update room exits, protect doors and halted statuses
                    tmp.exit_n  = get_updated_exit(tmp.exit_n, tmp.door_n, current.exit_n);
                    tmp.exit_s  = get_updated_exit(tmp.exit_s, tmp.door_s, current.exit_s);
                    tmp.exit_e  = get_updated_exit(tmp.exit_e, tmp.door_e, current.exit_e);
                    tmp.exit_w  = get_updated_exit(tmp.exit_w, tmp.door_w, current.exit_w);
                    tmp.exit_u  = get_updated_exit(tmp.exit_u, tmp.door_u, current.exit_u);
                    tmp.exit_d  = get_updated_exit(tmp.exit_d, tmp.door_d, current.exit_d);
                    // Protect doors from message changes if they exist
                    if (!current.door_n.equals("") && tmp.door_n.equals("")) { tmp.door_n = current.door_n; }
                    if (!current.door_s.equals("") && tmp.door_s.equals("")) { tmp.door_s = current.door_s; }
                    if (!current.door_e.equals("") && tmp.door_e.equals("")) { tmp.door_e = current.door_e; }
                    if (!current.door_w.equals("") && tmp.door_w.equals("")) { tmp.door_w = current.door_w; }
                    if (!current.door_u.equals("") && tmp.door_u.equals("")) { tmp.door_u = current.door_u; }
                    if (!current.door_d.equals("") && tmp.door_d.equals("")) { tmp.door_d = current.door_d; }
                    // Update room name
                    if (!current.name.equals ("")) {
                        tmp.name = current.name;
                    }
                    if (!current.edesc.equals("")) {
                        tmp.edesc = current.edesc;
                    }
                    println_player("Updated room #"+tmp.roomid);
                    CheeseDecoder.room_to_sql(tmp, db, username);
                    // The updated room becomes the current location, and its coordinates are taken
                    // over.
                    curr_room = tmp;
                    x = curr_room.x;
                    y = curr_room.y;
                    z = curr_room.z;
                    save_player();
                    CheeseProxy.world_changed();
                }
                else {
                    println_player("No expected room, can't update");
                }
            }
            // @reset
            else if (lower.equals ("@reset")) {
                // Clearing room_color makes the next located room relearn the title color; pending
                // moves and predictions are dropped along with it.
                room_color = null;
                movestack.clear();
                future.clear();
            }
            // @option
            else if (lower.startsWith("@option ")) {
                // Preferences are treated as a set of single letters: existing letters go into a
                // map, then the option's letters are added, or removed when it starts with '-'.
                // With "he" stored, "@option -h" leaves "e" and "@option l" gives e, h and l in
                // map order; that order does not matter because parsing only searches for each
                // letter.
                String option = lower.substring("@option".length()).trim();
                HashMap unique = new HashMap();
                String preferences = player_data.preferences;
                if (preferences == null) {
                    preferences = "";
                }
                for (int i = 0; i < preferences.length(); i++) {
                    unique.put(preferences.substring(i,i+1), new Integer(1));
                }
                if (option.startsWith("-")) {
                    option = option.substring(1);
                    CheeseLab.dmesg(3, "Removing options: "+option);
                    for (int i = 0; i < option.length(); i++) {
                        unique.remove(option.substring(i,i+1));
                    }
                }
                else {
                    CheeseLab.dmesg(3, "Adding options: "+option);
                    for (int i = 0; i < option.length(); i++) {
                        unique.put(option.substring(i,i+1), new Integer(1));
                    }
                }
                String options = "";
                Object[] oi = unique.keySet().toArray();
                for (int i = 0; i < oi.length; i++) {
                    options += (String)oi[i];
                }
                CheeseLab.dmesg(3, "Saving options: "+options);
                try {
                    PreparedStatement update = db.prepareStatement(
                                                    "update user_t set preferences=? where userid=?"
                                                   );
                    update.setString(1, options);
                    update.setString(2, username);
                    update.executeUpdate();
                    update.close();
                    // Update local preferences
                    parse_player_options();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // @overlay
            else if (lower.startsWith("@overlay ") && player_data.can_save()) {
                String overlay = lower.substring("@overlay".length()).trim();
                // Overlays are a comma-joined set on the current room. "@overlay x" adds x,
                // "@overlay -x" removes it, and an empty name does nothing.
                if (curr_room != null && !overlay.equals("")) {
                    HashMap unique = new HashMap();
                    for (int i = 0; i < curr_room.overlays.length; i++) {
                        unique.put(curr_room.overlays[i], new Integer(1));
                    }
                    if (overlay.startsWith("-")) {
                        overlay = overlay.substring(1);
                        CheeseLab.dmesg(3, "Removing overlay: "+overlay);
                        unique.remove(overlay);
                    }
                    else {
                        CheeseLab.dmesg(3, "Adding overlay: "+overlay);
                        unique.put(overlay, new Integer(1));
                    }
                    String overlays = "";
                    Object[] oi = unique.keySet().toArray();
                    for (int i = 0; i < oi.length; i++) {
                        if (i > 0) {
                            overlays += ",";
                        }
                        overlays += (String)oi[i];
                    }
                    CheeseLab.dmesg(3, "Saving overlays: "+overlays);
                    try {
                        PreparedStatement update = db.prepareStatement(
                                                        "update room_t set overlays=?, mtime=?, userid=? where roomid=?"
                                                       );
                        update.setString(1, overlays);
                        update.setLong(2, System.currentTimeMillis());
                        update.setString(3, username);
                        update.setInt(4, curr_room.roomid);
                        update.executeUpdate();
                        update.close();
                        CheeseProxy.world_changed();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // @players
            else if (lower.startsWith("@players")) {
                cmd_players(input);
            }
            // @info <roomid>
            else if (lower.startsWith("@info")) {
                cmd_info(input);
            }
            // @step <speedwalk>
            else if (lower.startsWith("@step ")) {
                println_player("Sorry incomplete");
            }
            // @goto @speedwalk
            else if (lower.startsWith("@goto ")) {
                if (curr_room != null) {
                    String roomtxt = lower.substring("@goto".length()).trim();
                    int roomid = 0;
                    try {
                        roomid = Integer.parseInt(roomtxt);
                    }
                    catch (Exception e) {
                        println_player("Unable to parse room #");
                    }
                    // Only prints the path for the player to use; nothing is sent to the server.
                    String dirs = pathfinder.find_path(curr_room.roomid, roomid);
                    if (dirs == null) {
                        println_player("Error finding path: "+pathfinder.get_error());
                    }
                    else {
                        println_player("Speedwalk: "+dirs);
                    }
                }
                else {
                    println_player("Don't know where you are");
                }
            }
            // @position <roomid>
            else if (lower.startsWith("@position ")) {
                // Sets the location by hand: the old current room becomes last_room, and the
                // coordinates follow the new room.
                String roomtxt = lower.substring("@position".length()).trim();
                int roomid = 0;
                try {
                    roomid = Integer.parseInt(roomtxt);
                }
                catch (Exception e) {
                    println_player("Unable to parse room #");
                }
                CheeseRoomData r = CheeseDecoder.get_room(roomid, db);
                if (r != null) {
                    last_room = curr_room;
                    curr_room = r;
                    x = curr_room.x;
                    y = curr_room.y;
                    z = curr_room.z;
                    save_player();
                    println_player("Changed current position to room #"+roomid);
                }
                else {
                    println_player("Room not found in database");
                }
            }
            // @map [width] [height]
            else if (lower.startsWith("@map")) {
                cmd_map(input);
            }
            else if (lower.startsWith("@stats")) {
                // These statistics are static, so the figures cover every connection.
                println_player("Line delay times:\n    Last/Avg: "+last_time+"ms / "+avg_time+"ms\n"+
						"    Min/Max: "+min_time+"ms / "+max_time+"ms\n\n"+
						"Player find times:\n"+
						"    Last/Avg: "+last_ftime+"ms / "+avg_ftime+"ms\n"+
						"    Min/Max: "+min_ftime+"ms / "+max_ftime+"ms\n");
            }
            // Unknown command (I hope)
            else {
                println_player("Unknown command or invalid permissions for: "+lower);
            }
            // The command is consumed here, and nothing reaches the server.
            ret = new byte[0];
        }
        // A regular mud command
        else {
            // Non-command input passes unchanged, including its line ending.
            ret = l;
            if (input.length() > 0) {
                // See if the input was a move
                int dir = direction_to_enum(input.trim());
                // The whole trimmed line must be a prefix of a direction word, so "n", "no" and
                // "north" all mean north, while "nw" or "north x" are not moves.
                if (dir != DIR_UNKNOWN) {
                    CheeseLab.dmesg(3, "Saving move: "+dir);
                    // The move is queued for find_me, which takes moves oldest first as room
                    // titles arrive.
                    movestack.add(new Integer(dir));
                    // future code
                    CheeseRoomData r = curr_room;
                    // Prediction starts from the last predicted room. It starts from the current
                    // room instead when nothing is predicted or the last prediction was a
                    // placeholder with id 0.
                    if (future.size() > 0) {
                        String t = (String)future.get(future.size() - 1);
                        String[] parts = t.split(",");
                        int roomid = Integer.parseInt(parts[0]);
                        if (roomid != 0) {
                            r = CheeseDecoder.get_room(roomid, db);
                        }
                    }
                    if (r == null) {
                        CheeseLab.dmesg(3, "Unable to make future vector, no room here");
                    }
                    else {
                        int toid = 0;
                        switch (dir) {
                            case DIR_NORTH:
                                toid = r.exit_n;
                                break;
                            case DIR_SOUTH:
                                toid = r.exit_s;
                                break;
                            case DIR_EAST:
                                toid = r.exit_e;
                                break;
                            case DIR_WEST:
                                toid = r.exit_w;
                                break;
                            case DIR_UP:
                                toid = r.exit_u;
                                break;
                            case DIR_DOWN:
                                toid = r.exit_d;
                                break;
                        }
                        // Unexplored or walled exits add the placeholder "0,0,0,0", so the next
                        // prediction falls back to the current room. A known exit adds the
                        // destination as "roomid,x,y,z".
                        if (toid == -1) {
                            CheeseLab.dmesg(3, "Unable to do future: unexplored");
                            future.add("0,0,0,0");
                        }
                        else if (toid == 0) {
                            CheeseLab.dmesg(3, "Unable to do future: wall");
                            future.add("0,0,0,0");
                        }
                        else {
                            CheeseLab.dmesg(3, "Added future room "+r.roomid);
                            r = CheeseDecoder.get_room(toid, db);
                            if (r != null) {
                                future.add(r.roomid+","+r.x+","+r.y+","+r.z);
                            }
                        }
                    }
                }
                
                CheeseLab.dmesg(4, "Movestack:");
                for (int i = 0; i < movestack.size(); i++) {
                    CheeseLab.dmesg(4, "  -> "+movestack.get(i));
                }
            }
        }
        
        return ret;
    }

    // Protect doors
    private int get_updated_exit (int toid, String door, int newid) {
        // Merges a stored exit with the one just seen when the stored door is empty or the generic
        // "exit". A wall seen now makes it 0; an exit seen where 0 was stored makes it -1
        // (unexplored); otherwise the stored value stays. Stored 57 with -1 seen stays 57, stored
        // 0 with -1 seen becomes -1, and a named door keeps its stored value.
        int ret = toid;
        if (door.equals("exit") || door.equals("")) {
            if (newid == 0) {
                ret = 0;
            }
            else if (toid == 0) {
                ret = -1;
            }
        }
        return ret;
    }

    // Converts a direction name or prefix to its DIR_ value
    private int direction_to_enum(String dir) {
        String l = dir.toLowerCase();
        CheeseLab.dmesg (4, "Extracting direction from: "+dir);
        // The empty string is a prefix of every word, so it must be rejected before the checks or
        // it would read as north.
        if (l.equals("")) {
            return DIR_UNKNOWN;
        }
        // Any prefix of a direction word matches. The six first letters all differ, so no prefix
        // is ambiguous.
        if ("north".startsWith(l)) {
            return DIR_NORTH;
        }
        if ("south".startsWith(l)) {
            return DIR_SOUTH;
        }
        if ("east".startsWith(l)) {
            return DIR_EAST;
        }
        if ("west".startsWith(l)) {
            return DIR_WEST;
        }
        if ("up".startsWith(l)) {
            return DIR_UP;
        }
        if ("down".startsWith(l)) {
            return DIR_DOWN;
        }
        return DIR_UNKNOWN;
    }

    // This retrieves exactly the next line, or snip, whatever is in the buffer
    private byte[] next_raw_line(ByteBuffer b) {
        // Returns the bytes from the position through the first newline or '>', or everything
        // left, and advances the position past them. "abc\nde" yields "abc\n", "a>b" yields "a>",
        // and an empty buffer yields a zero-length array. The scan counts with mark and reset,
        // then reads the counted bytes in one call.
        byte here = 0;
        CheeseLab.dmesg(4, "for next_raw_line, buffer limit is: "+b.limit());
        b.mark();
        int i = 0;
        while (b.hasRemaining() && here != (byte)'\n' && here != (byte)'>') {
            here = b.get();
            i++;
        }
        CheeseLab.dmesg(4, "Extracting line, length is: "+i);
        b.reset();
        byte ret[] = new byte[i];
        b.get(ret, 0, i);
        return ret;
    }

    private void reset_current() {
        // A fresh object is assigned rather than the old one cleared, so a find_me already holding
        // the old object keeps matching consistent data.
        current = new CheeseRoomData();
        got_exits = false;
    }

    // Removes ANSI and telnet sequences, line endings and backspaced characters
    private String strip_line(byte[] s) {
        // Copies kept bytes into b. It skips an ANSI sequence from the escape through the first
        // byte 109 ('m'), telnet commands made of IAC plus two bytes, and IAC SB subnegotiations
        // through SE. CR and LF are dropped, and a DEL or backspace removes the last kept byte, so
        // "ab", backspace, "c" gives "ac".
        byte[] b = new byte[s.length];
        int     bi = 0;
        boolean in_ansi = false;
        boolean in_telnet = false;
        boolean telnet_go_to_se = false;
        byte IAC = (byte)255;
        byte SB  = (byte)250;
        byte SE  = (byte)240;
        int telnet_count = 0;
        for (int i=0; i< s.length ; i++) {
            // The start tests run before the copy test on the same byte, so the escape or IAC byte
            // itself is never kept.
            if (s[i]== (byte)27 && !in_ansi) {
                in_ansi = true;
            }
            if (s[i] == IAC && !in_telnet) {
                telnet_count  = 0;
                in_telnet     = true;
                telnet_go_to_se = false;
            }
            if (!in_telnet && !in_ansi) {
                if (s[i] != (byte)13 && s[i] != (byte)10) {
                    if (s[i] != (byte)127 && s[i] != (byte)8) {
                        b[bi++] = s[i];
                    }
                    else if (bi > 0) {
                        bi--;
                    }
                }
            }
            if (in_telnet) {
                telnet_count++;
                // The IAC byte counts as one, so the second byte decides whether this is a
                // subnegotiation, and a plain command ends on its third byte.
                if (telnet_count == 2) {
                    // start of sequence, is it IAC SB?
                    if (s[i] == SB)
                        telnet_go_to_se = true;
                }
                else if (telnet_count == 3 && telnet_go_to_se == false) {
                    // three byte command ends here
                    in_telnet = false;
                }
                else if (telnet_go_to_se && s[i] == SE) {
                    // subnegotiation ends at SE
                    in_telnet = false;
                }
            }
            if (in_ansi) {
                // ANSI
                if (s[i] == (byte)109) {
                    in_ansi = false;
                }
            }
        }
        String ret = "";
        try {
            // ISO-8859-1 maps each byte to one char, so the result matches the kept bytes one to
            // one. Every Java platform must support this charset, so the exit below is not reached
            // in practice.
            ret = new String(b, 0, bi, "ISO-8859-1");
        }
        catch (Exception e) {
            System.out.println("Unable to use encoding"+e);
            System.exit(1);
        }
        
        return ret;
    }

    // Works out which room the player is in after a move
    private void find_me() {
        // Runs on the finder thread. It takes the oldest queued move and steps the coordinates,
        // then gathers candidate rooms: the room the move's exit leads to, all rooms linked from
        // the last room on a forced move, or rooms with the seen name. It filters them against
        // what was seen, sets curr_room when one remains, and finally saves the player and may
        // autosave.
        CheeseLab.dmesg(2, "Begin find_me()");
        // Recording the request count first lets later checks detect a newer prompt and abandon
        // this run.
        finding = needtofind;
        // A local snapshot: a new room title replaces the field with a new object, so matching
        // keeps using the room shown at this prompt.
        CheeseRoomData current = this.current;
        // Without a new room title since the last find, nothing moved, and the queued move stays
        // for the next title.
        if (!moved) {
            return;
        }
        moved = false;
        
        cdebug(5, "Movestack before extraction:");
        for (int i = 0; i < movestack.size(); i++) {
            cdebug(5, "  -> "+movestack.get(i)+" - "+enum_to_dir(((Integer)movestack.get(i)).intValue()));
        }
        
        // Without a queued move, only go on when there is no known location
        if (movestack.isEmpty()) {
            // An empty stack means no typed move explains the new title. When a location is known
            // nothing is done; otherwise the title counts as a look and the method returns below,
            // so matching always needs a queued move.
            if (curr_room != null || last_room != null) {
                return;
            }
            last_move = DIR_NONE;
        }
        else {
            // Moves are taken oldest first, because room titles arrive in the order the moves were
            // sent.
            last_move = ((Integer)movestack.remove(0)).intValue();
        }
        
        if (!future.isEmpty()) {
            // Predictions are consumed in step with moves.
            future.remove(0);
        }
        // Forced move, stop autosaving
        if (last_move == DIR_UNKNOWN) {
            // A forced move makes the map position unreliable, so autosave is switched off and the
            // predictions are dropped.
            autosave = AUTOSAVE_NONE;
            future.clear();
        }
        // They looked
        if (last_move == DIR_NONE) {
            CheeseLab.dmesg(3, "They looked, didn't move");
            return;
        }
        
        // Set last room to current room
        last_room = curr_room;
        if (last_room == null) {
            cdebug(3, "Last room is NULL");
        }
        else {
            cdebug(3, "Last room is: "+last_room.roomid);
        }
        cdebug(3, "Move is: "+last_move);

        // Did the last move lead to an unexpolored room?
        boolean last_move_unexplored = false;
        
        // Find similar rooms exits
        Vector potential_rooms  = new Vector();
        // Cleared so that @update refuses unless this move followed a known exit.
        expected_roomid = 0;
        // Update our x,y,z 
        switch (last_move) {
            // North is y-1 and south y+1, east x+1 and west x-1, up z+1 and down z-1, so moving
            // north from (10000,10000,10000) gives y 9999. A forced move leaves the coordinates as
            // they were.
            case DIR_NORTH:
                y--;
                break;
            case DIR_SOUTH:
                y++;
                break;
            case DIR_EAST:
                x++;
                break;
            case DIR_WEST:
                x--;
                break;
            case DIR_UP:
                z++;
                break;
            case DIR_DOWN:
                z--;
                break;
        }
        
        // Find rooms we could be in
        PreparedStatement s = null;
        if (last_room != null) {
            // Forced move, any room linked from the last room is a candidate
            if (last_move == DIR_UNKNOWN) {
                try {
                    // On a forced move, any of the six rooms linked from the last room is a
                    // candidate.
                    s = db.prepareStatement("select * from room_t where "+
                                            "	roomid=? OR roomid=? OR"+
                                            "	roomid=? OR roomid=? OR"+
                                            "	roomid=? OR roomid=? ");
                    s.setInt(1, last_room.exit_n);
                    s.setInt(2, last_room.exit_s);
                    s.setInt(3, last_room.exit_e);
                    s.setInt(4, last_room.exit_w);
                    s.setInt(5, last_room.exit_u);
                    s.setInt(6, last_room.exit_d);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                int roomid = 0;
                switch (last_move) {
                    case DIR_NORTH:
                        roomid = last_room.exit_n;
                        break;
                    case DIR_SOUTH:
                        roomid = last_room.exit_s;
                        break;
                    case DIR_EAST:
                        roomid = last_room.exit_e;
                        break;
                    case DIR_WEST:
                        roomid = last_room.exit_w;
                        break;
                    case DIR_UP:
                        roomid = last_room.exit_u;
                        break;
                    case DIR_DOWN:
                        roomid = last_room.exit_d;
                        break;
                }
                // A known exit gives a single candidate and the expected room id. A wall (0) or an
                // unexplored exit (-1) marks the move unexplored and leaves s null, so rooms are
                // looked up by name.
                if (roomid > 0) {
                    try {
                        s = db.prepareStatement("select * from room_t where roomid=?");
                        s.setInt(1, roomid);
                        this.expected_roomid = roomid;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    last_move_unexplored = true;
                }
            }
        }
        
        // This path is also taken when the last room is unknown. The SQL needs an exact name,
        // unlike the similarity check below.
        if (s == null) {
            try {
                s = db.prepareStatement("select * from room_t where name=?");
                s.setString(1, current.name);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
            
        try {
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                potential_rooms.add(CheeseDecoder.sql_to_room(rs));
                // A newer prompt makes this data stale. Clearing curr_room leaves the position
                // unknown, and the next run looks the room up again by name.
                if (finding != needtofind) {
                    CheeseLab.dmesg(1, "find_me() interrupted by subsequent move");
                    rs.close();
                    s.close();
                    curr_room = null;
                    return;
                }
            }
            rs.close();
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // Each candidate is tested against every rule and removed if any fails; stepping i back
        // after a removal keeps the next candidate from being skipped.
        for (int i = 0; i < potential_rooms.size(); i++) {
            if (finding != needtofind) {
                CheeseLab.dmesg(1, "find_me() interrupted by subsequent move");
                curr_room = null;
                return;
            }
            CheeseRoomData r = (CheeseRoomData)potential_rooms.get(i);
            // Rule out the rooms as we find errors
            boolean is_bad = false;
            cdebug(3, "Checking: "+r.roomid);
            
            // If there are previous _good_ rooms, do they link
            if (last_potential_rooms != null) {
                // After an uncertain step, a candidate must be reachable by this move from one of
                // the previous candidates, or that previous candidate's exit in this direction
                // must be 0. With previous candidates A (exit_n 12) and B (exit_n 0), after a move
                // north room 12 passes, and so does any other room.
                boolean found_match = false;
                for (int t = 0; t < last_potential_rooms.size() && !found_match; t++) {
                    CheeseRoomData test = (CheeseRoomData)last_potential_rooms.get(t);
                    switch (last_move) {
                        case DIR_UNKNOWN:
                            // Forced move, accept any link
                            found_match = true;
                            break;
                        case DIR_NONE:
                            found_match = true;
                            break;
                        case DIR_NORTH:
                            if (test.exit_n == 0 || test.exit_n == r.roomid) {
                                found_match = true;
                            }
                            break;
                        case DIR_SOUTH:
                            if (test.exit_s == 0 || test.exit_s == r.roomid) {
                                found_match = true;
                            }
                            break;
                        case DIR_EAST:
                            if (test.exit_e == 0 || test.exit_e == r.roomid) {
                                found_match = true;
                            }
                            break;
                        case DIR_WEST:
                            if (test.exit_w == 0 || test.exit_w == r.roomid) {
                                found_match = true;
                            }
                            break;
                        case DIR_UP:
                            if (test.exit_u == 0 || test.exit_u == r.roomid) {
                                found_match = true;
                            }
                            break;
                        case DIR_DOWN:
                            if (test.exit_d == 0 || test.exit_d == r.roomid) {
                                found_match = true;
                            }
                            break;
                    }
                }
                if (!found_match) {
                    cdebug(3, " > Failed linked to last potential rooms check");
                    is_bad = true;
                }
            }
            
            // Check edesc
            // only exact matches while autosaving
            float req_similarity_pct = (autosave != AUTOSAVE_NONE ? 1.0f : min_edesc_similarity_pct);
            // The Levenshtein metric gives 1.0 for identical strings and less the more edits they
            // need; both texts are lowercased first. An empty seen edesc skips this check, just as
            // an empty name or terrain skips its own check.
            if (!current.edesc.equals("")) {
                float simdex = metrics.compare(current.edesc.toLowerCase(), r.edesc.toLowerCase());
                cdebug(3, "Edesc similarity is: "+simdex);
                if (simdex < req_similarity_pct) {
                    cdebug(3, " > Failed edesc check, similarity is "+simdex);
                    is_bad = true;
                }
            }
            
            // Validate terrain
            if (!current.terrain.equals("")) {
                if (!current.terrain.equals(r.terrain)) {
                    cdebug(3, " > Failed terrain check");
                    is_bad = true;
                }
            }

            // Check room name
            req_similarity_pct = (autosave != AUTOSAVE_NONE ? 1.0f : min_name_similarity_pct);
            if (!current.name.equals("")) {
                float simdex = metrics.compare(current.name.toLowerCase(), r.name.toLowerCase());
                cdebug(3, "Name similarity is: "+simdex);
                if (simdex < req_similarity_pct) {
                    cdebug(3, " > Failed name check, similarity is "+simdex);
                    is_bad = true;
                }
            }
            // Now validate exits
            if (got_exits) {
                // Compare exits, doors, etc
                int score = 0;
                // Checked only when the exits line was seen: all six directions must agree under
                // validate_exit for the room to stay.
                if (validate_exit(current.exit_e, current.door_e, r.exit_e, r.door_e)) {
                    score++;
                }
                if (validate_exit(current.exit_w, current.door_w, r.exit_w, r.door_w)) {
                    score++;
                }
                if (validate_exit(current.exit_n, current.door_n, r.exit_n, r.door_n)) {
                    score++;
                }
                if (validate_exit(current.exit_s, current.door_s, r.exit_s, r.door_s)) {
                    score++;
                }
                if (validate_exit(current.exit_u, current.door_u, r.exit_u, r.door_u)) {
                    score++;
                }
                if (validate_exit(current.exit_d, current.door_d, r.exit_d, r.door_d)) {
                    score++;
                }
                if (score != 6) {
                    cdebug(3, " > Failed exit check, score "+score);
                    is_bad = true;
                }
            }
            
            // Do a manual double check that we're where we want to be
            if (autosave == AUTOSAVE_STRICTPLUS && last_move_unexplored &&
                (r.x != x || r.y != y || r.z != z)) 
            {
                // In STRICTPLUS mode, after an unexplored move, the candidate must sit exactly at
                // the dead-reckoned coordinates.
                is_bad = true;
            }
            
            // Cut bad rooms
            if (is_bad) {
                potential_rooms.remove(i);
                i--;
            }
        }
        

        // Located a single matching room
        if (potential_rooms.size() == 1 && !last_move_unexplored) {
            // One candidate after a known exit means the location is certain: the coordinates snap
            // to the room's own, and its doors are shown as the preferences allow.
            last_potential_rooms = null;
            last_room = curr_room;
            curr_room = (CheeseRoomData)potential_rooms.get(0);
            // Set XYZ to static one
            x = curr_room.x;
            y = curr_room.y;
            z = curr_room.z;
            cdebug(2, "Located self at room "+curr_room.roomid);
            print_hidden_exit(curr_room.door_n, "n");
            print_hidden_exit(curr_room.door_s, "s");
            print_hidden_exit(curr_room.door_e, "e");
            print_hidden_exit(curr_room.door_w, "w");
            print_hidden_exit(curr_room.door_u, "u");
            print_hidden_exit(curr_room.door_d, "d");
        }
        // Unable to locate uniquely
        else {
            // If we are located, and we have new potentials, clear out stack
            if (last_room != null && autosave == AUTOSAVE_NONE) {
                // With a known starting room and autosave off, the queued moves no longer line up
                // and are dropped.
                movestack.clear();
            }
            cdebug(2, "Could not find me, have "+potential_rooms.size()+" potentials for next");
            last_room = curr_room;
            // A single candidate, as after an unexplored move matched by name, becomes curr_room
            // and leaves no potentials. Several candidates leave the location unknown but are kept
            // for the link check on the next move; none clears both.
            if (potential_rooms.size() == 1) {
                curr_room = (CheeseRoomData)potential_rooms.remove(0);
            }
            else {
                curr_room = null;
            }
            if (potential_rooms.size() > 0) {
                last_potential_rooms = potential_rooms;
            }
            else {
                last_potential_rooms = null;
            }
        }
        
        // The player is saved after every completed match, so the row tracks the latest position
        // even when it is unknown.
        save_player();
        
        // Run autosave if desirable
        if (last_move_unexplored) {
            // Autosave runs only after a move through an exit that was unexplored or a wall.
            // SIMPLE saves a new room when nothing matched; MERGE links a matched room that
            // differs from the last; FORCE always adds a new room. The strict modes merge only a
            // match at the dead-reckoned coordinates and save a new room only when nothing
            // matched, forced for STRICTPLUS.
            switch (autosave) {
                case AUTOSAVE_NONE:
                    break;
                case AUTOSAVE_SIMPLE:
                    if (curr_room == null) {
                        cmd_save("@save");
                    }
                    break;
                case AUTOSAVE_MERGE:
                    if (  (curr_room != null) && 
                          (last_room != null) && 
                          (curr_room.roomid != last_room.roomid)
                       )
                    {
                        cmd_save("@save merge");
                    }
                    break;
                case AUTOSAVE_FORCE:
                    cmd_save("@save force");
                    break;
                case AUTOSAVE_STRICT:
                    if (curr_room != null && last_room != null && curr_room.x == x && curr_room.y == y && curr_room.z == z) {
                        cmd_save("@save merge");
                    }
                    else if (curr_room == null) {
                        cmd_save("@save");
                    }
                    break;
                case AUTOSAVE_STRICTPLUS:
                    if (curr_room != null && last_room != null && curr_room.x == x && curr_room.y == y && curr_room.z == z) {
                        cmd_save("@save merge");
                    }
                    else if (curr_room == null) {
                        cmd_save("@save force");
                    }
                    break;
                default:
                    println_player("ERROR! unknown autosave mode");
                    break;
            }
        }
        
        // If we know where we are and we don't have a color yet, save it
        if (room_color == null && curr_room != null) {
            // The first successful location locks in the title color learned from its title line.
            room_color = last_auto_room_color;
            cdebug(3, "Locking on room color: "+room_color);
        }
    }

    // Test invididual exits for consistency with a room
    private boolean validate_exit (int curr_exit, String curr_door, int test_exit, String test_door) {
        // Reduces each side to 0 for no exit, 1 for an exit and -1 for any door, then accepts
        // equal kinds or a stored door, which the exits line may not show. A seen exit against
        // stored exit 57 gives 1 and 1, so true; a seen 0 against a stored door "gate" is true; a
        // seen exit against a stored wall is false; a seen door against a plain stored exit is
        // false.
        int curr = 0;
        if (curr_exit != 0) { curr = 1; }
        if (!curr_door.equals("")) { curr = -1; }
        
        int test = 0;
        if (test_exit != 0) { test = 1; }
        if (!test_door.equals("")) { test = -1; }
        
        // if test is -1 it can always link
        if (test == curr) { return true; }
        if (test == -1) { return true; }
        
        CheeseLab.dmesg(4, "Exit failed: "+curr_exit+"/"+curr_door+" "+test_exit+"/"+test_door);
        
        return false;
    }

    // Save player info
    private synchronized void save_player() {
        // Synchronized because both threads call it. It writes the position, the room id (0 when
        // unknown), the stats, the online flag and future joined with '-', so ["12,3,4,5",
        // "0,0,0,0"] is stored as "12,3,4,5-0,0,0,0".
        try {
            CheeseLab.dmesg(2, "Saving player: "+username);
            PreparedStatement s = db.prepareStatement("update user_t "+
                                                      " set x=?, y=?, z=?, roomid=?,"+
                                                      " hit_curr=?, hit_max=?,"+
                                                      " move_curr=?, move_max=?,"+
                                                      " mana_curr=?, mana_max=?,"+
                                                      " online=?, future=?"+
                                                      " where userid=?");
            s.setInt(1, x);
            s.setInt(2, y);
            s.setInt(3, z);
            if (curr_room != null) {
                s.setInt(4, curr_room.roomid);
            }
            else {
                s.setInt(4, 0);
            }
            s.setInt(5, hits);
            s.setInt(6, hits_max);
            s.setInt(7, moves);
            s.setInt(8, moves_max);
            s.setInt(9, mana);
            s.setInt(10, mana_max);
            s.setInt(11, (online ? 1 : 0));
            String strfut = "";
            for (int i = 0; i < future.size(); i++) {
                if (i > 0) {
                    strfut += "-";
                }
                strfut += future.get(i);
            }
            s.setString(12, strfut);
            s.setString(13, username);
            s.executeUpdate();
            s.close();
            CheeseLab.dmesg(2, "Save complete");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        CheeseProxy.changed();
    }

    private void cmd_save(String line) {
        // Do a full load to make sure we have the latest
        if (curr_room != null) {
            curr_room = CheeseDecoder.get_room(curr_room.roomid, db);
        }
        if (last_room != null) {
            last_room = CheeseDecoder.get_room(last_room.roomid, db);
        }
        
        String[] split = line.split(" ");
        String how = "";
        if (split.length > 1) {
            how = split[1];
            CheeseLab.dmesg(2, "Save '"+how+"'");
        }

        // New room to save
        if (current.edesc.equals("")) {
            // The save is refused unless a description, a name and an exits line were all seen for
            // this room.
            CheeseLab.dmesg(3, "No edesc");
            return;
        }
        if (current.name.equals("")) {
            CheeseLab.dmesg(3, "No name");
            return;
        }
        if (!got_exits) {
            CheeseLab.dmesg(3, "Never got exits line");
            return;
        }
        if (how.equals("force")) {
            curr_room = null;
        }
        if (how.equals("merge") && (curr_room == null)) {
            CheeseLab.dmesg(3, "Nothing to merge");
            return;
        }
        // If we're initing the map, we will lack a last room
        if (how.equals("init")) {
            last_room = null;
        }
        else if (last_room == null) {
            println_player("Unable to save: no last room to link to");
            CheeseLab.dmesg(3, "Error saving: no last room");
            return;
        }
        // An uncertain location needs "force"; a known one needs "merge" or "force".
        if ((last_potential_rooms != null) && !how.equals("force")) {
            println_player("Multiple potential rooms here, must force to save");
            CheeseLab.dmesg(3, "Multiple duplicate rooms, must force to save");
            return;
        }
        if (curr_room != null && !how.equals("merge") && !how.equals("force")) {
            println_player("Player is in a known location, merge this room or force if it's a duplicate");
            CheeseLab.dmesg(3, "I think I know where we are, merge or force");
            return;
        }
        try {
            // Save the room
            if (curr_room == null) {
                println_player("Saving a new room");
                CheeseLab.dmesg(2, "Saving a new room");
                // Picks the first free z at or below the current one for (x, y): with rooms at z
                // 10000 and 9999, the new room goes to 9998.
                PreparedStatement s = db.prepareStatement("select roomid from room_t where x=? and y=? and z=?");
                s.setInt(1, x);
                s.setInt(2, y);
                boolean here_is_ok = false;
                while (!here_is_ok) {
                    s.setInt(3, z);
                    ResultSet rs = s.executeQuery();
                    if (rs.next()) {
                        z--;
                    }
                    else {
                        here_is_ok = true;
                    }
                    rs.close();
                }
                s.close();
                
                s = db.prepareStatement("insert into room_t "+
                                               " ( name, edesc, terrain, "+
                                               " userid, mtime, overlays, "+
                                               " x, y, z, "+
                                               " exit_n, door_n, "+
                                               " exit_s, door_s, "+
                                               " exit_e, door_e, "+
                                               " exit_w, door_w, "+
                                               " exit_u, door_u, "+
                                               " exit_d, door_d "+
                                               ")"+
                                               "values ( ?, ?, ?, "+
                                               "  ?, ?, '', "+
                                               "	?, ?, ?, "+
                                               "	?, ?, "+
                                               "	?, ?, "+
                                               "	?, ?, "+
                                               "	?, ?, "+
                                               "	?, ?, "+
                                               "	?, ?)");
                int col = 1;
                s.setString(col++, current.name);
                s.setString(col++, current.edesc);
                s.setString(col++, current.terrain);
                long now = System.currentTimeMillis();
                s.setString(col++, username);
                s.setLong(col++, now);
                s.setInt(col++, x);
                s.setInt(col++, y);
                s.setInt(col++, z);
                s.setInt(col++, current.exit_n);
                s.setString(col++, current.door_n);
                s.setInt(col++, current.exit_s);
                s.setString(col++, current.door_s);
                s.setInt(col++, current.exit_e);
                s.setString(col++, current.door_e);
                s.setInt(col++, current.exit_w);
                s.setString(col++, current.door_w);
                s.setInt(col++, current.exit_u);
                s.setString(col++, current.door_u);
                s.setInt(col++, current.exit_d);
                s.setString(col++, current.door_d);
                s.executeUpdate();
                s.close();
                // Re-locate myself to my new room
                
                s = db.prepareStatement("select * from room_t where x=? AND y=? and z=? AND userid=? AND mtime=?");
                // The new room's id is found again by coordinates, user and the exact insert time,
                // and that room becomes the current one.
                s.setInt(1, x);
                s.setInt(2, y);
                s.setInt(3, z);
                s.setString(4, username);
                s.setLong(5, now);
                ResultSet rs = s.executeQuery();
                if (rs.next()) {
                    CheeseRoomData room = CheeseDecoder.sql_to_room(rs);
                    curr_room = room;
                    save_player();
                }
                rs.close();
                s.close();
            }

            // Now do the mapping in both directions if it was not explored
            if (last_room != null) {
                // Maps the move to the pair of exits to link. Moving north from room 5 to room 9
                // sets room 9's exit_s to 5 and room 5's exit_n to 9, each only if it was -1, so
                // walls and known links are untouched.
                String here_exit = null, last_exit = null;
                int here_toid = 0, last_toid = 0;
                switch (last_move) {
                    case DIR_NORTH:
                        here_exit  = "exit_s";
                        here_toid  = curr_room.exit_s;
                        last_exit  = "exit_n";
                        last_toid  = last_room.exit_n;
                        break;
                    case DIR_SOUTH:
                        here_exit  = "exit_n";
                        here_toid  = curr_room.exit_n;
                        last_exit  = "exit_s";
                        last_toid  = last_room.exit_s;
                        break;
                    case DIR_EAST:
                        here_exit  = "exit_w";
                        here_toid  = curr_room.exit_w;
                        last_exit  = "exit_e";
                        last_toid  = last_room.exit_e;
                        break;
                    case DIR_WEST:
                        here_exit  = "exit_e";
                        here_toid  = curr_room.exit_e;
                        last_exit  = "exit_w";
                        last_toid  = last_room.exit_w;
                        break;
                    case DIR_UP:
                        here_exit  = "exit_d";
                        here_toid  = curr_room.exit_d;
                        last_exit  = "exit_u";
                        last_toid  = last_room.exit_u;
                        break;
                    case DIR_DOWN:
                        here_exit  = "exit_u";
                        here_toid  = curr_room.exit_u;
                        last_exit  = "exit_d";
                        last_toid  = last_room.exit_d;
                        break;
                }
                // update current room to link to previous room
                long now = System.currentTimeMillis();  
                // mark_changed stamps the time and user on each room whose exit was just linked.
                PreparedStatement mark_changed = db.prepareStatement(
                                                    "update room_t set mtime=?, userid=? where roomid=?"
                                                   );
                mark_changed.setLong(1, now);
                mark_changed.setString(2, username);
                if (here_toid == -1) {
                    println_player("Linking room this room "+here_exit+" to #"+last_room.roomid);
                    PreparedStatement s = db.prepareStatement("update room_t set "+here_exit+"=? where roomid=?");
                    s.setInt(1, last_room.roomid);
                    s.setInt(2, curr_room.roomid);
                    s.executeUpdate();
                    s.close();
                    mark_changed.setInt(3, curr_room.roomid);
                    mark_changed.executeUpdate();
                }
                if (last_toid == -1) {
                    println_player("Linking room #"+last_room.roomid+" "+last_exit+" here");
                    PreparedStatement s = db.prepareStatement("update room_t set "+last_exit+"=? where roomid=?");
                    s.setInt(1, curr_room.roomid);
                    s.setInt(2, last_room.roomid);
                    s.executeUpdate();
                    s.close();
                    mark_changed.setInt(3, last_room.roomid);
                    mark_changed.executeUpdate();
                }
                mark_changed.close();
            }
            
            // The position snaps to the saved or merged room.
            x = curr_room.x;
            y = curr_room.y;
            z = curr_room.z;

            // Finished
            save_player();
            CheeseProxy.world_changed();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the version and then proxyhelp.txt line by line; a missing file is only logged.
     */
    private void cmd_help() {
        println_player("CheeseLab MUME Mapping Tools v."+CheeseLab.version());
        println_player("");
        try {
            FileInputStream fstream = new FileInputStream("proxyhelp.txt");
            BufferedReader greet = new BufferedReader(new InputStreamReader(fstream));
            String ln;
            while ((ln = greet.readLine()) != null) {
                println_player(ln);
            }
            fstream.close();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the parsing and location state for debugging: the current name and edesc, the current
     * and last room ids, the queued moves as DIR_ numbers, and the thresholds.
     */
    private void cmd_stack() {
        println_player("Current stack: ");
        println_player(" Name: "+current.name);
        println_player(" Edesc: ");
        println_player(current.edesc);
        println_player("-");
        println_player(" Current RoomID: "+((curr_room == null) ? "UNKNOWN" : Integer.toString(curr_room.roomid)));
        println_player(" Last RoomID: "+((last_room == null) ? "UNKNOWN" : Integer.toString(last_room.roomid)));
        println_player("-");
        String movestack_str = "";
        for (int i = 0; i < movestack.size(); i++) {
            if (i > 0) {
                movestack_str += ",";
            }
            movestack_str += movestack.get(i);
        }
        println_player(" Movestack: "+movestack_str);
        println_player("-");
        println_player("Min name similarity pct: "+min_name_similarity_pct);
        println_player("Min edesc similarity pct: "+min_edesc_similarity_pct);
    }

    /**
     * The second word, with its case kept, becomes this user's password; with no word, the
     * password becomes empty.
     */
    private void cmd_password(String line) {
        String[] split = line.split(" ");
        String newpw = "";
        if (split.length > 1) {
            newpw = split[1];
        }
        try {
            PreparedStatement s = db.prepareStatement("update user_t set password=? where userid=?");
            s.setString(1, newpw);
            s.setString(2, username);
            s.executeUpdate();
            println_player("Changed password for "+username);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subcommands take positional words: list, create <user>, password <user> <pw>, delete <user>
     * and perm <user> <permissions>. This is reachable only with can_modify_users.
     */
    private void cmd_user(String line) {
        String[] split = line.split(" ");
        if (split.length == 1) {
            println_player("Invalid usage");
            return;
        }
        String cmd = split[1];
        if (cmd.equals("list")) {
            try {
                PreparedStatement s = db.prepareStatement("select userid from user_t order by userid");
                ResultSet rs = s.executeQuery();
                while (rs.next()) {
                    CheesePlayerData p = CheeseDecoder.get_player(rs.getString("userid"), db);
                    // list reloads each user in full to show permissions, name and preferences.
                    println_player("("+p.permissions+") "+p.name+" ("+p.preferences+")");
                }
                rs.close();
                s.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (cmd.equals("create")) {
            try {
                String newuser = "";
                if (split.length > 2) {
                    newuser = split[2];
                }
                if (newuser.equals("")) {
                    println_player("Need username to create");
                }
                else {
                    PreparedStatement s = db.prepareStatement("insert into user_t (userid, password) values (?,?)");
                    s.setString(1, split[2]);
                    s.setString(2, s.toString());
                    s.executeUpdate();
                    s.close();
                    println_player("Created: "+split[2]);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (cmd.equals("password")) {
            String uid = "";
            String newpw = "";
            if (split.length > 3) {
                uid   = split[2];
                newpw = split[3];
            }
            try {
                PreparedStatement s = db.prepareStatement("update user_t set password=? where userid=?");
                s.setString(1, newpw);
                s.setString(2, uid);
                s.executeUpdate();
                println_player("Changed password for "+uid);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (cmd.equals("delete")) {
            try {
                String deluser = "";
                if (split.length > 2) {
                    deluser = split[2];
                }
                if (deluser.equals("")) {
                    println_player("Need user to delete");
                }
                else {
                    PreparedStatement s = db.prepareStatement("delete from user_t where userid=?");
                    s.setString(1, split[2]);
                    s.executeUpdate();
                    s.close();
                    println_player("Deleted: "+split[2]);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (cmd.equals("perm")) {
            String uid = "";
            String newperm = "";
            if (split.length > 3) {
                uid   = split[2];
                newperm = split[3];
            }
            try {
                PreparedStatement s = db.prepareStatement("update user_t set permissions=? where userid=?");
                s.setString(1, newperm);
                s.setString(2, uid);
                s.executeUpdate();
                println_player("Changed permissions for "+uid);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            println_player("Unknown option");
        }
    }

    private void cmd_players(String line) {
        String[] split = line.split(" ");
        boolean show_offline = false;
        if (split.length == 2 && split[1].equals("all")) {
            show_offline = true;
        }
        try {
            PreparedStatement s = null;
            if (show_offline) {
                s = db.prepareStatement("select userid from user_t order by userid");
            }
            else {
                s = db.prepareStatement("select userid from user_t where online=1 order by userid");
            }
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                CheesePlayerData p = CheeseDecoder.get_player(rs.getString("userid"), db);
                println_player (
                                p.name+" "+
                                p.hit_curr+"/"+p.hit_max+" hits, "+
                                p.mana_curr+"/"+p.mana_max+" mana, "+
                                p.move_curr+"/"+p.move_max+" moves, "+
                                "room: "+p.roomid+" "+
                                "("+p.x+","+p.y+","+p.z+")"+
                                (p.online ? " online" : " offline")
                               );
            }
            rs.close();
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a stored room: the current one with no argument, or the given id. An unparsable id
     * becomes 0 and is reported.
     */
    private void cmd_info(String line) {
        String[] split = line.split(" ");
        int roomid = 0;
        if (split.length == 1) {
            if (curr_room == null) {
                println_player ("You are in an unknown location");
                return;
            }
            roomid = curr_room.roomid;
        }
        else {
            try {
                roomid = Integer.parseInt(split[1]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (roomid == 0) {
            println_player ("Unable to parse requested roomid");
        }
        else {
            CheeseRoomData p = CheeseDecoder.get_room(roomid, db);
            if (p == null) {
                println_player("Room not found in database");
            }
            else {
                println_player("Roomid: "+p.roomid);
                println_player("Coordinates: "+p.x+","+p.y+","+p.z);
                println_player("--");
                println_player("Name: "+p.name);
                println_player("Extended Desc:\n  "+p.edesc);
                println_player("Notes:\n  "+p.notes);
                println_player("Terrain: "+p.terrain);
                println_player("--");
                println_player("Saved By: "+p.userid);
                println_player("Saved At: "+p.mtime);
                println_player("--");
                println_player("Overlays:\n");
                for (int i = 0; i < p.overlays.length; i++) {
                    println_player("  "+p.overlays[i]);
                }
                println_player("--");
                println_player("Exit N: "+p.exit_n+" "+(p.door_n.equals("") ? "" : "("+p.door_n+")"));
                println_player("Exit S: "+p.exit_s+" "+(p.door_s.equals("") ? "" : "("+p.door_s+")"));
                println_player("Exit E: "+p.exit_e+" "+(p.door_e.equals("") ? "" : "("+p.door_e+")"));
                println_player("Exit W: "+p.exit_w+" "+(p.door_w.equals("") ? "" : "("+p.door_w+")"));
                println_player("Exit U: "+p.exit_u+" "+(p.door_u.equals("") ? "" : "("+p.door_u+")"));
                println_player("Exit D: "+p.exit_d+" "+(p.door_d.equals("") ? "" : "("+p.door_d+")"));
            }
        }
    }

    /**
     * Draws the rooms on the current z level around the player as text, three lines per grid row
     * and three characters per room. The size defaults to 15 by 7 and is clamped to between 2 and
     * 30 each way.
     */
    private void cmd_map(String line) {
        String[] split = line.split(" ");
        int width  = 15;
        int height = 7;
        if (split.length == 3) {
            try {
                width  = Integer.parseInt(split[1]);
                height = Integer.parseInt(split[2]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (width < 2)  { width = 2; }
        if (width > 30) { width = 30; }
        if (height < 2)  { height = 2; }
        if (height > 30) { height = 30; }
        println_player("Generating map: "+width+"x"+height);

        // Width 15 gives xdelta 7 and columns x-7 to x+7; width 4 gives x-2 to x+1.
        int xdelta = width / 2;
        int ydelta = height / 2;
        int min_x = x - xdelta;
        int min_y = y - ydelta;
        // Keep the range inside the grid, also for even sizes
        int max_x = min_x + width - 1;
        int max_y = min_y + height - 1;
        
        CheeseRoomData[][] grid = new CheeseRoomData[width][height];
        for (int dx = 0; dx < width; dx++) {
            for (int dy = 0; dy < height; dy++) {
                grid[dx][dy] = null;
            }
        }
        
        // Load up the grid
        try {
            PreparedStatement s = db.prepareStatement("select roomid from room_t where (x between ? and ?) AND (y between ? and ?) AND z = ? "+
                                                      " order by y desc, x, z");
            s.setInt(1, min_x);
            s.setInt(2, max_x);
            s.setInt(3, min_y);
            s.setInt(4, max_y);
            s.setInt(5, z);
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                CheeseRoomData r = CheeseDecoder.get_room(rs.getInt("roomid"), db);
                // The between bounds keep each room's offset inside the grid. Rows follow y, and
                // north is y-1, so the first row printed is the northern edge.
                grid[r.x-min_x][r.y-min_y] = r;
            }
            rs.close();
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // For each room, the top line shows north '|' and up '/'; the middle shows west '-', 'O'
        // at the player's coordinates or else the terrain, and east '-'; the bottom shows south
        // '|' and down '\'. An empty cell is three spaces. Any non-zero exit is drawn, so
        // unexplored -1 exits appear too.
        for (int dy = 0; dy < height; dy++) {
            for (int h = 0; h < 3; h++) {
                StringBuffer thisline = new StringBuffer("");
                for (int dx = 0; dx < width; dx++) {
                    CheeseRoomData thisroom = grid[dx][dy];
                    if (thisroom == null) {
                        thisline.append("   ");
                    }
                    else if (h == 0) {
                        thisline.append(" ");
                        thisline.append((thisroom.exit_n == 0 ? " " : "|"));
                        thisline.append((thisroom.exit_u == 0 ? " " : "/"));
                    }
                    else if (h == 1) {
                        thisline.append((thisroom.exit_w == 0 ? " " : "-"));
                        thisline.append(((thisroom.x == x && thisroom.y == y && thisroom.z == z) ? "O" : thisroom.terrain));
                        thisline.append((thisroom.exit_e == 0 ? " " : "-"));
                    }
                    else {
                        thisline.append(" ");
                        thisline.append((thisroom.exit_s == 0 ? " " : "|"));
                        thisline.append((thisroom.exit_d == 0 ? " " : "\\"));
                    }
                }
                println_player(thisline.toString());
            }
        }
    }

    /**
     * Maps the terrain character read from the prompt to the symbol stored with rooms, so "["
     * becomes "@"; any other character passes through.
     */
    private String translate_terrain(String terrain) {
        if (terrain.equals("[")) { return "@"; }
        if (terrain.equals("%")) { return "~"; }
        if (terrain.equals(":")) { return "\""; }
        if (terrain.equals(".")) { return "_"; }
        if (terrain.equals("f")) { return "%"; }
        if (terrain.equals("~")) { return "w"; }
        return terrain;
    }

    /**
     * Adds CRLF for telnet clients.
     */
    public void println_player(String s) {
        print_player(s+"\r\n");
    }
    
    /**
     * Every proxy message gets the "## " prefix, which sets it apart from server output.
     */
    public void print_player(String s) {
        print_player_raw("## "+s);
    }
    
    /**
     * Synchronized because the finder thread writes debug and door lines while the proxy thread
     * writes replies. The buffer is sized by s.length(), which fits because ISO-8859-1 encodes one
     * byte per character.
     */
    public synchronized void print_player_raw(String s) {
        ByteBuffer outbuffer = ByteBuffer.allocate(s.length());
        try {
            outbuffer.clear();
            outbuffer.put(s.getBytes("ISO-8859-1"));
            outbuffer.flip();
            sock.write(outbuffer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads chunks until one ends with a newline, collecting up to 1024 bytes, then returns the
     * first line. It is used only for login, and a read or overflow error stops the loop.
     */
    public byte[] readline_player_bytes() {
        ByteBuffer b = ByteBuffer.allocate(1024);
        ByteBuffer ret = ByteBuffer.allocate(1024);
        boolean reading = true;
        ret.clear();
        while (reading) {
            b.clear();
            try {
                sock.read(b);
            }
            catch (Exception e) {
                e.printStackTrace();
                reading = false;
            }
            try {
                b.flip();
                ret.put(b);
            }
            catch (Exception e) {
                e.printStackTrace();
                reading = false;
            }
            if (b.get(b.limit() -1) == (byte)'\n') {
                reading = false;
            }
        }
        ret.flip();
        return next_raw_line(ret);
    }

    /**
     * Returns login text with telnet and ANSI bytes and the line ending removed.
     */
    public String readline_player() {
        String ret = new String(strip_line(readline_player_bytes()));
        CheeseLab.dmesg(2, "readline_player returns "+ret.length()+" chars");
        return ret;
    }

    /**
     * Prints a door of the located room: the generic "exit" only with the 'e' preference, and
     * named doors only with 'h'. A leading '+' or '-' lock marker is dropped unless 'l' is set, so
     * with 'h' on, "+gate" to the north prints "Door n: gate".
     */
    private void print_hidden_exit(String exit, String dir) {
        CheeseLab.dmesg(4, "Doing print exit for: "+exit+", "+dir);
        if (exit == null) {
            return;
        }
        if (exit.equals("")) {
            CheeseLab.dmesg(4, " > blank");
            return;
        }
        if (exit.equals("exit") && pref_show_normal_exits == false) {
            CheeseLab.dmesg(4, " > normal but not showing");
            return;
        }
        if (!exit.equals("exit") && pref_show_hidden_exits == false) {
            CheeseLab.dmesg(4, " > hidden but not showing");
            return;
        }
        String print_exit = exit;
        if (print_exit.startsWith("+") || print_exit.startsWith("-")) {
            if (pref_show_lock_status == false) {
                print_exit = print_exit.substring(1);
            }
        }
        println_player("Door "+dir+": "+print_exit);
    }

	/**
	 * Echoed to the player only when level is at most this connection's debuglevel, which starts
	 * at 0; always logged through CheeseLab.dmesg.
	 */
	public void cdebug(int level, String s) {
        if (level <= debuglevel) {
            println_player(" DEBUG "+level+" "+s);
        }
        CheeseLab.dmesg(level, s);
    }
    
	/**
	 * The reverse of direction_to_enum, giving full names; DIR_NONE, DIR_UNKNOWN and any other
	 * value give "unknown".
	 */
	public String enum_to_dir(int dir) {
		switch (dir) {
			case DIR_NORTH:
				return "north";
			case DIR_SOUTH:
				return "south";
			case DIR_EAST:
				return "east";
			case DIR_WEST:
				return "west";
			case DIR_UP:
				return "up";
			case DIR_DOWN:
				return "down";
		}
		return "unknown";
	}
}
