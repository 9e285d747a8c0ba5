/*
 * Times one path search from the command line. It opens the embedded Derby database cheesedb,
 * builds a PathFinderBFS for method bfs and a plain PathFinder for any other method, and applies
 * the option pairs. It then runs find_path once and prints the path, its length, the elapsed time
 * and the finder's stats.
 */
package net.dorvotia.cheeselab3;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

public class TestSearch {
	public static void main( String[] args ) {
		// Method, start and end must be followed by whole key/value pairs, so the count must be
		// odd and at least three; for example, bfs 1 9 avoid_water true has five.
		if( args.length < 3 || args.length % 2 == 0 ) {
			System.out.println( "Usage: test method startid endid [opt value] [opt value]" );
			System.exit(1);
		}

		String method = args[0];
		int startid = Integer.parseInt( args[1] );
		int endid   = Integer.parseInt( args[2] );

		Connection db  = null;
		System.out.println( "Connecting to database..." );
		try {
			Class.forName( "org.apache.derby.jdbc.EmbeddedDriver" );
			db = DriverManager.getConnection( "jdbc:derby:cheesedb" );
		} catch( Exception e ) {
			System.out.println( "Unable to load database: "+e );
			System.exit(1);
		}

		System.out.println( "Creating pathfinder...." );
		PathFinder p = null; 
		if( method.equals( "bfs" ) ) {
			p = new PathFinderBFS();
		} else {
			p = new PathFinder();
		}

		System.out.println( "Path finder class is: "+p.getClass() );

		p.set_db( db );
		for( int optidx=3; optidx < args.length; optidx+=2 ) {
			p.set_option( args[optidx], args[optidx+1] );
		}

		Date start = new Date();
		String dirs = p.find_path( startid, endid );
		Date end = new Date();

		if( dirs == null ) {
			System.out.println( "Error finding path: "+p.get_error() );
		} else {
			// Each step is one direction letter, so the string length is the step count.
			System.out.println( "Steps: "+dirs.length() );
			System.out.println( "Path: "+dirs );
		}

        long rdiff = end.getTime() - start.getTime();
        double secs = rdiff / 1000.00d;
        System.out.println( "Path finding time: "+rdiff+"ms ("+secs+" secs)" );
		System.out.println( "Stats:" );
		p.print_stats();
		try {
			db.close();
		} catch( Exception e ) {}
	}
}
