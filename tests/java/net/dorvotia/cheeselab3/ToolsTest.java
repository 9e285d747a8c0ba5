package net.dorvotia.cheeselab3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ToolsTest {

	/** Runs a tool's main and returns what it printed. */
	static String run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	void testByteConversionPrintsMinusOne() {
		assertEquals("Byte: -1", run(() -> TestByteConversion.main(new String[0])).trim());
	}
}
