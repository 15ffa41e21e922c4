package rus.sketchpad.helpers.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jgoodies.binding.value.ValueModel;

public final class BindingHelper {
	
	// Instance creating *************************************************
	
	private BindingHelper() {
		// only static helper methods
	}
	
	// Utility Methods ***************************************************
	
	/**
	 * Creates and returns a SpinnerDateModel that accesses a date value
	 * from a given ValueModel. In contrast to SpinnerDateModel, doesn't provide
	 * min and max values. 
	 * 
	 * @param valueModel		the value model with the date time value
	 * @return 				the SpinnerDateModel on the bound value model
	 * 
	 * @see #createDateAdapter(ValueModel, Comparable, Comparable, int)
	 */
	public static SpinnerDateModel createDateAdapter(ValueModel valueModel) {
		return createDateAdapter(valueModel, null, null, Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Creates and returns a SpinnerDateModel that accesses a date value
	 * from a given ValueModel, bounds min and max values and calendar field.
	 * 
	 * @param valueModel		the value model with the date time value
	 * @param minimum			lower bound or null for no lower bound
	 * @param maximum			upper bound or null for no upper bound
	 * @param calendarField	one of Calendar.XXX to specify what to adjust if next or previous is called
	 * @return 				the SpinnerDateModel on the bound value model
	 * 
	 * @see #createDateAdapter(ValueModel)
	 */
	public static SpinnerDateModel createDateAdapter(ValueModel valueModel, Comparable minimum, Comparable maximum, int calendarField) {
		// A non-Date value (undefined or null) starts the spinner at a bound or the current date.
		// The initial date must lie within the given bounds, or SpinnerDateModel rejects it.
		Object value = valueModel.getValue();
		Date initial = value instanceof Date ? (Date) value
				: minimum instanceof Date ? (Date) minimum
				: maximum instanceof Date ? (Date) maximum
				: new Date();
		SpinnerDateModel spinnerModel = new SpinnerDateModel(initial, minimum, maximum, calendarField);
		connect(valueModel, spinnerModel);
		return spinnerModel;
	}
	
	/**
	 * Creates and returns a SpinnerNumberModel that accesses a number value
	 * from a given ValueModel and bounds min and max values. The spinner
	 * starts at the minimum before it is connected to the value model.
	 * 
	 * @param valueModel		the value model with the number value
	 * @param minimum		the lower bound
	 * @param maximum		the upper bound
	 * @param stepSize		the amount added or subtracted by nextValue and previousValue
	 * @return 				the SpinnerNumberModel on the bound value model
	 */
	public static SpinnerNumberModel createNumberAdapter(ValueModel valueModel, int minimum, int maximum, int stepSize) {
		// The initial value is the minimum and is replaced by the bound value once connected,
		// unless that value is undefined.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(minimum, minimum, maximum, stepSize);
		connect(valueModel, spinnerModel);
		return spinnerModel;
	}
	
	
	/** Connects the given value and spinner model. */
	public static void connect(ValueModel valueModel, SpinnerModel spinnerModel) {
		// The connector keeps itself alive only through the listeners it registers on both models;
		// no reference is returned, so it cannot be disconnected later.
		new SpinnerConnector(valueModel, spinnerModel);
	}
	
	/**
	 * Connects a ValueModel with a SpinnerModel such that changes from one of 
	 * the models are reflected in the other one.
	 */
	private static class SpinnerConnector implements PropertyChangeListener, ChangeListener {
		
		/** The {@code ValueModel}. */
		private final ValueModel valueModel;
		
		/** The {@code SpinnerModel}. */
		private final SpinnerModel spinnerModel;
		
		/** Creates a {@code SpinnerConnector}. */
		private SpinnerConnector(ValueModel valueModel, SpinnerModel spinnerModel) {
			if (valueModel == null) {
				throw new NullPointerException("The value model must not be null.");
			}
			if (spinnerModel == null) {
				throw new NullPointerException("The spinner model must not be null.");
			}
			this.valueModel = valueModel;
			this.spinnerModel = spinnerModel;
			valueModel.addValueChangeListener(this);
			spinnerModel.addChangeListener(this);
			// Pushes the current value into the spinner straight away, so the two models agree
			// from the start.
			updateSpinnerModel();
		}
		
		/** Updates the spinnerModel from the valueModel. */
		private void updateSpinnerModel() {
			// An undefined or null value leaves the spinner at its previous value.
			if (BindingValues.isDefined(valueModel.getValue()) && valueModel.getValue() != null) {
                setSpinnerValueSilently(valueModel.getValue());
            }
		}
		
		/** Updates the valueModel from the spinnerModel. */
		private void updateValueModel() {
			Object value = spinnerModel.getValue();
			// A NaN from the spinner is not written, which leaves the value model unchanged.
			if (value instanceof Double) {	// workaround: prevent invalid NaN values
				if (Double.isNaN((Double)value)) {
					return;
				}
			}
			setSubjectValueSilently(spinnerModel.getValue());
		}
		
		
		private void setSpinnerValueSilently(Object numberValue) {
			// The listener is removed during the write so that the change does not echo back into
			// the value model and loop.
			spinnerModel.removeChangeListener(this);
			spinnerModel.setValue(numberValue);
			spinnerModel.addChangeListener(this);
		}
		
		private void setSubjectValueSilently(Object numberValue) {
			// Same guard in the other direction: the value model's change event must not trigger
			// updateSpinnerModel during this write.
			valueModel.removeValueChangeListener(this);
			valueModel.setValue(numberValue);
			valueModel.addValueChangeListener(this);
		}
		
		/** Updates the spinnerModel if valueModel changes. */
		public void propertyChange(PropertyChangeEvent evt) {
			updateSpinnerModel();
		}
		
		/** Updates the valueModel if spinnerModel changes. */
		public void stateChanged(ChangeEvent e) {
			updateValueModel();
		}
		
	}
	
}
