/*
 * Abstract text component that holds a RichText, shown through a SwitchingTextView. The text
 * defaults to simple-mode text from the "text" resource. The loading constructor replaces it with
 * the stored text. setText rejects null, ignores equal text and otherwise requests a REPARSE. On a
 * uid change, the text is rebuilt through withStyle with the old and new uids.
 */
package rus.sketchpad.model.impl.decorative.components;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;

import app.colors.SwitchingTextView;
import richtext.RichText;
import rus.sketchpad.global.ResourceHelper;

public abstract class TextGlue extends TextComponent {

    protected RichText text = RichText.create(TextMode.SIMPLE, ResourceHelper.getString("text"));

    public TextGlue(TextComponent2 glue, String icon, String iconTitle, String uinqueID, Vector2D vec, ComponentStyle style, CanvasView view) {
        super(glue, icon, iconTitle,uinqueID, vec, style, view, new SwitchingTextView());
    }

    /**
     * The field initializer's default runs first and is then overwritten by the stored "text"
     * child.
     */
    public TextGlue(TextComponent2 delegate, String iconName, String toolTip, StorageReadNode store) throws StorageException {
        super(delegate, iconName, toolTip, store, new SwitchingTextView());
        this.text = RichText.load(store.getChild("text"));
    }

    @Override
    protected RichText buildText() {
        return text;
    }

    public void setText(RichText text) {
        if(null == text)
            throw new NullPointerException("Text can't be null!");
        if (!text.equals(this.text)) {
            this.text = text;
            invalidate(UpdateType.REPARSE);
        }
    }

    @Override
    protected void onObjectUidChanged(String oldUid, String newUid) {
        setText(getText().withStyle(oldUid, newUid));
    }

    @Override
    public void save(StorageWriteNode store) throws StorageException {
        super.save(store);
        store.createChild("text").put(text);
    }
}
