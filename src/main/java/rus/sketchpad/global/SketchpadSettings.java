/*
 * Holds workbook-level settings: a width and height, status-bar visibility, a SCORM injection
 * flag, an export preset and a commands layout element. Each change is reported to property change
 * listeners. Setters fire only when the value differs, except the commands element, which fires on
 * every set unless old and new are both null. The object listens to its current export preset and
 * re-fires "exportPreset" when that preset reports a change. load goes through the setters so
 * listeners see loaded values, while save writes everything except the commands element.
 */
package rus.sketchpad.global;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;

import rus.sketchpad.gui.dialogs.Preset;
import rus.sketchpad.helpers.PropertyChangeListenerList;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public final class SketchpadSettings implements ChangeListener {

    /**
     * Defaults of 720 by 540; load passes the current values to getInt as fallbacks.
     */
    private int width = 720;
    private int height = 540;
    private boolean showStatusBar = true;
    private boolean injectSCORM = false;
    private Preset exportPreset = null;
    /**
     * save never writes this field; load takes it as a separate argument from the caller.
     */
    private Element commandsElement;

    private final PropertyChangeListenerList listeners = //
        new PropertyChangeListenerList();

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        // Comparing first means setting the same width again sends no event; the same pattern
        // holds for height and both flags.
        if (this.width != width) {
            int oldWidth = this.width;
            this.width = width;
            firePropertyChange("width", oldWidth, width);
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        if (this.height != height) {
            int oldHeight = this.height;
            this.height = height;
            firePropertyChange("height", oldHeight, height);
        }
    }

    public boolean isShowStatusBar() {
        return showStatusBar;
    }

    public void setShowStatusBar(boolean value) {
        if (this.showStatusBar != value) {
            boolean oldValue = showStatusBar;
            this.showStatusBar = value;
            firePropertyChange("showStatusBar", oldValue, value);
        }
    }

    public boolean isInjectSCORM() {
        return injectSCORM;
    }

    public void setInjectSCORM(boolean value) {
        if (this.injectSCORM != value) {
            boolean oldValue = injectSCORM;
            this.injectSCORM = value;
            firePropertyChange("injectSCORM", oldValue, value);
        }
    }

    public Preset getExportPreset() {
        return exportPreset;
    }

    public void setExportPreset(Preset preset) {
        // Compares by reference, so a distinct but equal preset still counts as a change.
        if (this.exportPreset != preset) {
            Preset oldPreset = this.exportPreset;
            // This moves the listener registration from the old preset to the new one, so only the
            // current preset's changes reach stateChanged; a replaced preset that kept the
            // registration would go on firing events for a preset no longer in use.
            if (oldPreset != null) oldPreset.removeChangeListener(this);
            this.exportPreset = preset;
            if (exportPreset != null) exportPreset.addChangeListener(this);
            firePropertyChange("exportPreset", oldPreset, preset);
        }
    }

    public Element getCommandsElement() {
        return commandsElement;
    }

    public void setCommandsElement(Element element) {
        // No equality check, so setting the same non-null element twice fires twice; only null
        // over null is skipped.
        if (commandsElement == null && element == null) return;
        Element oldElement = commandsElement;
        this.commandsElement = element;
        firePropertyChange("commandsElement", oldElement, commandsElement);
    }

    // Loading and saving; an unreadable export preset falls back to the default one

    public void load(StorageReadNode reader,
                     Element commandsElement,
                     Preset defaultPreset)
                     throws StorageException
    {
        // Each value goes through its setter so listeners get events; the current field value is
        // the fallback, e.g. a missing width keeps 720 and fires nothing.
        setWidth(reader.getChild("width").getInt(width));
        setHeight(reader.getChild("height").getInt(height));
        setShowStatusBar(reader.getChild("show-status-bar")
            .getBooleanOrDefault(this.showStatusBar));
        setInjectSCORM(reader.getChild("inject-scorm")
            .getBooleanOrDefault(this.injectSCORM));
        try {
            // If reading the preset throws StorageException, the caller's default preset is set
            // instead; unchecked exceptions still propagate.
            setExportPreset(Preset.fromSettings(
                reader.getChild("export-preset")));
        }
        catch (StorageException ex) {
            setExportPreset(defaultPreset);
        }
        // Applied last, with the value from the caller rather than from the reader.
        setCommandsElement(commandsElement);
    }

    public void save(StorageWriteNode writer) throws StorageException {
        writer.createChild("width").setInt(width);
        writer.createChild("height").setInt(height);
        writer.createChild("show-status-bar").setBoolean(showStatusBar);
        writer.createChild("inject-scorm").setBoolean(injectSCORM);
        // A missing preset is still written, as an export-preset child holding a null string, so
        // the child is always present.
        if (exportPreset != null) {
            exportPreset.save(writer.createChild("export-preset"));
        }
        else writer.createChild("export-preset").setString(null);
    }

    // Property change firing

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removeListener(listener);
    }

    private void firePropertyChange(String name, Object oldValue,
                                                 Object newValue)
    {
        // The event's source is this object, and int and boolean values arrive boxed as Integer
        // and Boolean.
        listeners.firePropertyChange(new PropertyChangeEvent(this, name,
            oldValue, newValue));
    }

	public void stateChanged(ChangeEvent e) {
		// Fires when the current preset changes internally; the old value is null because the same
		// preset object is both old and new.
		firePropertyChange("exportPreset", null, exportPreset);
	}

}
