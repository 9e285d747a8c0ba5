/*
 * Builds a preferences dialog whose fields start with the userid, password, server, port and
 * loglevel values of a shared Properties object. The Save button handler writes every field back
 * into that same object, calls CheeseMap.apply_properties and then CheeseMap.save_properties, and
 * closes the dialog.
 */
package net.dorvotia.cheeselab3;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.dorvotia.swingx.JEscDialog;

public class CheeseMapConfig extends JEscDialog implements ActionListener {
	JTextField username;
	JTextField server;
	JTextField port;
	JTextField loglevel;
	JPasswordField password;

	/**
	 * Holds the caller's Properties object itself, not a copy, so values saved here are seen by
	 * the caller.
	 */
	Properties props;

	CheeseMapConfig(Frame owner, Properties p) {
		super(owner, true);

		int prop_width = 15;

		setTitle("Preferences");
		props = p;

		// A missing key gives null from getProperty, and the field then starts empty; 15 is the
		// column width of each field.
		username = new JTextField(p.getProperty("userid"), prop_width);
		server = new JTextField(p.getProperty("server"), prop_width);
		port = new JTextField(p.getProperty("port"), prop_width);
		loglevel = new JTextField(p.getProperty("loglevel"), prop_width);
		password = new JPasswordField(p.getProperty("password"), prop_width);
		password.setEchoChar('*');

		Container cpane = getContentPane();
		cpane.setLayout(new GridBagLayout());
		// Labels go in column 0 and fields in column 1, one row per setting. The Save button spans
		// both columns on the last row.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipadx = 10;
		c.gridx = 0; c.gridy = 0;

		cpane.add(new JLabel("Username"), c);
		c.gridx = 1;
		cpane.add(username, c);
		c.gridx = 0; c.gridy++;
		cpane.add(new JLabel("Password"), c);
		c.gridx = 1;
		cpane.add(password, c);
		c.gridx = 0; c.gridy++;
		cpane.add(new JLabel("Server"), c);
		c.gridx = 1;
		cpane.add(server, c);
		c.gridx = 0; c.gridy++;
		cpane.add(new JLabel("Port"), c);
		c.gridx = 1;
		cpane.add(port, c);
		c.gridx = 0; c.gridy++;
		cpane.add(new JLabel("Log Level"), c);
		c.gridx = 1;
		cpane.add(loglevel, c);
		c.gridx = 0; c.gridy++;
		c.gridwidth = 2;
		JButton button;
		cpane.add((button = new JButton("Save")), c);
		// The dialog itself handles the click, and Save is the only component that uses this
		// listener.
		button.addActionListener(this);

		pack();
	}

	public void actionPerformed(ActionEvent e) {
		CheeseLab.dmesg(3, "Woot!");
		// All fields are copied into props before apply_properties and save_properties run. A
		// field left empty stores an empty string, not a missing key.
		props.setProperty("userid", username.getText());
		props.setProperty("server", server.getText());
		props.setProperty("port", port.getText());
		props.setProperty("loglevel", loglevel.getText());
		// getPassword returns a char array, so it is turned into a String before storing.
		props.setProperty("password", new String(password.getPassword()));
		CheeseMap.apply_properties();
		CheeseMap.save_properties();
		// The dialog is hidden and then disposed, so it is not reused after Save.
		setVisible(false);
		dispose();
	}
}
