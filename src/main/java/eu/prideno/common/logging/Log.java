/*
 * Static logger that writes timestamped lines tagged DEBUG, INFO, WARNING or ERROR to standard
 * output. When a throwable is given, its stack trace follows the line.
 */
package eu.prideno.common.logging;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Log {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Synchronized on the class, so a line and its stack trace are not interleaved with another
	 * thread's output through this logger.
	 */
	private static synchronized void write(String level, String message, Throwable ex) {
		System.out.println(LocalDateTime.now().format(TIME) + " " + level + " " + message);
		if (ex != null) ex.printStackTrace(System.out);
	}

	public static void debug(String message) { write("DEBUG", message, null); }

	public static void info(String message) { write("INFO", message, null); }

	public static void warning(String message) { write("WARNING", message, null); }

	/**
	 * The throwable's toString, its class name and message, becomes the line text.
	 */
	public static void warning(Throwable ex) { write("WARNING", String.valueOf(ex), ex); }

	public static void warning(String message, Throwable ex) { write("WARNING", message, ex); }

	public static void error(String message) { write("ERROR", message, null); }

	public static void error(Throwable ex) { write("ERROR", String.valueOf(ex), ex); }

	public static void error(String message, Throwable ex) { write("ERROR", message, ex); }
}
