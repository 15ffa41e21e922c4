/*
 * Base for dialogs whose components come from a SwiXML form. buildGUI loads either the classpath
 * resource at xulFormPath or, when that is null, the document ObjectViewLoader gives for the
 * runtime class. It then passes the id-to-component map to assingComponents to set this dialog's
 * properties. Constructors without an immediateBuild flag build at once. Passing false leaves the
 * buildGUI call to the subclass, which must make it before touching swingEngine or any component.
 */
package rus.sketchpad.gui.dialogs;

import app.ComponentBinder;
import app.ObjectViewLoader;
import app.UiUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.net.URL;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.SwingEngine;

public abstract class SwixmlDialog extends AbstractCallbackDialog {
    private static final Log log = LogFactory.getLog(SwixmlDialog.class);

    /**
     * Null selects the document tied to the dialog's class instead of an explicit resource.
     */
    protected String xulFormPath = null;
    protected SwingEngine swingEngine;

    public SwixmlDialog() {
        // The owner is the application's root frame.
        super(UiUtils.getRootFrame());
        buildGUI();
    }

    protected SwixmlDialog(String xulFormPath) {
        super(UiUtils.getRootFrame());
        this.xulFormPath = xulFormPath;
        buildGUI();
    }

    protected SwixmlDialog(Frame frame) {
        super(frame);
        buildGUI();
    }

    protected SwixmlDialog(Dialog frame) {
        super(frame);
        buildGUI();
    }

    protected SwixmlDialog(Frame frame, boolean immediateBuild) {
        super(frame);
        if (immediateBuild) {
            buildGUI();
        }
    }

    protected SwixmlDialog(Dialog frame, boolean immediateBuild) {
        super(frame);
        if (immediateBuild) {
            buildGUI();
        }
    }

    protected SwixmlDialog(Frame frame, String xulFormPath) {
        this(frame, xulFormPath, true);
    }

    protected SwixmlDialog(Dialog frame, String xulFormPath) {
        this(frame, xulFormPath, true);
    }

    protected SwixmlDialog(Frame frame, String xulFormPath, boolean immediateBuild) {
        super(frame);
        this.xulFormPath = xulFormPath;
        if (immediateBuild) {
            buildGUI();
        }
    }

    protected SwixmlDialog(Dialog frame, String xulFormPath, boolean immediateBuild) {
        super(frame);
        this.xulFormPath = xulFormPath;
        if (immediateBuild) {
            buildGUI();
        }
    }

    public SwingEngine getSwingEngine() {
        return swingEngine;
    }

    protected void buildGUI() {
        // A new engine is made on each call, and this dialog is its client for resolving ids and
        // actions.
        swingEngine = new SwingEngine(this);
        try {
            if (xulFormPath == null) {
                // no explicit form path: load the form document associated with the dialog class
                swingEngine.insert(ObjectViewLoader.loadDocument(getClass()), this);
            } else {
                // Resolved through the class loader, so the path is relative to the classpath
                // root; a leading '/' makes the lookup fail.
                URL url = getClass().getClassLoader().getResource(xulFormPath);
                if (url == null) {
                    throw new RuntimeException("Can't find classloader resource '" + xulFormPath + "'. Try remove leading '/'");
                }
                swingEngine.insert(url, this);
            }
            Map map = swingEngine.getIdMap();
            assingComponents(map);
        } catch (Exception e) {
            log.error("Error in loading Swixml XUL file", e);
            throw new RuntimeException("Error in loading Swixml XUL file", e);
        }
    }

    /**
     * Subclasses can override this to bind components their own way; the map goes from form ids to
     * components.
     */
    protected void assingComponents(Map map) throws Exception {
        ComponentBinder.setBeanProperties(map, this);
    }

    public String getXulFormPath() {
        return xulFormPath;
    }
}
