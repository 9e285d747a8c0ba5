/*
 * A room editor dialog with tabs for the read-only description, notes, common overlay checkboxes,
 * exits and doors, and a raw overlay string. set_room fills every field and keeps the room it was
 * given. The raw overlay text field holds the overlays as a comma-separated list: the checkboxes
 * are rebuilt from it whenever the room is set or a tab is switched, and ticking a box writes
 * straight back into it. Save calls CheeseMap.save_edit_room; if that throws NumberFormatException
 * the user is told, and the dialog stays open.
 */
package net.dorvotia.cheeselab3;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.dorvotia.swingx.JEscDialog;

/**
 * Dialog for editing one room. get_room returns a copy of the room that set_room was given, with
 * the edits.
 */
public class CheeseMapRoomEditor extends JEscDialog
	implements ActionListener
{
	/**
	 * Overlay names offered as checkboxes, laid out three per row; the icon for each is looked up
	 * as "overlay_" plus the name.
	 */
	public static String[] common_overlays = {
		"boat",
		"branch",
		"clock",
		"dark",
		"food",
		"guild",
		"herb",
		"inn",
		"key",
		"legendhome",
		"mail",
		"mob",
		"mount",
		"random",
		"seekspot",
		"shop",
		"trail",
		"treasure",
		"watchtower",
		"water",
		"wordspot-darkie",
		"wordspot-whitie",
	};
	JTextField name, overlays, exit_n, exit_s, exit_e, exit_w, exit_u, exit_d;
	JTextField door_n, door_s, door_e, door_w, door_u, door_d;
	/**
	 * The room last given to set_room; get_room starts from a copy of it, so fields not shown in
	 * the form are kept.
	 */
	CheeseRoomData save_room;
	JTextArea edesc, notes;
	JLabel roomid, title;
	JPanel overlay_panel;

	CheeseMapRoomEditor(Frame owner)
	{
		super(owner);
		int rnum_cols = 5;
		int doorname_cols = 10;
		int ta_cols = 50;
		int ta_rows = 10;

		setTitle("Room Editor");
		Container cpane = getContentPane();

		cpane.add(title = new JLabel("name ( roomid )"), BorderLayout.NORTH);
		title.setHorizontalAlignment(JLabel.CENTER);
		title.setBorder(new EmptyBorder(5,5,5,5));

		// Use a tabbed pane to have a "Notes" tab
		JTabbedPane tp = new JTabbedPane();
		cpane.add(tp, BorderLayout.CENTER);

		JPanel panel = new JPanel(new BorderLayout());
		// Info tab: room description
		JPanel subpanel;
		panel.add(subpanel = new JPanel(new BorderLayout()), BorderLayout.CENTER);
		subpanel.add(new JLabel("Room description"), BorderLayout.NORTH);
		subpanel.add(new JScrollPane(edesc = new JTextArea(ta_rows, ta_cols)), BorderLayout.CENTER);
		edesc.setEditable(false);
		tp.add("Info", panel);
		// Notes tab
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(new JScrollPane(notes = new JTextArea(ta_rows, ta_cols)), BorderLayout.CENTER);
		tp.add("Notes", panel);
		// Checkboxes - common overlays
		overlay_panel = new JPanel(new GridBagLayout());
		tp.add("Overlays", new JScrollPane(overlay_panel));
		// Exit fields
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// RELATIVE gridy stacks each component below the last in the current column, so each
		// gridx++ starts a new column: labels, then "To" fields, then "Door" fields. The blank
		// label keeps the rows lined up under the two headers.
		c.gridy = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.LINE_START;
		c.ipadx = 10;
		c.ipady = 5;
		c.gridx = 0;
		panel.add(new JLabel(), c);
		panel.add(new JLabel("North"), c);
		panel.add(new JLabel("South"), c);
		panel.add(new JLabel("East"), c);
		panel.add(new JLabel("West"), c);
		panel.add(new JLabel("Up"), c);
		panel.add(new JLabel("Down"), c);
		c.gridx++;
		panel.add(new JLabel("To"), c);
		panel.add(exit_n = new JTextField(rnum_cols), c);
		panel.add(exit_s = new JTextField(rnum_cols), c);
		panel.add(exit_e = new JTextField(rnum_cols), c);
		panel.add(exit_w = new JTextField(rnum_cols), c);
		panel.add(exit_u = new JTextField(rnum_cols), c);
		panel.add(exit_d = new JTextField(rnum_cols), c);
		c.gridx++;
		panel.add(new JLabel("Door"), c);
		panel.add(door_n = new JTextField(doorname_cols), c);
		panel.add(door_s = new JTextField(doorname_cols), c);
		panel.add(door_e = new JTextField(doorname_cols), c);
		panel.add(door_w = new JTextField(doorname_cols), c);
		panel.add(door_u = new JTextField(doorname_cols), c);
		panel.add(door_d = new JTextField(doorname_cols), c);
		tp.add("Exits", panel);
		// Raw overlay string
		panel = new JPanel(new BorderLayout());
		tp.add("Advanced", panel);
		panel.add(subpanel = new JPanel(new BorderLayout()), BorderLayout.NORTH);
		subpanel.add(new JLabel("Raw overlay string"), BorderLayout.NORTH);
		subpanel.add(overlays = new JTextField(50), BorderLayout.CENTER);
		// Manage the entire form
		panel = new JPanel();
		JButton button;
		panel.add(button = new JButton("Save"));
		button.addActionListener(this);
		button.setActionCommand("save");
		panel.add(button = new JButton("Cancel"));
		button.addActionListener(this);
		button.setActionCommand("cancel");
		cpane.add(panel, BorderLayout.PAGE_END);

		// Rebuilding on every tab switch makes the checkboxes match anything typed into the raw
		// overlay string on the Advanced tab.
		tp.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				build_overlay_panel();
			}
		});

		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		CheeseLab.dmesg(3, "Woot!");
		if (cmd.equals("save"))
		{
			try {
				CheeseMap.save_edit_room();
			} catch (NumberFormatException ex) {
				// The dialog stays open so the exit can be corrected.
				JOptionPane.showMessageDialog(this, "Exits must be room numbers: " + ex.getMessage());
				return;
			}
		}
		// Every button hides the dialog, unless a save failed above; only "save" stores anything.
		setVisible(false);
	}

	public void set_room(CheeseRoomData r)
	{
		save_room = r;
		title.setText(r.name + " ( " + r.roomid + " )");
		edesc.setText(r.edesc);
		notes.setText(r.notes);
		/* Exits */
		exit_n.setText(Integer.toString(r.exit_n));
		exit_s.setText(Integer.toString(r.exit_s));
		exit_e.setText(Integer.toString(r.exit_e));
		exit_w.setText(Integer.toString(r.exit_w));
		exit_u.setText(Integer.toString(r.exit_u));
		exit_d.setText(Integer.toString(r.exit_d));
		/* Doors */
		door_n.setText(r.door_n);
		door_s.setText(r.door_s);
		door_e.setText(r.door_e);
		door_w.setText(r.door_w);
		door_u.setText(r.door_u);
		door_d.setText(r.door_d);
		/* Overlays */
		String otmp = "";
		// Joins the overlays with commas and no spaces, the format that build_overlay_panel and
		// get_room split on; for example, {"dark","inn"} becomes "dark,inn".
		for (int i = 0; i < r.overlays.length; i++)
		{
			if (i != 0) otmp += ",";
			otmp += r.overlays[i];
		}
		overlays.setText(otmp);
		build_overlay_panel();
		pack();
	} /* set_room */

	private void build_overlay_panel()
	{
		String otmp = overlays.getText();
		// All old checkboxes are dropped first, or each rebuild would add another full set.
		overlay_panel.removeAll();
		String[] present = otmp.split(",");
		for (int i = 0; i < common_overlays.length; i++)
		{
			// Match whole entries only, so "dark" is not found inside "wordspot-darkie"
			boolean checked = false;
			for (int j = 0; j < present.length; j++)
				if (common_overlays[i].equals(present[j])) checked = true;
			JCheckBox cb = new JCheckBox(common_overlays[i], checked);
			JLabel l;
			// Without the main canvas there is no image source, so an empty label keeps the grid
			// shape.
			if (CheeseMap.canvas != null)
				l = new JLabel(new ImageIcon(CheeseMap.canvas.get_image("overlay_" + common_overlays[i], 32, 32)));
			else
				l = new JLabel();
			GridBagConstraints c = new GridBagConstraints();
			// Three checkbox-and-icon pairs per row; with 22 names, rows 0 to 6 are full and row 7
			// holds only the last.
			c.gridy = i / 3;
			c.gridx = GridBagConstraints.RELATIVE;
			c.anchor = GridBagConstraints.LINE_START;
			l.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
			cb.setBorder(BorderFactory.createEmptyBorder(5,20,5,5));
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JCheckBox src = (JCheckBox) e.getSource();
					String otmp = overlays.getText();
					String ovrl = src.getText();
					if (src.isSelected())
					{
						// Add
						if (!otmp.equals("")) otmp += ",";
						otmp += ovrl;
					}
					else
					{
						// Remove
						String[] o = otmp.split(",");
						otmp = "";
						for (int i = 0; i < o.length; i++)
						{
							if (!ovrl.equals(o[i]))
							{
								if (!otmp.equals("")) otmp += ",";
								otmp += o[i];
							}
						}
					}
					overlays.setText(otmp);
				} /* actionPerformed */
			}); /* addActionListener */
			overlay_panel.add(cb, c);
			overlay_panel.add(l, c);
		} /* for each overlay */
	} /* build_overlay_panel */

	public CheeseRoomData get_room()
	{
		// A copy, so an exit that does not parse leaves the room unchanged
		CheeseRoomData r = (CheeseRoomData) CheeseDecoder.decode_object(CheeseDecoder.encode_object(save_room));
		r.notes = notes.getText();
		/* Exits */
		r.exit_n = Integer.parseInt(exit_n.getText());
		r.exit_s = Integer.parseInt(exit_s.getText());
		r.exit_e = Integer.parseInt(exit_e.getText());
		r.exit_w = Integer.parseInt(exit_w.getText());
		r.exit_u = Integer.parseInt(exit_u.getText());
		r.exit_d = Integer.parseInt(exit_d.getText());
		/* Doors */
		r.door_n = door_n.getText();
		r.door_s = door_s.getText();
		r.door_e = door_e.getText();
		r.door_w = door_w.getText();
		r.door_u = door_u.getText();
		r.door_d = door_d.getText();
		/* Overlays */
		r.overlays = overlays.getText().split(",");
		return r;
	}
}
