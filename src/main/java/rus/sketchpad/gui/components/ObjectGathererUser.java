/*
 * Base panel for components that drive an ObjectGatherer, allowing only one holder across all
 * instances through the static currentGatherer, guarded by a class-wide lock. captureFocus takes
 * the capture over from the previous holder, starts the gatherer, makes a modal parent dialog
 * non-modal on a first capture so the canvas can receive input, and schedules a focus restore.
 * releaseFocus stops the gatherer and puts the dialog's modality back. The toggle button model
 * mirrors whether capture is active.
 */
package rus.sketchpad.gui.components;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;

import javax.swing.ButtonModel;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rus.sketchpad.control.impl.controllers.ObjectGatherer;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.gui.commands.ToggleButtonModelEx;

public abstract class ObjectGathererUser extends JPanel {

	/*
	 * Classes that use capable of using ObjectGatherer should be inherited from
	 * this.
	 */

	protected ButtonModel captureFocusModel = new ToggleButtonModelEx();

	/**
	 * Must be assigned before captureFocus, releaseFocus or setEnabled run, since they all call it
	 * without a null check.
	 */
	protected ObjectGatherer gatherer;

	protected Window parentWindow; // can be null

	/**
	 * Records that the parent dialog was modal before capture so it can be restored; handed on
	 * from one holder to the next.
	 */
	protected boolean parentWindowWasModal = false;

	protected IApplicationGlobal application;

	protected final WindowAdapter windowAdapter = new GathererWindowAdapter(
			this);

	protected final HierarchyListener hierarhyListener = new GathererHierarchyListener(
			this);

	protected final ComponentAdapter componentAdapter = new GathererComponentAdapter(
			this);

	// static members to ensure that only 1 gatherer is active at the moment
	protected static ObjectGathererUser currentGatherer = null;

	protected static final Object lock = new Object();

	public void captureFocus() {
		synchronized (lock) {
			// lock ensures that two captureFocus calls will not run
			// concurrently
			boolean firstCapture = true;
			if (null != currentGatherer) {
				// On hand-over the new holder inherits the modal flag, and the old holder is
				// released without restoring modality, so the dialog stays non-modal across the
				// switch and is not made non-modal a second time.
				parentWindowWasModal = currentGatherer.parentWindowWasModal;
				firstCapture = false;
				currentGatherer.releaseFocusUnlocked(false);
			}
			currentGatherer = this;
			if (!gatherer.isActive()) {
				gatherer.captureFocus();
				if (firstCapture) {
					unsetParentModal();
				}
				if (parentWindow != null) {
					 // Deferred to the event queue so it runs after the dialog hide and show
					 // events that unsetParentModal may have caused.
					 SwingUtilities.invokeLater(new FocusRestoreTask(this));
				}
			}
			// Set even when the gatherer was already active, so the toggle always shows the new
			// holder as capturing.
			captureFocusModel.setSelected(true);
		}
	}

	public void releaseFocus() {
		synchronized (lock) {
			// Only the current holder can release; a call from any other instance is ignored.
			if (this == currentGatherer) {
				currentGatherer = null;
				releaseFocusUnlocked(true);
			}
		}
	}

	/**
	 * Callers must already hold lock. Nothing happens unless the gatherer is active, so the toggle
	 * and modality are left alone when it is idle.
	 */
	protected void releaseFocusUnlocked(boolean restoreParentModality) {
		if (gatherer.isActive()) {
			gatherer.releaseFocus();
			captureFocusModel.setSelected(false);
			if (parentWindow != null) {
				parentWindow.removeComponentListener(componentAdapter);
			}
			if(restoreParentModality) {
				restoreParentModality();
			}
		}
	}

	protected void unsetParentModal() {
		if (parentWindow != null && parentWindow instanceof JDialog) {
			// Note that this does not work for JFrame
			JDialog dlg = (JDialog) parentWindow;
			if (dlg.isModal()) {
				parentWindowWasModal = true;
				dlg.setVisible(false); // to trigger around modality change
				dlg.setModal(false);
				dlg.setVisible(true);
			}
		}
	}

	protected void restoreParentModality() {
		if (parentWindow != null && parentWindow instanceof JDialog) {
			JDialog dlg = (JDialog) parentWindow;
			// Modality is put back only while the dialog is still visible; a hidden dialog is left
			// non-modal.
			if (parentWindowWasModal && dlg.isVisible()) {
				dlg.setVisible(false); // to trigger around modality change
				dlg.setModal(parentWindowWasModal); // parentWindowWasModal is
													// true
				dlg.setVisible(true);
			}
		}
	}
	
	

	@Override
	public void setEnabled(boolean newState) {
		super.setEnabled(newState);
		// Disabling while capturing releases the capture before the toggle model is disabled.
		if (!newState && gatherer.isActive()) {
			releaseFocus();
		}
		captureFocusModel.setEnabled(newState);
	}

	public Window getParentWindow() {
		return parentWindow;
	}
}
