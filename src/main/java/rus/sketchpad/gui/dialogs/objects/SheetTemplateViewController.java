/*
 * Sets up the sheet template page by reusing FrameViewController's static binding helpers on the
 * "rootFrameTemplate" properties. These cover scale locking, tick and label toggles, tick font,
 * grid colours, secondary grid factors and axis units. Two scroll and scale checkboxes get their
 * own listeners that copy their state into related model flags. All wiring happens once in the
 * constructor, and no state is kept in fields.
 */
package rus.sketchpad.gui.dialogs.objects;

import com.jgoodies.binding.value.ValueModel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class SheetTemplateViewController extends BaseTemplateViewController {

	public SheetTemplateViewController(JComponent view) {
		super(view);
		
		FrameViewController.attachScalesLocker((JSpinner)engine.find("rootFrameTemplate.scaleX"),
				(JSpinner)engine.find("rootFrameTemplate.scaleY"),
				(JToggleButton)engine.find("rootFrameTemplate.lockScales"));

		FrameViewController.bindTicksLabels(engine, model, "$showBorderTicks", "$showBorderLabels", "$showAxisTicks", "$showAxisLabels", "rootFrameTemplate");

		FrameViewController.bindTicksFont(engine, model, "$rootFrameTemplate.style.labelsFontFamily", 
				"$rootFrameTemplate.style.labelsFontSizes", "rootFrameTemplate.style.labelsFont",
				"$rootFrameTemplate.style.labelsFontItalic", "$rootFrameTemplate.style.labelsFontBold");
		
		FrameViewController.bindGridColor(engine, model, "$rootFrameTemplate.style.gridColor", 
				"rootFrameTemplate.style.mainGridColor", "rootFrameTemplate.style.secondaryGridColor");
		
		// X and Y both read the same "$secondaryGridFactor" widget, so a single factor sets the
		// secondary grid step on both axes.
		FrameViewController.bindSecondaryGridFactor(engine, model, "rootFrameTemplate.style.mainGridStepX", "$secondaryGridFactor", "rootFrameTemplate.style.secondaryGridStepX");
		FrameViewController.bindSecondaryGridFactor(engine, model, "rootFrameTemplate.style.mainGridStepY", "$secondaryGridFactor", "rootFrameTemplate.style.secondaryGridStepY");

		final JCheckBox chkScrollable = (JCheckBox) engine.find("rootFrameTemplate.scrollable");
		final ValueModel mayScrollByOrigin = model.getValueModel("rootFrameTemplate.mayScrollByOrigin");
		final ValueModel mayScrollByArrows = model.getValueModel("rootFrameTemplate.mayScrollByArrows");
		// An action listener fires only on user clicks. Each click copies the checkbox state into
		// mayScrollByOrigin and resets mayScrollByArrows to false, whatever the new state is.
		chkScrollable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mayScrollByOrigin.setValue(chkScrollable.isSelected());
				mayScrollByArrows.setValue(false);
			}
		});

		final JCheckBox chkMayChangeScales = (JCheckBox) engine.find("rootFrameTemplate.mayChangeScales");
		final ValueModel mayChangeScalesByUnit = model.getValueModel("rootFrameTemplate.mayChangeScalesByUnit");
		// A change listener also fires on programmatic selection changes, so mayChangeScalesByUnit
		// follows the checkbox however it is changed.
		chkMayChangeScales.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				mayChangeScalesByUnit.setValue(chkMayChangeScales.isSelected());
			}
		});
		
		FrameViewController.bindAxisUnits(engine, model, "$mainGridUnitX.PI", "$mainGridUnitY.PI", "rootFrameTemplate.style.mainGridUnitX", "rootFrameTemplate.style.mainGridUnitY", "rootFrameTemplate.style.secondaryGridUnitX", "rootFrameTemplate.style.secondaryGridUnitY");
	}
}
