package rus.sketchpad.model.dependencies;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates the dependency chains of every tracker, with the implementation chosen once by setup().
 */
public final class DependencyChainFactory {
	/**
	 * Constructor of the chosen chain class, null until setup runs; read and written under the
	 * class lock.
	 */
	private static Constructor constructor;

	private DependencyChainFactory() {
	}

	/**
	 * @param className name of an IDependencyChain class with a (DependencyTracker root) constructor
	 */
	public static void setup(String className) {
		try {
			// A ClassNotFoundException becomes IllegalArgumentException, so both setup forms throw
			// only unchecked exceptions.
			setup(Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown dependency chain implementation: " + className, e);
		}
	}

	public static synchronized void setup(Class chainClass) {
		// Checked first, so a wrong class fails with its own message rather than failing on the
		// constructor lookup.
		if (!IDependencyChain.class.isAssignableFrom(chainClass))
			throw new IllegalArgumentException(chainClass + " is not an IDependencyChain");
		try {
			// getConstructor finds only a public (DependencyTracker) constructor.
			constructor = chainClass.getConstructor(new Class[] {DependencyTracker.class});
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(chainClass + " has no (DependencyTracker) constructor", e);
		}
	}

	public static synchronized boolean isSetUp() {
		return constructor != null;
	}

	/**
	 * Creates a chain holding only the given root tracker; without setup() the first implementation
	 * (DependencyChain0) is used.
	 */
	public static IDependencyChain createChain(DependencyTracker root) {
		Constructor c;
		synchronized (DependencyChainFactory.class) {
			// The default is chosen under the lock, so two threads never both run setup.
			if (constructor == null)
				setup("rus.sketchpad.model.dependencies.chainImplementations.DependencyChain0");
			// Copied under the lock; newInstance runs outside it, so chain constructors don't hold
			// the class lock.
			c = constructor;
		}
		try {
			return (IDependencyChain) c.newInstance(new Object[] {root});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// The constructor's own RuntimeException is rethrown unwrapped, so callers see it
			// unchanged.
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			throw new IllegalStateException("Can't create dependency chain", cause);
		} catch (Exception e) {
			throw new IllegalStateException("Can't create dependency chain", e);
		}
	}
}
