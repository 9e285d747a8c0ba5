/*
 * Prints the edesc column of every row in room_t from the embedded Derby database cheesedb, each
 * after a dashed line, encoded as ISO-8859-1.
 */
package net.dorvotia.cheeselab3;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PrintAllRooms {
    public static void main(String[] args) {
	Connection derby = null;
	try {
	    Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
	    derby = DriverManager.getConnection("jdbc:derby:cheesedb");
	} catch (Exception e) {
	    e.printStackTrace();
	    return;
	}
	try {
	    PreparedStatement select_rooms = derby.prepareStatement("select * from room_t");
	    PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, "ISO-8859-1"));
		
	    ResultSet rooms = select_rooms.executeQuery();
	    while(rooms.next()) {
		out.println("---------");
		out.println(rooms.getString("edesc"));
		// Flushing after each room sends output before any later failure.
		out.flush();
	    }
	    derby.close();
	} catch (Exception e) {
	    System.out.println("Error making database!");
	    e.printStackTrace();
	}
    }
}
