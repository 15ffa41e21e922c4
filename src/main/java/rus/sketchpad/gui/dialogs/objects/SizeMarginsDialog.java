/*
 * Dialog whose controls, looked up by id, are bound to the given BeanModel, then titled, packed
 * and made non-resizable; lockSizeProperties(true) disables the width and height fields, and false
 * enables them again.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.ComponentBinder;

import java.awt.Dialog;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.dialogs.SwixmlDialog;
import rus.sketchpad.helpers.binding.BeanModel;

@TypeDescription(description = "/rus/sketchpad/gui/dialogs/objects/SizeMarginsDialog.xml")
class SizeMarginsDialog extends SwixmlDialog {
	public SizeMarginsDialog(final Dialog dlg, final BeanModel model) {
		super(dlg);

		ComponentBinder.bindComponents(swingEngine.getIdMap(), model, this);

		setTitle(ResourceHelper.getString("text.dialog.insets-and-margins"));
		// Packing before setResizable(false) fixes the dialog at the layout's preferred size.
		pack();
		setResizable(false);
	}

	public void lockSizeProperties(final boolean flag) {
		swingEngine.find("style.height").setEnabled(!flag);
		swingEngine.find("style.width").setEnabled(!flag);
	}
}
