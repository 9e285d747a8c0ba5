/*
 * Runs the project's command-line tools and checks what they print or what they write to the
 * database. setUp loads the legacy SQL into a local PostgreSQL database and runs ImportPostgres
 * once, so every test reads the same imported embedded database. A tool runs either in this JVM
 * through run, which captures System.out, or in a child JVM through java, which captures the
 * child's combined output. The child route is used where the embedded database must be left free
 * for another JVM.
 */
package net.dorvotia.cheeselab3;

import static net.dorvotia.cheeselab3.Harness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The command-line tools, each started from its main in a fresh run folder. */
class ToolsTest {

	/** A fresh cheesedb, and the legacy database loaded from tests/data/legacy.sql. */
	@BeforeAll
	static void setUp() throws Exception {
		// The work folder is prepared before the import so that ImportPostgres writes its database
		// into it.
		Harness.prepareWorkdir();
		String sql = new String(Files.readAllBytes(Harness.root().resolve("tests/data/legacy.sql")));
		try (Connection pg = DriverManager.getConnection("jdbc:postgresql://localhost/cheeselab", "postgres", "postgres");
		     Statement s = pg.createStatement()) {
			s.execute(sql);
		}
		// The import's printed output is discarded; the first test checks its effect on room_t
		// instead.
		run(() -> ImportPostgres.main(new String[0]));
	}

	/** Runs a tool's main and returns what it printed. */
	static String run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so everything the tool prints reaches buf before buf is read.
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			// Restoring System.out in finally keeps later tests printing normally even when main
			// throws.
			System.setOut(old);
		}
		return buf.toString();
	}

	/** Runs a tool in its own JVM, as the README does, and returns what it printed. */
	static String java(String... args) throws Exception {
		String root = Harness.root().toString();
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", root + "/target/classes" + File.pathSeparator + root + "/target/lib/*"));
		cmd.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, so error messages the tool prints appear in the returned
		// text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe while the
		// parent waits.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	void importPostgresRenumbersRoomsAndExits() throws Exception {
		// legacy ids 5, 7, 12 become 1, 2, 3
		assertEquals("The Town Square", value("select name from room_t where roomid=1"));
		assertEquals("The North Road", value("select name from room_t where roomid=2"));
		assertEquals("The Forest Edge", value("select name from room_t where roomid=3"));
		assertEquals("The cobbled square is busy with traders.", value("select edesc from room_t where roomid=1"));
		// Legacy room 7 is now room 2, so the north exit of room 1 reads 2.
		assertEquals(2, value("select exit_n from room_t where roomid=1"));
		assertEquals(1, value("select exit_s from room_t where roomid=2"));
		assertEquals(3, value("select exit_n from room_t where roomid=2"));
		// legacy 0 (unexplored) is -1 now, and legacy -1 (none) is 0
		assertEquals(-1, value("select exit_e from room_t where roomid=1"));
		assertEquals(0, value("select exit_w from room_t where roomid=1"));
		assertEquals("gate", value("select door_s from room_t where roomid=1"));
		// The check expects y to stay 9999 through the import.
		assertEquals(9999, value("select y from room_t where roomid=2"));
		assertEquals("sys", value("select userid from room_t where roomid=1"));
	}

	@Test
	void printAllRoomsPrintsEveryDescription() throws Exception {
		String out = run(() -> PrintAllRooms.main(new String[0]));
		assertTrue(out.contains("---------"));
		assertTrue(out.contains("A dusty road leads north out of town."));
		assertTrue(out.contains("Tall oaks rise to the north."));
	}

	@Test
	void printAllRoomsPostgresPrintsLegacyDescriptions() throws Exception {
		String out = run(() -> PrintAllRoomsPostgres.main(new String[0]));
		assertTrue(out.contains("---------\nThe cobbled square is busy with traders."), out);
		assertTrue(out.contains("Tall oaks rise to the north."));
	}

	@Test
	void testSearchFindsPathsAndReportsErrors() throws Exception {
		// an embedded database is open in one JVM at a time: let the tool's JVM have it
		try {
			// Derby reports a successful shutdown by throwing SQLException, so the empty catch is
			// the expected path.
			DriverManager.getConnection("jdbc:derby:cheesedb;shutdown=true");
		} catch (java.sql.SQLException closed) { }
		// Room 1 reaches room 3 by going north twice through room 2, so the path is "nn".
		assertTrue(java("net.dorvotia.cheeselab3.TestSearch", "bfs", "1", "3").contains("Path: nn"));
		String base = java("net.dorvotia.cheeselab3.TestSearch", "base", "1", "3");
		assertTrue(base.contains("Error finding path: Base class does not provide a path finder"), base);
		// Only two arguments are given, so the tool prints its usage text instead of searching.
		assertTrue(java("net.dorvotia.cheeselab3.TestSearch", "bfs", "1").startsWith("Usage:"));
		assertTrue(java("net.dorvotia.cheeselab3.TestSearch", "bfs", "99", "1").contains("Error finding path: From room is not valid"));
		// the proxy keeps one finder with max_iterations for all its searches
		PathFinderBFS finder = new PathFinderBFS();
		finder.set_db(Harness.db());
		finder.set_option("max_iterations", "3");
		// A cap of three iterations is still enough for this two-step path.
		assertEquals("nn", finder.find_path(1, 3));
		// The second identical call checks that the same finder gives the same answer on a repeat
		// search.
		assertEquals("nn", finder.find_path(1, 3));
	}

	@Test
	void speedTestRunsToItsEndAndTheRoomsReadBack() throws Exception {
		String out = run(() -> SpeedTest.main(new String[0]));
		assertTrue(out.contains("Doing 10000 random reads by coordinates"), out);
		Properties props = CheeseMap.props;
		// CheeseMap.props is static, so this setting stays in place for any later use in this JVM.
		props.setProperty("mapdata_memcache", "false");
		CheeseMapData map = new CheeseMapData();
		map.initcache();
		assertEquals("CheeseMap speedtest room No. 20000", map.get_room(20000, 0, false).name);
		// The speed test's room 20000 is found both by name and by the coordinates 20000, 20000,
		// 20000.
		assertEquals(20000, map.get_room(20000, 20000, 20000).roomid);
	}

	@Test
	void testByteConversionPrintsMinusOne() {
		// trim drops the line ending that the tool prints after the text.
		assertEquals("Byte: -1", run(() -> TestByteConversion.main(new String[0])).trim());
	}
}
