/*
 * Gives out a Logger for a class. Implementations may return one logger for every class.
 */
package app.logging;

public interface LoggerFactory {    
    
    public Logger getLogger(Class clazz);
    
}
