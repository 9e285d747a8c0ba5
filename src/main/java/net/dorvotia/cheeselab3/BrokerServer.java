package net.dorvotia.cheeselab3;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**

The broker server listens for connections from Clients.  The
broker creates a BrokerThread to send map, player, and room
data to the clients, and modify data when the client asks.

*/
public class BrokerServer extends Thread {
    private ServerSocket server = null;


    BrokerServer() {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(Integer.parseInt(CheeseProxy.props.
                                                       getProperty("map_port"))));
            
        }
        catch (Exception e) {
            e.printStackTrace();          
        }
    }

    public void run() {
        CheeseLab.dmesg(1, "Accepting connections for the broker");
        while(true) {
            try {
                BrokerThread bt = new BrokerThread(server.accept());
                bt.start();
            }
            catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

    }

}
