/*
 * Enumeration constant base that pairs the resource-based display name from EnumType with an icon
 * that each subclass supplies.
 */
package rus.sketchpad.helpers;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class IconizedEnumType extends EnumType {
    private final static Log log = LogFactory.getLog( IconizedEnumType.class );

    protected IconizedEnumType( String name ) {
        super( name );
    }

    public abstract Icon getIcon();
}
