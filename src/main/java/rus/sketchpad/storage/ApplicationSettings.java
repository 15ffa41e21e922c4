/*
 * Loads four display colours and two lists from the "application-settings" node of a
 * StorageSession when it is built, offers the colours through getters and setters, and writes the
 * colours back on commit. Each colour falls back to a fixed default when its stored child yields
 * none. Each list falls back to an empty list when reading it throws. commit stores only the four
 * colours and then flushes the session, so the lists are read here but not written by it.
 */
package rus.sketchpad.storage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.TypeDescription;

/**
 * Holds app settings.
 */
@TypeDescription(description = "/rus/sketchpad/storage/ApplicationSettings.xml")
public class ApplicationSettings {
    private static final Log log = LogFactory.getLog(ApplicationSettings.class);

    /**
     * Shared session: init reads from its load node, and commit writes to its store node and
     * flushes it.
     */
    private final StorageSession settings;

    /**
     * These are marked transient, so Java serialization skips them; their stored copies go through
     * the session instead.
     */
    private transient Color selectionColor;
    private transient Color hiddenColor;
    private transient Color rolloverColor;
    private transient Color highlightColor;

    private transient List precisions;
    private transient List measureUnits;

    public ApplicationSettings(StorageSession settings) {
        this.settings = settings;

        // Reading happens during construction, so a new instance reflects what the session's load
        // node holds at that moment.
        init();
    }

    private void init() {
        try {
            // If this lookup or any colour read below throws, the outer catch logs it and leaves
            // every field not yet assigned as null.
            StorageReadNode node = settings.getLoadNode().getChild("application-settings");

            selectionColor = (Color) node.getChild("selection-color").getObjectOrDefault(Color.MAGENTA);
            // The default is a dark grey with alpha 200 out of 255, so it is partly transparent.
            hiddenColor = (Color) node.getChild("hidden-color").getObjectOrDefault(new Color(100, 100, 100, 200));
            rolloverColor = (Color) node.getChild("rollover-color").getObjectOrDefault(Color.CYAN);
            // The key is "highlighted-color", not the field name; commit writes under the same key
            // so a later load finds it again.
            highlightColor = (Color) node.getChild("highlighted-color").getObjectOrDefault(Color.PINK);

            // Each list has its own try, so a failure for precisions does not stop measure units
            // from loading. Throwable is caught, which also covers a failing cast when the stored
            // object is not a List.
            try {
                precisions = (List) node.getChild("precisions").getObject();
            } catch (Throwable e) {
                log.warn("Error in loading precisions", e);
                precisions = new ArrayList();
            }

            try {
                measureUnits = (List) node.getChild("measure-units").getObject();
            } catch (Throwable e) {
                log.warn("Error in loading m-units", e);
                measureUnits = new ArrayList();
            }
        } catch (Throwable e) {
            log.error("Can't load settings", e);
        }
    }


    public Color getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    public Color getHiddenColor() {
        return hiddenColor;
    }

    public Color getRolloverColor() {
        return rolloverColor;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setHiddenColor(Color hiddenColor) {
        this.hiddenColor = hiddenColor;
    }

    public void setRolloverColor(Color rolloverColor) {
        this.rolloverColor = rolloverColor;
    }

    /**
     * Stores app settings.
     */
    public void commit() throws StorageException {
        // The keys written below match the ones init reads, so the colours saved here are picked
        // up by the next load.
        StorageWriteNode node = settings.getStoreNode().createChild("application-settings");

        node.createChild("highlighted-color").put(highlightColor);
        node.createChild("rollover-color").put(rolloverColor);
        node.createChild("hidden-color").put(hiddenColor);
        node.createChild("selection-color").put(selectionColor);

        // Flush runs last, after all four children are written.
        settings.flush();
    }

    @Override
    public String toString() {
        // Returns the localized dialog title rather than any field value.
        return ResourceHelper.getString("application-settings.dialog.title");
    }
}
