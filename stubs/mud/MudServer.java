// Stand-in for a MUD game server (a game's server is not rebuilt). It serves the small world in
// world.txt on loopback and prints what the proxy parses: the room name in colour, the
// description in colour 37, an "Exits:" line (doors in brackets), a blank line and a prompt
// "*<terrain char>>". Start: java -cp target/classes mud.MudServer [world file] [port]
package mud;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MudServer {
	static final String ESC = "\033[";
	static final String DIRS = "nsewud";
	static final String[] DIR_NAMES = { "north", "south", "east", "west", "up", "down" };

	public static class Room {
		int id;
		char terrain;
		String name;
		List<String> desc = new ArrayList<String>();
		Map<Character,Integer> exits = new LinkedHashMap<Character,Integer>();
		Set<Character> doors = new HashSet<Character>();
	}

	public final Map<Integer,Room> rooms = new LinkedHashMap<Integer,Room>();

	public MudServer(String worldfile) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(worldfile));
		Room room = null;
		String line;
		while ((line = r.readLine()) != null) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			if (line.startsWith("room ")) {
				String[] p = line.split(" ");
				room = new Room();
				room.id = Integer.parseInt(p[1]);
				room.terrain = p[2].charAt(0);
				rooms.put(room.id, room);
			} else if (line.startsWith("exits:")) {
				for (String e : line.substring(6).trim().split("\\s+")) {
					String[] p = e.split("=");
					char dir = p[0].replaceAll("[\\[\\]]", "").charAt(0);
					room.exits.put(dir, Integer.parseInt(p[1]));
					if (p[0].startsWith("["))
						room.doors.add(dir);
				}
			} else if (room.name == null) {
				room.name = line;
			} else {
				room.desc.add(line);
			}
		}
		r.close();
	}

	/** One player's session: walks the world, one command a line. */
	void serve(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		PrintStream out = new PrintStream(s.getOutputStream(), true, "ISO-8859-1");
		Room here = rooms.values().iterator().next();
		Set<String> open = new HashSet<String>();
		int moves = 90;
		show(out, here);
		String cmd;
		while ((cmd = in.readLine()) != null) {
			cmd = cmd.trim().toLowerCase();
			int d = cmd.isEmpty() ? -1 : direction(cmd);
			if (d >= 0) {
				char dir = DIRS.charAt(d);
				Integer to = here.exits.get(dir);
				if (to == null)
					out.print("Alas, you cannot go that way...\r\n");
				else if (here.doors.contains(dir) && !open.contains(here.id + "" + dir))
					out.print("The door seems to be closed.\r\n");
				else {
					here = rooms.get(to);
					moves--;
					show(out, here);
					continue;
				}
			} else if (cmd.equals("look") || cmd.equals("l")) {
				show(out, here);
				continue;
			} else if (cmd.startsWith("open ") && direction(cmd.substring(5).trim()) >= 0) {
				char dir = DIRS.charAt(direction(cmd.substring(5).trim()));
				if (here.doors.contains(dir)) {
					open.add(here.id + "" + dir);
					Room there = rooms.get(here.exits.get(dir));
					open.add(there.id + "" + DIRS.charAt(DIRS.indexOf(dir) ^ 1));
					out.print("You open the door.\r\n");
				} else
					out.print("You see no door there.\r\n");
			} else if (cmd.equals("score")) {
				out.print("100/120 hits, 50/60 mana, and " + moves + "/90 moves.\r\n");
			} else if (cmd.equals("quit")) {
				out.print("Goodbye.\r\n");
				break;
			} else if (!cmd.isEmpty()) {
				out.print("Huh?!\r\n");
			}
			out.print("\r\n" + prompt(here));
		}
		s.close();
	}

	static int direction(String cmd) {
		for (int i = 0; i < DIR_NAMES.length; i++)
			if (DIR_NAMES[i].startsWith(cmd))
				return i;
		return -1;
	}

	static String prompt(Room r) {
		return "*" + r.terrain + ">";
	}

	public static void show(PrintStream out, Room r) {
		StringBuilder b = new StringBuilder();
		b.append(ESC + "32m" + r.name + ESC + "0m\r\n");
		for (String d : r.desc)
			b.append(ESC + "37m" + d + ESC + "0m\r\n");
		b.append("Exits:");
		String sep = " ";
		for (char dir : r.exits.keySet()) {
			String name = DIR_NAMES[DIRS.indexOf(dir)];
			b.append(sep + (r.doors.contains(dir) ? "[" + name + "]" : name));
			sep = ", ";
		}
		b.append(".\r\n\r\n" + prompt(r));
		out.print(b);
	}

	public static void main(String[] args) throws IOException {
		final MudServer mud = new MudServer(args.length > 0 ? args[0] : "stubs/mud/world.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4000;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("MUD stand-in listening on localhost:" + port);
		while (true) {
			final Socket s = server.accept();
			new Thread() {
				public void run() {
					try {
						mud.serve(s);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}
