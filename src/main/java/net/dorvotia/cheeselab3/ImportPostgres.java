/*
 * Copies every room_t row from a local PostgreSQL database into the embedded Derby database
 * cheesedb, renumbering rooms as 1..n in roomid order. The same select runs twice. The first pass
 * builds an old-to-new id map, and the second inserts each row with its exit ids rewritten through
 * that map. The select also flips y around 20000 and swaps the exit codes 0 and -1.
 */
package net.dorvotia.cheeselab3;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ImportPostgres {
    public static void main( String[] args ) {
        Connection postgres;
        Connection derby;

        try {
            Class.forName( "org.apache.derby.jdbc.EmbeddedDriver" );
            Class.forName( "org.postgresql.Driver" );
            postgres = DriverManager.getConnection( "jdbc:postgresql://localhost/cheeselab", "postgres", "postgres" ); 
            derby    = DriverManager.getConnection( "jdbc:derby:cheesedb" );
        } catch( Exception e ) {
            e.printStackTrace();
            return;
        }

        try {
            // Worked example: y = 5 becomes 19995. For exits, 0 becomes -1, -1 becomes 0, and
            // other values are kept. userid and mtime are constants.
            PreparedStatement select_rooms = postgres.prepareStatement( 
                "select *, "+
                "(y * -1)+20000 as use_y, "+
                "case when exit_n = 0 then -1 when exit_n = -1 then 0 else exit_n end as use_exit_n, "+
                "case when exit_s = 0 then -1 when exit_s = -1 then 0 else exit_s end as use_exit_s, "+
                "case when exit_e = 0 then -1 when exit_e = -1 then 0 else exit_e end as use_exit_e, "+
                "case when exit_w = 0 then -1 when exit_w = -1 then 0 else exit_w end as use_exit_w, "+
                "case when exit_u = 0 then -1 when exit_u = -1 then 0 else exit_u end as use_exit_u, "+
                "case when exit_d = 0 then -1 when exit_d = -1 then 0 else exit_d end as use_exit_d, "+
                "'sys' as userid, 1 as mtime "+
                "from room_t order by roomid" );
            
            // roomid is not in the column list. The 22 placeholders follow the order of the fields
            // array.
            PreparedStatement insert_room = derby.prepareStatement( 
                "insert into room_t ( "+ 
                "name, edesc, notes, terrain, overlays,"+ 
                "\texit_n, door_n, "+
                "\texit_s, door_s, "+
                "\texit_e, door_e, "+
                "\texit_w, door_w, "+
                "\texit_u, door_u, "+
                "\texit_d, door_d, "+
                "\tx, y, z, mtime, userid "+
                ")"+
                "values ( "+
                "?, ?, ?, ?, ?,"+
                "\t?, ?,"+
                "\t?, ?,"+
                "\t?, ?,"+
                "\t?, ?,"+
                "\t?, ?,"+
                "\t?, ?,"+
                "\t?, ?, ?, ?, ? "+
                ")" );

            ResultSet rooms;

            int cnt = 0;
            // Indexed by old roomid, so old ids must be below 30000. The value -9 marks an id with
            // no mapping.
            int[] room_map = new int[30000];
            for( int i=0; i<room_map.length; i++ ) {
                room_map[i] = -9;
            }

            String[] fields = { "name", "description", "notes", "terrain", "overlays", "use_exit_n", "exit_n_door",
                    "use_exit_s", "exit_s_door", "use_exit_e", "exit_e_door", "use_exit_w", "exit_w_door",
                    "use_exit_u", "exit_u_door", "use_exit_d", "exit_d_door", "x", "use_y", "z", "mtime", "userid" };

            // Make the room map first 
            rooms = select_rooms.executeQuery();
            // The nth row gets id n, so rows with roomids 4, 9 and 12 map to 1, 2 and 3.
            while( rooms.next() ) {
                cnt++;
                int newid = cnt;
                int oldid = rooms.getInt( "roomid" );
                println( "Mapping "+oldid+" to "+newid );
                room_map[oldid] = newid;
            }

            // Insert them into the derby database now 
            rooms = select_rooms.executeQuery();
            cnt = 0;
            while( rooms.next() ) {
                cnt++;
                println( "Inserting record #"+cnt+" origid: "+rooms.getString( "roomid" ) );

                for( int i=0; i<fields.length; i++ ) {
					// Decoding as ISO-8859-1 keeps each byte as one char. A null column becomes an
					// empty string.
					byte[] bytes = rooms.getBytes( fields[i] );
					if( bytes == null ) {
						bytes = new byte[0];
					}
					String s = new String( bytes, "ISO-8859-1" );

                    // A null exit column gives an empty string, and parseInt then throws, which
                    // stops the whole import.
                    if( fields[i].startsWith( "use_exit" ) ) {
                        int oldid = Integer.parseInt( s );
                        // Only positive ids are translated. After the CASE, 0 and -1 pass through
                        // unchanged.
                        if( oldid > 0 ) {
                            int newid = room_map[oldid];
                            // An untranslatable exit keeps its old id.
                            if( newid == -9 ) {
                                println( "ERROR! unable to translate room "+oldid );
                            } else {
                                s = Integer.toString( newid );
                            }
                        }
                    } 

                    // Every value is bound as a string, whatever the column type.
                    insert_room.setString( i+1, s );  
                }   

                insert_room.executeUpdate();
            }   
        } catch( Exception e ) {
            e.printStackTrace();
        }   
    } 

    static void println( String s ) {
        System.out.println( s );
    } 
}
