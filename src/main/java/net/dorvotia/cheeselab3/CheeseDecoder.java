/*
 * Converts rooms and players between database rows and data objects, and turns text lines and
 * serialized bytes into maps and objects. room_to_sql writes a CheeseRoomData to room_t, and
 * get_room reads one back through sql_to_room, with the overlays array stored as one comma-joined
 * string. get_player reads a user_t row into CheesePlayerData. Each method catches its own
 * exceptions instead of throwing, so callers get null or a partly filled result rather than an
 * error.
 */
package net.dorvotia.cheeselab3;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

class CheeseDecoder {

	// parses "key:value" lines into a map, skipping lines without a colon
	public static HashMap decode_hash(char[] input) {
		String content = new String(input);

		BufferedReader bfReader = new BufferedReader(new StringReader(content));
		HashMap hash = new HashMap();
		String line;
		int offset;

		try {

			while ((line = bfReader.readLine()) != null) {
				// Only the first colon splits the line, so "a:b:c" gives key "a" and value "b:c".
				// A repeated key keeps the value from its last line.
				offset = line.indexOf(":");
				if (offset == -1)
					continue;
				String key = line.substring(0,offset);
				String value = line.substring(offset+1);
				hash.put(key, value);
			}

		} catch (Exception e) {
			// do nothing
		}

		return hash;
	}

	/**
	 * Returns null when the bytes cannot be read as a serialized object, after printing the stack
	 * trace.
	 */
	public static Object decode_object(byte[] bytes) {
		CheeseLab.dmesg(2, "Decoding object ");

		Object ret = null;

		try {
			ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
			ret = inputStream.readObject();
			inputStream.close();

			CheeseLab.dmesg(2, "Got class: " + ret.getClass().getName());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * The bytes are in Java serialization form, which decode_object reads back. The result is null
	 * if writing fails, for example on an object that is not serializable.
	 */
	public static byte[] encode_object(Object input) {
		byte[] bytes = null;
		ByteArrayOutputStream byteStream;
		ObjectOutputStream objectOutputStream;

		try {

			byteStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteStream);
			objectOutputStream.writeObject(input);
			objectOutputStream.close();
			bytes = byteStream.toByteArray();

		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return bytes;
	}

	public static void room_to_sql(CheeseRoomData rdata, Connection conn, String userid) {

		try {

			// There are 23 placeholders here, and col runs from 1 to 23 below in the same order,
			// so adding or moving a column means changing both.
			PreparedStatement ps = conn.prepareStatement(
				"update room_t set " +
				"notes=?, " +
				"overlays=?,\t" +
				"name=?, edesc=?, terrain=?,\t" +
				"x=?, y=?, z=?,\t" +
				"exit_n=?, exit_s=?, exit_e=?, exit_w=?, exit_u=?, exit_d=?,\t" +
				"door_n=?, door_s=?, door_e=?, door_w=?, door_u=?, door_d=?,\t" +
				"userid=?, " +
				"mtime=?" +
				"where roomid=?"
			);

			int col = 1;
			String csv_overlays = "";
			// Joins the overlays with commas, so {"a","b"} becomes "a,b" and an empty array
			// becomes "". sql_to_room splits the string back on commas.
			for (int i=0; i < rdata.overlays.length; i++)
			{
				if (i != 0)
					csv_overlays += ",";

				csv_overlays += rdata.overlays[i];
			}

			ps.setString(col++, rdata.notes);
			ps.setString(col++, csv_overlays);
			ps.setString(col++, rdata.name);
			ps.setString(col++, rdata.edesc);
			ps.setString(col++, rdata.terrain);
			ps.setInt(col++, rdata.x);
			ps.setInt(col++, rdata.y);
			ps.setInt(col++, rdata.z);
			ps.setInt(col++, rdata.exit_n);
			ps.setInt(col++, rdata.exit_s);
			ps.setInt(col++, rdata.exit_e);
			ps.setInt(col++, rdata.exit_w);
			ps.setInt(col++, rdata.exit_u);
			ps.setInt(col++, rdata.exit_d);
			ps.setString(col++, rdata.door_n);
			ps.setString(col++, rdata.door_s);
			ps.setString(col++, rdata.door_e);
			ps.setString(col++, rdata.door_w);
			ps.setString(col++, rdata.door_u);
			ps.setString(col++, rdata.door_d);
			ps.setString(col++, userid);
			// The stored mtime is the current wall-clock time in milliseconds, not rdata.mtime.
			ps.setLong(col++, System.currentTimeMillis());
			ps.setInt(col++, rdata.roomid);

			ps.executeUpdate();
			ps.close();

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	/**
	 * Returns null when no row has this roomid or the query fails. Only the first matching row is
	 * used.
	 */
	public static CheeseRoomData get_room(int id, Connection conn) {
		CheeseRoomData rdata = null;

		try {

			PreparedStatement ps = conn.prepareStatement("select * from room_t where roomid=?");
			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			if (rs.next())
				rdata = CheeseDecoder.sql_to_room(rs);

			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rdata;
	}

	/**
	 * Columns are read by name, so the column order of room_t does not matter. If a read fails,
	 * the fields read up to that point are kept and the object is still returned.
	 */
	public static CheeseRoomData sql_to_room(ResultSet rs) {

		CheeseRoomData rdata = new CheeseRoomData();

		try {

			rdata.roomid = rs.getInt("roomid");
			rdata.name = rs.getString("name");
			rdata.edesc = rs.getString("edesc");
			rdata.terrain = rs.getString("terrain");
			rdata.notes = rs.getString("notes");
			rdata.userid = rs.getString("userid");
			rdata.mtime = rs.getLong("mtime");

			rdata.x = rs.getInt("x");
			rdata.y = rs.getInt("y");
			rdata.z = rs.getInt("z");

			rdata.exit_n = rs.getInt("exit_n");
			rdata.exit_s = rs.getInt("exit_s");
			rdata.exit_e = rs.getInt("exit_e");
			rdata.exit_w = rs.getInt("exit_w");
			rdata.exit_u = rs.getInt("exit_u");
			rdata.exit_d = rs.getInt("exit_d");

			rdata.door_n = rs.getString("door_n");
			rdata.door_s = rs.getString("door_s");
			rdata.door_e = rs.getString("door_e");
			rdata.door_w = rs.getString("door_w");
			rdata.door_u = rs.getString("door_u");
			rdata.door_d = rs.getString("door_d");

			// A null column becomes "", and "".split(",") gives {""}. As a result, overlays holds
			// at least one element after a successful read.
			String tmp = rs.getString("overlays");
			if (tmp == null)
				tmp = new String();

			rdata.overlays = tmp.split(",");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rdata;
	}

	public static CheesePlayerData get_player(String name, Connection db) {

		// Returns null only when no row matches. If the query fails, the object is returned with
		// whatever fields were set before the error.
		CheesePlayerData ch = new CheesePlayerData();

		try {

			PreparedStatement ps = db.prepareCall("select * from user_t where userid=?");
			ps.setString(1, name);

			ResultSet rs = ps.executeQuery();
			boolean found = rs.next();

			if (!found) {
				rs.close();
				ps.close();
				return null;
			}
			ch.name = rs.getString("userid");

			ch.x = rs.getInt("x");
			ch.y = rs.getInt("y");
			ch.z = rs.getInt("z");

			ch.hit_curr = rs.getInt("hit_curr");
			ch.hit_max = rs.getInt("hit_max");

			ch.mana_curr = rs.getInt("mana_curr");
			ch.mana_max = rs.getInt("mana_max");

			ch.move_curr = rs.getInt("move_curr");
			ch.move_max = rs.getInt("move_max");

			ch.preferences = rs.getString("preferences");
			ch.permissions = rs.getString("permissions");

			ch.roomid = rs.getInt("roomid");

			// Only a stored value of 1 counts as online. Any other number reads as offline.
			ch.online = rs.getInt("online") == 1;

			// A null future column leaves future null rather than empty. For example, "a-b" gives
			// {"a","b"}.
			String str_future = rs.getString("future");
			if (str_future != null)
				ch.future = rs.getString("future").split("-");
			else
				ch.future = null;

			rs.close();
			ps.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ch;
	}

}
