/*
 * Prints messages tagged with the calling code's stack frame, either filtered by a global log
 * level or followed by ending the program.
 */
package net.dorvotia.cheeselab3;

/**
 * Collection of main program wedges and junk
 *
 **/
public class CheeseLab {
	static int log_level = 0;
	final static String version = "3.0beta17";	
	public static void dmesg(int level, String message) {
		// With the default log_level 0, only messages at level 0 or below print.
		if (level<=CheeseLab.log_level) {
			Throwable tmpt = new Throwable();
			StackTraceElement[] sTrace = tmpt.getStackTrace();
			// Index 0 is dmesg itself, so index 1 is its caller.
			System.out.println(sTrace[1]+": "+message);
		}
	}
	public static void die(Object caller, int exitCode, String message) {
		Throwable tmpt = new Throwable();
		StackTraceElement[] sTrace = tmpt.getStackTrace();
		System.out.println(sTrace[1]+": "+message);
		// Exits the JVM with exitCode after printing.
		System.exit(exitCode);
	}
	}
