package logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log, written to language.log in the working folder. While javac parses a file,
 * what it prints to System.out and System.err is logged here instead of reaching the terminal.
 */
public class Logging {

	public static Logger logger = Logger.getLogger("language");

	/** The streams the program started with; every stop puts these back. */
	private static final PrintStream systemOut = System.out;
	private static final PrintStream systemErr = System.err;

	static {
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		try {
			FileHandler handler = new FileHandler("language.log");
			handler.setFormatter(new SimpleFormatter());
			handler.setLevel(Level.ALL);
			logger.addHandler(handler);
		} catch (IOException e) {
			systemErr.println("language.log cannot be written: " + e.getMessage());
		}
	}

	public static void startLoggingSystemOut(String sourceClass, String sourceMethod) {
		System.setOut(new PrintStream(new LineLogger(Level.INFO, sourceClass, sourceMethod), true));
	}

	public static void startLoggingSystemErr(String sourceClass, String sourceMethod) {
		System.setErr(new PrintStream(new LineLogger(Level.WARNING, sourceClass, sourceMethod), true));
	}

	public static void stopLoggingSystemOut() {
		System.setOut(systemOut);
	}

	public static void stopLoggingSystemErr() {
		System.setErr(systemErr);
	}

	/**
	 * Collects the bytes printed and logs each finished line for the given class and method.
	 */
	static class LineLogger extends ByteArrayOutputStream {
		private Level level;
		private String sourceClass;
		private String sourceMethod;

		LineLogger(Level level, String sourceClass, String sourceMethod) {
			this.level = level;
			this.sourceClass = sourceClass;
			this.sourceMethod = sourceMethod;
		}

		public synchronized void write(int b) {
			if (b == '\n')
				logLine();
			else
				super.write(b);
		}

		public synchronized void write(byte[] b, int off, int len) {
			for (int i = off; i < off + len; i++)
				write(b[i]);
		}

		private void logLine() {
			String line = toString();
			reset();
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			logger.logp(level, sourceClass, sourceMethod, line);
		}
	}
}
