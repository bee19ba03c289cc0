/*
 * Checks that Logging.logger takes output that would otherwise reach the console. This covers
 * javac diagnostics from parsing a broken Java document, and System.out and System.err text while
 * redirection is on. For each test, a handler collects every published record into a list.
 */
package logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import language.java.JavaDocument;

class LoggingTest {
	/**
	 * A copy-on-write list, so records published on other threads can be added and read without
	 * locking.
	 */
	private final List<LogRecord> records = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			records.add(record);
		}

		public void flush() {}

		public void close() {}
	};

	@BeforeEach
	void listen() {
		// Added before and removed after each test, so records do not pile up on the shared logger
		// across tests.
		Logging.logger.addHandler(handler);
	}

	@AfterEach
	void stopListening() {
		Logging.logger.removeHandler(handler);
	}

	@Test
	void javacMessagesOfAParseAreLoggedNotPrinted() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures anything the parse would print, and puts stderr back in the finally block even
		// if the parse throws.
		System.setErr(new PrintStream(printed, true));
		try {
			JavaDocument doc = new JavaDocument("/nowhere/Broken.java");
			doc.insertString(0, "class Broken { void f() { int x = ; } }", null);
			// getFunctionsTree parses the text, and a syntax error must still yield a tree.
			assertNotNull(doc.getFunctionsTree());
		} finally {
			System.setErr(err);
		}
		// Nothing may reach stderr, because the diagnostic must go only to the log.
		assertEquals("", printed.toString());
		// The record must be a WARNING attributed to JavaDocument.getFunctionsTree; all records
		// are shown in the message if it is missing.
		assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().contains("illegal start of expression")
				&& "language.java.JavaDocument".equals(r.getSourceClassName()) && "getFunctionsTree".equals(r.getSourceMethodName())), records.toString());
	}

	@Test
	void aStopPutsBackTheStartingStreamsAfterUnmatchedStarts() {
		PrintStream out = System.out;
		PrintStream err = System.err;
		// Two starts with no stop in between; a single stop each must still restore the streams
		// that were in place before the first start.
		Logging.startLoggingSystemOut("A", "a");
		Logging.startLoggingSystemErr("A", "a");
		Logging.startLoggingSystemOut("B", "b");
		Logging.startLoggingSystemErr("B", "b");
		System.out.println("to the log");
		// A print without a newline is held and joined with the next println into one record.
		System.err.print("first half, ");
		System.err.println("second half");
		Logging.stopLoggingSystemOut();
		Logging.stopLoggingSystemErr();
		assertSame(out, System.out);
		assertSame(err, System.err);
		// Only two records are expected: one line from out and one joined line from err.
		assertEquals(2, records.size());
		assertEquals(Level.INFO, records.get(0).getLevel());
		assertEquals("to the log", records.get(0).getMessage());
		assertEquals("first half, second half", records.get(1).getMessage());
		// Records carry the class name given to the latest start, B.
		assertEquals("B", records.get(1).getSourceClassName());
	}
}
