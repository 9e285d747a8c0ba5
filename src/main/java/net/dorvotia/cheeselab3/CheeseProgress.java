/*
 * A non-modal "Wait..." dialog with one label; set_message replaces its text and logs the change
 * through CheeseLab.dmesg at level 2.
 */
package net.dorvotia.cheeselab3;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Non-modal dialog that shows a single progress message.
 */
public class CheeseProgress extends JDialog {
    JLabel message = new JLabel( "Progress" );

    CheeseProgress( Frame owner ) {
	super( owner, false );

	setTitle( "Wait..." );

	getContentPane().setLayout( new GridLayout( 1, 1 ) );
	getContentPane().add( message );
	pack();

	// Called after pack, this fixes the size at 200 by 50 regardless of the packed size.
	setSize( 200, 50 );
    }

    public void set_message( String text ) {
	CheeseLab.dmesg( 2, "Setting message text: " + text );
	message.setText( text );
	repaint();
    }
}
