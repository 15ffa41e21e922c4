package rus.sketchpad.gui.components;

import com.jgoodies.binding.value.ValueModel;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FontSelectionAdapter {
    private final static Log log = LogFactory.getLog(FontSelectionAdapter.class);

    private ValueModel valueModel;
    /** Contains all of the ChangeListeners */
       private List listeners = new ArrayList(3);

       /** Only one ChangeEvent is needed per font selection adapter instance since the
        * event's only (read-only) state is the source property.  The source of events
        * generated here is always "this".
        */
       protected transient ChangeEvent changeEvent = null;

    public FontSelectionAdapter(ValueModel valueModel) {
        this.valueModel = valueModel;
    }

    public Font getSelectedFont() {
        return (Font) valueModel.getValue();
    }

    public void setSelectedFont(Font font) {
        // Null and equal fonts are ignored, so listeners hear only real changes.
        if (font != null && !font.equals(valueModel.getValue())) {
            valueModel.setValue(font);
            fireStateChanged();
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * One ChangeEvent is created lazily and reused, and only when at least one listener exists.
     */
    protected void fireStateChanged() {
           // The size is read on every pass, so a listener added during notification is also
           // called.
           for (int i = 0; i < listeners.size(); i++) {
               if (changeEvent == null) {
                   changeEvent = new ChangeEvent(this);
               }
               ((ChangeListener) listeners.get(i)).stateChanged(changeEvent);
           }
    }
}
