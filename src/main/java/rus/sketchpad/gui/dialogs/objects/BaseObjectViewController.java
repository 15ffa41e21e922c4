/*
 * Builds the shared property page for one or more canvas objects in an object dialog. The
 * constructor looks up optional widgets by id, binds the visibility and trace check boxes, and
 * then runs four setup steps in order. The names resolver is read before the parent, child and
 * used menus are built, because their items are formatted with it. Label editing, the label model
 * and its listeners are created lazily, the first time the label is shown. The tab index last
 * chosen for each edited bean is kept in a static map shared by every page, so reopening a dialog
 * for that bean returns to the same tab.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.UiUtils;

import app.binding.widgets.CheckBoxBinder;

import sketchpad.elements.SimpleEventListener;

import richtext.ObjectFormatter;
import richtext.NamesResolver;

import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.layout.FormLayout;

import gnu.trove.THashSet;

import app.undo.Transaction2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.collections.map.ReferenceMap;

import events.EventDispatcher;
import event.EventListener;

import rus.sketchpad.control.impl.fsm.steps.HoverHighlightListener;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ITracer;
import rus.sketchpad.gui.components.editors.richeditor.RichTextEditor;
import rus.sketchpad.gui.components.editors.richeditor.RichTextField;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.components.helpers.ArrowIcon;
import rus.sketchpad.gui.components.DialogPageHelper;
import rus.sketchpad.gui.ParameterTarget;
import rus.sketchpad.gui.text.ui.TeXTextFieldEx;
import rus.sketchpad.helpers.binding.Formatters;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ObjectBinding;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.styles.LabelStyle;

public class BaseObjectViewController extends DialogPageHelper {

    protected final JCheckBox chkVisible;
    protected final JCheckBox chkTrace;
    protected final JButton btnParents;
    protected final JButton btnChildren;
    /**
     * Guards ensureLabelCreatedBinded so the label bean model and its listeners are set up once,
     * however often the show-label box is toggled.
     */
    private boolean labelPropertiesBinded = false;
    private BeanModel labelModel;
    protected NamesResolver namesResolver;
    protected final ObjectFormatter formatterForText = ObjectFormatters.TEXT_FORMATTER;
    protected final ObjectFormatter formatterForExpressions = ObjectFormatters.EXPRESSION_FORMATTER;
    /**
     * Weak keys mean an entry is dropped once its bean is no longer reachable elsewhere, while the
     * stored index values are held strongly.
     */
    private final static Map LAST_TABS = new ReferenceMap(ReferenceMap.WEAK, ReferenceMap.HARD);
    protected JButton btnUsed;

    public BaseObjectViewController(final JComponent panel) {
        super(panel);

        // Each lookup may return null when the page layout lacks that widget, so later code checks
        // before use.
        chkVisible = (JCheckBox) engine.find("$visibility");
        chkTrace = (JCheckBox) engine.find("$traceObject");
        btnParents = (JButton) engine.find("$parents");
        btnChildren = (JButton) engine.find("$children");
        btnUsed = (JButton) engine.find("$used");

        if ( chkVisible != null ) {
            final ValueModel source = model.getValueModel("visibility");
            // The box is selected when the model holds VISIBLE; toggling writes VISIBLE or HIDDEN.
            new VisibilityBinder(source, chkVisible, true, Visibility.VISIBLE, Visibility.HIDDEN);
        }
        if ( chkTrace != null ) {
            // The box shows three states across all edited objects. If every object is traced it
            // is checked, if none is traced it is unchecked, and a mix is shown as checked with
            // the undefined icon.
            final ITracer tracer = getSheet().getTracer();
            final List objects = getCanvasObjects();
            chkTrace.setSelected(true);
            boolean allAreTraced = true;
            boolean allAreUnTraced = true;
            boolean someAreUnTraced = false;
            // Example: with A traced and B not, both allAreTraced and allAreUnTraced end false, so
            // the mixed branch is taken.
            for ( final Iterator ittr = objects.iterator(); ittr.hasNext(); ) {
                final ICanvasObject canvasObject = (ICanvasObject) ittr.next();
                final boolean i = tracer.contains(canvasObject);
                allAreTraced &= i;
                allAreUnTraced &= !i;
                someAreUnTraced |= !i;
            }
            if ( allAreTraced ) {
                chkTrace.setSelected(true);
            } else if ( allAreUnTraced ) {
                chkTrace.setSelected(false);
            } else {
                chkTrace.setSelected(true);
                chkTrace.setIcon(CheckBoxBinder.UNDEFINED_VALUE_ICON);
            }
            // A click applies the new state to every object in the list captured here, so a mixed
            // selection becomes uniformly traced or untraced.
            chkTrace.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final boolean value = chkTrace.isSelected();
                    for ( final Iterator ittr = objects.iterator(); ittr.hasNext(); ) {
                        final ICanvasObject canvasObject = (ICanvasObject) ittr.next();
                        if ( value )
                            tracer.add(canvasObject);
                        else
                            tracer.remove(canvasObject);
                    }
                }
            });
        }

        // setupNamesResolver must run before configureChildrenAndParentsButtons, which passes
        // namesResolver into every menu item it creates.
        setupNamesResolver();
        configureChildrenAndParentsButtons();
        configureTabPane(panel);
        bindLabel();
    }

    /**
     * For multi-object editing this removes the label row; otherwise it styles the label field
     * and, for labelable objects, wires the show-label check box.
     */
    private void bindLabel() {
        final TeXTextFieldEx txtLabelText = (TeXTextFieldEx) engine.find("label");
        if ( null == txtLabelText ) return;
        if ( !isSingleObjectBeingEdited() ) {
            // Label editing is only offered for a single object, so the label row is removed.
            final FormLayout layout = (FormLayout) panel.getLayout();
            panel.remove(engine.find("$label"));
            // FormLayout numbers rows from 1, so this removes the first row of the layout.
            layout.removeRow(1);
            return;
        }

        // Until a real label exists, the field borrows the font and colour of the workbook's
        // default label template.
        final LabelStyle ls = (LabelStyle)
                getSheet().getWorkbook().getConstructionDefaults().getLabelTemplate().getStyle();
        txtLabelText.setEditorFont(ls.getFont());
        txtLabelText.setEditorForeground(ls.getColor());

        final ICanvasObject o = getCanvasObject();
        final Transaction2 transaction = getControls().getTransaction();
        if ( o instanceof ILabelable ) {
            final JCheckBox chkShowLabel = (JCheckBox) engine.find("$chkShowLabel");
            if ( chkShowLabel == null ) return;
            final ILabelable labelable = (ILabelable) o;
            final ILabelObject label = ModelHelpers.findLabel(labelable);
            // A missing label counts as hidden, so the box starts unchecked when there is no label
            // or it is SUPERHIDDEN.
            chkShowLabel.setSelected(label != null && label.getOwnVisibility() != Visibility.SUPERHIDDEN);
            // Turning the box on creates and binds the label if needed and repacks the dialog,
            // because the enabled controls may change its size.
            final AbstractAction propertiesEnabler = new AbstractAction() {
                public void actionPerformed(final ActionEvent e) {
                    final boolean showLabel = chkShowLabel.isSelected();
                    txtLabelText.setEditable(showLabel);
                    BaseObjectViewController.this.setEnabled("$distance", showLabel);
                    BaseObjectViewController.this.setEnabled("$side", showLabel);
                    if ( showLabel ) {
                        ensureLabelCreatedBinded(transaction, (ILabelable) o, txtLabelText);
                        getControls().getDialog().pack();
                    }
                }
            };
            chkShowLabel.addActionListener(propertiesEnabler);
            // A direct call with a null event puts the controls into their initial state; if the
            // box is already checked, the existing label is bound at once.
            propertiesEnabler.actionPerformed(null);
        }
    }

    /**
     * Finds or creates the label inside the dialog's transaction and returns the shared label bean
     * model. A new label is created SUPERHIDDEN.
     */
    private BeanModel ensureLabelCreatedBinded(final Transaction2 transaction, final ILabelable labelable, final TeXTextFieldEx txtLabelText) {
        ILabelObject label = ModelHelpers.findLabel(labelable);
        if ( label == null ) {
            final ISheet sheet = getSheet();
            label = ModelHelpers.stickLabel(labelable, null, Visibility.SUPERHIDDEN, sheet, transaction);
            txtLabelText.setText(label.getLabelText().toPlainText());
        }

        // Once a label exists, its own style replaces the template style set in bindLabel.
        final LabelStyle ls = (LabelStyle) label.getStyle();
        txtLabelText.getEditor().setEditorFont(ls.getFont());
        txtLabelText.getEditor().setEditorForeground(ls.getColor());

        if ( !labelPropertiesBinded ) {
            this.labelModel = getControls().createBeanModel(label);

            final JCheckBox chkShowLabel = (JCheckBox) engine.find("$chkShowLabel");
            if ( chkShowLabel != null ) {
                // Saved because the VisibilityBinder below resets the box from the model. For a
                // new SUPERHIDDEN label, the binder picks trueValue VISIBLE and clears the box.
                // Restoring the saved true then fires stateChanged, which writes VISIBLE to the
                // label.
                final boolean selected = chkShowLabel.isSelected();
                new VisibilityBinder(labelModel.getValueModel("ownVisibility"),
                        chkShowLabel, true);
                chkShowLabel.setSelected(selected);
            }

            final JSpinner spDistance = (JSpinner) engine.find("$distance");
            if ( spDistance != null ) Formatters.bindComponent(labelModel, "glue.distance", spDistance);
            final JButton btn = (JButton) engine.find("$side");
            if ( btn != null ) {
                final ValueModel sideModel = labelModel.getValueModel("glue.side");
                btn.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        // Each click flips the boolean held in glue.side.
                        sideModel.setValue(!((Boolean) sideModel.getValue()).booleanValue());
                    }
                });
            }
            labelPropertiesBinded = true;
        }
        // Later calls still look up the label and restyle the field but reuse the model built on
        // the first call.
        return labelModel;
    }

    ////////////////////
    // Object properties
    //

    protected void configureChildrenAndParentsButtons() {
        // Returns quietly when the page lacks either navigation button; the used button is
        // optional on its own.
        if ( null == btnParents || null == btnChildren ) return;
        if ( !isSingleObjectBeingEdited() ) {
            // Parent, child and usage navigation is only available for a single object.
            Component e;
            e = engine.find("$children-and-parents");
            if ( e != null ) e.setEnabled(false);
            e = engine.find("$parents");
            // No null check is needed for these two, since the guard above ensured both buttons
            // exist.
            e.setEnabled(false);
            e = engine.find("$children");
            e.setEnabled(false);
            e = engine.find("$used");
            if ( e != null ) e.setEnabled(false);
        } else {
            final ISheet sheet = getSheet();
            final ICanvasObject ko = getCanvasObject();
            final Set parents = getParents(ko);
            final Set children = getChildren(ko);
            final ViewCanvas viewCanvas = getViewCanvas();
            final JPopupMenu parentsPopup = new JPopupMenu();
            final JPopupMenu childrenPopup = new JPopupMenu();
            final boolean parentsEmpty;
            boolean childrenEmpty = true;

            parentsEmpty = parents.isEmpty();
            for ( final Iterator ittr = parents.iterator(); ittr.hasNext(); ) {
                final ICanvasObject coParent = (ICanvasObject) ittr.next();
                // Null parents are skipped rather than turned into menu items.
                if ( coParent == null ) continue;
                final JMenuItem item = UiUtils.createMenuItem(
                        new EditObjectAction(coParent, sheet), namesResolver, formatterForText);
                item.addMouseListener(new HoverHighlightListener(viewCanvas, coParent));
                parentsPopup.add(item);
            }

            for ( final Iterator ittr = children.iterator(); ittr.hasNext(); ) {
                final ICanvasObject coChild = (ICanvasObject) ittr.next();
                // Label objects are left out, so an object whose only children are labels gets a
                // disabled children button.
                if ( coChild instanceof ILabelObject ) continue;
                final JMenuItem item = UiUtils.createMenuItem(
                        new EditObjectAction(coChild, sheet), namesResolver, formatterForText);
                item.addMouseListener(new HoverHighlightListener(viewCanvas, coChild));
                childrenPopup.add(item);
                childrenEmpty = false;
            }

            boolean usedEmpty = true;
            // The used menu lists every object whose uid appears in the script of a
            // SimpleEventListener attached to this object, if that uid resolves on the sheet.
            final EventDispatcher eventDispatcher = ko.getEventTarget();
            // The used button is set up only when the object has listeners of some type and the
            // page has the button. It is made visible even if no uid resolves and is then disabled
            // below.
            if ( eventDispatcher.getListenersTypes().length > 0 && btnUsed != null ) {
                final JPopupMenu usedPopup = new JPopupMenu();
                final String[] listenerTypes = eventDispatcher.getListenersTypes();
                for ( int i = 0, n = listenerTypes.length; i < n; i++ ) {
                    final EventListener[] eventListeners = eventDispatcher.getListeners(listenerTypes[i]);
                    for ( int j = 0, m = eventListeners.length; j < m; j++ ) {
                        final EventListener eventListener = eventListeners[j];
                        if ( eventListener instanceof SimpleEventListener ) {
                            final SimpleEventListener el = (SimpleEventListener) eventListener;
                            try {
                                for ( final Iterator ittr = el.getScript().getIds().iterator(); ittr.hasNext(); ) {
                                    final String uid = (String) ittr.next();
                                    final ICanvasObject usedByObject = sheet.getObjectByUid(uid);
                                    if ( usedByObject != null ) {
                                        final JMenuItem item = UiUtils.createMenuItem(
                                                new EditObjectAction(usedByObject, sheet), namesResolver, formatterForText);
                                        item.addMouseListener(new HoverHighlightListener(viewCanvas, usedByObject));
                                        usedPopup.add(item);
                                        usedEmpty = false;
                                    }
                                }
                            } catch (final CantTransformSource cantTransformSource) {
                                // A script whose ids cannot be read is skipped, and scanning moves
                                // on to the next listener.
                                continue;
                            }
                        }
                    }
                }
                btnUsed.setVisible(true);
                btnUsed.setIcon(new ArrowIcon());
                btnUsed.setDisabledIcon(new ArrowIcon(Color.GRAY));
                btnUsed.addActionListener(new FixedMenuPopperButtonAction(btnUsed, usedPopup));
            }

            // Each button is enabled only when its popup has at least one entry; the grey arrow
            // icon is shown while disabled.
            btnParents.setEnabled(!parentsEmpty);
            btnChildren.setEnabled(!childrenEmpty);
            // btnUsed may be missing from the page layout, unlike the other two buttons.
            if ( btnUsed != null ) btnUsed.setEnabled(!usedEmpty);

            btnParents.setIcon(new ArrowIcon());
            btnParents.setDisabledIcon(new ArrowIcon(Color.GRAY));
            btnParents.addActionListener(new FixedMenuPopperButtonAction(btnParents, parentsPopup));
            btnChildren.setIcon(new ArrowIcon());
            btnChildren.setDisabledIcon(new ArrowIcon(Color.GRAY));
            btnChildren.addActionListener(new FixedMenuPopperButtonAction(btnChildren, childrenPopup));
        }
    }

    protected Set getParents(final ICanvasObject canvasObject) {
        // Copies into a new set, so duplicate parents collapse and callers can change the result
        // without touching the object's own collection.
        return new THashSet(canvasObject.getParents());
    }

    protected Set getChildren(final ICanvasObject canvasObject) {
        // Keeps only CHILD dependencies that stand for canvas objects which also list this object
        // among their parents. Example: a dependent canvas object whose getParents does not
        // contain canvasObject is left out.
        final Collection dependencies = canvasObject.getDependencyTracker().getDependencies(DependencyType.CHILD);
        final Set children = new THashSet();
        for ( final Iterator ittr1 = dependencies.iterator(); ittr1.hasNext(); ) {
            final DependencyTracker d = (DependencyTracker) ittr1.next();
            if ( !(d.getImpersonatedObject() instanceof ICanvasObject) ) continue;
            final ICanvasObject child = (ICanvasObject) d.getImpersonatedObject();
            final Collection parents = child.getParents();
            if ( parents.contains(canvasObject) ) {
                children.add(child);
            }
        }
        return children;
    }

    protected void setupNamesResolver() {
        // The resolver comes from a panel client property and is null if the panel never had one
        // set.
        namesResolver = (NamesResolver) panel.getClientProperty("namesResolver");

        // The type checks run in order and only the first matching branch applies. Expression
        // widgets get the expression formatter, and the other text widgets get the text formatter.
        for ( final Iterator it = engine.getAllComponentItertor(); it.hasNext(); ) {
            final Object component = it.next();

            if ( component instanceof RichTextEditor ) {
                ObjectFormatters.installFormatter((RichTextEditor) component, formatterForText);
            } else if ( component instanceof RichTextField ) {
                ObjectFormatters.installFormatter((RichTextField) component, formatterForText);
            } else if ( component instanceof CalculatorPanel ) {
                final CalculatorPanel calculatorPanel = (CalculatorPanel) component;
                ObjectFormatters.installFormatter(calculatorPanel, formatterForExpressions);
            } else if ( component instanceof JEditorPane ) {
                final JEditorPane editorPane = (JEditorPane) component;
                ObjectFormatters.installFormatter(editorPane, formatterForText);
            } else if ( component instanceof ParameterTarget ) {
                ((ParameterTarget) component).setParameter("objectFormatter", formatterForText);
            }
        }
    }

    protected void configureTabPane(final JComponent panel) {
        // Restores the tab last chosen for this bean, or getDefaultTabIndex when there is none.
        final JTabbedPane tabbedPane = findMainTabPane(panel);
        if ( null == tabbedPane ) return;
        final Object bean = model.getBean();
        final int tabIndex;
        if ( LAST_TABS.containsKey(bean) ) {
            tabIndex = ((Integer) LAST_TABS.get(bean)).intValue();
        } else {
            tabIndex = getDefaultTabIndex();
        }
        // The listener is added before setSelectedIndex so that the restored selection is also
        // recorded. The repack is deferred with invokeLater so it runs after the tab switch has
        // been laid out, and it is skipped while the panel is not yet inside a window.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                LAST_TABS.put(bean, Integer.valueOf(tabbedPane.getSelectedIndex()));
                final Window window = SwingUtilities.getWindowAncestor(panel);
                if ( window != null ) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            window.pack();
                        }
                    });
                }
            }
        });
        tabbedPane.setSelectedIndex(tabIndex);
    }

    protected JTabbedPane findMainTabPane(final JComponent panel) {
        // Prefers the component with id $tabbedPane, then the first JTabbedPane in the engine's
        // iteration order, and returns null if there is none.
        final Component mainTabs = engine.find("$tabbedPane");
        if ( mainTabs != null ) {
            return (JTabbedPane) mainTabs;
        }
        for ( final Iterator ittr = engine.getAllComponentItertor(); ittr.hasNext(); ) {
            final Object component = ittr.next();
            if ( component instanceof JTabbedPane ) {
                return (JTabbedPane) component;
            }
        }
        return null;
    }

    /**
     * Used only when LAST_TABS has no entry for the bean; ButtonViewController and
     * CheckBoxViewController override it to open the second tab.
     */
    protected int getDefaultTabIndex() {
        return 0;
    }

    //////////////////////////////
    // Inner and nested elements
    //

    public static class VisibilityBinder implements ChangeListener {
        /**
         * A selected button writes trueValue to the model and an unselected one writes falseValue;
         * the pair is fixed at construction.
         */
        private final ValueModel visibilityModel;
        private final JToggleButton btnVisibility;
        private final Visibility trueValue;
        private final Visibility falseValue;

        /**
         * With syncFromModel, the button is selected only when the model already equals trueValue.
         * Example: model HIDDEN with trueValue VISIBLE leaves it unselected. Otherwise the
         * button's current state is pushed into the model. The listener is attached last so this
         * initial sync does not write back.
         */
        public VisibilityBinder(final ValueModel visibilityModel,
                                final JToggleButton btnVisibility,
                                final boolean syncFromModel,
                                final Visibility trueValue,
                                final Visibility falseValue) {
            this.trueValue = trueValue;
            this.falseValue = falseValue;
            this.visibilityModel = visibilityModel;
            this.btnVisibility = btnVisibility;
            if ( syncFromModel )
                btnVisibility.setSelected(visibilityModel.getValue() == trueValue);
            else
                stateChanged(null);
            btnVisibility.addChangeListener(this);
        }

        /**
         * falseValue is SUPERHIDDEN, and trueValue is the model's current value unless that is
         * SUPERHIDDEN, in which case it is VISIBLE. Example: a HIDDEN label is restored to HIDDEN,
         * not forced to VISIBLE, when rechecked.
         */
        public VisibilityBinder(final ValueModel visibilityModel,
                                final JToggleButton btnVisibility,
                                final boolean syncFromModel) {
            this.falseValue = Visibility.SUPERHIDDEN;
            final Object value = visibilityModel.getValue();
            if ( value != Visibility.SUPERHIDDEN )
                this.trueValue = (Visibility) value;
            else
                this.trueValue = Visibility.VISIBLE;
            this.visibilityModel = visibilityModel;
            this.btnVisibility = btnVisibility;
            if ( syncFromModel )
                btnVisibility.setSelected(value == trueValue);
            else
                stateChanged(null);
            btnVisibility.addChangeListener(this);
        }

        /**
         * Runs on every change of the button model, such as rollover or press as well as
         * selection, so the same value may be written more than once.
         */
        public void stateChanged(final ChangeEvent e) {
            if ( btnVisibility.isSelected() )
                visibilityModel.setValue(trueValue);
            else
                visibilityModel.setValue(falseValue);
        }
    }

    /**
     * A menu entry captioned with the object's caption text. It is disabled when the object is not
     * editable on the sheet.
     */
    private final class EditObjectAction extends AbstractAction {
        private final ICanvasObject object;
        private final ISheet sheet;

        public EditObjectAction(final ICanvasObject object, final ISheet sheet) {
            super(ObjectFormatters.CAPTION_FORMATTER.format(object).toPlainText());
            this.object = object;
            this.sheet = sheet;
            if ( !ModelHelpers.isEditable(this.object, sheet) )
                setEnabled(false);
        }

        public void actionPerformed(final ActionEvent e) {
            // Editability is checked again on click because it may have changed after the menu was
            // built. The dialog controls are rebound to the object, which then becomes the only
            // selection.
            if ( ModelHelpers.isEditable(object, sheet) ) {
                getControls().rebind(new ObjectBinding(object));
                sheet.getSelection().clear();
                sheet.getSelection().add(object);
            }
        }
    }

    /**
     * Shows the same prebuilt menu on every click.
     */
    private static class FixedMenuPopperButtonAction extends PopperButtonAction {
        private JPopupMenu menu;

        public FixedMenuPopperButtonAction(final JComponent invoker, final JPopupMenu menu) {
            super(invoker);
            this.menu = menu;
        }

        @Override
        protected JPopupMenu getPopupMenu() {
            return menu;
        }
    }

    private abstract static class PopperButtonAction implements ActionListener {
        private static final long MULTICLICK_INTERVAL = UiUtils.MULTICLICK_INTERVAL;
        /**
         * Starting at zero makes the first interval check pass, because the elapsed time is huge.
         */
        private long popupCanceledAt = 0; // just long ago
        private JComponent invoker;

        public PopperButtonAction(final JComponent invoker) {
            this.invoker = invoker;
        }

        public void actionPerformed(final ActionEvent e) {
            // Clicking the button while its menu is open cancels the popup first and then fires
            // this action. Ignoring clicks within MULTICLICK_INTERVAL of a cancel makes that click
            // close the menu instead of reopening it.
            if ( System.currentTimeMillis() - popupCanceledAt <= MULTICLICK_INTERVAL ) return;
            final JPopupMenu popup = getPopupMenu();
            popup.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
                    // Example: a 120-pixel-wide button gets a 120-pixel-wide menu at the menu's
                    // preferred height.
                    popup.setPopupSize(invoker.getWidth(), popup.getPreferredSize().height);
                }

                public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
                }

                public void popupMenuCanceled(final PopupMenuEvent e) {
                    popupCanceledAt = System.currentTimeMillis();
                }
            });
            // The popup's top-left corner is placed just under the button's lower-left corner.
            popup.show(invoker, 0, invoker.getHeight());
        }

        protected abstract JPopupMenu getPopupMenu();
    }

}
