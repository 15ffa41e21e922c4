/*
 * Supplies the global functions that Rhino scripts call in the sketchpad, covering geometry
 * measures, number formatting, dialogs, timers, fades, slide-like presentations, quantified checks
 * over canvas objects and workbook reloading. export walks the public methods of this class by
 * reflection and defines each public static one, apart from setDebugStream, as a function on the
 * global scope. Most functions use Rhino's variable-argument form (Context, this object, raw
 * argument array, function object), so they check and convert their own arguments. Functions that
 * schedule work or touch the workbook reach the application by casting the script's top-level
 * scope to ApplicationWrapper, so that scope must be one. The static debug stream is the only
 * mutable shared state; debugLog writes to it and setDebugStream swaps it.
 */
package rus.sketchpad.helpers.scripting.rhino;

import measure.AreaMeasurer;
import measure.MeasurerFactory;

import app.UiUtils;

import java.awt.Color;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.animation.Task;
import rus.sketchpad.helpers.animation.TaskScheduler;
import rus.sketchpad.helpers.scripting.rhino.wrappers.ApplicationWrapper;
import rus.sketchpad.helpers.scripting.rhino.wrappers.NativeJavaList;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.renderers.RenderUtils;

public class RhinoGlobalLibrary {
  /**
   * Delay given to each Task that smoothShowHide schedules, both for the first fade step and for
   * every later one.
   */
  public static final int HIDE_DELAY = 150;
  /**
   * Destination of debugLog; replaced through setDebugStream, which is kept out of the script
   * globals.
   */
  private static PrintStream out = System.out;
  /**
   * Used only by areaOri, to turn the shape of an IAreaObject into a number.
   */
  private static final AreaMeasurer MEASURER = MeasurerFactory.getDefault();

  public static void export(ScriptableObject global) {
    // With Math as the prototype of the global object, a lookup that misses the global falls
    // through to Math, so scripts can write sin(x) instead of Math.sin(x). The standard objects
    // must already be set up on the scope; otherwise get returns a non-Scriptable marker and this
    // cast fails.
    global.setPrototype((Scriptable) global.get("Math", global));
    // getMethods also returns the inherited public instance methods of Object and the public
    // static export itself; exportMethod drops every method that is not public static.
    for (Method method : RhinoGlobalLibrary.class.getMethods()) {
      // setDebugStream is a host-side hook and is never made callable from scripts.
      if ("setDebugStream".equals(method.getName())) continue;
      exportMethod(method, global);
    }
  }

  /**
   * Wraps one method as a Rhino FunctionObject under the given name, after checking that the
   * method is both public and static.
   */
  private static void exportMethod(Method method, String methodName, ScriptableObject global) {
    int modif = method.getModifiers();
    if (!Modifier.isStatic(modif) || !Modifier.isPublic(modif)) {
      return;
    }
    Function func = new FunctionObject(methodName, method, global);
    // READONLY stops scripts from reassigning the name, PERMANENT stops them from deleting it, and
    // DONTENUM hides it from for-in loops over the global object.
    ScriptableObject.defineProperty(global, methodName, func, ScriptableObject.READONLY | ScriptableObject.PERMANENT | ScriptableObject.DONTENUM);
  }

  private static void exportMethod(Method method, ScriptableObject global) {
    exportMethod(method, method.getName(), global);
  }

  /**
   * With two point arguments it returns their Euclidean distance. With one line it returns the
   * segment length, or positive infinity for rays and full lines. Any other argument count throws.
   * A failed conversion in jsToJava throws an EvaluatorException.
   */
  public static Object dist(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length == 2) {
      IPointObject point1 = (IPointObject) Context.jsToJava(jsArguments[0], IPointObject.class);
      IPointObject point2 = (IPointObject) Context.jsToJava(jsArguments[1], IPointObject.class);
      return point1.getVector().distance(point2.getVector());
    } else if (jsArguments.length == 1) {
      ILineObject line = (ILineObject) Context.jsToJava(jsArguments[0], ILineObject.class);
      if (line.getLineVariant() != LineVariant.SEGMENT) {
        return Double.POSITIVE_INFINITY;
      }
      // The length is taken between the line's coordinates at parameters 0.0 and 1.0.
      return line.toCoordinate(0.0).distance(line.toCoordinate(1.0));
    }
    throw new IllegalArgumentException("Objects should be points(p1, p2) or segment (s1)!");
  }

  /**
   * Returns the x coordinate of a point or vector object; any other canvas object throws.
   */
  public static double getX(Object v) {
    ICanvasObject arg = (ICanvasObject) Context.jsToJava(v, ICanvasObject.class);
    if (arg instanceof IPointObject) {
      return ((IPointObject) arg).getVector().x;
    } else if (arg instanceof IVectorObject) {
      return ((IVectorObject) arg).getVector().x;
    }
    throw new IllegalArgumentException("argument may be point or vector, but got " + arg);
  }

  /**
   * Same as getX, but returns the y coordinate.
   */
  public static double getY(Object v) {
    ICanvasObject arg = (ICanvasObject) Context.jsToJava(v, ICanvasObject.class);
    if (arg instanceof IPointObject) {
      return ((IPointObject) arg).getVector().y;
    } else if (arg instanceof IVectorObject) {
      return ((IVectorObject) arg).getVector().y;
    }
    throw new IllegalArgumentException("argument may be point or vector, but got " + arg);
  }

  /**
   * @return the angle in radians between two lines, or at the middle one of three points
   */
  public static Object rad(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    double angle;
    if (jsArguments.length == 2) {
      ILineObject line1 = (ILineObject) Context.jsToJava(jsArguments[0], ILineObject.class);
      ILineObject line2 = (ILineObject) Context.jsToJava(jsArguments[1], ILineObject.class);
      // Measures the angle between the two lines through their tangent vectors, so it does not
      // depend on where the lines lie.
      angle = line1.tangent().phi(line2.tangent());
    } else if (jsArguments.length == 3) {
      IPointObject pointA = (IPointObject) Context.jsToJava(jsArguments[0], IPointObject.class);
      IPointObject pointB = (IPointObject) Context.jsToJava(jsArguments[1], IPointObject.class);
      IPointObject pointC = (IPointObject) Context.jsToJava(jsArguments[2], IPointObject.class);
      // Both vectors start at the middle point B, giving the angle at vertex B from the direction
      // of A to the direction of C.
      Vector2D segment1 = pointA.getVector().diff(pointB.getVector());
      Vector2D segment2 = pointC.getVector().diff(pointB.getVector());
      angle = segment1.phi(segment2);
    } else {
      throw new IllegalArgumentException("rad(..) is defined for (point1, point2, point3), or (line1, line2) only!");
    }
    // Reverses the orientation of phi and shifts positive values by a full turn, so the result is
    // never negative. For example, phi 0.5 gives 2π − 0.5 ≈ 5.78, and phi −0.5 gives 0.5.
    return angle > 0.0 ? 2.0 * Math.PI - angle : -angle;
  }

  /**
   * @return the same angle as rad(..), in degrees
   */
  public static Object deg(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    // The cast is safe because rad always returns an autoboxed double.
    Double rad = (Double) rad(rhinoContext, scriptable, jsArguments, function);
    double deg = rad / Math.PI * 180;
    return deg;
  }

  /**
   * @return the same angle as deg(..), with values above 180 degrees shifted by -360
   */
  public static Object deg180(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    Double deg = (Double) deg(rhinoContext, scriptable, jsArguments, function);
    // For example, 270 becomes −90, while exactly 180 stays 180.
    return deg > 180 ? deg - 360 : deg;
  }

  /**
   * Oriented area of a circle, an area object or a polygon given by its points.
   */
  public static Object areaOri(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    // Circles return πr², which is never negative. Other IAreaObject shapes go through MEASURER.
    // Everything else must be a list of point arguments.
    if (jsArguments.length < 1) {
      throw new IllegalArgumentException("arguments is (circle), (polygon) or (point1, point2, point3, ..., pointN)!");
    }
    ICanvasObject firstArg = (ICanvasObject) Context.jsToJava(jsArguments[0], ICanvasObject.class);
    if (firstArg instanceof ICircleObject) {
      ICircleObject arc = (ICircleObject) firstArg;
      double radius = arc.getRadius();
      return Math.PI * radius * radius;
    }
    if (firstArg instanceof IAreaObject) {
      IAreaObject area = (IAreaObject) firstArg;
      return MEASURER.measure(area.area());
    }
    // polygon.
    Vector2D[] points = null;
    {
      // Every argument, including the first, must convert to a point, or jsToJava throws.
      points = new Vector2D[jsArguments.length];
      for (int i = 0; i < jsArguments.length; i++) {
        IPointObject point = (IPointObject) Context.jsToJava(jsArguments[i], IPointObject.class);
        points[i] = point.getVector();
      }
    }
    double sum = 0.0;
    // Starting from the last point makes the loop also add the closing edge from the last vertex
    // back to the first. A single point or two points give 0.
    Vector2D prevPoint = points[points.length - 1];
    for (Vector2D point : points) {
      sum += (prevPoint.x * point.y - prevPoint.y * point.x);
      prevPoint = point;
    }
    // The shoelace sum is divided by −2, not +2, which flips the usual sign. For example,
    // (0,0),(1,0),(0,1) gives sum 1 and returns −0.5.
    sum /= -2.0;
    return sum;
  }

  public static Object area(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    // Reuses areaOri in full, including its argument checks, and drops the sign.
    double ori = ((Number) areaOri(rhinoContext, scriptable, jsArguments, function)).doubleValue();
    return Math.abs(ori);
  }

  public static Object perimeter(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length < 1) {
      throw new IllegalArgumentException("arguments is (arc), (polygon) or (point1, point2, point3, ..., pointN)!");
    }
    ICanvasObject firstArg = (ICanvasObject) Context.jsToJava(jsArguments[0], ICanvasObject.class);
    // For an arc, the result is radius times angle extent. This test runs before the polygon test.
    if (firstArg instanceof IArcObject) {
      IArcObject arc = (IArcObject) firstArg;
      return arc.getRadius() * arc.getAngleExtent();
    }
    Vector2D[] points = null;
    if (firstArg instanceof IFilledPolygonObject) {
      // The argument is converted again, straight to the polygon type, so that its vertex list can
      // be read.
      IFilledPolygonObject poly = (IFilledPolygonObject) Context.jsToJava(jsArguments[0], IFilledPolygonObject.class);
      List<Vector2D> pointsList = poly.getPoints();
      points = new Vector2D[pointsList.size()];
      int i = 0;
      for (Vector2D point : pointsList) {
        points[i] = point;
        i++;
      }
    } else {
      points = new Vector2D[jsArguments.length];
      for (int i = 0; i < jsArguments.length; i++) {
        IPointObject point = (IPointObject) Context.jsToJava(jsArguments[i], IPointObject.class);
        points[i] = point.getVector();
      }
    }
    double sum = 0.0;
    // The modulo closes the loop by joining the last vertex to the first. For example,
    // (0,0),(3,0),(3,4) gives 3 + 4 + 5 = 12. An empty polygon gives 0.
    for (int i = 0, ptsLength = points.length; i < ptsLength; i++) {
      sum += points[i].distance(points[(i + 1) % ptsLength]);
    }
    return sum;
  }

  /**
   * Builds the same vectors at the middle point as the three-point form of rad, but returns phi as
   * it is, without rad's change of orientation and range.
   */
  public static Object angle(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (3 != jsArguments.length) {
      throw new IllegalArgumentException("arguments to angle() are angle(point0,point1,point2)!");
    }
    IPointObject point0 = (IPointObject) Context.jsToJava(jsArguments[0], IPointObject.class);
    IPointObject point1 = (IPointObject) Context.jsToJava(jsArguments[1], IPointObject.class);
    IPointObject point2 = (IPointObject) Context.jsToJava(jsArguments[2], IPointObject.class);
    Vector2D v0 = point0.getVector();
    Vector2D v1 = point1.getVector();
    Vector2D v2 = point2.getVector();
    Vector2D a = v0.diff(v1);
    Vector2D b = v2.diff(v1);
    double phi = a.phi(b);
    return phi;
  }

  public static Object curveIndex(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    Vector2D[] curve = null;
    // Two arguments mean a query point plus one curve value. Four or more mean a query point
    // followed by at least three vertices. One argument or exactly three arguments are rejected.
    if (2 == jsArguments.length) {
      // Second argument is an array of vectors or points, or a polygon.
      try {
        // The three conversions below are tried in turn, and each one that succeeds overwrites
        // curve, so a later match wins. Conversion failures are swallowed so that the next form
        // can be tried.
        curve = (Vector2D[]) Context.jsToJava(jsArguments[1], new Vector2D[0].getClass());
      } catch (EvaluatorException ex) {
      }
      try {
        IPointObject[] vertices = (IPointObject[]) Context.jsToJava(jsArguments[1], new IPointObject[0].getClass());
        // Converting an array of point objects keeps only their position vectors.
        curve = new Vector2D[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
          curve[i] = vertices[i].getVector();
        }
      } catch (EvaluatorException e) {
      }
      try {
        IFilledPolygonObject area = (IFilledPolygonObject) Context.jsToJava(jsArguments[1], IFilledPolygonObject.class);
        List<Vector2D> pointsList = area.getPoints();
        curve = new Vector2D[pointsList.size()];
        {
          int i = 0;
          for (Vector2D point : pointsList) {
            curve[i++] = point;
          }
        }
      } catch (EvaluatorException e) {
      }
    } else if (3 < jsArguments.length) {
      curve = new Vector2D[jsArguments.length - 1];
      // Each vertex may be a point object or a raw Vector2D; the Vector2D form is tried only after
      // the point conversion fails.
      for (int i = 0; i < curve.length; i++) {
        try {
          IPointObject vertex = (IPointObject) Context.jsToJava(jsArguments[i + 1], IPointObject.class);
          curve[i] = vertex.getVector();
        } catch (EvaluatorException ex) {
          curve[i] = (Vector2D) Context.jsToJava(jsArguments[i + 1], Vector2D.class);
        }
      }
    } else {
      throw new IllegalArgumentException("Invalid arguments to curveIndex()! Consult the manual.");
    }
    Vector2D point = null;
    try {
      // The query point, the first argument, accepts the same two forms as the vertices.
      IPointObject vertex = (IPointObject) Context.jsToJava(jsArguments[0], IPointObject.class);
      point = vertex.getVector();
    } catch (EvaluatorException e) {
      point = (Vector2D) Context.jsToJava(jsArguments[0], Vector2D.class);
    }
    return GeometryHelper.windingNumber(curve, point);
  }

  public static Object format(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length != 2) {
      throw new IllegalArgumentException("arguments are format( <number>, \"formatString\" )!");
    }
    // The second argument is a DecimalFormat pattern and must arrive as a Java String. For
    // example, format(3.14159, "0.00") returns "3.14".
    DecimalFormat format = new DecimalFormat((String) jsArguments[1]);
    return format.format(Context.toNumber(jsArguments[0]));
  }

  public static Object createColor(int r, int g, int b, int a) {
    // Each component must lie in 0–255, or the AWT Color constructor throws
    // IllegalArgumentException.
    return new Color(r, g, b, a);
  }

  public static void smoothShowHide(final Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length != 2) {
      throw new IllegalArgumentException("arguments are smoothShowHide( object, highlightColor ) ");
    }
    IApplicationGlobal application = getApplication(scriptable);
    final TaskScheduler scheduler = application.getActionDispatcher().getTimer();
    final ICanvasObject canvasObject = (ICanvasObject) Context.jsToJava(jsArguments[0], ICanvasObject.class);
    final Color highlightColor = (Color) Context.jsToJava(jsArguments[1], Color.class);
    final Color originalColor = canvasObject.getStyle().getColor();
    // The highlight is set first. In the hidden branch it is undone at once, so a hidden object
    // just becomes visible again in its own colour.
    canvasObject.getStyle().setColor(highlightColor);
    if (!canvasObject.getVisibility().isVisible()) {
      canvasObject.setVisibility(Visibility.VISIBLE);
      canvasObject.getStyle().setColor(originalColor);
    } else {
      // Fades a visible object out. Each run lowers the alpha by a quarter of the highlight's
      // alpha and schedules this same runnable again, so step survives across runs. With alpha 200
      // the colours go 200, 150, 100, 50, then the object is hidden and its original colour
      // restored. A small alpha such as 3 gives 3, 2, 1 and hides one step early.
      final Runnable r = new Runnable() {
        int step = 0;

        public void run() {
          int transLevel = (int) (highlightColor.getAlpha() * ((double) (4 - step)) / 4.0);
          step++;
          if (transLevel > 0) {
            canvasObject.getStyle().setColor(RenderUtils.withAlpha(highlightColor, transLevel));
            Task t = new Task("smooth hide:" + canvasObject, HIDE_DELAY, false, this);
            // Every step is a one-shot task delayed by HIDE_DELAY and scheduled with the same true
            // flag as the first task.
            scheduler.schedule(t, true);
          } else {
            canvasObject.setVisibility(Visibility.HIDDEN);
            canvasObject.getStyle().setColor(originalColor);
          }
        }
      };
      Task task = new Task("smooth hide:" + canvasObject, HIDE_DELAY, false, r);
      scheduler.schedule(task, true);
    }
  }

  public static void presentation(final Context rhinoContext, final Scriptable scriptable, Object[] jsArguments, final Function function) {
    // Arguments alternate as object, delay, object, delay, object, and so on. Each object's event
    // target is fired in turn. For example, presentation(a, 500, b, 0, c) fires a, then b after
    // 500, then c straight after b.
    final ICanvasObject c = (ICanvasObject) Context.jsToJava(jsArguments[0], ICanvasObject.class);
    c.getEventTarget().fire();
    // With exactly two arguments the trailing delay is ignored, because nothing follows it.
    if (jsArguments.length > 2) {
      // recursively run the rest args
      final int delay = (int) Context.toNumber(jsArguments[1]);
      final Object[] nextArguments = new Object[jsArguments.length - 2];
      System.arraycopy(jsArguments, 2, nextArguments, 0, nextArguments.length);

      IApplicationGlobal application = getApplication(scriptable);
      if (delay > 0) {
        // The task name uses the next object to fire. The remaining arguments are copied
        // beforehand, so the later call sees only the tail of the list.
        Task t = new Task("presentation:" + jsArguments[2], delay, false, new Runnable() {
          public void run() {
            presentation(rhinoContext, scriptable, nextArguments, function);
          }
        });
        application.getActionDispatcher().getTimer().schedule(t, true);
      } else {
        // A delay of zero or less fires the next object at once, in the same call stack.
        presentation(rhinoContext, scriptable, nextArguments, function);
      }
    }
  }


  public static void alert(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length != 1) {
      throw new IllegalArgumentException("function should be called as 'alert( message )'");
    }
    String message = Context.toString(jsArguments[0]);
    // Shows the message over the application's root frame.
    ErrorReporter.showMessage(UiUtils.getRootFrame(), message);
  }

  public static boolean confirm(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length != 1) {
      throw new IllegalArgumentException("function should be called as 'var booleanRes = confirm( message )'");
    }
    String message = Context.toString(jsArguments[0]);
    int answer = ErrorReporter.showConfirmDialog(UiUtils.getRootFrame(), message);
    // Returns true only when the dialog reports answer index 0.
    return answer == 0;
  }

  public static String prompt(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length < 1) {
      throw new IllegalArgumentException("function should be called as 'var result = prompt( message [, defaultValue ] )'");
    }
    String message = Context.toString(jsArguments[0]);
    if (jsArguments.length > 1) {
      String defaultValue = Context.toString(jsArguments[1]);
      // The longer JOptionPane overload, with null selection values, gives a text field pre-filled
      // with the default value. Both branches return null when the user cancels.
      return (String) JOptionPane.showInputDialog(UiUtils.getRootFrame(), message, "", JOptionPane.PLAIN_MESSAGE, null, null, defaultValue);
    } else {
      // no default value.
      return JOptionPane.showInputDialog(UiUtils.getRootFrame(), message, "", JOptionPane.PLAIN_MESSAGE);
    }
  }

  /**
   * Reads the application from the top-level scope, which must be an ApplicationWrapper or the
   * cast throws ClassCastException.
   */
  private static IApplicationGlobal getApplication(Scriptable scriptable) {
    Scriptable top = ScriptableObject.getTopLevelScope(scriptable);
    ApplicationWrapper wrapper = (ApplicationWrapper) top;
    return (IApplicationGlobal) wrapper.unwrap();
  }

  /**
   * Schedules a repeating Task that runs the converted script function every delay units. An
   * optional third argument, truthy or falsy, is passed to schedule as the requiresEDT flag and
   * defaults to false. The Task is returned wrapped, so the script can later hand it to
   * clearInterval.
   */
  public static Object setInterval(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length < 2) {
      throw new IllegalArgumentException("function should be called like 'var intervalObject = setInterval( delay, functionToExecute )'");
    }
    // A fractional delay is truncated toward zero by the cast to long.
    long delay = (long) Context.toNumber(jsArguments[0]);
    final Runnable runnable = (Runnable) RhinoBridge.toType(jsArguments[1], Runnable.class);
    final Task task = new Task("task", delay, true, runnable);
    IApplicationGlobal app = getApplication(function);
    TaskScheduler scheduler = app.getActionDispatcher().getTimer();
    if (jsArguments.length >= 3) {
      boolean requiresEDT = Context.toBoolean(jsArguments[2]);
      scheduler.schedule(task, requiresEDT);
    } else {
      scheduler.schedule(task, false);
    }
    WrapFactory wrapFactory = rhinoContext.getWrapFactory();
    // Wrapping uses the function's scope, and jsToJava in clearInterval or clearTimeout unwraps
    // the result back to the same Task.
    Object wrappedTask = wrapFactory.wrap(rhinoContext, function, task, null);
    return wrappedTask;
  }

  public static void clearInterval(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length < 1) {
      throw new IllegalArgumentException("function should be called like 'clearInterval( intervalObject )'");
    }
    // The argument must be the object that setInterval returned; the Task is unwrapped from it and
    // cancelled.
    Task task = (Task) Context.jsToJava(jsArguments[0], Task.class);
    IApplicationGlobal app = getApplication(function);
    TaskScheduler scheduler = app.getActionDispatcher().getTimer();
    scheduler.cancel(task);
  }

  /**
   * Same as setInterval, except that the Task is created with false where setInterval passes true,
   * so it is a one-shot task.
   */
  public static Object setTimeout(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length < 2) {
      throw new IllegalArgumentException("function should be called like 'var timeoutObject = setTimeout( delay, functionToExecute )'");
    }
    long delay = (long) Context.toNumber(jsArguments[0]);
    final Runnable runnable = (Runnable) RhinoBridge.toType(jsArguments[1], Runnable.class);
    final Task task = new Task("task", delay, false, runnable);
    IApplicationGlobal app = getApplication(function);
    TaskScheduler scheduler = app.getActionDispatcher().getTimer();
    if (jsArguments.length >= 3) {
      boolean requiresEDT = Context.toBoolean(jsArguments[2]);
      scheduler.schedule(task, requiresEDT);
    } else {
      scheduler.schedule(task, false);
    }
    WrapFactory wrapFactory = rhinoContext.getWrapFactory();
    Object wrappedTask = wrapFactory.wrap(rhinoContext, function, task, null);
    return wrappedTask;
  }

  public static void clearTimeout(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    if (jsArguments.length < 1) {
      throw new IllegalArgumentException("function should be called like 'clearTimeout( timeoutObject )'");
    }
    // Uses the same cancellation path as clearInterval, so either function can cancel either kind
    // of task.
    Task task = (Task) Context.jsToJava(jsArguments[0], Task.class);
    IApplicationGlobal app = getApplication(function);
    TaskScheduler scheduler = app.getActionDispatcher().getTimer();
    scheduler.cancel(task);
  }

  public static void debugLog(String message) {
    // Writes to whatever stream setDebugStream installed last, which is System.out by default.
    out.println(message);
  }

  public static Object checkEx(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    // The call shape is checkEx(list, quantifier, type, quantifier, type, ..., predicate). The
    // first argument must convert to a NativeJavaList, and the canvas objects are read from the
    // list it wraps.
    NativeJavaList list = (NativeJavaList) Context.jsToJava(jsArguments[0], NativeJavaList.class);
    List canvasObjects = (List) list.unwrap();
    List forall = new ArrayList(jsArguments.length);
    List exists = new ArrayList(jsArguments.length);

    // Reads the quantifier and type pairs between the list and the trailing predicate. Each pair
    // adds one candidate list, filtered by type, to either the forall group or the exists group.
    for (int i = 1; i < jsArguments.length - 1; i += 2) {
      String quant = (String) Context.jsToJava(jsArguments[i], String.class);
      String type = (String) Context.jsToJava(jsArguments[i + 1], String.class);
      if ("forall".equals(quant)) {
        forall.add(getObjectsOfType(canvasObjects, type));
      } else if ("exists".equals(quant)) {
        exists.add(getObjectsOfType(canvasObjects, type));
      } else {
        throw new IllegalArgumentException("Unknown quantifier " + quant);
      }
    }
    Function predicate = (Function) jsArguments[jsArguments.length - 1];
    // Every forall level is nested outside every exists level, whatever order they were given in.
    // The predicate receives its arguments in that nesting order. For example,
    // "exists","point","forall","segment" calls f(segment, point).
    return evaluatePredicate(forall, exists, rhinoContext, scriptable, predicate);
  }

  /**
   * Filters by type name. "segment", "ray" and "line" all match ILineObject but split on its
   * variant, and "circle" matches any IArcObject. An unknown name throws only when the list holds
   * at least one object, because the check sits inside the loop.
   */
  private static List getObjectsOfType(List list, String type) {
    List res = new ArrayList(list.size());
    for (Object x : list) {
      if ("point".equals(type)) {
        if (x instanceof IPointObject) {
          res.add((IPointObject) x);
        }
      } else if ("segment".equals(type)) {
        if (x instanceof ILineObject) {
          ILineObject line = (ILineObject) x;
          if (line.getLineVariant() == LineVariant.SEGMENT) {
            res.add(line);
          }
        }
      } else if ("ray".equals(type)) {
        if (x instanceof ILineObject) {
          ILineObject line = (ILineObject) x;
          if (line.getLineVariant() == LineVariant.RAY) {
            res.add(line);
          }
        }
      } else if ("line".equals(type)) {
        if (x instanceof ILineObject) {
          ILineObject line = (ILineObject) x;
          if (line.getLineVariant() == LineVariant.LINE) {
            res.add(line);
          }
        }
      } else if ("circle".equals(type)) {
        if (x instanceof IArcObject) {
          res.add((IArcObject) x);
        }
      } else {
        throw new IllegalArgumentException("Unknown type " + type);
      }
    }
    return res;
  }

  /**
   * Starts the recursion with an empty argument stack; the size only sets the initial capacity.
   */
  private static boolean evaluatePredicate(List forall, List exists, Context rhinoContext, Scriptable scriptable, Function function) {
    int size = forall.size() + exists.size();
    List arguments = new ArrayList(size);
    return evaluatePredicateInternal(arguments, forall, exists, rhinoContext, scriptable, function);
  }

  private static boolean evaluatePredicateInternal(List arguments, List forall, List exists, Context rhinoContext, Scriptable scriptable, Function function) {
    // k is this level's slot in the shared argument stack. Each chosen object is pushed there and
    // removed by index after the recursive call returns.
    int k = arguments.size();
    if (!forall.isEmpty()) {
      // Copying before removing the head gives every sibling iteration the same untouched list of
      // remaining levels.
      List remaining = new ArrayList(forall);
      // getting the current level of iteration
      List level = (List) remaining.remove(0);
      // The forall level fails on the first false result. An empty candidate list makes this level
      // true without calling the predicate.
      for (Object o : level) {
        ICanvasObject canvasObject = (ICanvasObject) o;
        arguments.add(canvasObject);
        boolean b = evaluatePredicateInternal(arguments, remaining, exists, rhinoContext, scriptable, function);
        arguments.remove(k);
        if (!b) {
          return false;
        }
      }
      return true;
    } else if (!exists.isEmpty()) {
      List remaining = new ArrayList(exists);
      // getting the current level of iteration
      List level = (List) remaining.remove(0);
      // The exists level succeeds on the first true result. An empty candidate list makes it
      // false.
      for (Object o : level) {
        ICanvasObject canvasObject = (ICanvasObject) o;
        arguments.add(canvasObject);
        boolean b = evaluatePredicateInternal(arguments, forall, remaining, rhinoContext, scriptable, function);
        arguments.remove(k);
        if (b) {
          return true;
        }
      }
      return false;
    } else if (!arguments.isEmpty()) {
      return evaluatePredicate(arguments, rhinoContext, scriptable, function);
    } else {
      throw new IllegalArgumentException("No quantifiers specified!");
    }
  }

  private static boolean evaluatePredicate(List arguments, Context rhinoContext, Scriptable scriptable, Function function) {
    Object[] params = arguments.toArray();
    // The scope object is passed both as the scope and as this, and the JavaScript result is
    // converted to a Java Boolean.
    Object re = function.call(rhinoContext, scriptable, scriptable, params);
    return (Boolean) Context.jsToJava(re, Boolean.class);
  }


  public static Object executeHostJS(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    // Finds the application the same way getApplication does, through the function object's
    // top-level scope.
    Scriptable top = ScriptableObject.getTopLevelScope(function);
    ApplicationWrapper wrapper = (ApplicationWrapper) top;
    IApplicationGlobal application = (IApplicationGlobal) wrapper.unwrap();
    String js = (String) Context.jsToJava(jsArguments[0], String.class);
    try {
      // The string is passed to the application's host command runner. Its result is turned into a
      // JavaScript object in the function's scope, and any exception is rethrown as a
      // RuntimeException with the original as its cause.
      Object result = application.executeHostCommand(js);
      Object jsResult = Context.toObject(result, function);
      return jsResult;
    } catch (Exception ex) {
      throw new RuntimeException("Error in execute host command", ex);
    }
  }

  public static void reloadWorkbook(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    Scriptable top = ScriptableObject.getTopLevelScope(function);
    ApplicationWrapper wrapper = (ApplicationWrapper) top;
    final IApplicationGlobal application = (IApplicationGlobal) wrapper.unwrap();
    final IActionDispatcher dispatcher = application.getActionDispatcher();
    final IWorkbook workbook = application.getWorkbook();
    // The active sheet index and the source are read now, before any reload, so that the reload
    // can return to the same sheet.
    final int i = workbook.getActiveSheetIndex();
    final ResourceStore resourceStore = workbook.getSource();
    final Runnable reloadTask = new Runnable() {
      public void run() {
        // With no source to load from, the workbook is only cleared.
        if (resourceStore == null) {
          workbook.clear();
        } else {
          try {
            workbook.load(resourceStore, application.getGlobalFactory());
            workbook.setActiveSheet(i);
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        }
      }
    };

    // On the event thread, every pending timer task is cancelled first. The reload is then queued
    // as a separate event, so it runs after the events already waiting behind this one.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        dispatcher.getTimer().cancelAll();
        SwingUtilities.invokeLater(reloadTask);
      }
    });
  }

  /**
   * Returns every descendant of the given frame except the frame itself. List.remove leaves the
   * list unchanged if the frame is not in it.
   */
  public static List _private_objects(Context rhinoContext, Scriptable scriptable, Object[] jsArguments, Function function) {
    IFrameObject frame = (IFrameObject) RhinoBridge.toType(jsArguments[0], IFrameObject.class);
    List all = ModelHelpers.descendants(frame);
    all.remove(frame);
    return all;
  }

  /**
   * Installs a new debug stream, flushes the old one and returns it, so the caller can put it back
   * later.
   */
  public static PrintStream setDebugStream(PrintStream out) {
    PrintStream old = RhinoGlobalLibrary.out;
    RhinoGlobalLibrary.out = out;
    old.flush();
    return old;
  }
}
