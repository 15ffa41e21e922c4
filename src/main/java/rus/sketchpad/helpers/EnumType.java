/*
 * Base for named enumeration constants built on Enum, whose display text is taken from a resource
 * key and cached. The static methods forward to Enum's lookups, and one overload resolves the enum
 * class from its name.
 */
package rus.sketchpad.helpers;

import java.util.List;
import java.util.Map;

public abstract class EnumType extends Enum {

    private String cachedName;
    private final String resourceKey;

    protected EnumType( String name ) {
        super( name );
        // The prefix is the lower-cased name of EnumType itself, not of the subclass, so every
        // subclass's keys share the form rus.sketchpad.helpers.enumtype.<name>.
        final String packName = EnumType.class.getName().toLowerCase();
        this.resourceKey = packName + "." + name;
    }

    public static List getEnumList( Class enumClass ) {
        return Enum.getEnumList( enumClass );
    }

    public static Map getEnumMap( Class enumClass ) {
        return Enum.getEnumMap( enumClass );
    }

    public static Enum getEnum( Class enumClass, String enumName ) {
        return Enum.getEnum( enumClass, enumName );
    }

    public static Enum getEnum( final String className, final String enumName ) {
        try {
            // Any failure to load the class or find the constant is wrapped in a RuntimeException
            // that names both.
            final Class enumClass = Class.forName( className );
            return getEnum( enumClass, enumName );
        } catch( Throwable e ) {
            throw new RuntimeException( "Error in initialize enum class '" + className + "' name '" + enumName + "'", e );
        }
    }

    public String toString() {
        // The resource is looked up on the first call and reused afterwards; a null result is not
        // cached, so the lookup is repeated.
        if( null == cachedName ) {
            cachedName = rus.sketchpad.global.ResourceHelper.getString( resourceKey );
        }
        return cachedName;
    }
}
