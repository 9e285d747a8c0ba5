/*
 * Dialog asking for a user id to follow: pressing Enter in the field or clicking the button runs
 * actionPerformed, which sets that id on CheeseMap, turns following on and hides the dialog.
 */
package net.dorvotia.cheeselab3;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JTextField;

import net.dorvotia.swingx.JEscDialog;

public class CheeseMapFollowDialog extends JEscDialog implements ActionListener {

	JTextField f = null;

	CheeseMapFollowDialog(Frame owner) {
		super(owner);

		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.PAGE_AXIS));

		getContentPane().add(f = new JTextField());
		f.addActionListener(this);

		JButton button;
		getContentPane().add(button = new JButton("Set Follow User"));
		button.addActionListener(this);

		pack();
	}
	public void actionPerformed(ActionEvent e) {
		CheeseMap.set_follow_userid(f.getText());
		CheeseMap.set_follow_player(true);
		setVisible(false);
	}
}
