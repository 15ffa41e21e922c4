/*
 * Builds a modal import dialog whose panel and public component fields come from the SwiXML
 * descriptor named by the annotation, then sets up the embedded file chooser with a JSP filter, a
 * starting folder taken from the global load settings and approve-button text. The constructor has
 * to render the descriptor before it touches any injected field, because rendering is what assigns
 * them.
 */
package rus.sketchpad.gui.dialogs;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.SwingEngine;

import rus.sketchpad.control.impl.controllers.ExportAsAppletController;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.GuiUtils;

@rus.sketchpad.gui.TypeDescription(description = "/rus/sketchpad/gui/dialogs/ImportJSPDialog.xml")
public class ImportJSPDialog extends JDialog {
	private final static Log log = LogFactory.getLog(ExportAsAppletController.class);
	private final static String TITLE = ResourceHelper.getString("controllers.import.title");
	private final static String EXPORT_BUTTON_TEXT = ResourceHelper.getString("gui.dialogs.exportasapplet.export");
	private final static String EXPORT_BUTTON_HINT = ResourceHelper.getString("gui.dialogs.exportasapplet.export-hint");
	/**
	 * One filter instance is shared by every dialog created.
	 */
	private final static FileFilter FILE_FILTER = new JspFileFilter();
	private final IApplicationGlobal application;
	// injected by xml
	public JButton btnBrowseTemplate;
	public JFileChooser fileChooser;
	public JButton btnBrowseProject;
	public JTextField txtURL;
	public JCheckBox chkCopyJar;
	
	public ImportJSPDialog(IApplicationGlobal application) {
		super(GuiUtils.getRootFrame(), ImportJSPDialog.TITLE, true);
		this.application = application;
		this.loadContentPane();
		
		// Copying the jar is on by default each time the dialog opens.
		this.chkCopyJar.setSelected(true);
		this.application.getGlobalSettings().getLoadNode();
		this.btnBrowseTemplate.addActionListener(new BrowseTemplateListener(this));
		this.pack();
		GuiUtils.centerInParent(this);
		
		
	}
	private void loadContentPane() {
		SwingEngine xmlBuilder = new SwingEngine(this);
		try {
			// Rendering assigns the public fields named in the descriptor, so initFileChooser must
			// run after it or fileChooser is still unset.
			JPanel panel = (JPanel) xmlBuilder.render(GuiUtils.findSwixmlDescriptor(this.getClass()));
			this.initFileChooser();
			this.setContentPane(panel);
		} catch (Exception e) {
			// Any failure in rendering or chooser setup is only logged, and the content pane is
			// left unchanged.
			ImportJSPDialog.log.error("Error in creating mainPanel by XUL", e);
		}
	}
	private JFileChooser initFileChooser() {
        // The JSP filter becomes the selected filter while the all-files choice stays available.
        this.fileChooser.setAcceptAllFileFilterUsed(true);
        this.fileChooser.setFileFilter(ImportJSPDialog.FILE_FILTER);
        rus.sketchpad.storage.StorageReadNode settings = this.application.getGlobalSettings().getLoadNode();
        try {
        	// A missing value yields null, so the chooser keeps its default folder.
        	String lastFolder = settings.getChild("last_export_as_applet_folder").getString(null);
        	if (lastFolder != null)
        		this.fileChooser.setCurrentDirectory(new File(lastFolder));
        } catch (Exception e) { ImportJSPDialog.log.error("error loading default folder", e); }
        this.fileChooser.setApproveButtonText(ImportJSPDialog.EXPORT_BUTTON_TEXT);
        this.fileChooser.setApproveButtonToolTipText(ImportJSPDialog.EXPORT_BUTTON_HINT);
        this.fileChooser.addActionListener(new ImportFileChooserListener(this));
        return this.fileChooser;
	}
	
	final void export() {
		this.application.getGlobalSettings();
		
	}
}
