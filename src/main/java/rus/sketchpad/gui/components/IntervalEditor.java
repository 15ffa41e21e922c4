/*
 * Shows an Interval in two bound fields and two comparison combo boxes around a variable label,
 * and turns edits back into an Interval. Enter in a field, a combo choice or a field losing focus
 * all lead to commitEdit, which parses both bounds, builds a new Interval and notifies the
 * ChangeListeners only when it differs from the held one by equals. showInterval writes the held
 * interval into the controls under the updating flag, so its own combo events do not commit.
 * setInterval replaces the value without notifying.
 */
package rus.sketchpad.gui.components;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import app.math.interval.Interval;
import rus.sketchpad.helpers.binding.Formatters;

/**
 * Edits an interval as "left &lt; x &lt;= right": an empty bound (or "-inf"/"inf") is infinite,
 * each comparison chooses an open or a closed end. Listeners hear of every accepted change.
 */
public class IntervalEditor extends JPanel {

    private static final String OPEN = "<";
    private static final String CLOSED = "\u2264";

    private final JTextField leftField = new JTextField(5);
    private final JTextField rightField = new JTextField(5);
    private final JComboBox leftKind = new JComboBox(new Object[] { OPEN, CLOSED });
    private final JComboBox rightKind = new JComboBox(new Object[] { OPEN, CLOSED });
    private final JLabel varLabel = new JLabel("x");

    private final EventListenerList listeners = new EventListenerList();

    /**
     * Starts as Interval.unbounded(), which setInterval also uses for null, so interval is never
     * null.
     */
    private Interval interval = Interval.unbounded();
    /**
     * Set only inside showInterval; setSelectedItem on the kind boxes fires action events that
     * would otherwise commit fields holding a mix of old and new text.
     */
    private boolean updating = false;

    public IntervalEditor() {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        leftField.setHorizontalAlignment(JTextField.RIGHT);
        add(leftField);
        add(leftKind);
        add(varLabel);
        add(rightKind);
        add(rightField);

        ActionListener commit = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commitEdit();
            }
        };
        leftField.addActionListener(commit);
        rightField.addActionListener(commit);
        leftKind.addActionListener(commit);
        rightKind.addActionListener(commit);
        FocusAdapter focusCommit = new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                commitEdit();
            }
        };
        leftField.addFocusListener(focusCommit);
        rightField.addFocusListener(focusCommit);
        showInterval();
    }

    public Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval value) {
        interval = null == value ? Interval.unbounded() : value;
        showInterval();
    }

    public void setVarName(String varName) {
        varLabel.setText(null == varName ? "" : varName);
    }

    public String getVarName() {
        return varLabel.getText();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        leftField.setEnabled(enabled);
        rightField.setEnabled(enabled);
        leftKind.setEnabled(enabled);
        rightKind.setEnabled(enabled);
        varLabel.setEnabled(enabled);
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        // JPanel's constructor sets colours before the field initializers have run, so varLabel
        // can still be null here.
        if (null != varLabel)
            varLabel.setBackground(bg);
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (null != varLabel)
            varLabel.setForeground(fg);
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    private void showInterval() {
        updating = true;
        try {
            leftField.setText(format(interval.getLeft()));
            rightField.setText(format(interval.getRight()));
            leftKind.setSelectedItem(interval.isLeftOpen() ? OPEN : CLOSED);
            rightKind.setSelectedItem(interval.isRightOpen() ? OPEN : CLOSED);
        } finally {
            updating = false;
        }
    }

    private static String format(double v) {
        // An infinite bound shows as an empty field, which parse reads back as the same infinity.
        if (Double.isInfinite(v))
            return "";
        return Formatters.DECIMAL_FORMAT.format(v);
    }

    private static double parse(String text, double infinity) {
        String t = text.trim().toLowerCase();
        // Every spelling of infinity returns the caller's sign, so "inf" typed on the left still
        // gives negative infinity; the text is lower-cased first, so "INF" counts too.
        if (t.length() == 0 || t.equals("inf") || t.equals("+inf") || t.equals("-inf") || t.endsWith("\u221e"))
            return infinity;
        try {
            return Formatters.DECIMAL_FORMAT.parse(t).doubleValue();
        } catch (java.text.ParseException e) {
            // Fallback for text the shared format rejects, with commas read as decimal points:
            // "2,5" gives 2.5. Text that neither accepts throws NumberFormatException, which
            // commitEdit catches.
            return Double.parseDouble(t.replace(',', '.'));
        }
    }

    /** Reads the fields; an unreadable bound puts the current interval back. */
    private void commitEdit() {
        if (updating)
            return;
        Interval value;
        try {
            double left = parse(leftField.getText(), Double.NEGATIVE_INFINITY);
            double right = parse(rightField.getText(), Double.POSITIVE_INFINITY);
            // Equal bounds pass; for example, left 5 and right 2 put the held interval back in the
            // fields and fire nothing.
            if (left > right) {
                showInterval();
                return;
            }
            // Any kind other than OPEN is taken as closed.
            value = new Interval(left, right, OPEN.equals(leftKind.getSelectedItem()), OPEN.equals(rightKind.getSelectedItem()));
        } catch (NumberFormatException e) {
            showInterval();
            return;
        }
        // Repeated commits, such as Enter followed by focus loss, build equal intervals and so
        // fire only once.
        if (!value.equals(interval)) {
            interval = value;
            fireStateChanged();
        }
    }
}
