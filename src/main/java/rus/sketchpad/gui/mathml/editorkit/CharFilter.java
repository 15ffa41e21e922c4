/*
 * A one-method predicate on single characters, with a shared instance that rejects every
 * character.
 */
package rus.sketchpad.gui.mathml.editorkit;

public interface CharFilter
{
    boolean accepts(char chr);

    public final static CharFilter ACCEPT_NONE = new CharFilter()
    {
        public boolean accepts(char chr)
        {
            return false;
        }
    };
}

// End of file
