/*
 * Serves one client connection over a socket. run opens a Derby connection, treats the first
 * message as a userid:password login, then loops until running goes false. On each pass it
 * compares the shared sync counters in CheeseProxy with the last values this thread saw, and
 * pushes changed players, a world notice or every tile file. It then reads at most one pending
 * command and dispatches it to a cmd_ handler. Handlers that edit rooms or tiles bump those
 * counters, so other broker threads pick up the change in their own loops. Replies go through
 * send_tx, which stops the loop when a send fails.
 */
package net.dorvotia.cheeselab3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class BrokerThread extends Thread{
    /**
     * Search stops reading rows after this many matches, then checks for one more row to decide
     * whether to warn about truncation.
     */
    int max_search_results = 100; // cap on search results returned
    Socket sock = null;
    BufferedInputStream in = null;
    PrintStream out = null;
    boolean running = true;
    /**
     * Starting at -1 keeps these below any non-negative counter from CheeseProxy, so the first
     * loop pass sends players, the world notice and tiles.
     */
    long last_syncid = -1, last_tiles_syncid = -1, last_world_syncid = -1;
    /**
     * Sequence value handed to CheeseTx.send_tx and replaced by its return value on every send; -1
     * means the send failed.
     */
    int last_sendid = 0;
    Connection db;
    String userid = null;
    CheesePlayerData player_data;
    /**
     * Maps userid to the CheesePlayerData last sent to this client, so cmd_poll can skip players
     * that are equal to their cached copy.
     */
    private HashMap sentPlayers = new HashMap();

    /**
     * Prepared on the first map request and then reused for the life of this connection with new
     * parameters.
     */
    PreparedStatement statement_map = null;

    BrokerThread(Socket s) {
        sock = s;  
        try {
            // Keep-alive is set before the streams are wrapped; out autoflushes, so each message
            // is pushed out as soon as it is written.
            s.setKeepAlive(true);
            in = new BufferedInputStream(sock.getInputStream());
            out = new PrintStream(sock.getOutputStream(), true);
        }
        catch (IOException e) {}
    }

    public void run() {
	try{
	    // Each broker thread owns its own database connection, which is closed after the loop
	    // ends.
	    db = DriverManager.getConnection("jdbc:derby:cheesedb");
	}
        catch (Exception e) {
            e.printStackTrace();
            // Without a database the thread cannot authenticate, so it drops the client and
            // returns before reading anything.
            try { sock.close(); } catch (Exception e2) {}
	    return;
	}	

        // auth
        CheeseLab.dmesg(1, "Accepting auth"); 
        // The first message must be auth; any other type sets running to false, so the command
        // loop below never runs.
        CheeseTx tx = CheeseTx.accept_tx(in);
        if (tx.msgtype.equals("auth")) {
            String authin = new String(tx.buffer);
            CheeseLab.dmesg(2, "Parsing auth");
            // The buffer is split on colons, so "u1:pw1" gives userid "u1" and password "pw1";
            // with no colon the password stays empty and is compared as such.
            String auth[] = authin.split(":");
            String password = "";
            if (auth.length > 1) {
                password = auth[1];
            }
            try {
                PreparedStatement s = db.
                    prepareStatement("select password from user_t where userid=?");
                s.setString(1, auth[0]);
                ResultSet rs = s.executeQuery();
                if (rs.next()) {
                    // A known user with a matching stored password is the only path that sets
                    // userid and keeps running true.
                    if (password.equals(rs.getString(1))) {
                        CheeseLab.dmesg(2, "Auth OK!");
                        userid = auth[0];
                        send_tx("auth", "OK");
                    }
                    else {
                        running = false;
                        CheeseLab.dmesg(2, "Auth failed");
                        send_tx("message", "Login failed");
                    }
                }
                else {
                    running = false;
                    send_tx("message", "Login failed");
                }
                rs.close();
                s.close();
            }
            catch (Exception e) {
                e.printStackTrace();
                CheeseLab.dmesg(0, "Exception: " + e);
                send_tx("message", "suck");
                running = false;
            }
        }
        else {
            send_tx("message", "Expected auth");
            CheeseLab.dmesg(1, "Did not send auth");
            running = false;
        }
        // Called on every path, including failed logins.
        CheeseProxy.changed();

        CheeseLab.dmesg(1, "Starting broker thread"); 
        // Each pass sends pending sync updates before handling input, so a client sees state
        // changes even when it sends nothing.
        while(running) {
            // poll if players changed
            if(CheeseProxy.get_syncid() > last_syncid) {
                last_syncid = CheeseProxy.get_syncid();
                CheeseLab.dmesg(2, "Players changed");
                // A null transaction is passed because cmd_poll does not read its argument.
                cmd_poll(null);
            }
            // poll if world changed
            if(CheeseProxy.get_world_syncid() > last_world_syncid) {
                last_world_syncid = CheeseProxy.get_world_syncid();
                CheeseLab.dmesg(2, "World changed");
                send_tx("world", "");
            }
            // check if tiles changed
            if(CheeseProxy.get_tiles_syncid() > last_tiles_syncid) {
                last_tiles_syncid = CheeseProxy.get_tiles_syncid();
                // Every file in player_tiles is resent whenever the tile counter moves, not only
                // the file that changed.
                File tiles = new File("player_tiles");
                File tilenames[] = tiles.listFiles();
                if (tilenames != null) {
                    for (int i = 0; i<tilenames.length; i++) {
                        CheeseFile f = new CheeseFile(tilenames[i].getAbsolutePath());
                        send_tx("tile", CheeseDecoder.encode_object(f));
                    }
                }
            }
            // check for incoming commands
            try {
                // available() keeps the loop from blocking on a read, so sync checks still run
                // while the client is idle.
                if (in.available() > 0) {
                    tx = CheeseTx.accept_tx(in);
                    // Player data is reloaded before every command, so the can_save checks below
                    // reflect the current database row.
                    player_data = CheeseDecoder.get_player(userid, db);
                    if (tx.msgtype.equals("poll")) {
                        cmd_poll(tx);
                    }
                    else if (tx.msgtype.equals("get")) {
                        cmd_get(tx);
                    }
                    else if (tx.msgtype.equals("map")) {
                        cmd_map(tx);
                    }
                    else if (tx.msgtype.equals("ping")) {
                        cmd_ping(tx);
                    }
                    else if (tx.msgtype.equals("save") &&
                             player_data.can_save()) {
                        cmd_save(tx);
                    }
                    else if (tx.msgtype.equals("move") &&
                             player_data.can_save()) {
                        cmd_move(tx);
                    }
                    else if (tx.msgtype.equals("merge") &&
                             player_data.can_save()) {
                        cmd_merge(tx);
                    }
                    else if (tx.msgtype.equals("delete") &&
                             player_data.can_save()) {
                        cmd_delete(tx);
                    }
                    else if (tx.msgtype.equals("search")) {
                        cmd_search(tx);
                    }
                    else if (tx.msgtype.equals("refresh")) {
                        cmd_refresh(tx);
                    }
                    else if (tx.msgtype.equals("tile")) {
                        cmd_tile(tx);
                    }
                    else {
                        CheeseLab.dmesg(1, "Unhandled msg: " + tx.msgtype);
                        send_tx("message", "Unknown command or insufficient privileges for: " + tx.msgtype);
                    }
                }
            }
            catch (Exception e) {
                CheeseLab.dmesg(0, "Socket exception: " + e);
                e.printStackTrace();
                // Any exception while reading or handling a command ends the connection instead of
                // skipping that message.
                running = false;
            }
            try {
                // The 100 ms sleep is skipped when more input is already buffered, so queued
                // commands are handled back to back.
                if (in.available() < 1) {
                    sleep(100);
                }
            }
            catch (Exception e) {
            }
        }
        CheeseLab.dmesg(1, "Shutdown broker"); 
        // Each resource is closed in its own try, so a failure closing one does not keep the rest
        // open.
        try {
            in.close();
        }
        catch (Exception e) {e.printStackTrace();}
        try {
            out.close();
        }
        catch (Exception e) {e.printStackTrace();}
        try {
            sock.close();
        }
        catch (Exception e) {e.printStackTrace();}
        try {
            db.close();
        }
        catch (Exception e) {e.printStackTrace();}
    }
  
    /**
       Send an update for every player whose status has changed since
       it was last sent to this client.
    */

    private void cmd_poll(CheeseTx tx) {
        CheeseLab.dmesg(2, "poll");
        try {
            PreparedStatement s = 
                       db.prepareStatement("select userid from user_t order by userid");
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                String userid = rs.getString("userid");
                CheesePlayerData p = CheeseDecoder.get_player(userid, db);

                // let's find this player in the cache so we can determine
                // if the player has changed since we last sent them
                CheesePlayerData op = (CheesePlayerData) sentPlayers.get(userid);

                // A player is skipped only when a cached copy exists and equals the fresh one; new
                // players and changed players are both sent.
                if(op != null && op.equals(p)) {
                    CheeseLab.dmesg(4, "Player: " + userid + " status hasn't changed, skipping.");
                    continue;
                }

                // put player on sent hash
                sentPlayers.put(userid, p);

                CheeseLab.dmesg(4, "Sending update for player: " + userid);
                send_tx("player", CheeseDecoder.encode_object(p));
            }
            rs.close();
            s.close();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
       Get a room, ensuring we don't send it if this user already has
       a current copy
    */
    private void cmd_get(CheeseTx tx) {
        CheeseLab.dmesg(2, "Get");
        String line = new String(tx.buffer);
        // The buffer is a comma list of roomid:mtime pairs. For "12:1000,15:2000" the query
        // becomes two OR'd clauses with parameters 12, 1000, 15, 2000.
        String roomids[] = line.split(",");

        String query = "select * from room_t where ";
        for(int i=0; i<roomids.length; i++) {
            if (i>0) {
                query += " OR ";
            }
            query += "(roomid=? AND mtime>?)";
        }

        try {
            PreparedStatement s = db.prepareStatement(query);
            for(int i=0; i<roomids.length; i++) {
                String split[] = roomids[i].split(":");
                // Pair i fills placeholders 2i+1 and 2i+2, matching the order of the clauses built
                // above.
                s.setInt(i * 2 + 1, Integer.parseInt(split[0])); // roomid
                s.setLong(i * 2 + 2, Long.parseLong(split[1])); // mtime
                CheeseLab.dmesg(4, "room: " + split[0] + " mtime>" + split[1]);
            }
            ResultSet rs = s.executeQuery();
            // Only rooms whose stored mtime is newer than the client's copy are returned, so rooms
            // already current produce no message.
            while (rs.next()) {
                CheeseRoomData r = CheeseDecoder.sql_to_room(rs);
                send_tx("room", CheeseDecoder.encode_object(r));
            }
            rs.close();
            s.close();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
       Get a map region
    */
     private void cmd_map(CheeseTx tx) {
         CheeseLab.dmesg(2, "Map");        
        String line = new String(tx.buffer);
        // Expects "x1,y1,z1 x2,y2,z2"; the first triplet is the lower corner and the second the
        // upper, since SQL BETWEEN matches nothing when the low bound is greater than the high
        // one.
        String triplets[] = line.split(" ");
        String from[] = triplets[0].split(",");
        String to[] = triplets[1].split(",");
        int from_x = Integer.parseInt(from[0]);
        int from_y = Integer.parseInt(from[1]);
        int from_z = Integer.parseInt(from[2]);
        int to_x = Integer.parseInt(to[0]);
        int to_y = Integer.parseInt(to[1]);
        int to_z = Integer.parseInt(to[2]);

        try {
            if(statement_map == null) {
                CheeseLab.dmesg(1, "Preparing map statement");
                statement_map = db.
                    prepareStatement("select roomid, x, y, z, mtime from room_t " +
                                     "where " +
                                     " x between ? and ? AND " +
                                     " y between ? and ? AND " +
                                     " z between ? and ?");
            }

            statement_map.setInt(1, from_x);
            statement_map.setInt(2, to_x);
            statement_map.setInt(3, from_y);
            statement_map.setInt(4, to_y);
            statement_map.setInt(5, from_z);
            statement_map.setInt(6, to_z);
            ResultSet rs = statement_map.executeQuery();

            // Each matching room becomes one "roomid,x,y,z,mtime" line, and all lines go out as a
            // single map message.
            StringBuffer ret = new StringBuffer();
            while (rs.next()) {
                ret.append(rs.getString("roomid"));
                ret.append(",");
                ret.append(rs.getString("x"));
                ret.append(",");
                ret.append(rs.getString("y"));
                ret.append(",");
                ret.append(rs.getString("z"));
                ret.append(",");
                ret.append(rs.getString("mtime"));
                ret.append("\n");
            }
            rs.close();

            send_tx("map", ret.toString());
        }
        catch (Exception e) {e.printStackTrace();}
    }

    private void cmd_ping(CheeseTx tx) {
        CheeseLab.dmesg(2, "Ping!");
        // Echoes the received payload back as a ping message.
        last_sendid = CheeseTx.send_tx(out, last_sendid, 0, "ping",
                                       new String(tx.buffer));
    }

    /**
       Save a room to the sql database
    */
    private void cmd_save(CheeseTx tx) {
        // The payload is a serialized CheeseRoomData, which room_to_sql writes under the current
        // userid.
        CheeseRoomData room = (CheeseRoomData) CheeseDecoder.
            decode_object(tx.buffer);
        CheeseDecoder.room_to_sql(room, db, userid);
        // Bumps the world counter so broker loops send a world notice to their clients.
        CheeseProxy.world_changed();
    }

    /**
       Make room adjustments
    */
    private void cmd_move(CheeseTx tx) {
        String line = new String(tx.buffer);
        // Payload is "dx,dy,dz,roomid,...". For "1,0,-1,5,7" two extra roomid placeholders are
        // added and rooms 5 and 7 shift by (1,0,-1).
        String args[] = line.split(",");
        int roomids=args.length-3;
        String update_sql = "update room_t" +
            "\tset userid=?, mtime=?," +
            "\tx=x+?, y=y+?, z=z+?" +
            "\twhere roomid=0 ";
        // One placeholder is added per roomid after the three offsets.
        for (int i=0; i<roomids; i++) {
            update_sql += " or roomid=?";
        }
        CheeseLab.dmesg(4, "SQL: " + update_sql);
        try {
            PreparedStatement s = db.prepareStatement(update_sql);
            int x = Integer.parseInt(args[0]);
            int y = Integer.parseInt(args[1]);
            int z = Integer.parseInt(args[2]);
            // Parameters are bound in SQL order: userid, time, the three offsets, then each
            // roomid.
            int col = 1;
            s.setString(col++, userid);
            s.setLong(col++, System.currentTimeMillis());
            s.setInt(col++, x);
            s.setInt(col++, y);
            s.setInt(col++, z);
            for (int i=3; i<args.length; i++) {
                int roomid = Integer.parseInt(args[i]);
                s.setInt(col++, roomid);
            }
            s.executeUpdate();
            s.close();
        }
        catch (Exception e) { e.printStackTrace();}
        CheeseProxy.world_changed();
    }

    private void cmd_delete(CheeseTx tx) {
        String roomid_str = new String(tx.buffer);
        int roomid = Integer.parseInt(roomid_str);

        try {
            // The room row is removed first; the loop below then resets exits elsewhere that named
            // it.
            PreparedStatement update = db.prepareStatement("delete from room_t where roomid=?");
            update.setInt(1, roomid);
            update.executeUpdate();

            // clear every exit that pointed at the deleted room
            String dirs[] = { "n", "s", "e", "w", "u", "d" };
            for(int i=0; i<dirs.length; i++) {
                // The first pass closes the delete statement; each later pass closes the previous
                // direction's update before preparing the next one.
                update.close();
                // Each matching room gets exit -1 (the value cmd_merge treats as an open exit) and
                // is stamped with the current user and time, so refresh clients see the change.
                update = db.prepareStatement("update room_t set exit_" + dirs[i] +
                                             "=-1, userid=?, mtime=? where exit_" +
                                             dirs[i] + "=?");
                update.setInt(3, roomid);
                update.setString(1, userid);
                update.setLong(2, System.currentTimeMillis());
                update.executeUpdate();
            }
            update.close();
        }
        catch (Exception e) { e.printStackTrace();}
        CheeseProxy.world_changed();
    }

    /**
       Search various fields for words
    */
    private void cmd_search(CheeseTx tx) {
        String search = new String(tx.buffer);

        // A search starting with % has both its first and last characters removed before
        // splitting.
        if (search.startsWith("%")) {
            search = search.substring(1, search.length()-1);
        }

        // Words are split on whitespace. For "notes=old+mill tower" the fields become notes and
        // name and the values "old mill" and "tower", so the clauses are ANDed.
        String words[] = search.split("\\s+");
        String fields[] = new String[words.length];
        String values[] = new String[words.length];
        String valid_fields[] = { "name", "notes", "edesc" };
        for (int i=0; i<words.length; i++) {
            boolean found = false;
            for (int w=0; w<valid_fields.length && !found; w++) {
                String keyword = valid_fields[w] + "=";
                CheeseLab.dmesg(2, "Checking for '" + keyword + "' starting "
                                + words[i]);
                // The strict length check means a word that is only "name=" does not match a
                // prefix and falls back to a name search on the whole word.
                if (words[i].length() > keyword.length()) {
                    if (words[i].substring(0, keyword.length()).equals(keyword)) {
                        fields[i] = valid_fields[w];
                        values[i] = words[i].substring(keyword.length()).toLowerCase();
                        found = true;
                    }
                }
            }

            if (!found) {
                fields[i] = "name";
                values[i] = words[i].toLowerCase();
            }
            // Plus signs stand for spaces, so a value with spaces can be sent as one word.
            values[i] = values[i].replaceAll("\\+", " ");
        }

        StringBuffer query = new StringBuffer("select roomid, name from room_t where ");
        for (int i=0; i<fields.length; i++) {
            if (i > 0) {
                query.append(" AND ");
            }
            // Column names come only from valid_fields, and values are bound as parameters;
            // lower() on both sides makes the match case-insensitive.
            query.append(" lower(" + fields[i] + ") like ?");
        }
        query.append(" order by name");
        
        CheeseLab.dmesg(2, "Generated search query is: " + query.toString());
        try {
            send_tx("progress", "Searching...");
            PreparedStatement s = db.prepareStatement(query.toString());
            for (int i=0; i<values.length; i++) {
                // Each value is wrapped in % on both sides, so it matches anywhere in the field.
                s.setString(i+1, "%" + values[i] + "%");
            }

            ResultSet rs = s.executeQuery();
            int cnt = 0;
            String results = "";
            // one "roomid,name" line per match
            while (cnt<max_search_results && rs.next()) {
                cnt++;
                results += rs.getString("roomid") + "," +
                    rs.getString("name") + "\n";
            }
            // The progress dialog is closed before results are sent.
            send_tx("progress", "CLOSE");
            send_tx("search", results);
            if (rs.next()) {
                send_tx("message", 
                        "Search returned too many results, results truncated to " +
                        max_search_results);
            }


            rs.close();
            s.close();
            if (cnt == 0) {
                send_tx("message", "No rooms match search");
            }
        }
        catch (Exception e) {e.printStackTrace();}

    }

    /**
       Fetch all rooms that are more recently modified than the value passed in
       to the "refresh" message
    */
    private void cmd_refresh(CheeseTx tx) {
        String last_mtime = new String(tx.buffer);
        boolean show_progress = true;
        // The payload is "mtime" or "mtime noprogress"; the substring also drops the separator
        // before the flag, so "5000 noprogress" leaves "5000".
        if (last_mtime.indexOf("noprogress") != -1) {
            show_progress = false;
            last_mtime = last_mtime.substring(0, last_mtime.
                                              indexOf("noprogress")-1);
        }
        if (show_progress) {
            send_tx("progress", "Selecting updates...");
        }
        try {
            long mtime = Long.parseLong(last_mtime);
            CheeseLab.dmesg(2, "Refresh, mtime: " + last_mtime + "," + mtime);
            int total = 0;
            // The count query runs only when progress is shown, because total is used only in
            // progress messages.
            if (show_progress) {
                // get the total ahead of time for the progress display
                PreparedStatement s = db.
                    prepareStatement("select count(*) as c from room_t where mtime>?");
                s.setLong(1, mtime);
                ResultSet rs = s.executeQuery();
                rs.next();
                total = rs.getInt("c");
                rs.close();
                s.close();
            }
            PreparedStatement s = db.
                prepareStatement("select * from room_t where mtime>?");
            s.setLong(1, mtime);
            ResultSet rs = s.executeQuery();
            int cnt = 0;
            while (rs.next()) {
                CheeseRoomData r = CheeseDecoder.sql_to_room(rs);
                send_tx("room", CheeseDecoder.encode_object(r));
                // The test uses cnt before the increment, so progress goes out on rows 1, 101, 201
                // and so on, reading "Accepted 1 of N", "Accepted 101 of N".
                if (cnt++ % 100 == 0 && show_progress) {
                    send_tx("progress", "Accepted " + cnt + " of " + total +
                            " rooms");
                }
            }
            rs.close();
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            send_tx("message", "Refresh failed: " + e);
        }
        // The progress close and "refresh complete" are sent even after a failure, so the client
        // always gets both.
        if (show_progress) {
            send_tx("progress", "CLOSE");
        }
        send_tx("refresh", "complete");

    }

    /**
       Connect up matching exit links to this room 
    */
    private void cmd_merge(CheeseTx tx) {
        String roomid_str = new String(tx.buffer);
        int roomid = Integer.parseInt(roomid_str);
        try {
            PreparedStatement s = 
                db.prepareStatement("select x,y,z from room_t where roomid=?");
            s.setInt(1, roomid);
            ResultSet rs = s.executeQuery();
            if (rs.next()) { 
                int x = rs.getInt("x");
                int y = rs.getInt("y");
                int z = rs.getInt("z");
                // Index i pairs an exit with its opposite and with the offset to the neighbour in
                // that direction: north is y-1, east is x+1, up is z+1.
                String from_fields[] = { "exit_n", "exit_s",
                                         "exit_e", "exit_w",
                                         "exit_u", "exit_d" };
                String to_fields[] =   { "exit_s", "exit_n",
                                         "exit_w", "exit_e",
                                         "exit_d", "exit_u" };

                int offx[] = { 0, 0, 1, -1, 0, 0 };
                int offy[] = { -1, 1, 0, 0, 0, 0 };
                int offz[] = { 0, 0, 0, 0, 1, -1 };

                // For room (2,3,0) and i=0, the query looks for a room at (2,2,0) whose exit_s is
                // -1; a match is linked to this room in both directions.
                for (int i=0; i<from_fields.length; i++) {
                    // On the first pass this closes the lookup of the room's own position;
                    // afterwards it closes the previous neighbour query or update.
                    rs.close();
                    s.close();
                    s = db.prepareStatement("select roomid " +
                                            "from room_t " +
                                            "where x=? " +
                                            "and y=? " +
                                            "and z=? " +
                                            "and " + to_fields[i] + "=-1");
                    s.setInt(1, x+offx[i]);
                    s.setInt(2, y+offy[i]);
                    s.setInt(3, z+offz[i]);
                    rs = s.executeQuery();
                    if (rs.next()) {
                        int to_roomid = rs.getInt("roomid");
                        CheeseLab.dmesg(3, "Gonna merge: " +
                                        to_roomid);
                        s.close();
                        // This room's exit toward the neighbour is set to the neighbour's id.
                        s = db.prepareStatement("update room_t set " +
                                                from_fields[i] +
                                                "=?, userid=?, mtime=?" +
                                                " where roomid=?");
                        s.setInt(1, to_roomid);
                        s.setString(2, userid);
                        s.setLong(3, System.currentTimeMillis());
                        s.setInt(4, roomid);
                        s.executeUpdate();

                        s.close();
                        // The neighbour's opposite exit is set back to this room, completing the
                        // two-way link.
                        s = db.prepareStatement("update room_t set " +
                                                to_fields[i] +
                                                "=?, userid=?, mtime=?" +
                                                " where roomid=?");
                        s.setInt(1, roomid);
                        s.setString(2, userid);
                        s.setLong(3, System.currentTimeMillis());
                        s.setInt(4, to_roomid);
                        s.executeUpdate();
                    }
                }

            }
            // If the room id is unknown, no links are made, but world_changed below still runs.
            rs.close();
            s.close();
        }
        catch(Exception e) { e.printStackTrace(); }

        CheeseProxy.world_changed();
    }

    private void cmd_tile(CheeseTx tx) {
        // The payload is a serialized CheeseFile; saving it into player_tiles and bumping the tile
        // counter makes broker loops resend that directory's files.
        CheeseFile f = (CheeseFile) CheeseDecoder.decode_object(tx.buffer);
        f.save("player_tiles");
        CheeseProxy.tiles_changed();
    }


    private void send_tx(String msgtype, String data) {
        // Strings are converted with the platform default charset before sending.
        send_tx(msgtype, data.getBytes());
    }


    private void send_tx(String msgtype, byte data[]) {
        last_sendid = CheeseTx.send_tx(out, last_sendid, 0, msgtype, data);
        // A failed send stops the loop, so the thread shuts down on its next check.
        if (last_sendid == -1) {
            CheeseLab.dmesg(1, "Failure sending, running is false");
            running = false;
        }
    }
}
