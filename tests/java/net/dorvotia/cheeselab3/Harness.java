package net.dorvotia.cheeselab3;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test set-up: each test class runs in its own JVM in target/work, a scratch copy of the files the
 * programs read from the folder they start in, with a database made from the shipped schema.
 */
class Harness {
	static final String[] RUN_FILES = { "cheeseproxy.cfg", "cheesemap.cfg", "move_pop.txt",
		"move_force.txt", "greeting.txt", "proxyhelp.txt", "cheesedb.sql", "player_tiles", "ui", "tiles",
		"stubs/mud/world.txt" };

	static Path root() {
		return Paths.get(System.getProperty("project.root", "."));
	}

	/** Empties the working folder, copies the run files into it and creates cheesedb. */
	static void prepareWorkdir() throws Exception {
		Path work = Paths.get("").toAbsolutePath();
		if (!work.endsWith(Paths.get("target", "work")))
			fail("tests must run in target/work, not " + work);
		try (Stream<Path> old = Files.list(work)) {
			for (Path p : (Iterable<Path>) old::iterator)
				delete(p);
		}
		for (String name : RUN_FILES)
			copy(root().resolve(name), work.resolve(name));
		org.apache.derby.tools.ij.main(new String[] { "cheesedb.sql" });
		// ij's exit shuts the engine down; a new driver instance boots it again
		new org.apache.derby.jdbc.EmbeddedDriver();
	}

	static void delete(Path p) throws IOException {
		try (Stream<Path> all = Files.walk(p)) {
			for (Path q : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(q);
		}
	}

	static void copy(Path from, Path to) throws IOException {
		if (!Files.exists(from))
			return;
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else {
					Files.createDirectories(t.getParent());
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Starts the MUD stand-in and the proxy as a user does, and waits for the player port. */
	static void startMudAndProxy() throws Exception {
		final String port = props("cheeseproxy.cfg").getProperty("port");
		Thread server = new Thread() {
			public void run() {
				try {
					mud.MudServer.main(new String[] { "stubs/mud/world.txt", port });
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		CheeseProxy.main(new String[0]);
		waitForPort(playerPort());
	}

	static java.util.Properties props(String file) throws IOException {
		java.util.Properties p = new java.util.Properties();
		try (InputStream in = Files.newInputStream(Paths.get(file))) {
			p.load(in);
		}
		return p;
	}

	static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("nothing listens on port " + port);
	}

	static Connection db() throws SQLException {
		return DriverManager.getConnection("jdbc:derby:cheesedb");
	}

	/** First column of the first row of a query, or null. */
	static Object value(String sql, Object... args) throws SQLException {
		try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				s.setObject(i + 1, args[i]);
			ResultSet rs = s.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	static int update(String sql, Object... args) throws SQLException {
		try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				s.setObject(i + 1, args[i]);
			return s.executeUpdate();
		}
	}

	/** Waits up to ten seconds until a query gives the expected value. */
	static void awaitValue(Object expected, String sql, Object... args) throws Exception {
		Object got = null;
		for (int i = 0; i < 100; i++) {
			got = value(sql, args);
			if (String.valueOf(expected).equals(String.valueOf(got)))
				return;
			Thread.sleep(100);
		}
		fail(sql + ": expected " + expected + " but was " + got);
	}

	/** A telnet-like client: sends lines and reads until the expected text shows. */
	static class Client implements AutoCloseable {
		final Socket sock;
		final InputStream in;
		final OutputStream out;
		final StringBuilder seen = new StringBuilder();

		Client(int port) throws IOException {
			sock = new Socket("localhost", port);
			sock.setSoTimeout(100);
			in = sock.getInputStream();
			out = sock.getOutputStream();
		}

		Client send(String line) throws IOException {
			seen.setLength(0);
			out.write((line + "\r\n").getBytes("ISO-8859-1"));
			out.flush();
			return this;
		}

		/** Everything read since the last send, once it holds text; fails after ten seconds. */
		String expect(String text) throws IOException {
			long end = System.currentTimeMillis() + 10000;
			while (seen.indexOf(text) < 0) {
				if (System.currentTimeMillis() > end)
					fail("expected '" + text + "' in: " + seen);
				if (!read())
					break;
			}
			if (seen.indexOf(text) < 0)
				fail("connection closed before '" + text + "' in: " + seen);
			return seen.toString();
		}

		/** Reads for a while and returns all that came. */
		String drain(int millis) throws IOException {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end && read()) { }
			return seen.toString();
		}

		private boolean read() throws IOException {
			byte[] b = new byte[8192];
			try {
				int n = in.read(b);
				if (n < 0)
					return false;
				seen.append(new String(b, 0, n, "ISO-8859-1"));
			} catch (java.net.SocketTimeoutException e) { }
			return true;
		}

		public void close() throws IOException {
			sock.close();
		}
	}

	static int playerPort() {
		return Integer.parseInt(CheeseProxy.props.getProperty("player_port"));
	}
}
