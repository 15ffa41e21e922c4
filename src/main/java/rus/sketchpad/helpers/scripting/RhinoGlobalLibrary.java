/*
 * Builds the global function library that scripts see. export reflects over this class and
 * installs each public static method as a property of the given global scope. __mathWrapper is
 * installed under fourteen math names, and setDebugStream is left out. Exported methods either
 * take Rhino's variadic signature (Context, this object, argument array, function object) or plain
 * typed parameters. They convert script values to model types with Context.jsToJava and return
 * boxed numbers, strings or wrapped Java objects. Timer helpers reach the application through the
 * top-level scope and schedule Task objects on its timer, while dialog helpers block on modal
 * Swing windows.
 */
package rus.sketchpad.helpers.scripting;

import java.awt.Color;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.gui.GuiUtils;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.helpers.animation.ApplicationTimer;
import rus.sketchpad.helpers.animation.Task;
import rus.sketchpad.helpers.scripting.rhino.RhinoBridge;
import rus.sketchpad.helpers.scripting.rhino.wrappers.ApplicationWrapper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.view.renderers.PaintUtils;

public class RhinoGlobalLibrary {
	private static final Log log = LogFactory.getLog(RhinoGlobalLibrary.class);

	/**
	 * Delay given to every Task of the fade in smoothShowHide, one Task per fade step.
	 */
	public static final int HIDE_DELAY = 150;
	
	public static void export(final ScriptableObject global) {
		String[] mathFuncs = new String[]{ "exp", "ln", "log", "pow", "sqrt", "sin", "cos", "tan", "acos", "asin", "atan", "round", "abs", "random"};
		// getMethods also returns the public methods inherited from Object; they are instance
		// methods, so exportMethod drops them.
		Method[] methods = RhinoGlobalLibrary.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method mth = methods[i];
			String name = mth.getName();
			if ("setDebugStream".equals(name)) continue;
			
			if ("__mathWrapper".equals(name)) {
				for (int j = 0; j < mathFuncs.length; j++) {
					exportMethod(mth, mathFuncs[j], global);
				}
				continue;
			}
			
			exportMethod(mth, global);
		}
	}

	private static void exportMethod(Method mth, String name, ScriptableObject global) {
		// Only public static methods are registered. The flags make the property unchangeable from
		// scripts, hidden from for-in loops and undeletable.
		if (Modifier.isStatic(mth.getModifiers()) && Modifier.isPublic(mth.getModifiers())) {
			ScriptableObject.defineProperty(global, name, new FunctionObject(name, mth, global),
					ScriptableObject.READONLY | ScriptableObject.DONTENUM | ScriptableObject.PERMANENT);
		}
	}

	private static void exportMethod(Method mth, ScriptableObject global) {
		exportMethod(mth, mth.getName(), global);
	}

	/** Wrapper for Math.xxx functions */
	public static Object __mathWrapper(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		// Rhino passes the called FunctionObject as funObj, and its name is the property name it
		// was exported under. That lets one Java method serve all fourteen math names, dispatching
		// first on argument count and then on name.
		if (!(funObj instanceof FunctionObject)) {
			throw new IllegalStateException("Attempted to use the math function name for something that is not function!");
		}
		String fname = ((FunctionObject) funObj).getFunctionName();

		// Each argument is cast to Double, so it must arrive as a boxed double. The count picks
		// the helper, e.g. sqrt(9) goes to __mathWrapper1 and gives 3.0, and pow(2, 3) goes to
		// __mathWrapper2 and gives 8.0.
		switch (args.length) {
			case 0:
				return new Double(__mathWrapper0(fname));
			
			case 1:
				double arg = ((Double) args[0]).doubleValue();
				return new Double(__mathWrapper1(fname, arg));
				
			case 2:
				double arg0 = ((Double) args[0]).doubleValue();
				double arg1 = ((Double) args[1]).doubleValue();
				return new Double(__mathWrapper2(fname, arg0, arg1));
				
			default:
				throw new IllegalArgumentException("Function " + fname + " registered, but not wrapped!");
		}
	}

	private static double __mathWrapper0(String fname) {
		// random is the only name accepted with no arguments; any other name called with none is
		// rejected.
		if ("random".equals(fname)) {
			return Math.random();
		}
		
		throw new IllegalArgumentException("Invalid number of arguments in call to " + fname + "()");
	}

	private static double __mathWrapper1(String fname, double arg0) {
		if ("exp".equals(fname)) {
			return Math.exp(arg0);
		} else if ("ln".equals(fname)) {
			return Math.log(arg0);
		} else if ("sqrt".equals(fname)) {
			return Math.sqrt(arg0);
		} else if ("sin".equals(fname)) {
			return Math.sin(arg0);
		} else if ("cos".equals(fname)) {
			return Math.cos(arg0);
		} else if ("tan".equals(fname)) {
			return Math.tan(arg0);
		} else if ("asin".equals(fname)) {
			return Math.asin(arg0);
		} else if ("acos".equals(fname)) {
			return Math.acos(arg0);
		} else if ("atan".equals(fname)) {
			return Math.atan(arg0);
		} else if ("round".equals(fname)) {
			// Math.round returns a long, widened back to double here, e.g. round(2.5) gives 3.0
			// and round(-2.5) gives -2.0.
			return Math.round(arg0);
		} else if ("abs".equals(fname)) {
			return Math.abs(arg0);
		}
		
		throw new IllegalArgumentException("Invalid number of arguments in call to " + fname + "()");
	}

	private static double __mathWrapper2(String fname, double arg0, double arg1) {
		if ("pow".equals(fname)) {
			// pow is computed with Math.pow, so a base of zero or below works, e.g. pow(-2, 2)
			// gives 4 and pow(2, 10) gives 1024.
			return Math.pow(arg0, arg1);
		} if ("log".equals(fname)) {
			// Logarithm of the first argument in the base given by the second, e.g. log(8, 2)
			// gives ln 8 / ln 2, which is 3 up to rounding.
			return Math.log(arg0) / Math.log(arg1);
		}
		
		throw new IllegalArgumentException("Invlaid number of arguments in call to " + fname + "()");
	}

	/** 
	 * Global geometrical functions.
	 */ 
	
	public static Object dist( Context ctx, Scriptable scope, Object[] objs, Function f )
	{
		if( objs.length == 2 ) 
		{
			// Both arguments become point objects, and the result is the distance between their
			// vectors, e.g. (0,0) and (3,4) give 5.0.
			IPointObject c0 = ( IPointObject )Context.jsToJava( objs[ 0 ], IPointObject.class );
			IPointObject c1 = ( IPointObject )Context.jsToJava( objs[ 1 ], IPointObject.class );
			return( new Double( c0.getVector().distance( c1.getVector() ) ) );
		}
		return( new IllegalArgumentException( "Objects should be points!" ) );
	}
	

	/**
	 * Allows to get x and y coordinates. E.g. when passed key-point of curve
	 * so you may calculate curve indices of some point. 
	 */
	public static double getX( Object obj )
	{
		// Fixed-parameter form: Rhino hands the script value over unconverted, and jsToJava
		// unwraps it to a point.
		return( (( IPointObject )Context.jsToJava( obj, IPointObject.class )).getVector().x );
	}

	/**
	 * Allows to get x and y coordinates. E.g. when passed key-point of curve
	 * so you may calculate curve indices of some point. 
	 */
	public static double getY( Object obj )
	{
		return( (( IPointObject )Context.jsToJava( obj, IPointObject.class )).getVector().y );
	}

	/**
	 * Calculates angle in radians between two lines or three points.
	 */
	public static Object rad( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		// Raw difference of two direction angles from Vector2D.phi, folded below into the value
		// returned.
		double phi = 0;
		
		if (objs.length == 2) {
			ILineObject line0 = (ILineObject) Context.jsToJava(objs[0], ILineObject.class);
			ILineObject line1 = (ILineObject) Context.jsToJava(objs[1], ILineObject.class);
			phi = line1.tangent().phi() - line0.tangent().phi();
		} else if (objs.length == 3) {
			IPointObject c0 = (IPointObject) Context.jsToJava(objs[0], IPointObject.class);
			IPointObject c1 = (IPointObject) Context.jsToJava(objs[1], IPointObject.class);
			IPointObject c2 = (IPointObject) Context.jsToJava(objs[2], IPointObject.class);
			// Both legs are formed against the middle point c1, so the angle is taken at c1.
			Vector2D v0 = c0.getVector().diff(c1.getVector());
			Vector2D v1 = c2.getVector().diff(c1.getVector());
			phi = v1.phi() - v0.phi();
		} else {
			throw new IllegalArgumentException("rad(..) is defined for (point1, point2, point3), or (line1, line2) only!");
		}

		// A positive difference d becomes 2π - d, and zero or a negative one is negated, e.g. d =
		// π/2 gives 3π/2 and d = -π/2 gives π/2.
		if( phi > 0 )
		{
			phi = 2 * Math.PI - phi;
		}
		else
		{
			phi = - phi;
		}
		return( new Double( phi ) );
	}

	/**
	 * Calculates angle in degrees
	 */
	public static Object deg( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		Double phi = ( Double )rad( ctx, scope, objs, func );
		// Scales rad's result by 180/π, e.g. π/2 gives 90.
		return( new Double( phi.doubleValue() / Math.PI * 180 ) );
	}

	/**
	 * Calculates angle in degrees in -180..180 range (useful when comparing measured angle with e.g. 180)
	 */
	public static Object deg180( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		Double phi = ( Double )deg( ctx, scope, objs, func );
		// Only values above 180 are shifted down by 360, e.g. 270 becomes -90 while 180 stays 180.
		return( new Double( phi.doubleValue() > 180 ? phi.doubleValue() - 360 : phi.doubleValue() ) );
	}	
	
	/**
	 * Calculates oriented area of a circle or a polygon.
	 */
	public static Object areaOri( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		if( objs.length < 1 )
		{
			throw new IllegalArgumentException( "arguments is (circle), (polygon) or (point1, point2, point3, ..., pointN)!" );
		}

		// A circle yields πr² with no sign. A polygon supplies its own point list, and only the
		// first argument is read. Otherwise every argument is converted to a point, in order.
		ICanvasObject main = ( ICanvasObject )Context.jsToJava( objs[ 0 ], ICanvasObject.class );
		
		if( main instanceof ICircleObject )
		{
			double radius = (( ICircleObject )main).getRadius();
			return( new Double( Math.PI * radius * radius ) );
		}
		else
		{
			Vector2D[] points = null;
			if( main instanceof IFilledPolygonObject )
			{
				IFilledPolygonObject polygon = ( IFilledPolygonObject )Context.jsToJava( objs[ 0 ], IFilledPolygonObject.class );
				List list = polygon.getPoints();
				points = new Vector2D[ list.size() ];
				int i = 0;
				for( Iterator iter = list.iterator(); iter.hasNext(); )
				{
					points[ i++ ] = ( Vector2D )iter.next();
				}				
			}
			else
			{
				points = new Vector2D[ objs.length ];
				
				for( int i = 0; i < objs.length; i++ )
				{
					points[ i ] = ( ( IPointObject )Context.jsToJava( objs[ i ], IPointObject.class) ).getVector();
				}
			}
			// Shoelace sum over consecutive vertex pairs. For (0,0),(1,0),(1,1),(0,1) the terms
			// are 0, 0, 1 and 1, so the sum is 2. A single point always sums to 0.
			double square = 0;
			// Starting from the last point closes the outline, because the first term pairs the
			// last vertex with the first.
			Vector2D pDiff = points[ points.length - 1 ];
			for( int i = 0; i < points.length; i++ )
			{
				Vector2D p = points[ i ];
				double v1 = pDiff.x;
				double v2 = pDiff.y;
				double v3 = p.x;
				double v4 = p.y; 
				square += v1 * v4 - v2 * v3;  
				pDiff = p;				
			}
			// Halving and negating turns the sum of 2 for the square above into -1, so that vertex
			// order gives a negative area and the reverse order a positive one.
			square = -square/2;
			return( new Double( square ) );
		}
	}

	/**
	 * Calculates area of a circle or a polygon.
	 */
	public static Object area( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		// Absolute value of areaOri, so vertex order does not change the result.
		return( new Double( Math.abs( ((Number)areaOri( ctx, scope, objs, func )).doubleValue() ) ) );
	}

	/**
	 * Determines sweep angle between p1p0 and p1p2.
	 */
	public static Object angle( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		// Exactly three points are required. The angle is taken at pt1 between legs formed from
		// pt0 and pt2, using Vector2D's two-argument phi.
		if( 3 != objs.length )
		{
			throw new IllegalArgumentException( "arguments to angle() are angle(point0,point1,point2)!" );			
		}
		IPointObject pt0 = ( IPointObject )Context.jsToJava( objs[ 0 ], IPointObject.class );
		IPointObject pt1 = ( IPointObject )Context.jsToJava( objs[ 1 ], IPointObject.class );
		IPointObject pt2 = ( IPointObject )Context.jsToJava( objs[ 2 ], IPointObject.class );
		Vector2D v0 = pt0.getVector();
		Vector2D v1 = pt1.getVector();
		Vector2D v2 = pt2.getVector();
		return( new Double( v0.diff( v1 ).phi( v2.diff( v1 ) ) ) );
	}

	
	/**
	 * Returns curve index in key-point list. 
	 */
	public static Object curveIndex( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		Vector2D[] keys = null;
		if( 2 == objs.length )
		{
			// The three conversions are tried in turn; each success overwrites keys, so the last
			// matching form wins. A failed conversion throws EvaluatorException, which is
			// swallowed, and if none matches, keys stays null when handed to Utils.curveIndex.
			try { keys = ( Vector2D[] )Context.jsToJava( objs[ 1 ], (new Vector2D[0]).getClass() ); } catch( EvaluatorException ee ) { }
			/* Adding support for points instead of vectors */
			try { 
				IPointObject[] keysAux = ( IPointObject[] )Context.jsToJava( objs[ 1 ], (new IPointObject[0]).getClass() );
				keys = new Vector2D[keysAux.length];
				for(int i =0; i < keysAux.length; i++){
					keys[i]=keysAux[i].getVector();
				}
			} catch( EvaluatorException ee ) { }
			/* Adding support for polygons instead of vectors */
			try { 
				IFilledPolygonObject polygon = ( IFilledPolygonObject )Context.jsToJava( objs[ 1 ], IFilledPolygonObject.class );
				java.util.List list = polygon.getPoints();
				keys = new Vector2D[list.size()];
				int i = 0;
				for(Iterator j = list.iterator(); j.hasNext();){
					keys[i++] = (Vector2D) j.next();
				}
			} catch( EvaluatorException ee ) { }
		}
		else if( 3 < objs.length )
		{
			// With four or more arguments, each argument after the first is one key, either a
			// point or a plain vector. Any other count, including three, reaches the exception
			// below.
			keys = new Vector2D[ objs.length - 1 ];
			for( int i = 0; i < keys.length; i++ )
			{
				Object obj = objs[ i + 1 ];
				try{
					keys[ i ] = ( ( IPointObject )Context.jsToJava( obj, IPointObject.class) ).getVector();					
				} catch( EvaluatorException ee ) {
					/* the object may be point or it may be simply the vector! */
					keys[ i ] = ( Vector2D )Context.jsToJava( obj, Vector2D.class );
				}
				
			}
		}
		else
		{
			throw new IllegalArgumentException( "Invalid arguments to curveIndex()! Consult the manual." );
		}
		
		Vector2D pt = null;
		try{ 
			// The first argument is the point being located, given either as a point object or as
			// a vector.
			pt = ( ( IPointObject )Context.jsToJava( objs[ 0 ], IPointObject.class ) ).getVector();			
		} catch( EvaluatorException ee ) {
			/* the object may be point or it may be simply the vector! */
			pt = ( Vector2D )Context.jsToJava( objs[ 0 ], Vector2D.class );
		}
		return( new Integer( Utils.curveIndex( keys, pt ) ) );
	}

	public static Object format( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		if( objs.length != 2 )
		{
			throw new IllegalArgumentException( "arguments are format( <number>, \"formatString\" )!" );
		}
		// The second argument is cast to String and used as a DecimalFormat pattern. The first is
		// coerced by JavaScript number rules, e.g. format(3.14159, "0.00") gives "3.14".
		DecimalFormat format = new DecimalFormat( ( String )objs[ 1 ] );
		return( format.format( Context.toNumber( objs[ 0 ] ) ) );
	}
	
	/**
	 * Creates color object from r, g, b and alpha parameters. These values should be in range [0..255].
	 */
	public static Object createColor( int r, int g, int b, int a )
	{
		// java.awt.Color rejects any component outside 0..255 with IllegalArgumentException.
		return( new Color( r, g, b, a ) );
	}

	
	/**
	 * Changes color of the object, and then smoothly hides it out.
	 * The basic idea is that there may be an action that you want to do, and this action will
	 * make an object temporarily go out of existance. However user may be unable to detect
	 * when this happens. So we will just give it a moment of highlighted color, and then smoothly hide it out.
	 */
	public static void smoothShowHide( Context ctx, final Scriptable scope, Object[] objs, final Function func )
	{
		if( objs.length != 2 )
		{
			throw new IllegalArgumentException( "arguments are smoothShowHide( object, highlightColor ) " );
		}

		final ApplicationTimer timer = getApplication(scope).getActionDispatcher().getTimer();
		final ICanvasObject object = ( ICanvasObject )Context.jsToJava( objs[ 0 ],  ICanvasObject.class );
		final Color color = ( Color )Context.jsToJava( objs[ 1 ], Color.class );
		// The original colour is kept so that both branches can put it back.
		final Color color1 = object.getStyle().getColor();

		object.getStyle().setColor( color );
		// A hidden object is only made visible, with its original colour restored. The highlight
		// and fade therefore apply only to an object that was already visible.
		if( !object.getVisibility().isVisible() )
		{
			object.setVisibility( Visibility.VISIBLE );
			object.getStyle().setColor( color1 );
		}
		else
		{
			// Each step is a one-shot Task HIDE_DELAY after the previous one. The chain continues
			// only because run schedules a new Task wrapping the same Runnable, which shares its
			// step counter.
			final Task task0 = new Task( "smooth hide:" + object, HIDE_DELAY, false, new Runnable()
				{
					private int step = 0;
					
					public void run()
					{
						// Alpha shrinks by quarters of the highlight's alpha. With 255 the runs
						// set 255, 191, 127 and 63, and on the fifth run alpha is 0, so the object
						// is hidden and its colour restored.
						int alpha = ( int )( color.getAlpha() * ( 4.0 - step ) / 4 );
						step++;
						if( alpha > 0 )
						{
							object.getStyle().setColor( PaintUtils.alpha( color, alpha ) );
							Task task = new Task( "smooth hide:" + object, HIDE_DELAY, false, this );
							timer.scheduleTask( task, true );
						}
						else
						{
							object.setVisibility( Visibility.HIDDEN );
							object.getStyle().setColor( color1 );
						}
					}
				} );
			timer.scheduleTask( task0, true );
		}
	}

	public static void presentation( final Context ctx, final Scriptable scope, final Object[] objs, final Function func )
	{
		ICanvasObject object = (ICanvasObject) Context.jsToJava(objs[0], ICanvasObject.class);
		// Each call fires the action of its first argument at once.
		object.getEventTarget().dispatchActionEvent();

		// Arguments alternate object, delay, object and so on, and the call recurses on the tail
		// after objs[1] milliseconds. presentation(a, 500, b, 300, c) fires a, then b after 500,
		// then c after 300 more. With exactly two arguments, nothing further is scheduled.
		if (objs.length > 2) {
			int delay = (int) Context.toNumber(objs[1]);
			final Object[] rest = new Object[objs.length - 2];
			System.arraycopy(objs, 2, rest, 0, rest.length);

			IApplicationGlobal app = getApplication(scope);
			Task task = new Task("presentation:" + objs[2], delay, false, new Runnable() {
				public void run() {
					presentation(ctx, scope, rest, func);
				}
			});
			app.getActionDispatcher().getTimer().scheduleTask(task, true);
		}
	}

	/**
	 * Displays alert message.
	 */
	public static void alert( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		if( objs.length != 1 )
		{
			throw new IllegalArgumentException( "function should be called as 'alert( message )'" );
		}
		String message = Context.toString( objs[ 0 ] );
		// Modal dialog over the root frame; the call blocks until it is closed.
		JOptionPane.showMessageDialog( GuiUtils.getRootFrame(), message, "Alert", JOptionPane.INFORMATION_MESSAGE );
	}

	/**
	 * Displays confirm message.
	 */
	public static boolean confirm( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		if( objs.length != 1 )
		{
			throw new IllegalArgumentException( "function should be called as 'var booleanRes = confirm( message )'" );
		}
		String message = Context.toString( objs[ 0 ] );
		// True only for Yes; No or closing the dialog gives false.
		return( JOptionPane.showConfirmDialog( GuiUtils.getRootFrame(), message, "Confirm", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION );
	}

	/**
	 * Displays prompt message.
	 */
	public static String prompt( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		// Returns the entered text, or null if the dialog is cancelled. A second argument
		// pre-fills the field.
		if( objs.length < 1 )
		{
			throw new IllegalArgumentException( "function should be called as 'var result = prompt( message [, defaultValue ] )'" );
		}
		String message = Context.toString( objs[ 0 ] );
		if( objs.length > 1 )
		{
			String defaultValue = Context.toString( objs[ 1 ] );
			return( ( String )JOptionPane.showInputDialog( GuiUtils.getRootFrame(), message, "Prompt", JOptionPane.PLAIN_MESSAGE, null, null, defaultValue ) );
		}
		else
		{
			return( JOptionPane.showInputDialog( GuiUtils.getRootFrame(), message, "Prompt", JOptionPane.PLAIN_MESSAGE ) );
		}
	}

	private static IApplicationGlobal getApplication(Scriptable scope) {
		// The top-level scope reached from the given scriptable must be an ApplicationWrapper, or
		// the cast throws ClassCastException.
		return (IApplicationGlobal)((ApplicationWrapper) ScriptableObject.getTopLevelScope(scope)).unwrap();
	}

	/**
	 * Creates new task and schedules it to be executed at each given amount of milliseconds.
	 */
	public static Object setInterval( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		// Arguments are the delay, the function, and an optional inSwing flag that defaults to
		// false.
		if( objs.length < 2 )
		{
			throw new IllegalArgumentException( "function should be called like 'var intervalObject = setInterval( delay, functionToExecute )'" );
		}
		// Truncated to a long, e.g. 250.7 gives 250.
		long millis = ( long )Context.toNumber( objs[ 0 ] );
		
		Runnable r = (Runnable) RhinoBridge.toType(objs[1], Runnable.class);
		Task task = new Task( "task", millis, true, r);
		
		// The application is found from the function object's top-level scope. Under Rhino's
		// variadic convention, the second parameter is the call's this object.
		IApplicationGlobal app = getApplication( func );
		if( objs.length >= 3 )
		{
			boolean inSwing = Context.toBoolean( objs[ 2 ] );
			app.getActionDispatcher().getTimer().scheduleTask( task, inSwing );
		}
		else
		{
			app.getActionDispatcher().getTimer().scheduleTask( task, false );
		}
		
		// The Task is wrapped as a script object so the caller can pass it back to clearInterval.
		return( ctx.getWrapFactory().wrap( ctx, func, task, null ) );
	}
	
	public static void clearInterval( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		if( objs.length < 1 )
		{
			throw new IllegalArgumentException( "function should be called like 'clearInterval( intervalObject )'" );
		}
		
		// jsToJava unwraps the object returned by setInterval to the same Task, which the timer
		// then stops.
		final Task task = ( Task )Context.jsToJava( objs[ 0 ], Task.class );
		getApplication( func ).getActionDispatcher().getTimer().stopTask( task );		
	}

	/**
	 * Creates new task and schedules it to be executed once after a given amount of milliseconds.
	 */
	public static Object setTimeout( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		if( objs.length < 2 )
		{
			throw new IllegalArgumentException( "function should be called like 'var timeoutObject = setTimeout( delay, functionToExecute )'" );
		}
		
		long millis = ( long )Context.toNumber( objs[ 0 ] );
		Runnable r = (Runnable) RhinoBridge.toType(objs[1], Runnable.class);
		// Same flow as setInterval, except the Task is built with repeat false, so it runs once.
		Task task = new Task( "task", millis, false, r );
		IApplicationGlobal app = getApplication( func );
		
		if( objs.length >= 3 )
		{
			boolean inSwing = Context.toBoolean( objs[ 2 ] );
			app.getActionDispatcher().getTimer().scheduleTask( task, inSwing );
		}
		else
		{
			app.getActionDispatcher().getTimer().scheduleTask( task, false );
		}
		
		return( ctx.getWrapFactory().wrap( ctx, func, task, null ) );
	}

	public static void clearTimeout( Context ctx, Scriptable scope, Object[] objs, Function func )
	{
		if( objs.length < 1 )
		{
			throw new IllegalArgumentException( "function should be called like 'clearTimeout( timeoutObject )'" );
		}
		
		final Task task = ( Task )Context.jsToJava( objs[ 0 ], Task.class );
		getApplication( func ).getActionDispatcher().getTimer().stopTask( task );		
	}	
	
	/**
	 * One static stream shared by every script through debugLog. Only Java code can swap it, via
	 * setDebugStream, which export keeps out of the script globals.
	 */
	private static PrintStream debugStream = System.out;
	
	public static void debugLog( String obj )
	{
		debugStream.println( obj );
	}

	public static Object executeHostJS(Context ctx, Scriptable scope, Object[] objs, Function func) {
		IApplicationGlobal application = getApplication(func);
		// The first argument is required and converted to the command String. The result is
		// converted back for scripts, and any exception is rethrown as a RuntimeException with the
		// cause kept.
		String command = (String) Context.jsToJava(objs[0], String.class);
		try {
			Object result = application.executeHostCommand(command);
			return Context.javaToJS(result, func);
		} catch (Exception e) {
			throw new RuntimeException("Error in execute host command", e);
		}
	}

	/**
	 * Sets new debug stream, and returns old one.
	 */
	public static PrintStream setDebugStream( PrintStream stream )
	{
		PrintStream oldStream = debugStream;
		debugStream = stream;
		// The old stream is flushed before it is handed back, so text written so far is pushed
		// out.
		oldStream.flush();
		return( oldStream );
	}
}
