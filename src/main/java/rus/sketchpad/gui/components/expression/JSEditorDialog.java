/*
 * A modal or modeless dialog for editing a script, with its layout and widgets built from an XML
 * description by a SwingEngine. Callers call setScript and setContext, then start to size and
 * place the dialog, show it, and afterwards read wasOkPressed and getScript. OK and Cancel both
 * dispose the window, but only OK sets the flag that tells the caller to accept the edit. The
 * script and context calls go straight to panelJS, so they only work after init has filled that
 * field.
 */
package rus.sketchpad.gui.components.expression;

import app.ObjectViewLoader;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.jdom.Document;
import org.swixml.SwingEngine;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.scripting.ScriptingContext;

@TypeDescription(description="/rus/sketchpad/gui/components/expression/JSEditorDialog.xml")
public class JSEditorDialog extends JDialog {   
    
    public JSEditorPanel panelJS;

    public JButton btnHELP;
    public JButton btnOK;
    public JButton btnCANCEL;

    private boolean wasOkPressed;
    
	/**
	 * Both this action and onCancel are public fields, which lets the XML layout bind its buttons
	 * to them by name.
	 */
	public final Action onOK = new AbstractAction() {
		public void actionPerformed(ActionEvent actionEvent) {
			onOK();
		}
	};

	public final Action onCancel = new AbstractAction() {
		public void actionPerformed(ActionEvent actionEvent) {
			onCancel();
		}
	};
	
	public final Action onHelp = new AbstractAction() {
		public void actionPerformed(ActionEvent actionEvent) {
		}
	};

	/**
	 * The super call comes before init, so the engine can look up the field actions above, which
	 * are already set up by then.
	 */
	public JSEditorDialog(Frame owner, boolean modal) throws Exception {
		super(owner, modal);
		init();
	}

	public JSEditorDialog(Dialog owner, boolean modal) throws Exception {
		super(owner, modal);
		init();
	}

	/**
	 * The AlneTec engine fills the public fields such as panelJS from the XML layout; those fields
	 * stay null until this runs.
	 */
	private void init() throws Exception {
		Document doc = ObjectViewLoader.loadDocument(JSEditorDialog.class);
		SwingEngine eng = new SwingEngine(this);
		eng.insert(doc, getContentPane());
		
		// Closing the window with the frame's close button counts as Cancel, so wasOkPressed stays
		// false.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCancel();
			}});		
	}

	public boolean wasOkPressed() {
		return wasOkPressed;
	}

	protected void onOK() {
		// The flag is never reset, so a dialog that is shown again after OK still reports true.
		wasOkPressed = true;
		dispose();
	}

	protected void onCancel() {
		dispose();
	}

	public String getScript() {
		return panelJS.getScript();
	}

	public void setScript(String script) {
		panelJS.setScript(script);
	}

	public void setContext(ScriptingContext scriptingContext) {
		panelJS.setScriptingContext(scriptingContext);
	}

	/**
	 * pack must run first, because moveTopLeft uses the packed size of the dialog to work out its
	 * position.
	 */
	public void start() {
        pack();
        moveTopLeft();
        requestFocus();
    }

	private void moveTopLeft() {
		Dimension ownerDim = getOwner().getSize();
		Dimension dim = getSize();
		
		// The right edge goes at nine tenths of the owner's width and the top at one tenth of its
		// height. For example, an owner of 1000x800 and a dialog 300 wide give x = 900 - 300 = 600
		// and y = 80.
		setLocation((ownerDim.width*9/10 - dim.width), (int)(ownerDim.height*0.1));
	}


}
