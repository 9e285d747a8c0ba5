/*
 * Separate window showing a map canvas, without its HUD, that follows one chosen player. A combo
 * box backed by CheesePlayersDataModel picks the player, and its listener points the canvas at
 * that name and retitles the window. Zoom buttons reuse the canvas's own zoom actions. Closing
 * disposes the window, and the close listener then disposes and nulls the canvas, which the combo
 * listener checks so late selections do nothing.
 */
package net.dorvotia.cheeselab3;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class CheeseMapFriendView extends JFrame {

	private CheeseCanvas canvas;

	JComboBox player_select;

	public CheeseMapFriendView() {

		super("Friend View - CheeseMap");

		// Window properties
		setSize(new Dimension(400,300));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				canvas.dispose();
				canvas = null;
			}
		});
		// Mainwindow sizer
		JPanel p1 = new JPanel(new BorderLayout());
		getContentPane().add(p1);

		// Main toolbar
		JToolBar toolbar = new JToolBar();
		p1.add(toolbar,BorderLayout.SOUTH);

		// Add canvas component
		canvas = new CheeseCanvas();
		// The follow id stays empty until a player is picked.
		canvas.set_follow_userid("");
		canvas.set_follow_player(true);
		canvas.set_render_hud(false);
		p1.add(canvas,BorderLayout.CENTER);

		player_select = new JComboBox(new CheesePlayersDataModel());
		player_select.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			try {
				if(canvas == null)
					return;
				CheesePlayerData p = (CheesePlayerData)((JComboBox)e.getSource()).getSelectedItem();
				canvas.set_follow_userid(p.name);
				canvas.set_follow_player(true);
				setTitle(p.name + "'s view - CheeseMap");
			} catch (ClassCastException x) {
				// Selected item is not a player, ignore it
			}
			}
		});
		toolbar.add(player_select);

		// Both zoom buttons share this 25 by 25 pixel size.
		Dimension bs = new Dimension(25,25);

		// Zoom in/out events
		JButton bb;
		bb = new JButton(canvas.zoomin_action);
		bb.setIcon(new ImageIcon("ui/ui_zoomin.png"));
		bb.setPreferredSize(bs);
		toolbar.add(bb);
		bb = new JButton(canvas.zoomout_action);
		bb.setIcon(new ImageIcon("ui/ui_zoomout.png"));
		bb.setPreferredSize(bs);
		toolbar.add(bb);

	}
}
