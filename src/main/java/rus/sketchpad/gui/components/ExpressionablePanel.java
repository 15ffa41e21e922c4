/*
 * Keeps a bound property and a two-card view in step. setModel attaches a listener so every model
 * change runs showModel, which reads the value, fills the expression field and picks the card
 * through switchTo; the toggle and the field's Enter or focus loss write back through
 * commitExpression and writeModel. The updating flag, shared by these paths, keeps a write made
 * here from echoing back through the model listener. Components and layouts the form gives after
 * construction go to the value side.
 */
package rus.sketchpad.gui.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.scripting.ScriptSource;

/**
 * A value editor that can be switched to an expression. The components the form puts inside the
 * panel edit the plain value; the "f" toggle beside them swaps them for a text field with the
 * expression of the bound property (a ScriptSource, null when there is none). Listeners hear which
 * of the two the property has become.
 */
public class ExpressionablePanel extends JPanel {
    private static final Log log = LogFactory.getLog(ExpressionablePanel.class);

    private static final String VALUE_CARD = "value";
    private static final String EXPRESSION_CARD = "expression";

    public interface ExpressionListener {
        void becomeExpression();

        void becomeValue();
    }

    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JPanel valuePanel = new JPanel(new BorderLayout());
    private final JTextField expressionField = new JTextField();
    private final JToggleButton btnExpression = new JToggleButton("f");
    private final List listeners = new ArrayList();

    /**
     * Stays false while the JPanel constructor runs, so its own setLayout call and any early adds
     * reach the panel itself rather than the value side.
     */
    private final boolean initialized;
    private ValueModel valueModel;
    /**
     * Set while this panel writes the field text or the model; showModel and commitExpression
     * return at once while it is set.
     */
    private boolean updating = false;

    private final PropertyChangeListener modelListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            showModel();
        }
    };

    public ExpressionablePanel() {
        super(new BorderLayout(2, 0));
        setOpaque(false);
        valuePanel.setOpaque(false);
        cardPanel.setOpaque(false);
        cardPanel.add(valuePanel, VALUE_CARD);
        cardPanel.add(expressionField, EXPRESSION_CARD);
        btnExpression.setMargin(new Insets(0, 3, 0, 3));
        btnExpression.setFocusable(false);
        // Calls the superclass directly so the card panel and toggle sit on this panel, not on the
        // value side.
        super.addImpl(cardPanel, BorderLayout.CENTER, -1);
        super.addImpl(btnExpression, BorderLayout.EAST, -1);
        initialized = true;

        btnExpression.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (btnExpression.isSelected()) {
                    switchTo(true);
                    expressionField.requestFocusInWindow();
                } else {
                    // Turning the toggle off clears the text and writes null to the model before
                    // the value card is shown, so the property loses its expression.
                    expressionField.setText("");
                    writeModel(null);
                    switchTo(false);
                }
            }
        });
        expressionField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commitExpression();
            }
        });
        expressionField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                commitExpression();
            }
        });
    }

    /** The form's children go to the value side. */
    protected void addImpl(Component comp, Object constraints, int index) {
        if (!initialized) {
            super.addImpl(comp, constraints, index);
            return;
        }
        Object c = constraints;
        // With a BorderLayout value side, constraints that are not a String (such as null from a
        // plain add) become CENTER; other layouts get the constraints unchanged.
        if (valuePanel.getLayout() instanceof BorderLayout && !(c instanceof String))
            c = BorderLayout.CENTER;
        valuePanel.add(comp, c, index);
    }

    /** A layout set by the form is the layout of the value side. */
    public void setLayout(LayoutManager mgr) {
        if (!initialized) {
            super.setLayout(mgr);
        } else {
            valuePanel.setLayout(mgr);
        }
    }

    public void setModel(BeanModel model, String property) {
        // The listener moves from the old model to the new one, so only one model drives the panel
        // at a time.
        if (null != valueModel)
            valueModel.removeValueChangeListener(modelListener);
        valueModel = model.getValueModel(property);
        valueModel.addValueChangeListener(modelListener);
        showModel();
    }

    public void addListener(ExpressionListener l) {
        listeners.add(l);
        // A new listener is told the current mode at once, without waiting for a change.
        if (isExpression())
            l.becomeExpression();
        else
            l.becomeValue();
    }

    public void removeListener(ExpressionListener l) {
        listeners.remove(l);
    }

    public boolean isExpression() {
        return btnExpression.isSelected();
    }

    public String getExpressionText() {
        return expressionField.getText();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        btnExpression.setEnabled(enabled);
        expressionField.setEnabled(enabled);
        for (Component c : valuePanel.getComponents())
            c.setEnabled(enabled);
    }

    /**
     * A ScriptSource gives its source text, null gives null, and any other value gives its
     * toString.
     */
    private static String sourceOf(Object value) {
        if (value instanceof ScriptSource)
            return ((ScriptSource) value).getSource();
        return null == value ? null : value.toString();
    }

    private void showModel() {
        if (updating || null == valueModel)
            return;
        String source = sourceOf(valueModel.getValue());
        // A null or blank source shows the value card with an empty field; "  " counts as no
        // expression.
        boolean expression = null != source && source.trim().length() > 0;
        updating = true;
        try {
            expressionField.setText(expression ? source : "");
        } finally {
            updating = false;
        }
        switchTo(expression);
    }

    private void switchTo(boolean expression) {
        btnExpression.setSelected(expression);
        cards.show(cardPanel, expression ? EXPRESSION_CARD : VALUE_CARD);
        // Iterates over a copy so a listener may add or remove listeners while being notified.
        for (Object o : new ArrayList(listeners)) {
            ExpressionListener l = (ExpressionListener) o;
            if (expression)
                l.becomeExpression();
            else
                l.becomeValue();
        }
        // Revalidates because the shown card changes the panel's preferred size.
        revalidate();
        repaint();
    }

    private void commitExpression() {
        // Commits only in expression mode and never during an update made by this panel.
        if (updating || !btnExpression.isSelected())
            return;
        String text = expressionField.getText().trim();
        // Empty text writes null and removes the expression; "x+1" is stored as
        // ScriptSource.ofExpression("x+1").
        writeModel(text.length() == 0 ? null : ScriptSource.ofExpression(text));
    }

    private void writeModel(ScriptSource source) {
        if (null == valueModel)
            return;
        Object old = valueModel.getValue();
        // Skips the write when the new value equals the current one, with null matching null, so
        // an unchanged commit fires no model event.
        if (null == source ? null == old : source.equals(old))
            return;
        updating = true;
        try {
            valueModel.setValue(source);
        } catch (RuntimeException e) {
            log.warn("Can't set expression " + source, e);
        } finally {
            updating = false;
        }
    }
}
