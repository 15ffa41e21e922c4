/*
 * Text block whose string is edited in place by replacement, insertion and range removal. Each
 * change is reported through fireModification with the data that describes it. Formatting cannot
 * vary inside a block, so applyFormat accepts only a range covering the whole string.
 */
package tex.tree;

import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;

import rus.sketchpad.gui.text.editor.modifications.SetString;
import rus.sketchpad.gui.text.editor.modifications.TextInsertion;
import rus.sketchpad.gui.text.editor.modifications.TextRemoval;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FontFormat;

/**
 * Block holding a plain string; its format always applies to the whole block.
 */
public abstract class AbstractTextBlock extends AbstractBlock {

    protected String string;

    /**
     * Keys are held weakly, and an entry is purged once its key is collected; values are held
     * strongly until then.
     */
    protected Map formatCache = new ReferenceMap(ReferenceMap.WEAK, ReferenceMap.HARD, true);
    /** Views by render target: the weak-keyed cache above, under the name the blocks use. */
    protected final Map renderCache = formatCache;
    private final FontFormat format2;


    public AbstractTextBlock( String string ) {
        this.string = string;
        // Wraps the inherited format once; getFormat hands out this wrapper.
        this.format2 = FontFormat.wrap(this.format);
    }

    public String getString() {
        return this.string;
    }

    @Override
    public FontFormat getFormat() {
        return this.format2;
    }

    public void setString( String string ){
        String oldValue = this.string;
        this.string = string;

        // Reports both the old and the new string.
        fireModification( new SetString(this, oldValue, string) );
    }

    public void applyFormat( Format2 f, int startIndex, int endIndex ){
        // An empty string accepts any range; otherwise only 0 to length passes, so for "abc" only
        // (0, 3).
        if (0!=string.length() && !(0==startIndex && string.length() == endIndex))
            throw new IllegalArgumentException("TextCharBlock's format must be set for the whole block!");
        format.copyValuesFrom( f );
    }

    public int length() {
        return this.string.length();
    }


    public void insertText( int offset, String newText ){
        int l=this.string.length();
        // An offset equal to the length appends; anything larger is rejected.
        if (offset>l)
            throw new IllegalArgumentException("No such position: "+offset);

        // The empty, front and end cases avoid a StringBuilder; example: "abcd" with offset 2 and
        // "XY" gives "abXYcd".
        if (0==l){
            this.string = newText;

        } else if (0==offset){
            this.string = newText+this.string;

        } else if (offset==l){
            this.string = this.string+newText;

        } else {
            StringBuilder sb = new StringBuilder();
            sb.append( this.string, 0, offset);
            sb.append(newText);
            sb.append( this.string, offset, string.length());
            this.string = sb.toString();
        }

        fireModification( new TextInsertion(this, offset, newText) );
    }


    /**
     * Removes the characters from p1 up to but not including p2; example: "abcdef" with (1, 3)
     * leaves "adef" and reports "bc" removed at 1.
     */
    public void setRange( int p1, int p2){
        if (p1<0 || p2>string.length())
            throw new IllegalArgumentException("Invalid range to be removed!");

        // An empty range changes nothing and fires no event.
        if (p1==p2) return;
        String removedText = string.substring( p1, p2 );
        string = string.substring(  0, p1 )+string.substring( p2 );

        fireModification( new TextRemoval(this, p1, removedText) );
    }

}
