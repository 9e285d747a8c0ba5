package net.dorvotia.cheeselab3;

import static net.dorvotia.cheeselab3.Harness.awaitValue;
import static net.dorvotia.cheeselab3.Harness.update;
import static net.dorvotia.cheeselab3.Harness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The proxy as a player uses it: CheeseProxy.main, the MUD stand-in and a telnet-like socket. */
class ProxyTest {

	@BeforeAll
	static void start() throws Exception {
		Harness.prepareWorkdir();
		Harness.startMudAndProxy();
	}

	@BeforeEach
	void reset() throws Exception {
		// a closed session saves its player last; let it finish first
		awaitValue(0, "select count(*) from user_t where online=1");
		// Every test starts with no rooms, so each @save init saves the first room.
		update("delete from room_t");
		update("delete from user_t where userid <> 'default'");
		// The empty password matches the last test's login("default", "", ...).
		update("update user_t set password='', permissions='A', x=10000, y=10000, z=10000");
		CheeseProxy.props.setProperty("port", Harness.props("cheeseproxy.cfg").getProperty("port"));
	}

	/** Connects as the single user, who goes straight in, and waits for the MUD's first prompt. */
	static Harness.Client login() throws Exception {
		// With one user, no Username: question is asked; the MUD's first prompt shows the session
		// is live.
		Harness.Client c = new Harness.Client(Harness.playerPort());
		c.expect("*#>");
		return c;
	}

	/** Connects and answers the proxy's Username: and Password: questions. */
	static Harness.Client login(String user, String password, String expected) throws Exception {
		Harness.Client c = new Harness.Client(Harness.playerPort());
		c.expect("Username:");
		c.send(user).expect("Password:");
		c.send(password).expect(expected);
		return c;
	}

	/** Id of the room with that name, once the proxy has saved it. */
	static int roomid(String name) throws Exception {
		// Waits for exactly one row with that name. Two rows with the same name keep the count at
		// 2, and the wait fails.
		awaitValue(1, "select count(*) from room_t where name=?", name);
		return (Integer) value("select roomid from room_t where name=?", name);
	}

	/** Walks north or south and waits until the proxy has placed the player at that y. */
	static void walk(Harness.Client c, String dir, String prompt, int y) throws Exception {
		// Waits for the new room's prompt and then for the proxy's stored y; north from the square
		// is y 9999.
		c.send(dir).expect(prompt);
		awaitValue(y, "select y from user_t where userid='default'");
	}

	/** Maps the Town Square and the North Road, and leaves the player on the road. */
	static void mapSquareAndRoad(Harness.Client c) throws Exception {
		// @save init saves the square. After walking north, @save saves the road and links it.
		c.send("@save init").expect("Saving a new room");
		walk(c, "north", "*+>", 9999);
		c.send("@save").expect("Linking room #");
	}

	@Test
	void singleUserGoesStraightInAndOthersMustLogIn() throws Exception {
		try (Harness.Client c = new Harness.Client(Harness.playerPort())) {
			String out = c.expect("*#>");
			assertTrue(out.contains("Welcome to the CheeseLab mapping proxy."));
			assertTrue(out.contains("Connecting to: localhost:"));
			assertTrue(out.contains("The Town Square"));
		}
		// a session closed at once ends with its finder thread, which runs no second session
		for (int i = 0; i < 5; i++)
			try (Harness.Client quick = new Harness.Client(Harness.playerPort())) {
				quick.expect("Connecting to:");
			}
		// With a second user in user_t, each later connection is asked for Username: and
		// Password:.
		update("insert into user_t (userid, password) values ('bob', 'pw')");
		try (Harness.Client c = login("bob", "wrong", "Login failed")) { }
		try (Harness.Client c = login("bob", "pw", "*#>")) { }
		// Starts at 1 so the loop runs. It polls for up to 10 seconds until no live thread's stack
		// mentions run_finder.
		long finders = 1;
		for (int i = 0; i < 100 && finders > 0; i++) {
			Thread.sleep(100);
			finders = Thread.getAllStackTraces().values().stream()
				.filter(t -> java.util.Arrays.toString(t).contains("run_finder")).count();
		}
		assertEquals(0, finders);
	}

	@Test
	void movesAreTrackedFailedMovesPoppedAndScoreSaved() throws Exception {
		try (Harness.Client c = login()) {
			c.send("@save init").expect("Saving a new room");
			// The failed west move must leave the player's x at 10000 after the walk north.
			c.send("west").expect("Alas, you cannot go that way");
			walk(c, "north", "*+>", 9999);
			assertEquals(10000, value("select x from user_t where userid='default'"));
			c.send("score").expect("moves.");
			// Values parsed from the score output: hit_max 120, mana_curr 50, move_curr 89.
			awaitValue(120, "select hit_max from user_t where userid='default'");
			assertEquals(50, value("select mana_curr from user_t where userid='default'"));
			assertEquals(89, value("select move_curr from user_t where userid='default'"));
		}
	}

	@Test
	void playerIsLocatedByNameInAMappedArea() throws Exception {
		try (Harness.Client c = login()) {
			mapSquareAndRoad(c);
		}
		int road = roomid("The North Road");
		// Setting roomid to 0 makes the location unknown. Walking north in the mapped area must
		// then identify the road by its name.
		update("update user_t set roomid=0");
		try (Harness.Client c = login()) {
			c.send("@info").expect("You are in an unknown location");
			c.send("north").expect("*+>");
			awaitValue(road, "select roomid from user_t where userid='default'");
			c.send("@info").expect("Roomid: " + road);
		}
	}

	@Test
	void forcedMovesFleeingAndFollowingAreTracked() throws Exception {
		try (Harness.Client c = login()) {
			mapSquareAndRoad(c);
		}
		int square = roomid("The Town Square");
		int road = roomid("The North Road");
		// A free-port ServerSocket takes the MUD's place: the proxy connects to it, and the test
		// writes the game's output itself.
		try (ServerSocket fake = new ServerSocket(0)) {
			CheeseProxy.props.setProperty("port", String.valueOf(fake.getLocalPort()));
			try (Harness.Client c = new Harness.Client(Harness.playerPort());
			     Socket game = fake.accept()) {
				PrintStream out = new PrintStream(game.getOutputStream(), true, "ISO-8859-1");
				mud.MudServer world = new mud.MudServer("stubs/mud/world.txt");
				String[][] moves = {
					{ "You are pushed north by the crowd." },
					{ "You flee north." },
					{ "You now follow Bob.", "Bob leaves north." },
				};
				for (String[] lines : moves) {
					mud.MudServer.show(out, world.rooms.get(1));
					c.expect("*#>");
					c.send("@position " + square).expect("Changed current position");
					awaitValue(square, "select roomid from user_t where userid='default'");
					for (String l : lines)
						out.print(l + "\r\n");
					mud.MudServer.show(out, world.rooms.get(2));
					awaitValue(road, "select roomid from user_t where userid='default'");
				}
				// what follows a prompt in the same read is parsed too
				out.print("*+>90/130 hits, 50/60 mana, and 80/90 moves.\r\n");
				awaitValue(130, "select hit_max from user_t where userid='default'");
			}
		}
	}

	@Test
	void saveLinksExitsBothWaysAndAutosaveMapsNewRooms() throws Exception {
		try (Harness.Client c = login()) {
			mapSquareAndRoad(c);
			int square = roomid("The Town Square");
			int road = roomid("The North Road");
			awaitValue(road, "select exit_n from room_t where roomid=?", square);
			awaitValue(square, "select exit_s from room_t where roomid=?", road);
			assertEquals(9999, value("select y from room_t where roomid=?", road));
			// A second @save in an already known room saves nothing new.
			c.send("@save").expect("Player is in a known location");
			c.send("@autosave").expect("Autosave strict");
			// With autosave on, walking north saves the Forest Edge and links the road's north
			// exit to it.
			c.send("north").expect("*f>");
			awaitValue(1, "select count(*) from room_t where name='The Forest Edge'");
			int forest = roomid("The Forest Edge");
			awaitValue(forest, "select exit_n from room_t where roomid=?", road);
			c.send("@autosave off").expect("Autosave off");
		}
	}

	@Test
	void saveMergeLinksAKnownRoomAndForceSavesADuplicate() throws Exception {
		try (Harness.Client c = login()) {
			mapSquareAndRoad(c);
			int square = roomid("The Town Square");
			int road = roomid("The North Road");
			// Clearing both links lets @save merge prove it relinks the known square and road both
			// ways.
			update("update room_t set exit_n=-1 where roomid=?", square);
			update("update room_t set exit_s=-1 where roomid=?", road);
			walk(c, "south", "*#>", 10000);
			c.send("@save merge").expect("Linking room #");
			awaitValue(road, "select exit_n from room_t where roomid=?", square);
			awaitValue(square, "select exit_s from room_t where roomid=?", road);
			// force saves a second Town Square row; the new copy is expected at z 9999.
			c.send("@save force").expect("Saving a new room");
			awaitValue(2, "select count(*) from room_t where name='The Town Square'");
			assertEquals(9999, value("select z from room_t where name='The Town Square' and roomid<>?", square));
		}
	}

	@Test
	void optionsDebugServerlogAndReset() throws Exception {
		try (Harness.Client c = login()) {
			// Setting options "he" stores two characters; "-h" removes h and leaves "e".
			c.send("@option he");
			awaitValue(2, "select length(preferences) from user_t where userid='default'");
			c.send("@option -h");
			awaitValue("e", "select preferences from user_t where userid='default'");
			c.send("@debug 3");
			// After @debug 3, output from the next command carries a " DEBUG 3 " marker.
			c.send("north").expect(" DEBUG 3 ");
			c.send("@debug 0");
			c.send("@serverlog x").expect("Unable to parse log level");
			c.send("@serverlog 0").expect("Log level changed");
			// @stack must still be a known command after @reset.
			c.send("@reset");
			String out = c.send("@stack").expect("Movestack:");
			assertTrue(!out.contains("Unknown command"), out);
		}
	}

	@Test
	void roomEditsChangeTheDatabase() throws Exception {
		try (Harness.Client c = login()) {
			c.send("@save init").expect("Saving a new room");
			int square = roomid("The Town Square");
			c.send("@notes Fountain here");
			awaitValue("Fountain here", "select notes from room_t where roomid=?", square);
			c.send("@door s gate");
			awaitValue("gate", "select door_s from room_t where roomid=?", square);
			c.send("@overlay shop");
			awaitValue(1, "select count(*) from room_t where roomid=? and overlays like '%shop'", square);
			walk(c, "north", "*+>", 9999);
			c.send("@save").expect("Linking room #");
			int road = roomid("The North Road");
			walk(c, "south", "*#>", 10000);
			update("update room_t set name='Old Name' where roomid=?", road);
			walk(c, "north", "*+>", 9999);
			// @update restores the road's name from the room the player stands in.
			c.send("@update").expect("Updated room #" + road);
			awaitValue("The North Road", "select name from room_t where roomid=?", road);
			c.send("@position " + road).expect("Changed current position to room #" + road);
			c.send("@position 99999").expect("Room not found in database");
			// Deleting the road must also clear the square's north exit to -1.
			c.send("@delete");
			awaitValue(-1, "select exit_n from room_t where roomid=?", square);
			assertEquals(0, value("select count(*) from room_t where roomid=?", road));
		}
	}

	@Test
	void informationCommands() throws Exception {
		try (Harness.Client c = login()) {
			mapSquareAndRoad(c);
			int road = roomid("The North Road");
			String info = c.send("@info").expect("Exit D:");
			assertTrue(info.contains("Roomid: " + road) && info.contains("Name: The North Road"));
			c.send("@info 99999").expect("Room not found in database");
			String map = c.send("@map 5 5").expect("Generating map: 5x5");
			// The map body arrives after its header line, so 500 ms of further output is read.
			map = c.drain(500);
			assertTrue(map.contains("O"), map);
			assertTrue(map.contains("#"), map);
			c.send("@players").expect("default 0/0 hits");
			c.send("@stack").expect("Current RoomID: " + road);
			c.send("@stats").expect("Player find times:");
			c.send("@help").expect("@goto <roomid>");
		}
	}

	@Test
	void gotoPrintsASpeedwalk() throws Exception {
		try (Harness.Client c = login()) {
			mapSquareAndRoad(c);
			// From the road, the speedwalk to the square is one step south.
			c.send("@goto " + roomid("The Town Square")).expect("Speedwalk: s");
			c.send("@goto 99999").expect("Error finding path: To room is not valid");
		}
	}

	@Test
	void usersAndPasswordsNeedThePermission() throws Exception {
		try (Harness.Client c = login()) {
			// default has the permissions to create users, set their permissions and passwords,
			// and list them.
			c.send("@user create bob").expect("Created: bob");
			c.send("@user perm bob s").expect("Changed permissions for bob");
			c.send("@user password bob secret").expect("Changed password for bob");
			c.send("@user list").expect("(s) bob");
			c.send("@frobnicate").expect("Unknown command or invalid permissions for: @frobnicate");
		}
		try (Harness.Client c = login("bob", "secret", "*#>")) {
			// bob's permission "s" does not cover @user, yet he may change his own password.
			c.send("@user list").expect("Unknown command or invalid permissions");
			c.send("@password newpw").expect("Changed password for bob");
			assertEquals("newpw", value("select password from user_t where userid='bob'"));
		}
		try (Harness.Client c = login("default", "", "*#>")) {
			c.send("@user delete bob").expect("Deleted: bob");
			assertEquals(0, value("select count(*) from user_t where userid='bob'"));
		}
	}
}
