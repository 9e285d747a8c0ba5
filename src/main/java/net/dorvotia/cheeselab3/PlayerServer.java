/*
 * Binds to the player_port property and starts a PlayerThread for each accepted socket. A bind
 * failure prints the trace and ends only this thread, while a failure in accept or start exits the
 * whole process.
 */
package net.dorvotia.cheeselab3;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

public class PlayerServer extends Thread {

	public void run() {
		ServerSocketChannel server = null;
	
		// Make player port
		try {
			server = ServerSocketChannel.open();
			server.socket().bind( new InetSocketAddress( Integer.parseInt( CheeseProxy.props.getProperty( "player_port" ))));
			CheeseLab.dmesg(1,"Accepting connections for players" );
		} catch( Exception e ) {
			e.printStackTrace();
			return;
		} 
	
		while( true ) {
			try {
				PlayerThread pt = new PlayerThread( server.accept() );
				pt.start();

			} catch( Exception e ) {
				e.printStackTrace();	
				System.exit(1);
			}
		}
	} 
}
