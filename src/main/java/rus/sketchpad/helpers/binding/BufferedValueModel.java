package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.value.ValueModel;

/* ValueModel которая может буферизировать значения базовой квази-модели.
 * Аналогична BufferedValueModel из JGoodies Binding, кроме того что не
 * требует специального типа commitTrigger, а только ValueModel.
 */

public final class BufferedValueModel extends BaseValueModel {

    /**
     * Listener fields are initialised before the constructor body runs, so they are ready before
     * being registered.
     */
    private final ValueModel subject;
    private final SubjectValueListener subjectListener = new SubjectValueListener(this);
    private final ValueModel bufferingModel;
    private final BufferingStateListener bufferingListener = new BufferingStateListener(this);

    // The buffered object.
    private Object bufferedValue;
    // Specifies whether a value is currently buffered.
    private boolean hasBufferedValue;

    /**
     * Both listeners stay registered until release() is called.
     */
    public BufferedValueModel(ValueModel subject, ValueModel bufferingModel) {
        if (subject == null) {
            throw new NullPointerException("Subject can't be null");
        }
        if (bufferingModel == null) {
            throw new NullPointerException("BufferingModel can't be null");
        }
        this.subject = subject;
        this.subject.addValueChangeListener(subjectListener);
        this.bufferingModel = bufferingModel;
        this.bufferingModel.addValueChangeListener(bufferingListener);
    }

    public ValueModel getSubject() {
        return subject;
    }

    // ValueModel Implementation **********************************************

    /**
     * Returns the buffered value, if buffering is enabled, or the subject's
     * value if buffering is disabled.
     */
    public Object getValue() {
        // While buffering and before any buffered write, this returns the subject's value.
        if (isBuffering() && hasBufferedValue) {
            return bufferedValue;
        } else {
            return subject.getValue();
        }
    }

    /**
     * Buffers the given value if buffering is enabled, or passes through the
     * value to the subject if buffering is disabled.
     * Fires a property change PropertyChangeEvent if and only if
     * buffering is enabled and the given value is different than the buffered
     * value. PropertyChangeEvents thrown by the subject are re-thrown.
     */
    public void setValue(Object value) {
        // Compares against the subject while nothing is buffered yet, so writing back the current
        // value buffers nothing and fires nothing.
        if (isBuffering()) {
            // We're buffering the value.
            final Object oldValue = hasBufferedValue ?
                    this.bufferedValue :
                    subject.getValue();

            // A change is fired only when the value really differs; setting an equal value leaves
            // the buffer state unchanged.
            if (!nullSafeEquals(oldValue, value)) {
                this.bufferedValue = value;
                this.hasBufferedValue = true;
                fireChangeEvent(oldValue, value);
            }
        } else {
            // Not buffering. Just pass through.
            subject.setValue(value);
        }
    }

    public boolean isBuffering() {
        // Throws if the buffering model holds null or a non-Boolean value.
        return ((Boolean) (bufferingModel.getValue()));
    }


    /**
     * Called when buffering turns off. Clears the buffer after writing it, so one buffered value
     * is committed only once.
     */
    final void commitBuffer() {
        if (hasBufferedValue) {
            // The subject's own change event reaches this model after buffering is off, so
            // listeners see the committed value through it.
            subject.setValue(bufferedValue);
            hasBufferedValue = false;
            bufferedValue = null;
        }
    }

    // Releasing **********************************************************

    /**
     * Removes the subject's PropertyChangeListener.
     * This enables this BufferedValueModel
     * to be garbage-collected even if the subject still references it.
     */
    public void release() {
        // After release, commits and subject changes no longer reach this model.
        subject.removeValueChangeListener(subjectListener);
        bufferingModel.removeValueChangeListener(bufferingListener);
    }


}
