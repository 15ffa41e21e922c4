/*
 * Builds the editor for a single-variable function object, which can be a single formula or a
 * piecewise function made of existing function objects, each limited to an interval. The
 * calculator panel's script source is the shared state for both modes. In table mode,
 * PiecewiseTableModel parses a "piecewise(...)" call into parallel lists of functions and
 * intervals and writes every table change back into the calculator as a new piecewise expression.
 * The radio buttons switch between the "formula" and "formulas" cards. While the table is shown,
 * objects picked on the canvas are routed into the selected row, and the OK action is enabled only
 * while every row holds a function.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.ObjectViewLoader;
import app.PageGrouper;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import interval.transform.Domain;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.IntervalEditor;
import rus.sketchpad.gui.components.JEditorPaneEx;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.gui.dialogs.CanvasObjectFilter;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.scripting.NameContext;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.rhino.SheetScripting;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;

import app.colors.HtmlText;

import expressions.PiecewiseBuilder;

import app.math.interval.Interval;

import filter.AndFilter;
import filter.ExactTypeFilter;
import filter.Filter;
import filter.TrueFilter;

import expr.ArgumentListNode;
import expr.FunctionCall;
import expr.Group;
import expr.VariableNode;

/**
 * Its descriptor is built in the static block at the end of the class.
 */
public class Function1ViewController extends FunctionViewController {
  public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

  private PiecewiseTableModel tableModel;
  private IntervalCellEditor intervalCellEditor;
  private IntervalCellEditor intervalCellRenderer;
  private JPanel cardsPanel;
  private CardLayout cardsLayout;
  private final JButton btnAddRange;
  private IntervalEditor definitionInterval;
  private ValueModel definitionIntervalModel;
  private JTable rangesTable;
  private final JFormattedTextField txtVarName;
  private Filter functionFilter;

  /**
   * Receives canvas objects picked while showFormulas holds the gatherer capture. Only
   * objectGathered does anything: it puts the substituted object into the function column of the
   * selected row. If no row is selected, the pick is dropped.
   */
  private final EditorListener callback = new EditorListener() {
    public void dispatchEvent(KeyEvent e) {
    }

    public void objectGathered(ICanvasObject controlledObject) {
      controlledObject = ModelHelpers.standartSubstitution(controlledObject);
      int row = rangesTable.getSelectedRow();
      if (row >= 0) {
        tableModel.setValueAt(controlledObject, row, 1);
        rangesTable.repaint();
      }
    }

    public void objectMissed() {
    }

    public void focusCaptured() {
    }

    public void focusReleased() {
    }
  };

  /**
   * Field lookups come first because the listeners below use them. setupPiecewiseTab must run
   * before the function-name listener is fired, since that listener is a no-op while tableModel is
   * null.
   */
  public Function1ViewController(JComponent cont) {
    super(cont);
    txtVarName = (JFormattedTextField) engine.find("variableName");
    txtVarName.setFormatterFactory(VARIABLE_NAME_FORMATTER_FACTORY);
    intervalCellEditor = new IntervalCellEditor();
    // There are separate instances for rendering and editing, so painting other rows does not
    // reset the interval shown in the cell being edited.
    intervalCellRenderer = new IntervalCellEditor();

    btnAddRange = (JButton) engine.find("$btnAddRange");
    definitionInterval = (IntervalEditor) engine.find("$definitionInterval");
    definitionIntervalModel = model.getValueModel("definitionInterval");

    txtVarName.addPropertyChangeListener("value", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        updateVarName(txtVarName);
      }
    });

    setupPiecewiseTab();

    final JTextField txtFuncName = (JTextField) engine.find("functionName");
    final DocumentListener l = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        if (tableModel != null) tableModel.setFunctionName(txtFuncName.getText());
      }

      public void removeUpdate(DocumentEvent e) {
        if (tableModel != null) tableModel.setFunctionName(txtFuncName.getText());
      }

      public void changedUpdate(DocumentEvent e) {
        if (tableModel != null) tableModel.setFunctionName(txtFuncName.getText());
      }
    };

    txtFuncName.getDocument().addDocumentListener(l);
    // Fires the listener once by hand so the table labels start with the current function name
    // rather than the model's default "y".
    l.changedUpdate(null);

    btnAddRange.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        insertRow();
      }
    });

    // Sync runs one way after this first read: the model is loaded once, and from then on editor
    // changes are pushed into definitionIntervalModel.
    definitionInterval.setInterval((Interval) definitionIntervalModel.getValue());
    definitionInterval.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        definitionIntervalModel.setValue(definitionInterval.getInterval());
      }
    });
  }

  /**
   * Inserts the new row after the selected one, then selects it and starts editing its function
   * cell. With no selection, the row is appended at the end. For example, with rows 0..2 and row 1
   * selected, the new row becomes index 2 and the old row 2 moves to index 3.
   */
  private void insertRow() {
    int row = rangesTable.getSelectedRow();
    if (row >= 0) {
      tableModel.insertRow(row);
      rangesTable.getSelectionModel().setSelectionInterval(row + 1, row + 1);
      rangesTable.editCellAt(row + 1, 1);
    } else {
      tableModel.addRow();
      row = tableModel.getRowCount() - 1;
      rangesTable.getSelectionModel().setSelectionInterval(row, row);
      rangesTable.editCellAt(row, 1);
    }
  }

  /**
   * Appends a row and opens its function cell for editing. Used as the fallback when the
   * calculator source cannot be loaded as a table.
   */
  private void addRow() {
    tableModel.addRow();
    int row = tableModel.getRowCount();
    rangesTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
    rangesTable.editCellAt(row - 1, 1);
  }

  @Override
  protected void setupCalculatorTab() {
    super.setupCalculatorTab();
  }

  /**
   * Pushes the variable name to the calculator and, once the table exists, to the row labels, both
   * interval editors and the definition interval. Otherwise the interval text would keep showing
   * the old variable.
   */
  private void updateVarName(JTextField txtVarName) {
    final String varName = txtVarName.getText();
    panelCalc.setVariableName(varName);
    if (tableModel != null) {
      tableModel.setVariableName(varName);
      intervalCellRenderer.getEditor().setVarName(varName);
      intervalCellEditor.getEditor().setVarName(varName);
      definitionInterval.setVarName(varName);
    }
  }

  /**
   * Returns at once when the controls cannot redefine the OK action. In that case the table, the
   * cards and the gatherer capture are never set up, and tableModel stays null.
   */
  protected void setupPiecewiseTab() {

    // The filter limits canvas picks to objects whose exact type is UnivariateScalarFunction,
    // combined with a CanvasObjectFilter built for the edited object.
    if (!getControls().canRedefineOKAction()) return;
    functionFilter = new AndFilter(new CanvasObjectFilter(getCanvasObject()),
                                   new ExactTypeFilter(UnivariateScalarFunction.class)
    );
    final CalculatorPanel panelCalc = (CalculatorPanel) engine.find("$calculator");
    cardsPanel = (JPanel) engine.find("$cardsPanel");
    rangesTable = (JTable) engine.find("$ranges");
    final JRadioButton chkRangesSingle = (JRadioButton) engine.find("$chkRanges1");
    final JRadioButton chkRangesMulti = (JRadioButton) engine.find("$chkRanges2");
    cardsLayout = ((CardLayout) cardsPanel.getLayout());

    // Switches modes while keeping both views consistent. Going to the table saves the current
    // single formula and rebuilds the piecewise source if the rows are valid. Going back restores
    // the saved formula, or, the first time, uses just the variable name as the expression.
    final ActionListener rangeListener = new ActionListener() {

      ScriptSource lastSource = null;

      public void actionPerformed(ActionEvent e) {
        if (chkRangesSingle.isSelected()) {
          if (lastSource == null) {
            panelCalc.setSource(ScriptSource.ofExpression(txtVarName.getText()));
          } else {
            panelCalc.setSource(lastSource);
          }
          updatePreview(true);
          showFormula();
        } else {
          lastSource = panelCalc.getSource();
          chkRangesMulti.setSelected(true);
          if (checkRangesFunctionValid()) tableModel.updateToCalc();
          showFormulas();
        }
      }

    };
    rangesTable.setShowGrid(false);
    rangesTable.getTableHeader().setVisible(false);
    rangesTable.setRowHeight(30);
    rangesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    rangesTable.setBackground(UIManager.getColor("Panel.background"));

    engine.find("$panelFormulas");

    // Created before updateVarName so that the variable-name call below reaches the table and both
    // interval editors.
    tableModel =
        new PiecewiseTableModel(panelCalc, new SheetScripting(getSheet()), engine.getLocalizer().getString("function.table.for-string"));

    updateVarName(txtVarName);

    rangesTable.setModel(tableModel);

    // Column order matches PiecewiseTableModel.getValueAt: label, function, "for" text, interval,
    // delete button.
    TableColumn column1 = rangesTable.getColumnModel().getColumn(0);
    column1.setCellRenderer(new StringCellRenderer(SwingConstants.LEFT));
    column1.setResizable(false);
    column1.setMinWidth(60);
    column1.setMaxWidth(60);
    column1.setPreferredWidth(60);

    TableColumn column2 = rangesTable.getColumnModel().getColumn(1);
    final ObjectReferences objectReferences = new ObjectReferences(getSheet(), false);
    column2.setCellEditor(new SimpleObjectCellEditor(objectReferences, ObjectFormatters.DEFAULT_FORMATTER));
    column2.setCellRenderer(new SimpleObjectCellEditor(objectReferences, ObjectFormatters.DEFAULT_FORMATTER));
    column2.setMinWidth(150);
    column2.setPreferredWidth(150);

    TableColumn column3 = rangesTable.getColumnModel().getColumn(2);

    column3.setCellRenderer(new StringCellRenderer(SwingConstants.CENTER));
    column3.setResizable(false);
    column3.setPreferredWidth(40);
    column3.setMaxWidth(40);
    column3.setMinWidth(40);

    TableColumn column4 = rangesTable.getColumnModel().getColumn(3);
    column4.setCellEditor(intervalCellEditor);
    column4.setCellRenderer(intervalCellRenderer);
    column4.setMinWidth(200);
    column4.setPreferredWidth(200);

    TableColumn column5 = rangesTable.getColumnModel().getColumn(4);
    column5.setCellEditor(new ButtonCellEditor());
    column5.setCellRenderer(new ButtonCellEditor());
    column5.setResizable(false);
    column5.setMinWidth(40);
    column5.setMaxWidth(40);
    column5.setPreferredWidth(40);

    // The table mode is tried first. If the current source is not a piecewise call that
    // loadFromCalc accepts, the dialog falls back to one empty row and the single-formula card.
    chkRangesSingle.setSelected(false);
    chkRangesMulti.setSelected(true);

    try {
      tableModel.loadFromCalc();
      showFormulas();
    } catch (Exception e) {
      addRow();
      chkRangesSingle.setSelected(true);
      chkRangesMulti.setSelected(false);
      showFormula();
    }

    // Added after the initial load so that loading does not immediately rewrite the source. The
    // tableShown check keeps row edits from overwriting the formula while the single-formula card
    // is active.
    tableModel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        if (tableShown) {
          tableModel.updateToCalc();
          checkRangesFunctionValid();
        }
      }
    });
    chkRangesSingle.addActionListener(rangeListener);
    chkRangesMulti.addActionListener(rangeListener);
  }

  /**
   * OK is allowed only when there is at least one row and every row has a function object. The
   * final check on intervals repeats the row count, because both lists always change together.
   */
  private boolean checkRangesFunctionValid() {
    if (tableModel.functions.isEmpty()) {
      enableOK(false);
      return false;
    }

    for (Object function1 : tableModel.functions) {
      ICanvasObject function = (ICanvasObject) function1;
      if (function == null) {
        enableOK(false);
        return false;
      }
    }

    boolean ok = !tableModel.intervals.isEmpty();
    enableOK(ok);
    return ok;
  }

  /**
   * Releasing the gatherer stops canvas picks from filling table rows while the free-form
   * calculator is in use.
   */
  private void showFormula() {
    cardsLayout.show(cardsPanel, "formula");
    btnAddRange.setVisible(false);
    definitionInterval.setVisible(true);
    getControls().releaseGathererCapture(callback);
    panelCalc.setEnabled(true);
    tableShown = false;
  }

  /**
   * Disables the calculator, because its text is generated from the table in this mode, and starts
   * routing filtered canvas picks to the callback.
   */
  private void showFormulas() {
    cardsLayout.show(cardsPanel, "formulas");
    btnAddRange.setVisible(true);
    definitionInterval.setVisible(false);
    tableShown = true;
    panelCalc.setEnabled(false);
    getControls().captureGathererInput(callback, functionFilter);
  }

  /**
   * Checked by the table listener to decide whether row edits are written to the calculator.
   */
  private boolean tableShown = false;

  /**
   * Renders the plain text columns with the table's colours and font, and with 5 and 3 pixels of
   * left and right padding.
   */
  private static class StringCellRenderer extends DefaultTableCellRenderer {
    public StringCellRenderer(int alignment) {
      this.setHorizontalAlignment(alignment);
      setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 3));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      // Если ячейка выбрана, задаем цвета выделения таблицы.
      if (isSelected) {
        setBackground(table.getSelectionBackground());
        setForeground(table.getSelectionForeground());
      } else {
        setForeground(table.getForeground());
        setBackground(table.getBackground());
      }

      // Задаем шрифт текста, выставленный для таблицы.
      setFont(table.getFont());

      setValue(value);

      return this;
    }
  }

  /**
   * Provides the per-row delete button, used both as renderer and as editor. The button is
   * disabled when only one row is left, so the button can never empty the table.
   */
  private class ButtonCellEditor extends AbstractCellEditor implements ActionListener, TableCellEditor, TableCellRenderer {
    private final JButton button = new JButton();
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    /**
     * Set in getTableCellEditorComponent. It records which row's button was clicked.
     */
    private transient int row;

    private ButtonCellEditor() {
      button.setForeground(Color.RED);
      button.setText("X");
      button.setMargin(new Insets(1, 3, 1, 3));
      button.addActionListener(this);
      panel.add(button);
      panel.setOpaque(true);
      panel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
    }

    /**
     * Copies the row before ending the edit, then removes that row from the model. The model fires
     * a rows-deleted event, which also rewrites the calculator source when the table is shown.
     */
    public void actionPerformed(ActionEvent e) {
      int removed = row;
      stopCellEditing();
      tableModel.removeRow(removed);
    }

    /**
     * The button column holds no data. Its setValueAt case ignores whatever is returned here.
     */
    public Object getCellEditorValue() {
      return null;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      this.row = row;
      button.setFont(table.getFont());
      Rectangle rectangle = table.getCellRect(row, column, false);
      panel.setSize(rectangle.getSize());
      panel.setBackground(table.getSelectionBackground());
      button.setEnabled(table.getRowCount() > 1);
      return panel;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component ret = getTableCellEditorComponent(table, value, isSelected, row, column);
      if (isSelected) {
        panel.setBackground(table.getSelectionBackground());
      } else {
        panel.setBackground(table.getBackground());
      }

      return ret;
    }
  }

  /**
   * Wraps an IntervalEditor for the interval column. Every change reported by the editor ends
   * editing at once, so the table stores the new interval from getCellEditorValue without waiting
   * for focus loss.
   */
  private static class IntervalCellEditor extends AbstractCellEditor implements ChangeListener, TableCellEditor, TableCellRenderer {
    private final IntervalEditor editor = new IntervalEditor();

    private IntervalCellEditor() {
      editor.addChangeListener(this);
      editor.setBorder(BorderFactory.createEmptyBorder());
    }

    public void stateChanged(ChangeEvent e) {
      stopCellEditing();
    }

    public Object getCellEditorValue() {
      return editor.getInterval();
    }

    public IntervalEditor getEditor() {
      return editor;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      Rectangle rectangle = table.getCellRect(row, column, false);
      editor.setInterval((Interval) value);
      editor.setSize(rectangle.getSize());
      editor.setBackground(table.getSelectionBackground());
      editor.setForeground(table.getSelectionForeground());
      return editor;
    }

    /**
     * Reuses the editor setup, then replaces the selection colours with the normal ones for rows
     * that are not selected.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component ret = getTableCellEditorComponent(table, value, isSelected, row, column);
      if (isSelected) {
        ret.setForeground(table.getSelectionForeground());
        ret.setBackground(table.getSelectionBackground());
      } else {
        ret.setForeground(table.getForeground());
        ret.setBackground(table.getBackground());
      }

      return ret;
    }
  }


  /**
   * Shows the chosen function object as formatted rich text in a bordered, read-only HTML pane.
   * When rendering, selected is simply overwritten each time.
   */
  private static class SimpleObjectCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
    private final JPanel panel = new JPanel();
    private final JEditorPaneEx label = new JEditorPaneEx();
    private final ObjectFormatter formatter;
    private ICanvasObject selected;

    private SimpleObjectCellEditor(NamesResolver context, ObjectFormatter formatter) {
      this.formatter = formatter;

      label.setContentType("text/html");
      label.setEditable(false);
      label.setAlignmentX(Component.RIGHT_ALIGNMENT);
      label.setBorder(
          BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(1, 1, 1, 1),
              BorderFactory.createLineBorder(Color.BLACK, 1)
          )
      );
      ObjectFormatters.attachResolver(label, context);

      // Three columns and three rows: the label sits in the middle row, between two growing rows,
      // which centres it vertically. It fills the first column, which is at least 70 dialog units
      // wide.
      panel.setLayout(
          new FormLayout(
              "f:70dlu:g, 3dlu, pref",
              "f:p:g, f:pref, f:p:g")
      );
      CellConstraints cc = new CellConstraints();
      panel.add(label, cc.xy(1, 2));

    }

    public Object getCellEditorValue() {
      return selected;
    }

    /**
     * TeX output is embedded in a formula tag, and other text is wrapped as HTML. An empty cell,
     * meaning a row that has no function yet, shows "---".
     */
    private void prepare(JTable table, Object value, int row, int column) {
      Rectangle rectangle = table.getCellRect(row, column, false);

      this.selected = (ICanvasObject) value;
      if (selected != null) {
        RichText r = formatter.format(selected);
        if (r.getMode() == TextMode.TEX)
          label.setText("<html><body><formula tex=\"" + r.getText() + "\"></body></html>");
        else
          label.setText(HtmlText.wrapAsHtml(r.getText()));
      } else {
        label.setText("<html>---</html>");
      }

      panel.setSize(rectangle.getSize());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      prepare(table, value, row, column);
      panel.setBackground(table.getSelectionBackground());
      return panel;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      prepare(table, value, row, column);
      if (!isSelected && !hasFocus) {
        panel.setBackground(table.getBackground());
      } else {
        panel.setBackground(table.getSelectionBackground());
      }
      return panel;
    }
  }

  /**
   * Keeps two parallel lists of the same length: the function objects (an entry is null until one
   * is picked) and their intervals (an entry is null when no bound is set). The calculator panel
   * is read by loadFromCalc and written by updateToCalc.
   */
  private static class PiecewiseTableModel extends AbstractTableModel {
    private List functions = new ArrayList();
    private List intervals = new ArrayList();
    private final CalculatorPanel panelCalc;
    private final NameContext context;
    private String functionName = "y";
    private String variableName = "x";
    private final String forString;

    private PiecewiseTableModel(CalculatorPanel panelCalc, NameContext context, String forString) {
      this.panelCalc = panelCalc;
      this.context = context;
      this.forString = forString;
    }

    /**
     * Always refreshes the label column, even if the name has not changed.
     */
    public void setFunctionName(String functionName) {
      this.functionName = functionName;
      fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 0, TableModelEvent.UPDATE));
    }

    /**
     * Refreshes both the label column and the interval column, since both show the variable name.
     * Nothing is fired when the name is the same.
     */
    public void setVariableName(String variableName) {
      if (!variableName.equals(this.variableName)) {
        this.variableName = variableName;
        fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 0, TableModelEvent.UPDATE));
        fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 3, TableModelEvent.UPDATE));
      }
    }

    /**
     * Accepts only a source whose root has exactly one child, and that child must be a call named
     * "piecewise". Anything else throws, and both lists are left empty. The finally block fires a
     * data change in both cases, so the table always shows the result.
     */
    private void loadFromCalc() throws Exception {
      functions.clear();
      intervals.clear();
      ScriptSource source = panelCalc.getSource();
      try {
        Group ast = source.getRootNode();
        if (ast.getChildCount() == 1) {
          ExpressionNode child1 = ast.getChild(0);
          if (child1.getNodeType() == NodeType.FUNCTION_CALL) {
            if (child1.getName().equals("piecewise")) {
              processPiecewiseFunction((FunctionCall) child1, context);
              return;
            }
          }
        }
        throw new Exception("piecewise(...) is not detected");
      } catch (Exception e) {
        functions.clear();
        intervals.clear();
        log.warn(e.getMessage());
        throw e;
      } finally {
        fireTableDataChanged();
      }
    }

    /**
     * PiecewiseBuilder splits the call into expressions and intervals by index. Each expression
     * must be a call with exactly one argument, and that argument must be the variable itself,
     * such as f(x) when the variable is x. Names the context does not know are skipped, and no row
     * is added for them.
     */
    private void processPiecewiseFunction(FunctionCall fc, NameContext context) throws Exception {
      PiecewiseBuilder builder = new PiecewiseBuilder(panelCalc.getScriptingContext().getRuntime(), variableName);
      builder.parse(fc);
      int len = builder.getExpressions().size();
      for (int i = 0; i < len; i++) {
        ExpressionNode astNode = (ExpressionNode) builder.getExpressions().get(i);
        Interval interval = (Interval) builder.getIntervals().get(i);
        if (astNode instanceof FunctionCall) {
          List nargs = (((ArgumentListNode) astNode.getChild(0)).getChildren());
          if (nargs.size() != 1 || !(nargs.get(0) instanceof VariableNode) || !((ExpressionNode) nargs.get(0)).getName().equals(variableName)) {
            throw new Exception("Function " + astNode.toSourceString() + " is not a reference call like _object(" + variableName + ")");
          } else {
            String name = astNode.getName();
            if (context.hasName(name)) {
              functions.add((ICanvasObject) context.getValue(name));
              intervals.add(interval);
            }
          }
        } else {
          throw new Exception("Only reference function call accepted as odd argument, but:" + astNode.toSourceString());
        }
      }
    }

    /**
     * Rebuilds the source from the rows in order and clips each interval so it starts after the
     * previous one ends. For example, the rows f on [0,1] and g on [0.5,3] give the covered part
     * (-inf,1] after f. g overlaps that and is not contained in it, so it becomes (1,3]. The text
     * is "piecewise(F( x ); 0.0 <= x & x <= 1.0; G( x ); 1.0 < x & x <= 3.0 )", where F and G are
     * the objects' uids.
     */
    private void updateToCalc() {
      int len = functions.size();
      StringBuilder piecewise = new StringBuilder("piecewise(");
      double last = Double.NEGATIVE_INFINITY;
      boolean lastOpen = true;
      Interval whole = Interval.lessThan(Double.NEGATIVE_INFINITY);
      for (int i = 0; i < len; i++) {
        ICanvasObject o = (ICanvasObject) functions.get(i);
        // Rows with no function yet are left out of the expression.
        if (o != null) {
          Interval interval = (Interval) intervals.get(i);
          if (interval == null) {
            // An interval with no bounds extends from the end of the previous interval to
            // +infinity. The previous end is included only if it was open before.
            interval = new Interval(last, Double.POSITIVE_INFINITY, !lastOpen, true);
          } else if (whole.intersects((Domain) interval)) {
            // An interval that lies entirely inside the range already covered adds nothing and is
            // skipped.
            if (whole.contains(interval))
              continue;
            else
              interval = new Interval(last, interval.getRight(), !lastOpen, interval.isRightOpen());
          } else if (interval.isEmpty()) continue;
          last = interval.getRight();
          lastOpen = interval.isRightOpen();
          // Keeps the covered range as everything from -infinity up to this interval's right end,
          // so the next row is compared against it.
          whole = new Interval(Double.NEGATIVE_INFINITY, last, true, lastOpen);
          piecewise.append(o.getUid()).append("( ").append(variableName).append(" )").append("; ");

          if (interval == null) {
            if (i < len - 1) piecewise.append(" 1 = 1 ");
          } else if (interval.length() == 0. && !interval.isLeftOpen() && !interval.isRightOpen()) {
            piecewise.append(variableName).append(" = ").append(interval.getLeft());
          } else if (Double.isInfinite(interval.getRight())) {
            if (interval.isLeftOpen()) {
              piecewise.append(interval.getLeft()).append(" < ");
            } else {
              piecewise.append(interval.getLeft()).append(" <= ");
            }
            piecewise.append(variableName);
          } else if (Double.isInfinite(interval.getLeft())) {
            piecewise.append(variableName);
            if (interval.isRightOpen()) {
              piecewise.append(" < ").append(interval.getRight());
            } else {
              piecewise.append(" <= ").append(interval.getRight());
            }
          } else {
            if (interval.isLeftOpen()) {
              piecewise.append(interval.getLeft()).append(" < ");
            } else {
              piecewise.append(interval.getLeft()).append(" <= ");
            }
            piecewise.append(variableName);
            piecewise.append(" & ").append(variableName);
            if (interval.isRightOpen()) {
              piecewise.append(" < ").append(interval.getRight());
            } else {
              piecewise.append(" <= ").append(interval.getRight());
            }
          }
          piecewise.append("; ");
        }
      }
      // Removes the trailing "; " left by the last row. If no row was written, it leaves just
      // "piecewise(" before the closing parenthesis.
      if (piecewise.charAt(piecewise.length() - 1) == ' ' && piecewise.charAt(piecewise.length() - 2) == ';')
        piecewise.setLength(piecewise.length() - 2);
      piecewise.append(" )");

      panelCalc.setSource(ScriptSource.ofExpression(piecewise.toString()));
    }


    public String getColumnName(int column) {
      return "";
    }

    public int getRowCount() {
      return functions.size();
    }

    public int getColumnCount() {
      return 5;
    }

    /**
     * The interval is read before the switch, so the row index must be valid for the interval list
     * even when a different column is asked for.
     */
    public Object getValueAt(int row, int column) {
      Interval interval = (Interval) intervals.get(row);
      switch (column) {
        case 0:
          return functionName + "(" + variableName + ") = ";
        case 1:
          return functions.get(row);
        case 2:
          return forString;
        case 3:
          return interval;
        case 4:
          return "";
      }
      throw new IllegalArgumentException("column index " + column + " is not supported");
    }

    public void setValueAt(Object value, int row, int column) {
      switch (column) {
        case 0:
        case 2:
        case 4:
          break;
        case 1:
          functions.set(row, (ICanvasObject) value);
          fireTableCellUpdated(row, column);
          break;
        case 3:
          intervals.set(row, (Interval) value);
          fireTableCellUpdated(row, column);
          break;
        default:
          log.warn("column index " + column + " is not supported");
          break;
      }
    }

    /**
     * Only the interval and delete-button cells open editors. The function column is filled
     * through canvas picks in the callback instead.
     */
    public boolean isCellEditable(int row, int column) {
      switch (column) {
        case 3:
          return true;
        case 4:
          return true;
      }
      return false;
    }


    public Class getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
        case 2:
        case 4:
          return String.class;
        case 1:
          return ICanvasObject.class;
        case 3:
          return Interval.class;
      }
      throw new IllegalArgumentException("column index " + columnIndex + " is not supported");
    }

    /**
     * The new row goes after pos, with no function yet. Its interval starts where the row at pos
     * ends: [a,b) gives [b, ...) and [a,b] gives (b, ...). If pos is past the end, nothing is
     * inserted, but a data-changed event is still fired.
     */
    public void insertRow(int pos) {
      if (functions.size() > pos) {
        functions.add(pos + 1, null);
        Interval interval = (Interval) intervals.get(pos);
        if (interval != null) {
          if (interval.isRightOpen())
            intervals.add(pos + 1, Interval.atLeast(interval.getRight()));
          else
            intervals.add(pos + 1, Interval.greaterThan(interval.getRight()));
        } else
          intervals.add(pos + 1, null);
      }
      fireTableDataChanged();
    }

    /**
     * Applies the same rule as insertRow, but starts from the last row. On an empty table, the
     * first row has neither a function nor an interval.
     */
    public void addRow() {
      if (!functions.isEmpty()) {
        functions.add(null);
        Interval interval = (Interval) intervals.get(intervals.size() - 1);
        if (interval != null) {
          if (interval.isRightOpen())
            intervals.add(Interval.atLeast(interval.getRight()));
          else
            intervals.add(Interval.greaterThan(interval.getRight()));
        } else
          intervals.add(null);
      } else {
        functions.add(null);
        intervals.add(null);
      }
      fireTableDataChanged();
    }

    /**
     * Removes the entry from both lists, so they stay the same length.
     */
    public void removeRow(int row) {
      functions.remove(row);
      intervals.remove(row);
      fireTableRowsDeleted(row, row);
    }
  }

  private static final Log log;

  static {
    try {
      Document doc = ObjectViewLoader.loadDocument(UnivariateScalarFunction.class);
      PageGrouper pg = new PageGrouper();
      pg.register(TrueFilter.INSTANCE, Function1ViewController.class, doc, null, "functions1", ResourceHelper.getString("multiediting.functions1"));
      CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(pg);
    } catch (Exception e) {
      throw new RuntimeException("There is no XUL descriptor for the FunctionObject1?!", e);
    }

    log = LogFactory.getLog(Function1ViewController.class);
  }
}
