/*
 * Connects the components of a form, keyed by id, to a bean model. bindComponents passes each
 * component to Formatters.bindComponent, using its "bind-to" client property as the property path
 * when one is set. When a component is not handled there and its path lacks the skip prefix,
 * bindNestedForm loads the XUL document for that property's type into the component, either at
 * once or later through a PanelEx binder. loadForm fills the container through a SwingEngine and
 * binds the new ids against the nested model, which recurses through further nested forms. It then
 * wires "depends-on" enabling rules and stores the engine, model and controller as client
 * properties.
 */
package app;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.swixml.SwingEngine;

import rus.sketchpad.gui.components.CheckboxTitledPanel;
import rus.sketchpad.gui.components.DialogPageHelper;
import rus.sketchpad.gui.components.PanelEx;
import rus.sketchpad.helpers.binding.BeanModel;

public class ComponentBinder {
  private ComponentBinder(){}

  /**
   * For each id, the component is written into the bean property of the same name only when that
   * property exists, has a setter and its type accepts the component. For example, id "okButton"
   * fills a JButton-typed okButton property, but a JLabel with that id is skipped. A failure on
   * one id is logged and the loop goes on.
   */
  public static void setBeanProperties(Map idMap, Object bean) {
    for(Iterator iter = idMap.keySet().iterator(); iter.hasNext();) {
      String id = (String) iter.next();
      final Component c = (Component) idMap.get(id);
      try {
        // A null type means the bean has no such property, so the id is skipped; exceptions from
        // the lookup land in the catch below.
        if(PropertyUtils.getPropertyType(bean, id) != null) {
          PropertyDescriptor d = PropertyUtils.getPropertyDescriptor(bean, id);
          // The isInstance test keeps a component from being passed to a setter whose parameter
          // type it does not match.
          if(d != null && d.getWriteMethod() != null && d.getPropertyType().isInstance(c)) {
            PropertyUtils.setProperty(bean, d.getName(), c);
          }
        }
      } catch(Exception e) {
        // Only the exception message is logged, not the stack trace.
        log.warn("Error accessing property '"+id+"' of '"+bean+"' -> "+e.getMessage());
      }
    }
  }

  /**
   * Same as the four-argument form with an empty parameter map.
   */
  public static void bindComponents(Map idMap, BeanModel model, Object client) {
    bindComponents(idMap, model, client, Collections.EMPTY_MAP);
  }

  @SuppressWarnings("unchecked")
  public static void bindComponents(Map idMap, BeanModel model, Object client, Map addParams) {
    for(Iterator iter = idMap.keySet().iterator(); iter.hasNext();) {
      final String id = (String) iter.next();
      final Component c = (Component) idMap.get(id);
      // The id is the default property path; a "bind-to" client property overrides it, so a
      // component with id "nameField" and bind-to "person.name" binds to "person.name".
      String bindTo = id;
      if(c instanceof JComponent && ((JComponent)c).getClientProperty("bind-to")!=null)
        bindTo = (String) ((JComponent)c).getClientProperty("bind-to");
      // bindComponent returns false when it did not handle the component; only those components
      // are tried as nested forms, and paths with the skip prefix are left unbound.
      if(!rus.sketchpad.helpers.binding.Formatters.bindComponent(model, bindTo, c, addParams)) {
        if(!bindTo.startsWith(rus.sketchpad.helpers.binding.Formatters.SKIP_PROPERTY_PREFIX))
          bindNestedForm(model, bindTo, c, client, addParams);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public static void applyDependsOn(final Map idMap, Component c){
    if(!(c instanceof JComponent)) return;
    final JComponent jc = (JComponent) c;
    if(jc.getClientProperty("depends-on") != null) {
      // A component that is already disabled gets no listeners, so it stays disabled whatever the
      // observed buttons do.
      if(!jc.isEnabled()) return;
      String dependsOn = ((String)jc.getClientProperty("depends-on")).trim();
      boolean orMode = false;
      if(dependsOn.startsWith("or(")){
        // Cuts the closing parenthesis, so "or(a, b)" (and the older "or(a, b))") yields "a, b".
        dependsOn = dependsOn.substring("or(".length(),dependsOn.length()-1).trim();
        if(dependsOn.endsWith(")"))
          dependsOn = dependsOn.substring(0, dependsOn.length()-1).trim();
        orMode = true;
      }
      // Splits on commas with any surrounding spaces: "a , !b" gives ["a", "!b"].
      String[] ids = dependsOn.split("\\s*\\,\\s*");
      JComponent[] observed = new JComponent[ids.length];
      BitSet idInverted = new BitSet(ids.length);
      for(int i=0;i<ids.length;i++){
        final String id = ids[i];
        // A leading "!" negates that entry; its bit in idInverted is set and the id is looked up
        // without the "!".
        if(id.startsWith("!")) {
          observed[i] = (JComponent) idMap.get(id.substring(1));
          idInverted.set(i, true);
        } else
          observed[i] = (JComponent) idMap.get(id);
        // Unresolved ids stay null in the array; the loop below skips them with a warning, and
        // updateState counts them as checked.
        if(observed[i] == null) {
          log.warn("unresolved reference:"+id);
        }
      }
      final DependencyEnabler enabler = new DependencyEnabler(observed, idInverted, jc, orMode);
      for(int i=0;i<observed.length;i++){
        AbstractButton b;
        JComponent oc = observed[i];
        // A CheckboxTitledPanel is observed through its own checkbox; any other type is skipped
        // with a warning and adds no listener.
        if(oc instanceof AbstractButton)
          b = (AbstractButton) oc;
        else if(oc instanceof CheckboxTitledPanel)
          b = ((CheckboxTitledPanel)oc).getCheckbox();
        else {
          log.warn("unsupported observed component:"+observed[i]+" (by '"+dependsOn+"')");
          continue;
        }
        b.addItemListener(enabler);
        // Also listens for a replaced button model, because a new model can carry a different
        // selection without an item event.
        b.addPropertyChangeListener("model", enabler);
      }
      // Sets the initial state at once, before any event has fired.
      enabler.updateState();
    }
  }

  /**
   * Computes the target's enabled state from the selection of the observed components, honouring
   * negated entries. When requireAll is true (or-mode) the state starts false and is ORed, so any
   * one condition enables the target. Otherwise it starts true and is ANDed, so every condition
   * must hold. For "a, !b" with a selected and b not, this gives true & true & !false = enabled;
   * for "or(a, b)" with neither selected, it gives false | false | false = disabled.
   */
  private static class DependencyEnabler implements ItemListener, PropertyChangeListener {
    private final JComponent[] components;
    private final BitSet negated;
    private final JComponent target;
    private final boolean requireAll;

    public DependencyEnabler(JComponent[] components, BitSet negated, JComponent target, boolean requireAll){
      this.components = components;
      this.negated = negated;
      this.target = target;
      this.requireAll = requireAll;
    }
    public void propertyChange(PropertyChangeEvent evt) {
      if("model".equals(evt.getPropertyName()))
        updateState();
    }

    public void itemStateChanged(ItemEvent e) {
        updateState();
    }

    private void updateState() {
      boolean targetEnabled = !requireAll;
      for(int j=0;j<components.length;j++){
        JComponent c = components[j];
        // A component that is neither a button nor a titled panel, including a null entry, counts
        // as checked, so a negated entry of that kind always fails.
        boolean checked = true;
        if(c instanceof AbstractButton)
          checked = ((AbstractButton)c).isSelected();
        else if(c instanceof CheckboxTitledPanel)
          checked = ((CheckboxTitledPanel)c).isSelected();

        if(negated.get(j)){
          if(requireAll)
            targetEnabled |= !checked;
          else
            targetEnabled &= !checked;
        } else {
          if(requireAll)
            targetEnabled |= checked;
          else
            targetEnabled &= checked;
        }
      }
      target.setEnabled(targetEnabled);
    }
  }

  /**
   * Returns without doing anything when the component cannot hold children or when the model has
   * no type for the property.
   */
  private static void bindNestedForm(BeanModel model, String nestedPropName, Component nested, Object client, Map addParams) {
    Class c = model.getPropertyType(nestedPropName);
    if(!(nested instanceof Container) || null == c)
      return;
    try {
      final Document xul = ObjectViewLoader.loadDocument(c);
      // A type with no XUL document goes to unsupportedBeanForm, which throws; the catch below
      // logs that exception, as it does any other failure.
      if(xul == null) {
        unsupportedBeanForm(model, nestedPropName, c, nested, client, addParams);
        return;
      }
      final Class ctrl = ObjectViewLoader.getControllerClass(xul);
      // For a PanelEx, loading is deferred until the panel calls its binder; other containers are
      // filled at once.
      if(nested instanceof PanelEx) {
        ((PanelEx)nested).setPanelBinder(new PanelEx.PanelBinder(){
          public void bind(PanelEx panel) throws Exception {
            loadForm(client, xul, ctrl, panel, model, nestedPropName, addParams);
          }
        });
      } else
        loadForm(client, xul, ctrl, nested, model, nestedPropName, addParams);
    } catch (Exception e) {
      log.error("Error loading/creating form for class "+c, e);
    }
  }

  private static void unsupportedBeanForm(BeanModel model, String nestedPropName, Class c, Component nested, Object client, Map addParams) {
    throw new UnsupportedOperationException("Creating bean-style form not implemented yet ("+model+"):"+nestedPropName);
  }

  public static void loadForm(final Object client, final Document xul, final Class ctrl, final Component nested,
    final BeanModel model, final String nestedPropName, final Map addParams) throws Exception {
    // The engine is created with the client, and the nested model is fetched before insertion so
    // that the new ids can be bound to it.
    final SwingEngine engine = new SwingEngine(client);
    final BeanModel nestedModel = model.getNestedModel(nestedPropName);
    engine.insert(xul, (Container) nested);
    Map nestedIds = engine.getIdMap();
    // Binding the new ids can call bindNestedForm again, so forms nest as deeply as the model's
    // property types do.
    bindComponents(nestedIds, nestedModel, client, addParams);
    rus.sketchpad.helpers.binding.Formatters.injectDependencies(nested, addParams);
    // Dependency rules are resolved against this form's ids only, so "depends-on" cannot refer to
    // a component outside the loaded document.
    for(Iterator iter = engine.getAllComponentItertor(); iter.hasNext();) {
      Object ci = iter.next();
      if(ci instanceof JComponent) {
        applyDependsOn(nestedIds, (JComponent) ci);
      }
    }

    // A plain Container is filled and bound but receives no client properties and no controller.
    if(!(nested instanceof JComponent)) return;
    final JComponent jc = (JComponent) nested;
    jc.putClientProperty("swing-engine", engine);
    jc.putClientProperty("bean-model", nestedModel);
    if(null == ctrl) return;
    // The controller class needs a public constructor that takes a JComponent, and its instances
    // must be DialogPageHelper; otherwise the exception reaches the caller.
    final DialogPageHelper controller = (DialogPageHelper) ctrl.getConstructor(new Class[]{JComponent.class}).newInstance(new Object[]{jc});
    Map additionalParams = controller.getAdditionalParameters();
    // The controller's extra parameters are injected into every id-mapped component and into the
    // container itself, after the caller's addParams.
    if(null!=additionalParams && !additionalParams.isEmpty()) {
      for(Iterator iter = nestedIds.values().iterator(); iter.hasNext();){
        final Object obj = iter.next();
        if(obj instanceof Component) {
          rus.sketchpad.helpers.binding.Formatters.injectDependencies((Component)obj, additionalParams);
        }
      }
      rus.sketchpad.helpers.binding.Formatters.injectDependencies(nested, additionalParams);
    }
    jc.putClientProperty("controller", controller);
  }

  private static final Log log = LogFactory.getLog(ComponentBinder.class);

}
