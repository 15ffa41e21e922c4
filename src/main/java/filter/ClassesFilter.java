/*
 * Matches an object that is an instance of any of the given classes or their subclasses; a null
 * object never matches.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;

public class ClassesFilter implements Filter {

	private final Class[] classes;

	public ClassesFilter(Class ... classes) {
		this.classes = classes;
	}

	/**
	 * With exactly two arguments Java picks this constructor over the varargs one, and both
	 * produce the same array.
	 */
	public ClassesFilter(Class first, Class second) {
		classes = new Class[] {first, second}; 
	}
	
	public boolean evaluate(ICanvasObject object) {
		for (Class type : classes) {
			if (type.isInstance(object)) return true;
		}
		return false;
	}
	
}
