/*
 * Static logging and exit helpers. dmesg prints only when its level is at most log_level, which is
 * 0 here, so only level 0 shows by default.
 */
package net.dorvotia.cheeselab3;

public class CheeseLab {
	final static String version = "3.0.0";
	static int log_level = 0;

	public static void dmesg(int level, String str) {
		if (level <= log_level)
		{
			// Element 1 is the method that called dmesg or die, so each printed line is prefixed
			// with that caller's location.
			StackTraceElement[] stack = new Throwable().getStackTrace();
			System.out.println(stack[1] + ": " +str);
		}
	}

	public static void stacktrace() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		dmesg(1, "Begin stacktrace");
		for (int i=0; i < stack.length; i++) {
			System.out.println(stack[i]);
		}
		dmesg(1, "End stacktrace");
	}

	public static void die(Object source, int exitcode, String message) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		System.out.println(stack[1] + ": " + message);
		System.exit(exitcode);
	}


	public static String version() {
		return version + " (r" + BuildInfo.repoid + ")";
	}

}
