/*
 * A search dialog that turns its name, description and notes fields into one query string and
 * sends it with CheeseMap.send_tx. The reply arrives as bytes in set_search_results, which splits
 * it into lines and comma-separated fields. Those rows go into a sortable table. Choosing a row
 * opens that room, with the room number taken from the first column, in the room editor. Enter in
 * any field and the Find button share the "search" command.
 */
package net.dorvotia.cheeselab3;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.dorvotia.swingx.JEscDialog;
import net.dorvotia.swingx.TableSorter;

public class CheeseMapSearch extends JEscDialog
	implements ActionListener, ListSelectionListener
{
	JTextField distance;
	JTextField search_name;
	JTextField search_desc;
	JTextField search_notes;
	JTable search_results;
	/**
	 * Cleared with each result set.
	 */
	DefaultListModel list_data = new DefaultListModel();
	/**
	 * Wrapped in a TableSorter, so the JTable sees the sorter rather than this model directly.
	 */
	MyTableModel result_data = new MyTableModel();

	CheeseMapSearch(Frame owner)
	{
		super(owner);
		setTitle("Search");
		Container mainpane = getContentPane();
		mainpane.setLayout(new BorderLayout());

		// Search controls (Top pane)
		JPanel cpane = new JPanel();
		cpane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		cpane.add(new JLabel("Name: "), c);
		c.gridx++;
		cpane.add(search_name = new JTextField(50), c);
		search_name.addActionListener(this);
		search_name.setActionCommand("search");
		c.gridx = 0;
		c.gridy++;
		cpane.add(new JLabel("Description: "), c);
		c.gridx++;
		cpane.add(search_desc = new JTextField(50), c);
		search_desc.addActionListener(this);
		search_desc.setActionCommand("search");
		c.gridx = 0;
		c.gridy++;
		cpane.add(new JLabel("Notes: "), c);
		c.gridx++;
		cpane.add(search_notes = new JTextField(50), c);
		search_notes.addActionListener(this);
		search_notes.setActionCommand("search");
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		JButton button;
		cpane.add(button = new JButton("Find"), c);
		button.setActionCommand("search");
		button.addActionListener(this);
		mainpane.add(cpane, BorderLayout.NORTH);

		// Search results (Center pane)

		TableSorter sorter = new TableSorter(result_data);
		search_results = new JTable(sorter);
		search_results.setShowGrid(true);
		// Linking the sorter to the header lets header clicks change the sort order.
		sorter.setTableHeader(search_results.getTableHeader());
		search_results.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		search_results.getSelectionModel().addListSelectionListener(this);
		search_results.setPreferredScrollableViewportSize(new Dimension(500, 200));
		mainpane.add(new JScrollPane(search_results), BorderLayout.CENTER);

		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				// Focus goes to the name field each time the dialog is shown, so typing can start
				// at once.
				search_name.requestFocusInWindow();
			}
		});

		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		CheeseLab.dmesg(2, "Move");
		String cmd = e.getActionCommand();
		if (cmd.equals("search"))
		{
			String search = new String();
			String append;
			append = search_name.getText();
			// Spaces become '+', so each term stays one token in the space-separated query. For
			// example, name "old inn" and notes "key" give " old+inn notes=key".
			if (append.length() > 0)
				search += " " + append.replaceAll(" ", "+");
			append = search_desc.getText();
			if (append.length() > 0)
				search += " edesc=" + append.replaceAll(" ", "+");
			append = search_notes.getText();
			if (append.length() > 0)
				search += " notes=" + append.replaceAll(" ", "+");
			// The string starts empty and grows only from non-empty fields, so a length of zero
			// means every field was blank.
			if (search.length() > 0)
				CheeseMap.send_tx(1, "search", search);
			else
				JOptionPane.showMessageDialog(this, "No search parameters entered", "CheeseMap System Information", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void valueChanged(ListSelectionEvent e)
	{
		// Events sent while the selection is still moving are skipped, so the room editor opens
		// once per selection.
		if (!e.getValueIsAdjusting())
		{
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (!lsm.isSelectionEmpty())
			{
				int row = lsm.getMinSelectionIndex();
				CheeseLab.dmesg(3, "Search result row selected: " + row);
				int roomid = 0;
				// Column 0 holds the room number as text. It is read through the table's model,
				// which is the sorter.
				roomid = Integer.parseInt((String) search_results.getModel().getValueAt(row, 0));
				CheeseLab.dmesg(3, "Got " + roomid + " from " + row + ". row");
				// A room number of 0 is not passed to the editor.
				if (roomid != 0)
					CheeseMap.set_edit_room(roomid, false);
			} /* !isSelectionEmpty */
		} /* !getValueIsAdjusting */
	} /* valueChanged */

	/**
	 * Rows are String arrays of different lengths; cols tracks the longest, so the table is as
	 * wide as the widest line.
	 */
	private class MyTableModel extends AbstractTableModel
	{
		public int cols = 0;
		public Vector data = new Vector();
		public String[] columnNames;

		public int getColumnCount()
		{
			return cols;
		}

		public int getRowCount()
		{
			return data.size();
		}

		public String getColumnName(int col)
		{
			if (col >= columnNames.length) return "";
			return columnNames[col];
		}

		public Object getValueAt(int row, int col)
		{
			String[] r = ((String[]) data.elementAt(row));
			// Short rows read as empty strings in the extra columns instead of going past the
			// array's end.
			if (col >= r.length) return "";
			else return r[col];
		}

		public void clear()
		{
			cols = 0;
			data.clear();
			columnNames = new String[0];
		}
	}

	public void set_search_results(byte[] b)
	{
		int[] colwidths = {60, 500};
		String[] colnames = {"No.", "Name"};
		// Read before clear(), which resets cols to 0, so the old column count can be compared
		// with the new one.
		int oldcols = result_data.cols;
		CheeseLab.dmesg(2, "Accepting search results");
		list_data.clear();
		result_data.clear();

		// Decodes with the platform default charset; each line such as "123,Old Inn" becomes the
		// row {"123","Old Inn"}.
		String s = new String(b);
		BufferedReader in = new BufferedReader(new StringReader(s));
		try
		{
			String line;
			while (null != (line = in.readLine()))
			{
				CheeseLab.dmesg(5, "Got: " + line);
				String[] values = line.split(",");
				if (result_data.cols < values.length)
					result_data.cols = values.length;
				result_data.data.add(values);
			} /* for each line */
			result_data.columnNames = colnames;
			if (oldcols == result_data.cols)
				// Same number of columns: Just update the rows
				result_data.fireTableDataChanged();
			else
			{
				// Rebuild the entire table: # columns has changed.
				result_data.fireTableStructureChanged();
				// A structure change rebuilds the columns with default widths, so the 60 and 500
				// pixel widths are set again for the columns that exist.
				for (int i = 0; i < colwidths.length && i < result_data.cols; i++)
					search_results.getColumnModel().getColumn(i).setPreferredWidth(colwidths[i]);
			}
			// Make the table size correctly, etc.
			search_results.repaint();
		} catch (Exception e) { e.printStackTrace(); }
	} /* set_search_results */
}
