package monitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each monitoring record on one line: time stamp with milliseconds, then the message; a
 * thrown exception follows with its stack trace.
 */
public class MonitorLogFormatter extends Formatter
{
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Synchronized because the shared SimpleDateFormat is not thread-safe, and one formatter may
	 * serve several threads.
	 */
	@Override
	public synchronized String format(final LogRecord record)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(timeFormat.format(new Date(record.getMillis())));
		sb.append(' ');
		sb.append(formatMessage(record));
		sb.append(LINE_SEPARATOR);
		if (record.getThrown() != null)
		{
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			record.getThrown().printStackTrace(pw);
			// Closing flushes the PrintWriter, so the whole trace reaches the StringWriter before
			// it is appended.
			pw.close();
			sb.append(sw);
		}
		return sb.toString();
	}
}
