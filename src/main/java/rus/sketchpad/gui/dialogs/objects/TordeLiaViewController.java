/*
 * Drives the page for TordeLiaObject. Static setup loads its XUL document and registers a single
 * catch-all filter under "live-traces", so every selected object lands on one page; a load failure
 * is rethrown during class initialisation. Each instance looks up the resolution spinner, the two
 * unit radio buttons and the value models for autotune, resolution and screen resolution, and
 * keeps them in protected fields.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.ObjectViewLoader;
import app.PageGrouper;

import tordelia.TordeLiaObject;

import com.jgoodies.binding.value.ValueModel;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.DoubleSpinner;

import filter.TrueFilter;

public class TordeLiaViewController extends BaseObjectViewController {
    private static final Log log = LogFactory.getLog(TordeLiaViewController.class);

    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        try {
            final Document document = ObjectViewLoader.loadDocument(TordeLiaObject.class);
            final PageGrouper paginator = new PageGrouper();
            paginator.register(TrueFilter.INSTANCE, TordeLiaViewController.class,
                               document, null, "live-traces", ResourceHelper.getString("multiediting.live-traces"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(paginator);
        } catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the TordeLiaObject?!", e);
        }
    }

    /**
     * These initialisers run only after super(dialog) returns, so the superclass constructor must
     * already have set engine and model; the constructor itself adds nothing beyond that.
     */
    protected final DoubleSpinner txtResolution = (DoubleSpinner) engine.find("$glue.resolution");
    protected final JRadioButton chkResolutionLogical = (JRadioButton)engine.find("$units.logical");
    protected final JRadioButton chkResolutionScreen = (JRadioButton)engine.find("$units.screen");
    protected final ValueModel autotuneModel =
            model.getValueModel("glue.autotune");
    protected final ValueModel resolutionModel =
            model.getValueModel("glue.resolution");
    protected final ValueModel screenResolutionModel =
            model.getValueModel("glue.screenResolution");
    
    public TordeLiaViewController(JComponent dialog) {
        super(dialog);
    }
}
