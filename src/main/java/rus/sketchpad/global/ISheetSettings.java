/*
 * Declares storable per-sheet display settings: background and selection colours, a background
 * image and a trace image each with its own anchor vector, flags for showing hidden objects,
 * sizing by content or by window, and rollover of component content, plus change listeners.
 */
package rus.sketchpad.global;

import java.awt.Color;
import java.awt.Image;

import javax.swing.event.ChangeListener;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.Storable;

public interface ISheetSettings extends Storable {

    Color getBackgroundColor();

    void setBackgroundColor(Color backgroundColor);

    Color getSelectionColor();

    void setSelectionColor(Color selectionColor);

    Image getBackgroundImage();

    void setBackgroundImage(Image backgroundImage);

    Vector2D getBackgroundImageAnchor();

    void setBackgroundImageAnchor(Vector2D backgroundImageAnchor);

    Image getTraceImage();

    void setTraceImage(Image traceImage);

    Vector2D getTraceImageAnchor();

    void setTraceImageAnchor(Vector2D traceImageAnchor);

    boolean isShowHidden();

    void setShowHidden(boolean showHidden);

    /**
     * Sizing by content and sizing by window are two separate flags with their own setters.
     */
    void setSizeByContent(boolean sizeByContent);

    boolean isSizeByContent();

    void setSizeByWindow(boolean sizeByWindow);

    boolean isSizeByWindow();

    boolean isRolloverComponentContent();

    void setRolloverComponentContent(boolean rolloverComponentContent);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

}
