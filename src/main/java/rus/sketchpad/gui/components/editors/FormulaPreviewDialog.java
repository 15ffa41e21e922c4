/*
 * Dialog for typing a formula into a calculator panel while an HTML pane beside it previews the
 * result. Each change in the calculator re-renders the preview: a parsed, non-empty expression
 * becomes formula markup, and a failed one shows its root-cause message in red. OK is enabled only
 * in the first case. The caller sets a names resolver and text, shows the dialog, and after it
 * closes reads isOkPressed and getText. A main method opens it with sample names.
 */
package rus.sketchpad.gui.components.editors;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.ObjectViewLoader;
import app.UiUtils;
import filter.Filter;
import richtext.NamesResolver;
import richtext.RichText;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.components.editors.richeditor.RichTextPane;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.dialogs.ChildDialog;
import rus.sketchpad.helpers.expressions.editorkit.NamesResolverImpl;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;

public class FormulaPreviewDialog extends ChildDialog {

  /**
   * Stays false unless the OK button is clicked, so Cancel or any other way of closing reports no
   * confirmation.
   */
  private boolean okPressed     = false;
  private RichTextPane panelPreview = new RichTextPane();
  private CalculatorPanel panelCalc  = new CalculatorPanel();
  private final JButton btnHelp = new JButton(ResourceHelper.getString("gui.editor.dialog.helpbutton"));
  private final JButton btnOK   = new JButton(ResourceHelper.getString("gui.editor.dialog.okbutton"));
  private final JButton btnCancel   = new JButton(ResourceHelper.getString("gui.editor.dialog.cancelbutton"));

  public FormulaPreviewDialog() {
    initGUI();
  }

  public FormulaPreviewDialog(Frame owner) {
    super(owner);
    initGUI();
  }

  public FormulaPreviewDialog(Dialog owner) {
    super(owner);
    initGUI();
  }

  protected void initGUI() {

    setTitle( ResourceHelper.getString("formula.preview-dialog.title") );
    final CellConstraints cc = new CellConstraints();
    final Container content = getContentPane();
    // One growing middle column at least 300dlu wide between 4dlu margins; rows hold the preview
    // label, the preview (at least 60dlu, growing), the formula label, the calculator, a 10dlu gap
    // and the button bar.
    content.setLayout( new FormLayout("4dlu, max(default;300dlu):grow, 4dlu",
        "4dlu, pref, 4dlu, fill:max(60dlu;default):grow, 4dlu, pref, 4dlu, pref, 10dlu, pref, 4dlu") );

    content.add(new JLabel(ResourceHelper.getString("formula.preview-dialog.preview")),
        cc.xy(2, 2));
    panelPreview.setEditable(false);
    panelPreview.setMinimumSize(new Dimension(100,100));
    panelPreview.setBorder( BorderFactory.createLineBorder(Color.BLACK) );
    // HTML content type makes the strings passed to setText in the change listener be parsed as
    // markup rather than shown as plain text.
    panelPreview.setContentType("text/html");
    JScrollPane scroll = new JScrollPane(panelPreview);
    scroll.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
    content.add(scroll, cc.xy(2, 4));

    content.add(new JLabel(ResourceHelper.getString("formula.preview-dialog.formula")),
        cc.xy(2, 6));
    panelCalc.setComputableMode(false);
    panelCalc.setValidatingMode(false);
    panelCalc.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        String expr = panelCalc.getExpression();
        // Three outcomes: a parsed non-empty expression gives formula markup and enables OK;
        // otherwise a recorded error gives its root-cause message; otherwise the preview is
        // blanked. For example, clearing the field with no error leaves an empty preview and OK
        // disabled.
        if( panelCalc.isExpressionParsed() && expr.length() > 0 ) {
          panelPreview.setText("<body style='margin:8px'><formula formula=\""+expr+
            "\" style='font-size:18pt;text-align:center;vertical-align:middle;font-family:Times New Roman'></body>");
          btnOK.setEnabled( true );
        }
        else if( null != panelCalc.getLastError() ) {
          panelPreview.setText(
            "<font color='red' size='+1'>"+
              StackTraces.getRootCause(panelCalc.getLastError()).getMessage() +
              "</font>");
          btnOK.setEnabled( false );
        }
        else {
          panelPreview.setText("");
          btnOK.setEnabled( false );
        }
      }
    });
    content.add(panelCalc, cc.xy(2, 8));


    final JPanel panelButton = new JPanel();
    content.add(panelButton, cc.xy(2, 10));
    // Help sits at the left, a growing gap pushes OK and Cancel to the right, each in its own
    // 70dlu column.
    panelButton.setLayout( new FormLayout("left:default, pref:grow, 4dlu, fill:70dlu, 4dlu, fill:70dlu", "center:default") );
    panelButton.add( btnHelp, cc.xy(1, 1) );
    panelButton.add( btnOK, cc.xy(4, 1) );
    panelButton.add( btnCancel, cc.xy(6, 1) );
    btnCancel.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Cancel closes through the same closeAction as OK but leaves okPressed false.
        closeAction.actionPerformed(e);
      }
    });
    btnOK.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The flag is set before closeAction runs, so it already reads true once the dialog is
        // closed.
        okPressed = true;
        closeAction.actionPerformed(e);
      }
    });    
    btnHelp.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SketchpadApplication.getApplication().showHelp(null);
      }
    });
    btnOK.setDefaultCapable(true);
    // As the root pane's default button, OK responds to Enter, but only while it is enabled by a
    // parsed formula.
    getRootPane().setDefaultButton(btnOK);

    pack();
    // Keeps the packed width but raises the height to at least 500 pixels: a packed height of 420
    // becomes 500, while 560 stays 560. Because the dialog is then made non-resizable, this is its
    // final size.
    setSize( getWidth(), Math.max(getHeight(), 500) );
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        // focus the formula field after opening to allow editing
        panelCalc.requestFocus();
      }
    });

    setResizable(false);
  }

  public void setText(String text) {
    panelCalc.setExpression(text);
  }

  public String getText() {
    return panelCalc.getExpression();
  }

  public boolean isOkPressed() {
    return okPressed;
  }

  public void setNamesResolver(NamesResolver namesResolver) {
    panelCalc.setNamesResolver(namesResolver);
    // The same resolver goes to the calculator and the preview pane, so names in the expression
    // resolve in both.
    ObjectFormatters.installNamesResolver(panelPreview, namesResolver);
  }

  public void setObjectFilter(Filter filter) {
    panelCalc.setObjectFilter(filter);
  }

  public void insertReference(String reference) {
    panelCalc.insertReference(reference);
  }

  // shows the dialog with sample names
  public static void main(final String[] args) throws Exception {
    // Bundles must be loaded before the dialog is built, because its button fields read their
    // labels from ResourceHelper in their initializers.
    UiUtils.installLookAndFeel();
    ObjectViewLoader.registerComponents();
    ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");
    // Each sample name maps to HTML display text; the expression set at the end refers to _A, _B,
    // _Z and _c.
    final NamesResolverImpl resolver = new NamesResolverImpl();
    resolver.register("_A", RichText.create(TextMode.HTML, "A(point)"));
    resolver.register("_A1", RichText.create(TextMode.HTML, "A<sub>1</sub>(point)"));
    resolver.register("_A11", RichText.create(TextMode.HTML, "A<sub>11</sub>(point)"));    
    resolver.register("_B", RichText.create(TextMode.HTML, "B(point)"));
    resolver.register("_B1", RichText.create(TextMode.HTML, "B<sub>1</sub>(point)"));
    resolver.register("_B11", RichText.create(TextMode.HTML, "B<sub>11</sub>(point)"));    
    resolver.register("_c", RichText.create(TextMode.HTML, "<html><table><tr><td>x</td></tr><tr><td>y</td></tr></table></html>"));
    resolver.register("_Z", RichText.create(TextMode.HTML, "<html>Z(x)="+
      "<math><mfrac><mi>x</mi><mi>y</mi></mfrac></math></html>"));

    // The dialog is created and shown on the Swing event dispatch thread.
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        final FormulaPreviewDialog dlg = new FormulaPreviewDialog();
        dlg.setNamesResolver(resolver);
        dlg.setText("_A * dist( _B; _Z )/_c");
        dlg.setVisible(true);
      }
    });
  }
}
