/*
 * Builds a non-modal properties dialog that edits a collection of objects. The objects are grouped
 * by their view resource URL, and each group's descriptor creates pages. Each page becomes a card
 * in "$panelCards" with an item in "$cmbPages". The constructor's order matters:
 * setupGroupingsList reads the combo that makeBindings fills, and ends by showing the selected
 * page. All buffered models share commitTrigger, so OK and Apply commit every page at once, and
 * Cancel flushes them and rolls back tx. The gatherer sends object picks to the editors held in
 * multicast, which captureGathererInput and releaseGathererCapture manage.
 */
package rus.sketchpad.gui.dialogs;

import richtext.NamesResolver;

import com.jgoodies.binding.value.Trigger;

import gnu.trove.THashMap;

import app.ComponentBinder;
import app.ObjectViewLoader;
import app.UiUtils;
import app.undo.Transaction2;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.SwingEngine;

import rus.sketchpad.control.impl.controllers.ObjectPickController;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.components.LocalizedValue;
import rus.sketchpad.gui.components.PanelEx;
import rus.sketchpad.gui.components.TabbedPaneEx;
import rus.sketchpad.gui.components.expression.CompositeEditorListener;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.gui.dialogs.objects.ObjectViewControllerDescriptor;
import rus.sketchpad.gui.dialogs.objects.PageDescriptor;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.BeanResolver;
import rus.sketchpad.helpers.binding.BeanTarget;
import rus.sketchpad.helpers.binding.BufferedBeanModel;
import rus.sketchpad.helpers.binding.BufferedObjectModel;
import rus.sketchpad.helpers.binding.BufferedUndoableBeanModel;
import rus.sketchpad.helpers.binding.BufferedUndoableObjectModel;
import rus.sketchpad.helpers.binding.ObjectBinding;
import rus.sketchpad.helpers.binding.ObjectListTarget;
import rus.sketchpad.helpers.binding.UndoableBeanModel;
import rus.sketchpad.helpers.binding.UndoableObjectModel;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ViewCanvas;

import filter.AndFilter;
import filter.Filter;
import filter.NoneFilter;

/**
 * @noinspection RefusedBequest
 */
@TypeDescription(description = "/rus/sketchpad/gui/dialogs/PropertiesEditorDialogMulti.xml")
public class PropertiesEditorDialogMulti extends SwixmlDialog {
  private static final Log log = LogFactory.getLog(PropertiesEditorDialogMulti.class);

  /**
   * Set true by OK and Apply before they commit, and false by Cancel; callers read it through
   * isOKPressed.
   */
  private boolean okPressed = false;
  protected final ISheet sheet;
  protected ViewCanvas viewCanvas;
  protected final NamesResolver namesResolver;
  /**
   * Shared by every buffered model built here and handed to each page's context, so one
   * triggerCommit or triggerFlush reaches all pages.
   */
  protected final Trigger commitTrigger = new Trigger();
  /**
   * Chooses buffered or unbuffered models in both createBeanModel overloads, and sets whether the
   * Apply button is shown.
   */
  protected boolean buffered = false;
  /**
   * May be null, as the four-argument constructor passes; then the models are non-undoable and
   * neither OK's error path nor Cancel rolls anything back.
   */
  protected final Transaction2 tx;
  /**
   * Maps page name to its card panel; setupGroupingsList, helpAction and rebind look panels up
   * here.
   */
  protected final Map pages = new THashMap();

  /**
   * Fixed at construction from the object count; it gates whether page contexts may replace the OK
   * action.
   */
  protected boolean singleObjectIsBeingEdited;
  /**
   * Main tabbed pane of the last shown page, so that switching pages can try to reopen the same
   * kind of tab.
   */
  private TabbedPaneEx prevSelectedTab;
  /**
   * Editors that currently receive input from the gatherer.
   */
  protected final CompositeEditorListener multicast = new CompositeEditorListener();
  protected final ObjectPickController gatherer;


  /**
   * objects must not be empty: with no pages the combo has no selected item, and the initial view
   * refresh in setupGroupingsList has no page to read.
   */
  public PropertiesEditorDialogMulti(Transaction2 tx, ISheet sheet, ViewCanvas viewCanvas, Collection objects, boolean buffered) {
    super(UiUtils.getRootFrame(), false);

    gatherer = new ObjectPickController(sheet.getWorkbook().getApplication(), multicast);

    this.tx = tx;
    this.sheet = sheet;
    this.viewCanvas = viewCanvas;
    this.buffered = buffered;
    // For example, two selected shapes give false, and a single shape gives true.
    this.singleObjectIsBeingEdited = 1 == objects.size();

    // Shared by the combo's cell renderer and each page's parameters under "namesResolver".
    namesResolver = new ObjectReferences(sheet, false);
    buildGUI();
    setupSelectionUpdater();
    makeBindings(objects);
    setupGroupingsList();
  }

  /**
   * Passes a null transaction, so edits are not recorded for undo.
   */
  public PropertiesEditorDialogMulti(ISheet sheet, ViewCanvas viewCanvas, Collection objects, boolean buffered) {
    this(null, sheet, viewCanvas, objects, buffered);
  }

  protected void buildGUI() {
    super.buildGUI();
    // Any existing ESCAPE binding on the content pane is removed first, so ESCAPE runs
    // cancelAction and its flush and rollback instead.
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    final JComponent contentPane = (JComponent) getContentPane();
    contentPane.unregisterKeyboardAction(escape);
    // Enables ESCAPE to close dialog
    contentPane.registerKeyboardAction(cancelAction, escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Enter in the dialog presses btnOK and so runs its current action.
    getRootPane().setDefaultButton((JButton) swingEngine.find("btnOK"));
  }

  /**
   * Lets the "$updateSelection" checkbox switch the sheet selection between the selection at open
   * time and the objects of the current page. While the box is checked, the selection follows page
   * changes.
   */
  protected void setupSelectionUpdater() {
    final ISelection sel = sheet.getSelection();
    // Copied, because sel is cleared and refilled by the listeners below.
    final List originalSelection = new ArrayList(sel.list());
    final JCheckBox cb = (JCheckBox) swingEngine.find("$updateSelection");
    cb.getModel().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        sel.clear();
        if (!cb.isSelected()) {
          sel.add(originalSelection);
        } else {
          sel.add(currentPage().objectsInThisPage());
        }
      }
    });

    final JComboBox cmbPages = (JComboBox) swingEngine.find("$cmbPages");
    cmbPages.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // When the box is unchecked, page changes leave the selection alone; the first page added
        // during makeBindings also passes here.
        if (!cb.isSelected()) {
          return;
        }
        sel.clear();
        sel.add(currentPage().objectsInThisPage());
      }
    });
  }

  /**
   * Page names must be unique, since they are the card keys in the CardLayout and the keys of the
   * pages map.
   */
  private void makeBindings(Collection objects) {
    final Map resources = groupObjects(objects);
    List<PageDescriptor> pages = new ArrayList<PageDescriptor>();
    // Group order follows the HashMap's iteration, not the order of the objects.
    for (Iterator<Map.Entry> itr = resources.entrySet().iterator(); itr.hasNext();) {
      Map.Entry entry = itr.next();
      URL resourceUrl = (URL) entry.getKey();
      List resourceObjects = (List) entry.getValue();
      ObjectViewControllerDescriptor ocd = ObjectViewLoader.getDescriptorForUrl(resourceUrl);
      List objectsPages = ocd.createPages(resourceObjects);
      pages.addAll(objectsPages);
    }
    SwingEngine eng = getSwingEngine();
    Object client = eng.getClient();
    JPanel cards = (JPanel) eng.find("$panelCards");
    JComboBox cmbPages = (JComboBox) eng.find("$cmbPages");
    for (Iterator<PageDescriptor> p = pages.iterator(); p.hasNext();) {
      PageDescriptor page = p.next();
      JPanel panel = makePage(client, page);
      // The first item added to the empty combo becomes its selected item, which currentPage
      // relies on later.
      cards.add(panel, page.name());
      cmbPages.addItem(new LocalizedValue(page.description(), page));
      this.pages.put(page.name(), panel);
    }
    cmbPages.setRenderer(new NameCellRenderer(namesResolver));
    // The Apply button is shown only in buffered mode.
    setApplyVisible(buffered);
    pack();

    gatherer.activate(false);
  }

  /**
   * Builds one card for a page. The "information-provider" client property gives the page's
   * controller a context with dialog services, and the binder loads the page's form with its
   * controller class. The form is bound to model under "target", with the prepared parameters.
   */
  private JPanel makePage(Object client, final PageDescriptor page) {
    PanelEx panel = new PanelEx();
    final ObjectListTarget olt = new ObjectListTarget(page.objectsInThisPage());
    // One model per page, built over the list of all objects in that page.
    final BeanModel model = createBeanModel(olt);
    final JButton btnOK = (JButton) getSwingEngine().find("btnOK");
    final Map parameters = prepareParameters(page.objectsInThisPage());

    panel.putClientProperty("information-provider", new BindingDialogContext() {

      public BeanModel createBeanModel(Object bean) {
        return PropertiesEditorDialogMulti.this.createBeanModel(bean);
      }

      // Swaps the page for a new target through the dialog's rebind, keyed by this page's name.
      public void rebind(BeanTarget beanTarget) {
        // Only pages editing a single object may be rebound.
        if (1 != page.objectsInThisPage().size()) {
          throw new IllegalArgumentException("It is not allowed to rebind pages" +
          		                               "that are used to edit multiply objects.");
        }
        PropertiesEditorDialogMulti.this.rebind(page.name(), beanTarget);
      }

      public Transaction2 getTransaction() {
        return PropertiesEditorDialogMulti.this.tx;
      }

      public ISheet getSheet() {
        return PropertiesEditorDialogMulti.this.sheet;
      }

      public ViewCanvas getViewCanvas() {
        return PropertiesEditorDialogMulti.this.viewCanvas;
      }

      // Returns the same ObjectListTarget the page model was built over.
      public BeanTarget getTarget() {
        return (BeanResolver) olt;
      }

      public BeanModel getBeanModel() {
        return model;
      }

      public Trigger getCommitTrigger() {
        return PropertiesEditorDialogMulti.this.commitTrigger;
      }

      // Reads the button's current action, so a replacement made through setOKAction is returned
      // here.
      public Action getOKAction() {
        return btnOK.getAction();
      }

      // Tells callers ahead of time whether setOKAction will throw.
      public boolean canRedefineOKAction() {
        return PropertiesEditorDialogMulti.this.singleObjectIsBeingEdited;
      }

      public void setOKAction(Action action) {
        if (!PropertiesEditorDialogMulti.this.singleObjectIsBeingEdited) {
          throw new IllegalArgumentException("Can't redefine OK action when multiply objects are being edited.");
        }
        // Keeps the button's text and tooltip when the action is replaced.
        final String text = btnOK.getText();
        final String toolTip = btnOK.getToolTipText();
        btnOK.setAction(action);
        btnOK.setText(text);
        btnOK.setToolTipText(toolTip);
      }

      public void captureGathererInput(EditorListener editor, Filter objectsFilter) {
        PropertiesEditorDialogMulti.this.captureGathererInput(editor, objectsFilter);
      }

      public void releaseGathererCapture(EditorListener editor) {
        PropertiesEditorDialogMulti.this.releaseGathererCapture(editor);
      }

      public JDialog getDialog() {
        return PropertiesEditorDialogMulti.this;
      }

      public Map getParams() {
        return parameters;
      }

    });

    panel.setPanelBinder(new PanelEx.PanelBinder() {
      public void bind(PanelEx panel) throws Exception {
        ComponentBinder.loadForm(
            client, page.xul(), page.controllerClass(), panel,
            model, "target", parameters);
      }
    });

    return panel;
  }

  /**
   * Collects the shared services each page form receives. "objectFilter" joins one
   * CanvasObjectFilter per canvas object on the page: for canvas objects a, b and c it becomes
   * AndFilter(AndFilter(a, b), c). Other objects are skipped, and with no canvas objects the key
   * is left out.
   */
  private Map prepareParameters(Collection objects) {
    Map params = new HashMap();
    params.put("sheet", sheet);
    params.put("palette", sheet.getWorkbook().getConstructionDefaults().getPalette());
    params.put("scriptingContext", sheet.getScriptingContext());
    params.put("viewCanvas", viewCanvas);
    params.put("namesResolver", namesResolver);

    Filter objectFilter = null;
    for (Iterator i = objects.iterator(); i.hasNext();) {
      Object obj = i.next();
      if (obj instanceof ICanvasObject) {
        ICanvasObject co = (ICanvasObject) obj;
        CanvasObjectFilter cof = new CanvasObjectFilter(co);
        if (null == objectFilter) {
          objectFilter = cof;
        } else {
          objectFilter = new AndFilter(objectFilter, cof);
        }
      }
    }
    if (null != objectFilter) {
      params.put("objectFilter", objectFilter);
    }
    return params;
  }

  /**
   * Groups objects by view resource URL in two passes. The first pass makes an empty list per
   * distinct URL, and the second appends each object, so each list keeps input order. For example,
   * [line1, point, line2] gives {lineUrl: [line1, line2], pointUrl: [point]}.
   */
  private static Map groupObjects(Collection objects) {
    final Set types = getTypes(objects);

    final Map resources = new HashMap();
    for (Iterator iterator = types.iterator(); iterator.hasNext();) {
      URL url = (URL) iterator.next();
      resources.put(url, new ArrayList());
    }

    for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
      Object object = iterator.next();
      URL resId = ObjectViewLoader.getResourceUrl(object.getClass());
      ((List) resources.get(resId)).add(object);
    }
    return resources;
  }

  private static Set getTypes(final Collection objects) {
    Set types = new HashSet();
    for (Iterator i = objects.iterator(); i.hasNext();) {
      Object object = i.next();
      types.add(ObjectViewLoader.getResourceUrl(object.getClass()));
    }
    return types;
  }

  /**
   * Wraps the resolver so every object is exposed as an ObjectWrapper. The model is then chosen by
   * tx and buffered; a null tx with buffered false throws.
   */
  private BeanModel createBeanModel(BeanResolver beanResolver) {
    beanResolver = new BeanResolverMultiWrapper(beanResolver);
    if (null != tx) {
      if (buffered) {
        // Undoable, buffered
        return new BufferedUndoableBeanModel(tx, commitTrigger, beanResolver);
      } else {
        // Undoable, unbuffered
        return new UndoableBeanModel(tx, beanResolver);
      }
    } else {
      if (buffered) {
        // Non-Undoable, buffered
        return new BufferedBeanModel(commitTrigger, beanResolver);
      } else {
        // Non-Undoable, unbuffered
        throw new UnsupportedOperationException("Unbuffered non-undoable models not implemented yet");
      }
    }
  }

  /**
   * Wires page switching. A combo change shows the page's card, sets the title, and tries to
   * select the previous page's tab type in the new page's main tabbed pane, then repacks. Next and
   * Previous wrap: with 3 pages, Next from index 2 gives 3, which equals the count, so 0. Previous
   * from 0 gives -1, so 2.
   */
  private void setupGroupingsList() {
    final SwingEngine eng = getSwingEngine();
    JPanel navigationPanel = (JPanel) eng.find("$navigation");

    final JPanel panelCards = (JPanel) eng.find("$panelCards");
    final CardLayout cardsLayout = (CardLayout) panelCards.getLayout();
    final JComboBox cmbPages = (JComboBox) eng.find("$cmbPages");
    final JButton btnNext = (JButton) eng.find("$btnNext");
    final JButton btnPrevious = (JButton) eng.find("$btnPrevious");

    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PageDescriptor page = currentPage();
        cardsLayout.show(panelCards, page.name());
        setTitle(page.title());
        final JPanel panel = (JPanel) PropertiesEditorDialogMulti.this.pages.get(page.name());
        TabbedPaneEx paneEx = getMainTabbedPane(panel);
        if (null != prevSelectedTab) {
          paneEx.tryToSelectTab(prevSelectedTab.getCurrentTabType());
        }
        prevSelectedTab = paneEx;
        pack();
      }
    };
    cmbPages.addActionListener(al);

    btnNext.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int selectedIndex = cmbPages.getSelectedIndex() + 1;
        if (selectedIndex == cmbPages.getItemCount()) {
          selectedIndex = 0;
        }
        cmbPages.setSelectedIndex(selectedIndex);
      }
    });

    btnPrevious.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int selectedIndex = cmbPages.getSelectedIndex() - 1;
        if (selectedIndex < 0) {
          selectedIndex = cmbPages.getItemCount() - 1;
        }
        cmbPages.setSelectedIndex(selectedIndex);
      }
    });

    // With a single page there is nothing to navigate, so the navigation panel is removed.
    if (1 == cmbPages.getItemCount()) {
      remove(navigationPanel);
      navigationPanel.setVisible(false);
    }

    // initialize view
    al.actionPerformed(null);
  }

  /**
   * Reads the selected combo item, which makeBindings ensures exists once a page is added.
   */
  private PageDescriptor currentPage() {
    JComboBox cmbPages = (JComboBox) getSwingEngine().find("$cmbPages");
    LocalizedValue lv = (LocalizedValue) cmbPages.getSelectedItem();
    return (PageDescriptor) lv.getValue();
  }

  /**
   * Looks only at the panel's direct children and returns the first TabbedPaneEx, or null.
   */
  private TabbedPaneEx getMainTabbedPane(JPanel panel) {
    if (panel == null) {
      return null;
    }
    Component[] components = panel.getComponents();
    for (Component comp : components) {
      if (comp instanceof TabbedPaneEx) {
        return (TabbedPaneEx) comp;
      }
    }
    return null;
  }

  /**
   * Builds a model for one bean, wrapped in an ObjectBinding rather than a list of ObjectWrappers.
   * Page controllers reach it through their context.
   */
  public BeanModel createBeanModel(Object bean) {
    ObjectBinding ob = new ObjectBinding(bean);
    if (null != tx) {
      if (buffered) {
        // Undoable, buffered
        return new BufferedUndoableObjectModel(tx, commitTrigger, ob);
      } else {
        // Undoable, unbuffered
        return new UndoableObjectModel(tx, ob);
      }
    } else {
      // Non-undoable: the buffered object model serves both buffered and unbuffered variants.
      return new BufferedObjectModel(commitTrigger, ob);
    }
  }

  /**
   * Replaces the page named oldPageName with one built for the new target's object. That object's
   * descriptor must yield exactly one page. The new page is added and, if the old one was showing,
   * selected before the old item and card are removed. That way the combo switches straight to the
   * new page and does not fall back to a neighbour when the selected item disappears.
   */
  public void rebind(String oldPageName, BeanTarget newBeanTarget) {
    ICanvasObject canvasObject = (ICanvasObject) newBeanTarget.getObject();
    ObjectViewControllerDescriptor ocd = ObjectViewLoader.getDescriptor(canvasObject.getClass());
    List pages = ocd.createPages(Collections.singletonList(canvasObject));
    if (1 != pages.size()) {
      throw new IllegalStateException(String.format(
          "Controller descriptor %s created %d pages for editing a single object!",
          ocd, pages.size()));
    }

    SwingEngine eng = getSwingEngine();
    JPanel cards = (JPanel) eng.find("$panelCards");
    JComboBox cmbPages = (JComboBox) eng.find("$cmbPages");

    LocalizedValue lvCurrentPage = (LocalizedValue) cmbPages.getSelectedItem();
    PageDescriptor oldCurrentPage = (PageDescriptor) lvCurrentPage.getValue();
    String currentPageName = oldCurrentPage.name();
    PageDescriptor newPage = (PageDescriptor) pages.get(0);
    JPanel panel = makePage(eng.getClient(), newPage);
    cards.add(panel, newPage.name());
    this.pages.put(newPage.name(), panel);

    LocalizedValue lvPage = new LocalizedValue(newPage.description(), newPage);
    cmbPages.addItem(lvPage);

    if (currentPageName.equals(oldPageName)) {
      cmbPages.setSelectedItem(lvPage);
    }
    cmbPages.removeItem(getComboboxItem(cmbPages, oldPageName));
    JPanel removedPanel = (JPanel) this.pages.remove(oldPageName);
    cards.remove(removedPanel);
  }

  /**
   * Linear search by page name; returns null if no item matches.
   */
  private LocalizedValue getComboboxItem(JComboBox cmb, String oldPageName) {
    int count = cmb.getItemCount();
    for (int i = 0; i < count; i++) {
      LocalizedValue lv = (LocalizedValue) cmb.getItemAt(i);
      if (oldPageName.equals(((PageDescriptor) lv.getValue()).name())) {
        return lv;
      }
    }
    return null;
  }


  public Transaction2 getTransaction() {
    return tx;
  }

  public ISheet getSheet() {
    return sheet;
  }

  public ViewCanvas getViewCanvas() {
    return viewCanvas;
  }

  public BeanModel getBeanModel() {
    return null; // TODO: implement
  }

  public Trigger getCommitTrigger() {
    return null; // TODO: implement
  }


  public final Action okAction = new AbstractAction() {
    public void actionPerformed(ActionEvent actionEvent) {
      try {
        // Committing the buffered values may throw. Then the transaction, if any, is rolled back,
        // the error is shown and the dialog stays open.
        okPressed = true;
        // Committing the buffered values may throw. Then the transaction, if any, is rolled back,
        // the error is shown and the dialog stays open.
        commitTrigger.triggerCommit();
        dispose();
      } catch (Throwable t) {
        if (null != tx) {
          tx.rollback();
        }
        log.error("Error applying properies", t);
        ErrorReporter.showError(PropertiesEditorDialogMulti.this,
            ResourceHelper.formatMessage("error.apply-properties", StackTraces.getRootCause(t).getMessage()));
      }
    }
  };

  /**
   * Commits like OK but keeps the dialog open. On failure it only reports the error and does not
   * roll the transaction back.
   */
  public final Action applyAction = new AbstractAction() {
    public void actionPerformed(ActionEvent actionEvent) {
      try {
        okPressed = true;
        commitTrigger.triggerCommit();
      } catch (Throwable t) {
        log.error("Error applying properties", t);
        ErrorReporter.showError(PropertiesEditorDialogMulti.this,
            ResourceHelper.formatMessage("error.apply-properties", StackTraces.getRootCause(t).getMessage()));
      }
    }
  };

  public final Action cancelAction = new AbstractAction() {
    public void actionPerformed(ActionEvent actionEvent) {
      okPressed = false;
      // Discards values still held in buffered models, then rolls back the transaction, so changes
      // already committed through it, such as by Apply, are undone too.
      commitTrigger.triggerFlush();
      if (null != tx) {
        tx.rollback();
      }
      dispose();
    }
  };

  /**
   * Opens help for the current page, using the help id that UiUtils.findHelpId finds in its panel.
   * Nothing happens when the page has no panel.
   */
  public final Action helpAction = new AbstractAction() {
    public void actionPerformed(ActionEvent actionEvent) {
      JComboBox cmbPages = (JComboBox) getSwingEngine().find("$cmbPages");
      LocalizedValue lv = (LocalizedValue) cmbPages.getSelectedItem();
      // Looks the panel up by the name of the combo value's PageDescriptor, as pages is keyed by
      // page name.
      JPanel panel = (JPanel) pages.get(((PageDescriptor) lv.getValue()).name());
      if (panel != null) {
        String helpId = UiUtils.findHelpId(panel);
        SketchpadApplication.getApplication().getHelpBroker().showHelp(helpId);
      }
    }
  };

  public boolean isOKPressed() {
    return okPressed;
  }

  /**
   * Holds one edited object behind getTarget; the name matches the "target" path that
   * ComponentBinder.loadForm receives.
   */
  public static final class ObjectWrapper {
    private final Object object;
    public ObjectWrapper(Object object) {
      this.object = object;
    }
    public Object getTarget() {
      return object;
    }
  }

  /**
   * Presents a resolver's objects as ObjectWrappers: [a, b] becomes [ObjectWrapper(a),
   * ObjectWrapper(b)]. getObjects builds a new list on each call, getObject returns that list, and
   * nested ignores the slot name and returns the unwrapped resolver.
   */
  private static final class BeanResolverMultiWrapper implements BeanResolver {
    private final BeanResolver wrapped;
    public BeanResolverMultiWrapper(BeanResolver wrapped) {
      this.wrapped = wrapped;
    }
    public List getObjects() {
      final List objects = wrapped.getObjects();
      List wrappers = new ArrayList(objects.size());
      for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
        Object o = iterator.next();
        wrappers.add(new ObjectWrapper(o));
      }
      return wrappers;
    }
    public Object getObject() {
      return getObjects();
    }
    public BeanResolver nested(String slotName) {
      return wrapped;
    }
  }

  /**
   * Hands the gatherer to a single editor. If it is already active, the current editors are told
   * they lost focus before being replaced; otherwise it is activated. Either way the new editor is
   * notified last.
   */
  public void captureGathererInput(final EditorListener editor, Filter objectsFilter) {
    gatherer.setFilter(objectsFilter);
    if (gatherer.isActive()) {
      multicast.focusReleased();
      multicast.clear();
      multicast.add(editor);
    } else {
      multicast.clear();
      multicast.add(editor);
      gatherer.activate(false);
    }
    editor.focusCaptured();
  }

  /**
   * When the last editor leaves, the filter is reset to NoneFilter.NONE and the canvas cursor
   * returns to default.
   */
  public void releaseGathererCapture(EditorListener editor) {
    multicast.remove(editor);
    editor.focusReleased();
    if (multicast.isEmpty()) {
      gatherer.setFilter(NoneFilter.NONE);
      getViewCanvas().setCursor("DEFAULT_CURSOR");
    }
  }

  /**
   * True only while the editor is registered and the gatherer is active.
   */
  public boolean isGathererCaptured(EditorListener editor) {
    return multicast.contains(editor) && gatherer.isActive();
  }

  /**
   * Finds a component by its SwiXml id; unknown names are ignored.
   */
  public void setVisible(String componentName, boolean isVisible) {
    Component component = swingEngine.find(componentName);
    if (null != component) {
      component.setVisible(isVisible);
    }
  }

  public void setApplyVisible(boolean visible) {
    setVisible("btnAPPLY", visible);
  }

  /**
   * Deactivates the gatherer after the superclass callback, undoing the activation done in
   * makeBindings.
   */
  protected void callback() {
    super.callback();
    gatherer.deactivate();
  }
}
