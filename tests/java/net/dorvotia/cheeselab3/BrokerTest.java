/*
 * End-to-end tests of the map client port. Setup runs once to prepare a working directory, start
 * the servers through Harness and add a viewer account with no permissions. Each test starts from
 * two freshly inserted, unlinked rooms. Broker speaks the framed protocol through CheeseTx. The
 * tests check both the replies and the rows in room_t, polling with awaitValue for edits that send
 * no reply.
 */
package net.dorvotia.cheeselab3;

import static net.dorvotia.cheeselab3.Harness.awaitValue;
import static net.dorvotia.cheeselab3.Harness.update;
import static net.dorvotia.cheeselab3.Harness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The broker protocol as a map client speaks it: CheeseProxy.main and CheeseTx over a socket. */
class BrokerTest {
	/**
	 * The database assigns these ids, so they are read back by room name.
	 */
	static int square, road;

	@BeforeAll
	static void start() throws Exception {
		Harness.prepareWorkdir();
		Harness.startMudAndProxy();
		update("insert into user_t (userid, password, permissions) values ('viewer', 'v', '')");
	}

	/** The Town Square and the North Road north of it, not yet linked. */
	@BeforeEach
	void rooms() throws Exception {
		update("delete from room_t");
		square = insertRoom("The Town Square", 10000, 10000, "exit_n");
		road = insertRoom("The North Road", 10000, 9999, "exit_s");
	}

	static int insertRoom(String name, int x, int y, String unexplored) throws Exception {
		// The named exit is stored as -1 and the z 10000 and mtime 5 values reappear at the end of
		// each map line that refreshGetMapPingAndSearch checks.
		update("insert into room_t (name, edesc, terrain, x, y, z, mtime, " + unexplored
			+ ") values (?, 'A room.', '#', ?, ?, 10000, 5, -1)", name, x, y);
		return (Integer) value("select roomid from room_t where name=?", name);
	}

	/** A map client's connection to the broker port. */
	static class Broker implements AutoCloseable {
		final Socket sock;
		final BufferedInputStream in;
		final PrintStream out;
		/**
		 * send_tx returns the id for the next transaction, which is kept here.
		 */
		int sendid = 0;

		Broker(String auth) throws IOException {
			sock = new Socket("localhost", Integer.parseInt(CheeseProxy.props.getProperty("map_port")));
			// Bounds each read to ten seconds, so a missing reply cannot hang the test.
			sock.setSoTimeout(10000);
			in = new BufferedInputStream(sock.getInputStream());
			out = new PrintStream(sock.getOutputStream(), true);
			// Credentials go out as user:password right away. The reply, an auth OK or a message
			// on failure, is left for the test to read.
			send("auth", auth.getBytes());
		}

		Broker send(String type, byte[] data) {
			sendid = CheeseTx.send_tx(out, sendid, 1, type, data);
			return this;
		}

		Broker send(String type, String data) {
			return send(type, data.getBytes());
		}

		/** The next transaction of that type, skipping others. */
		CheeseTx next(String type) {
			// Other transactions, such as player updates, arrive interleaved and are skipped.
			while (true) {
				CheeseTx tx = CheeseTx.accept_tx(in);
				if (tx == null)
					fail("no '" + type + "' transaction came");
				if (tx.msgtype.equals(type))
					return tx;
			}
		}

		String text(String type) {
			return new String(next(type).buffer);
		}

		public void close() throws IOException {
			sock.close();
		}
	}

	@Test
	void authIsCheckedAndPlayersAreSent() throws Exception {
		try (Broker b = new Broker("default:wrong")) {
			assertEquals("Login failed", b.text("message"));
		}
		try (Broker b = new Broker("default:")) {
			assertEquals("OK", b.text("auth"));
			CheesePlayerData p = (CheesePlayerData) CheeseDecoder.decode_object(b.next("player").buffer);
			assertNotNull(p.name);
			// Moving the logged-in player north must lead to an update for default, online, at y
			// 9999; updates for other players or states are skipped.
			try (Harness.Client player = ProxyTest.login("default", "", "*#>")) {
				player.send("north").expect("*+>");
				CheesePlayerData moved;
				do {
					moved = (CheesePlayerData) CheeseDecoder.decode_object(b.next("player").buffer);
				} while (!moved.name.equals("default") || !moved.online);
				assertEquals(9999, moved.y);
			}
		}
	}

	@Test
	void refreshGetMapPingAndSearch() throws Exception {
		try (Broker b = new Broker("viewer:v")) {
			b.next("auth");
			b.send("refresh", "0");
			int rooms = 0;
			CheeseTx tx;
			// Counts room transactions until two have arrived, then waits only for the refresh
			// reply and skips anything else, so exactly two rooms must come before it.
			while (!(tx = b.next(rooms < 2 ? "room" : "refresh")).msgtype.equals("refresh"))
				rooms++;
			assertEquals(2, rooms);
			assertEquals("complete", new String(tx.buffer));

			b.send("get", road + ":0");
			CheeseRoomData r = (CheeseRoomData) CheeseDecoder.decode_object(b.next("room").buffer);
			assertEquals("The North Road", r.name);

			// Each map line is roomid,x,y,z,mtime, for the box from 9999,9999,10000 to
			// 10000,10000,10000.
			String map = b.send("map", "9999,9999,10000 10000,10000,10000").text("map");
			assertTrue(map.contains(square + ",10000,10000,10000,5\n"), map);
			assertTrue(map.contains(road + ",10000,9999,10000,5\n"), map);

			assertEquals("hello", b.send("ping", "hello").text("ping"));

			assertEquals(square + ",The Town Square\n", b.send("search", " town").text("search"));
			assertEquals(road + ",The North Road\n", b.send("search", " edesc=a+room road").text("search"));
			// A search with no match is answered by a message transaction, not an empty search
			// reply.
			assertEquals("No rooms match search", b.send("search", " dragon").text("message"));
		}
	}

	@Test
	void editsNeedThePermission() throws Exception {
		try (Broker b = new Broker("viewer:v")) {
			b.next("auth");
			b.send("merge", "" + square);
			// The viewer has no permissions, so merge and delete only earn messages, and the
			// database checks confirm that neither edit happened.
			assertTrue(b.text("message").startsWith("Unknown command or insufficient privileges for: merge"));
			b.send("delete", "" + road);
			b.text("message");
			assertEquals(-1, value("select exit_n from room_t where roomid=?", square));
			assertEquals(1, value("select count(*) from room_t where roomid=?", road));
		}
		try (Broker b = new Broker("default:")) {
			b.next("auth");
			b.send("merge", "" + square);
			awaitValue(road, "select exit_n from room_t where roomid=?", square);
			awaitValue(square, "select exit_s from room_t where roomid=?", road);

			// The road's x goes from 10000 to 10002.
			b.send("move", "2,0,0," + road);
			awaitValue(10002, "select x from room_t where roomid=?", road);

			CheeseRoomData r = CheeseDecoder.get_room(square, Harness.db());
			r.notes = "saved by the map";
			b.send("save", CheeseDecoder.encode_object(r));
			awaitValue("saved by the map", "select notes from room_t where roomid=?", square);
			// Saving also stamps the room with the sending user's id.
			assertEquals("default", value("select userid from room_t where roomid=?", square));

			b.send("delete", "" + road);
			// Deleting the road sets the square's north exit back to -1 and removes the road's
			// row.
			awaitValue(-1, "select exit_n from room_t where roomid=?", square);
			assertEquals(0, value("select count(*) from room_t where roomid=?", road));
		}
	}

	@Test
	void tilesReachTheOtherClients() throws Exception {
		// The three-byte tile is written into the working directory first. The test then expects
		// the other client to receive it and a copy to be stored under player_tiles.
		Files.write(Paths.get("player_bob.png"), new byte[] { 1, 2, 3 });
		try (Broker sender = new Broker("default:"); Broker other = new Broker("viewer:v")) {
			sender.next("auth");
			other.next("auth");
			sender.send("tile", CheeseDecoder.encode_object(new CheeseFile("player_bob.png")));
			CheeseFile f;
			do {
				f = (CheeseFile) CheeseDecoder.decode_object(other.next("tile").buffer);
			} while (!f.filename.endsWith("player_bob.png"));
			assertEquals(3, f.data.length);
			assertTrue(Files.exists(Paths.get("player_tiles", "player_bob.png")));
		}
	}
}
