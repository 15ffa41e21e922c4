/*
 * Declares a logging contract that pairs level checks with output methods, so callers can test
 * isXEnabled before building a costly message. Besides the standard levels, it covers tracing of
 * method entry, method exit, parameters and return values.
 */
package app.logging;

public interface Logger {

	public boolean isWarnEnabled();

	public boolean isTraceEnabled();

	public boolean isFatalEnabled();

	public boolean isInfoEnabled();

	public boolean isErrorEnabled();

	public boolean isDebugEnabled();

	public void debug(Object message);

	public void info(Object message);

	public void info(Object message, Throwable throwable);

	public void warn(Object message);

	boolean isEnterEnabled();

	void enter(Object message);

	boolean isExitEnabled();

	void exit(Object message);

	boolean isParamEnabled();

	void logParam(String paramName, Object value);

	boolean isReturnedEnabled();

	void logReturn(Object value);

}
