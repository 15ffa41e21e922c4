package app.logging;

public class SimpleLoggerFactory implements LoggerFactory {

    // one shared logger is returned for every class
    private SimpleLogger logger = new SimpleLogger();

    /**
     * The class argument is ignored.
     */
    public Logger getLogger(Class clazz) {
        return logger;
    }

}
