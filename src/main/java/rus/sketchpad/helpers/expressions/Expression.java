/*
 * Declares an expression class that holds only a static logger.
 */
package rus.sketchpad.helpers.expressions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Expression {
    private static final Log log = LogFactory.getLog(Expression.class);
}
