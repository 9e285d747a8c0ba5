/*
 * A background thread, started by its own constructor, that calls CheeseMap.handle_tx repeatedly
 * while running stays true.
 */
package net.dorvotia.cheeselab3;

public class NetworkBonanza extends Thread {
    boolean running = true; 

    NetworkBonanza() {
        start();
    }

    public void run()  {
        CheeseLab.dmesg(2,"Go hobo go!" );
        while( running ) {
            CheeseMap.handle_tx();
        }
    }
}
