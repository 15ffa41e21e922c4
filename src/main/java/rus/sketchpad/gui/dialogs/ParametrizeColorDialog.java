/*
 * A dialog that lets the user define a color either as fixed RGB or HSB components or as one
 * expression per component. Construction builds the GUI, binds each component with an id to the
 * supplied bean model, applies depends-on rules, and stores the information provider on the
 * content pane. The OK and Cancel actions record which was pressed, run the callback and dispose
 * the dialog, so callers read wasOkPressed afterwards. The nested ColorModel bean keeps one Color
 * plus derived HSB integers and fires property changes. Its fromValues parses an existing rgb(...)
 * or hsb(...) expression into the model, and its writeTo turns the model back into an expression
 * or a plain picker color.
 */
package rus.sketchpad.gui.dialogs;

import app.ObjectViewLoader;
import app.ComponentBinder;
import app.UiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.colorchooser.ColorSelectionPanel;
import rus.sketchpad.helpers.binding.BeanAdapterModel;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.dependencies.DependencyChainFactory;
import rus.sketchpad.model.dependencies.chainImplementations.DependencyChain0;

import expr.ConstantNode;
import expr.FunctionCall;

@rus.sketchpad.gui.TypeDescription(description = "/rus/sketchpad/gui/dialogs/ParametrizeColor.xml")
public class ParametrizeColorDialog extends SwixmlDialog {

  /**
   * Starts false and is set by both OK and Cancel before the callback runs, so code inside the
   * callback already sees the final answer.
   */
  private boolean okPressed = false;

  public final Action okAction = new AbstractAction() {

    public void actionPerformed(final ActionEvent e) {
      // Set before callback() so a callback that queries wasOkPressed gets true; dispose comes
      // last so the dialog still exists while the callback runs.
      okPressed = true;
      callback();
      dispose();
    }
  };

  public final Action cancelAction = new AbstractAction() {

    public void actionPerformed(final ActionEvent e) {
      // Reset to false before the callback for the same reason, so a cancel after an earlier OK is
      // reported correctly.
      okPressed = false;
      callback();
      dispose();
    }
  };

  /**
   * The help action is present for binding but does nothing when triggered.
   */
  public final Action helpAction = new AbstractAction() {
    public void actionPerformed(final ActionEvent e) {
    }
  };

  /**
    * Constructor. Creates new dialog.
    *
    * @param aFrame parent frame
    * @param beanModel model for the parameters
    * @param colorPresets map passed on to the component binding
    * @param informationProvider information provider
    */
  public ParametrizeColorDialog(final Frame aFrame, final BeanModel beanModel, final Map colorPresets,
                                final BindingDialogContext informationProvider) {
    super(aFrame, false);
    init(beanModel, colorPresets, informationProvider);
  }

  /**
   * Constructor. Creates new dialog.
   *
   * @param aFrame parent frame
   * @param beanModel model for the parameters
   * @param colorPresets map passed on to the component binding
   * @param informationProvider information provider
   */
  public ParametrizeColorDialog(final Dialog aFrame, final BeanModel beanModel, final Map colorPresets,
                                final BindingDialogContext informationProvider) {
    super(aFrame, false);
    init(beanModel, colorPresets, informationProvider);
  }

  /**
   * Shared by both constructors so the Frame and Dialog parent variants set up the dialog
   * identically.
   */
  private void init(final BeanModel beanModel, final Map colorPresets, final BindingDialogContext informationProvider) {
    // Runs before the swingEngine lookups below, which read the localizer and the id map that the
    // built GUI provides.
    buildGUI();
    setTitle(swingEngine.getLocalizer().getString("parametrize-color.title"));

    final Map ids = swingEngine.getIdMap();
    // Binds every id-named component to the bean model, passing this dialog and the preset map
    // along.
    ComponentBinder.bindComponents(ids, beanModel, this, colorPresets);
    // Depends-on rules are applied only after all components are bound, and each call gets the
    // full id map so any component can refer to any other by id.
    for (final Iterator it = swingEngine.getIdComponentItertor(); it.hasNext();) {
      ComponentBinder.applyDependsOn(ids, (Component) it.next());
    }
    ((JComponent) getContentPane()).putClientProperty("information-provider", informationProvider);
  }

  /**
   * Only meaningful after OK or Cancel has fired; before that it returns false.
   */
  public boolean wasOkPressed() {
    return okPressed;
  }

  /**
    * Main method. Opens the dialog with a default color model.
    *
    * @param args command line arguments
    * @throws Exception if anything fails
    */
  public static void main(final String[] args) throws Exception {
    // The dependency chain, component registration, resource bundles and look and feel are all set
    // up before the dialog is built, since building it reads these resources.
    DependencyChainFactory.setup(DependencyChain0.class);
    ObjectViewLoader.registerComponents();
    ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");
    UiUtils.installLookAndFeel();

    final ColorModel colorBean = new ColorModel();
    final BeanAdapterModel beanModel = new BeanAdapterModel(colorBean);
    // Opens the dialog with no parent, an empty preset map and no information provider, backed by
    // a fresh black ColorModel.
    final ParametrizeColorDialog dialog = new ParametrizeColorDialog((Frame) null, beanModel, Collections.EMPTY_MAP, null);
    dialog.setVisible(true);
  }

  /**
   * Bean behind the dialog: color holds the RGB state, and hue, saturation and brightness are
   * recomputed from it on every change. Their initial zeros match black, which converts to HSB (0,
   * 0, 0).
   */
  public static class ColorModel {
    private boolean rgb = false;
    private Color color = Color.BLACK;
    private transient int hue;
    private transient int saturation;
    private transient int brightness;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * The six expression properties default to EMPTY_EXPRESSION, and their setters fire no change
     * events.
     */
    private ScriptSource redExpression = ScriptSource.EMPTY_EXPRESSION;
    private ScriptSource greenExpression = ScriptSource.EMPTY_EXPRESSION;
    private ScriptSource blueExpression = ScriptSource.EMPTY_EXPRESSION;

    private ScriptSource hueExpression = ScriptSource.EMPTY_EXPRESSION;
    private ScriptSource saturationExpression = ScriptSource.EMPTY_EXPRESSION;
    private ScriptSource brightnessExpression = ScriptSource.EMPTY_EXPRESSION;

    public boolean isRgb() {
      return rgb;
    }

    public boolean isHsb() {
      return !isRgb();
    }

    /**
     * HSB mode is simply the inverse of the rgb flag, so only an "rgb" change event is fired,
     * never an "hsb" one.
     */
    public void setHsb(final boolean b) {
      setRgb(!b);
    }

    public void setRgb(final boolean b) {
      final boolean rgbOld = rgb;
      rgb = b;
      // PropertyChangeSupport skips the event when the old and new values are equal, so setting
      // the same mode again notifies no one.
      changeSupport.firePropertyChange("rgb", rgbOld, b);
    }

    public int getRed() {
      return color.getRed();
    }

    /**
     * Keeps green and blue and rebuilds the color. The Color constructor throws
     * IllegalArgumentException for values outside 0 to 255.
     */
    public void setRed(final int red) {
      setCurrentColor(new Color(red, getGreen(), getBlue()));
    }

    public int getGreen() {
      return color.getGreen();
    }

    public void setGreen(final int green) {
      setCurrentColor(new Color(getRed(), green, getBlue()));
    }

    public int getBlue() {
      return color.getBlue();
    }

    public void setBlue(final int blue) {
      setCurrentColor(new Color(getRed(), getGreen(), blue));
    }

    public int getHue() {
      return hue;
    }

    /**
     * Scales hue by 360 and the others by 100 into the float ranges of HSBtoRGB, then goes through
     * setCurrentColor, which derives HSB again from the RGB result. The stored hue can therefore
     * differ from the requested one: setHue(200) with saturation 0 gives a gray, and RGBtoHSB
     * returns hue 0 for it.
     */
    public void setHue(final int hue) {
      setCurrentColor(new Color(Color.HSBtoRGB(hue / 360f, getSaturation() / 100f, getBrightness() / 100f)));
    }

    public int getSaturation() {
      return saturation;
    }

    public void setSaturation(final int saturation) {
      setCurrentColor(new Color(Color.HSBtoRGB(getHue() / 360f, saturation / 100f, getBrightness() / 100f)));
    }

    public int getBrightness() {
      return brightness;
    }

    /**
     * The parameter is used as the brightness value, divided by 100 like saturation.
     */
    public void setBrightness(final int alpha) {
      setCurrentColor(new Color(Color.HSBtoRGB(getHue() / 360f, getSaturation() / 100f, alpha / 100f)));
    }

    public ScriptSource getRedExpression() {
      return redExpression;
    }

    public void setRedExpression(final ScriptSource expression) {
      this.redExpression = expression;
    }

    public ScriptSource getGreenExpression() {
      return greenExpression;
    }

    public void setGreenExpression(final ScriptSource expression) {
      this.greenExpression = expression;
    }

    public ScriptSource getBlueExpression() {
      return blueExpression;
    }

    public void setBlueExpression(final ScriptSource expression) {
      this.blueExpression = expression;
    }

    public ScriptSource getHueExpression() {
      return hueExpression;
    }

    public void setHueExpression(final ScriptSource expression) {
      this.hueExpression = expression;
    }

    public ScriptSource getSaturationExpression() {
      return saturationExpression;
    }

    public void setSaturationExpression(final ScriptSource expression) {
      this.saturationExpression = expression;
    }

    public ScriptSource getBrightnessExpression() {
      return brightnessExpression;
    }

    public void setBrightnessExpression(final ScriptSource expression) {
      this.brightnessExpression = expression;
    }

    public Color getCurrentColor() {
      return color;
    }

    /**
     * Captures all six old component values first, swaps the color, and recomputes HSB by
     * truncating to int. For example Color(0, 0, 128) gives hue 0.6666667*360 = 240 and brightness
     * 128/255*100 = 50.2, truncated to 50.
     */
    public void setCurrentColor(final Color color) {
      final int redOld = getRed();
      final int greenOld = getGreen();
      final int blueOld = getBlue();
      final int hueOld = getHue();
      final int saturationOld = getSaturation();
      final int brightnessOld = getBrightness();
      final Color colorOld = this.color;

      this.color = color;

      final int redNew = getRed();
      final int greenNew = getGreen();
      final int blueNew = getBlue();

      // recalculate hsb components
      final float[] hsb = new float[3];
      Color.RGBtoHSB(redNew, greenNew, blueNew, hsb);
      hue = (int) (hsb[0] * 360);
      saturation = (int) (hsb[1] * 100);
      brightness = (int) (hsb[2] * 100);

      // Fires all seven events, and unchanged ones are suppressed. Every field is already updated
      // before the first event, so any listener sees a consistent model.
      changeSupport.firePropertyChange("red", redOld, redNew);
      changeSupport.firePropertyChange("green", greenOld, greenNew);
      changeSupport.firePropertyChange("blue", blueOld, blueNew);
      changeSupport.firePropertyChange("hue", hueOld, hue);
      changeSupport.firePropertyChange("saturation", saturationOld, saturation);
      changeSupport.firePropertyChange("brightness", brightnessOld, brightness);
      // currentColor is fired last, so its listeners run after all component events have gone out.
      changeSupport.firePropertyChange("currentColor", colorOld, this.color);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
      changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
      changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Expects the color value model to hold a Color, which seeds the model. The rgb flag stays
     * false (HSB mode) unless an rgb(...) call is recognised below.
     */
    public static ColorModel fromValues(final ValueModel expression, final ValueModel color) {
      final ColorModel colorModel = new ColorModel();
      colorModel.setCurrentColor((Color) color.getValue());
      final ScriptSource script = (ScriptSource) expression.getValue();
      // Only EXPRESSION-type sources are examined; anything else leaves the model holding just the
      // color.
      if (script != null && script.getType() == SourceType.EXPRESSION) {
        try {
          // Obtaining the root node can throw ParseException, which is caught below; the model
          // then keeps the color already set.
          final ExpressionNode node = script.getRootNode().getChild(0);
          // Only a top-level call named rgb or hsb is split into components. Any other expression
          // leaves the components as derived from the color, with no expressions set.
          if (node.getNodeType() == NodeType.FUNCTION_CALL) {
            final FunctionCall funcNode = (FunctionCall) node;
            final String funcName = funcNode.getName();
            // The first three arguments are read by position as the three components.
            final List children = funcNode.getArguments().getChildren();
            if (funcName.equals("rgb")) {
              colorModel.setRgb(true);
              final ExpressionNode redExpr = (ExpressionNode) children.get(0);
              final ExpressionNode greenExpr = (ExpressionNode) children.get(1);
              final ExpressionNode blueExpr = (ExpressionNode) children.get(2);

              // Constant arguments become component values, and other arguments keep their source
              // text as that component's expression. For example, rgb(10; x; 30) gives red 10,
              // green expression "x" and blue 30, while green keeps the color's value.
              if (redExpr instanceof ConstantNode) {
                final Number n = (Number) ((ConstantNode) redExpr).getValue();
                // intValue truncates, so a constant 12.7 sets 12.
                colorModel.setRed(n.intValue());
              } else {
                colorModel.setRedExpression(ScriptSource.ofExpression(redExpr.toSourceString()));
              }
              if (greenExpr instanceof ConstantNode) {
                final Number n = (Number) ((ConstantNode) greenExpr).getValue();
                colorModel.setGreen(n.intValue());
              } else {
                colorModel.setGreenExpression(ScriptSource.ofExpression(greenExpr.toSourceString()));
              }
              if (blueExpr instanceof ConstantNode) {
                final Number n = (Number) ((ConstantNode) blueExpr).getValue();
                colorModel.setBlue(n.intValue());
              } else {
                colorModel.setBlueExpression(ScriptSource.ofExpression(blueExpr.toSourceString()));
              }
            } else  if (funcName.equals("hsb")) {
              // The HSB setters each read the other two components as derived from the current
              // color, so they apply in order and each builds on the RGB round trip of the
              // previous one.
              colorModel.setRgb(false);
              final ExpressionNode hueExpr = (ExpressionNode) children.get(0);
              final ExpressionNode saturationExpr = (ExpressionNode) children.get(1);
              final ExpressionNode brightnessExpr = (ExpressionNode) children.get(2);

              if (hueExpr instanceof ConstantNode) {
                final Number n = (Number) ((ConstantNode) hueExpr).getValue();
                colorModel.setHue(n.intValue());
              } else {
                colorModel.setHueExpression(ScriptSource.ofExpression(hueExpr.toSourceString()));
              }
              if (saturationExpr instanceof ConstantNode) {
                final Number n = (Number) ((ConstantNode) saturationExpr).getValue();
                colorModel.setSaturation(n.intValue());
              } else {
                colorModel.setSaturationExpression(ScriptSource.ofExpression(saturationExpr.toSourceString()));
              }
              if (brightnessExpr instanceof ConstantNode) {
                final Number n = (Number) ((ConstantNode) brightnessExpr).getValue();
                colorModel.setBrightness(n.intValue());
              } else {
                colorModel.setBrightnessExpression(ScriptSource.ofExpression(brightnessExpr.toSourceString()));
              }
            }
          }
        } catch (ParseException pe) {
          // ignore
        }
      }

      // The model is returned even when parsing failed, falling back to the seeded color.
      return colorModel;
    }

    /**
     * Writes back in the mode selected by isRgb(). When no component has an expression, the
     * picker's color is updated and the expression model is cleared. Otherwise a full
     * expression is written, with plain numbers filling in components that have no source.
     */
    public void writeTo(final ValueModel expression, final ColorSelectionPanel colorPicker) {
      // Only the three expressions of the current mode are consulted. For example, in RGB mode
      // with red expression "t*2", other expressions empty and color (0, 128, 255), the result is
      // "rgb(t*2; 128; 255)".
      if (isRgb()) {
        final ScriptSource redExpr = getRedExpression();
        final ScriptSource greenExpr = getGreenExpression();
        final ScriptSource blueExpr = getBlueExpression();

        if (!hasSource(redExpr) && !hasSource(greenExpr) && !hasSource(blueExpr)) {
          expression.setValue(ScriptSource.EMPTY_EXPRESSION);
          // The picker is only updated in this branch; when an expression is written, the picker's
          // color is left as it was.
          colorPicker.setColor(getCurrentColor());
        } else {
          final String redStr = sourceOrValue(redExpr, getRed());
          final String greenStr = sourceOrValue(greenExpr, getGreen());
          final String blueStr = sourceOrValue(blueExpr, getBlue());
          expression.setValue(ScriptSource.ofExpression(String.format("rgb(%s; %s; %s)", redStr, greenStr, blueStr)));
        }
      } else {
        final ScriptSource hueExpr = getHueExpression();
        final ScriptSource saturationExpr = getSaturationExpression();
        final ScriptSource brightnessExpr = getBrightnessExpression();

        if (!hasSource(hueExpr) && !hasSource(saturationExpr) && !hasSource(brightnessExpr)) {
          expression.setValue(ScriptSource.EMPTY_EXPRESSION);
          colorPicker.setColor(getCurrentColor());
        } else {
          final String hueStr = sourceOrValue(hueExpr, getHue());
          final String saturationStr = sourceOrValue(saturationExpr, getSaturation());
          final String brightnessStr = sourceOrValue(brightnessExpr, getBrightness());
          expression.setValue(ScriptSource.ofExpression(String.format("hsb(%s; %s; %s)", hueStr, saturationStr, brightnessStr)));
        }
      }
    }

    private static boolean hasSource(final ScriptSource source) {
      // A null source, or one whose text has zero length, counts as absent.
      return source != null && source.getSource().length() > 0;
    }

    /**
     * Returns the expression text verbatim when present, otherwise the decimal integer, so every
     * component slot in the formatted call is filled.
     */
    private static String sourceOrValue(final ScriptSource source, final int value) {
      if (hasSource(source)) {
        return source.getSource();
      } else {
        return String.valueOf(value);
      }
    }
  }
}
