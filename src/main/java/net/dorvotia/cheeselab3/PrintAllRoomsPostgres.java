/*
 * Prints the description column of up to ten rows of room_t from the PostgreSQL database cheeselab
 * on localhost, each after a dashed separator line. A failed connection prints the trace and
 * returns.
 */
package net.dorvotia.cheeselab3;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PrintAllRoomsPostgres {
    public static void main(String[] args) {
	Connection postgres = null;
	try {
	    Class.forName("org.postgresql.Driver");
	    postgres = DriverManager.getConnection("jdbc:postgresql://localhost/cheeselab",
						"postgres", "postgres");
	} catch (Exception e) {
	    e.printStackTrace();
	    return;
	}
	try {
	    String n;
	    PreparedStatement select_rooms = postgres.prepareStatement("select * from room_t limit 10");
	    PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, "ISO-8859-1"));
		
	    ResultSet rooms = select_rooms.executeQuery();
	    while(rooms.next()) {
		// The column is read as raw bytes and decoded as ISO-8859-1, the same charset the writer
		// uses, so each byte passes through as one character whatever the platform default is.
		n = new String(rooms.getBytes("description"), "ISO-8859-1");

		out.println("---------");
		out.println(n);
		out.flush();
	    }
	    postgres.close();
	} catch (Exception e) {
	    System.out.println("Error making database!");
	    e.printStackTrace();
	}
    }
}
