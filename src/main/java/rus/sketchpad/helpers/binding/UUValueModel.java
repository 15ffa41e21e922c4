package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import app.undo.PropertyChange;
import app.undo.Transaction2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Wraps a subject ValueModel so that every write goes through the undo transaction as a
 * PropertyChange.
 */
public final class UUValueModel extends AbstractValueModel {
	
	public static final String PROPERTYNAME_SUBJECT = "subject";
	
	private final ValueChangeForwarder valueChangeHandler = new ValueChangeForwarder();
	
	private ValueModel subject;
	
	private final Transaction2 transaction;
	
	public UUValueModel(ValueModel subject, Transaction2 transaction) {
		super();
		this.transaction = transaction;
		// Registers the forwarding listener on the subject; call release() to detach it again.
		setSubject(subject);
	}
	
	private ValueModel getSubject() {
		return subject;
	}
	
	/**
	 * Sets a new underlying subject {@code ValueModel}.
	 */
	private void setSubject(ValueModel newSubject) {
			// The old value is read before the listener moves, so the change event can report old
			// and new values.
			ValueModel oldSubject = getSubject();
		// Capture the "old" value if possible
		Object oldValue  = getValueSafe().value;
		// Free remaining references to the old model
		if (oldSubject != null) {
			oldSubject.removeValueChangeListener(valueChangeHandler);
		}
		subject = newSubject;
		if (subject != null) {
			subject.addValueChangeListener(valueChangeHandler);
		}
		// Notify observers about the setSubject() change
		firePropertyChange(PROPERTYNAME_SUBJECT, oldSubject, newSubject);
		// Notify listeners about the value change caused by the subject change
		Object newValue = getValueSafe().value;
		// Skips the event only when both values are null; unreadable values count as null here.
		if ((oldValue != null) || (newValue != null)) { // Try to filter obvious cases
			fireValueChange(oldValue, newValue, true);
		}
	}
	
	// ValueModel implementation ************************************************
	
	/**
	 * Returns the underlying subject's value.
	 * 
	 * @return the value from the underlying subject
	 */
	@Override
	public Object getValue() {
		if (subject == null) {
			throw new NullPointerException("The subject must not be null when reading a value from a ValueModel.");
		}
		return subject.getValue();
	}
	
	/**
	 * Sets a new value in the underlying subject through the transaction and
	 * notifies listeners, if the new value differs from the old one which is
	 * fetched from the underlying subject.
	 * 
	 * @param newValue
	 *            the object to be set
	 */
	@Override
	public void setValue(Object newValue) {
		if (subject == null) {
			throw new NullPointerException("The subject must not be null when setting a value to a BufferedValueModel.");
		}
		SafeValue oldValue = getValueSafe();
		// Comparison is by identity, not equals, so an equal but distinct object is still written
		// and fired. An unreadable old value always forces the write.
		if ( ! oldValue.readable || (oldValue.value != newValue)) {
			transaction.execute(new PropertyChange(subject, newValue));
			// Fires directly as well; the subject's own change event also reaches listeners
			// through the forwarder, so listeners may see the change twice.
			fireValueChange(oldValue.value, newValue, true);
		}
		
	}
	
	/**
	 * Never throws: a missing subject or any exception from the subject yields an unreadable
	 * SafeValue.
	 */
	private SafeValue getValueSafe() {
		try {
			if (subject == null) {
				return new SafeValue(null, false);
			} else {
				Object value = getValue();
				return new SafeValue(value, true);
			}
		} catch (Exception e) {
			return new SafeValue(null, false);
		}
	}
	
	/**
	 * Removes the listener this model has registered with its subject.
	 */
	public void release() {
		// The subject itself is kept, so the model can still read and write after release but no
		// longer forwards the subject's changes.
		ValueModel subject = getSubject();
		if (subject != null) {
			subject.removeValueChangeListener(valueChangeHandler);
		}
	}
	
	// Helper Code **********************************************************************
	
	/** Listens to value changes of the underlying subject. Forwards changes
	 * to this model. */
	private class ValueChangeForwarder
	implements PropertyChangeListener {
		
		public void propertyChange(PropertyChangeEvent evt) {
			fireValueChange(evt.getOldValue(), evt.getNewValue(), true);
		}
		
	}
	
	/**
	 * Holds a fetched value and whether the value has been fetched successfully.
	 */
	private static class SafeValue {
		
		/**
		 * Creates a SafeValue.
		 * 
		 * @param value the fetched value
		 * @param readable true if and only if the value has been read successfully
		 */
		SafeValue(Object value, boolean readable) {
			this.value = value;
			this.readable = readable;
		}
		
		/** The fetched value. Valid iff property {@code readable} is {@code true}. */
		final Object value;
		
		/** The value has been read successfully iff property is {@code true}. */
		final boolean readable;
		
	}
	
}
