/*
 * Adds factory lookup to BaseActionController. Subclasses obtain the ICanvasObjectFactory
 * registered in the application's global factory, either for a type ID they pass or for this
 * controller's own getTypeID().
 */
package rus.sketchpad.control.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.model.ICanvasObjectFactory;

/**
 * Another base class for object action controller. Adds support for automated construction of objects.
 */
public abstract class BaseObjectController extends BaseActionController {
	private static final Log _log = LogFactory.getLog(BaseObjectController.class);

	protected BaseObjectController(String name, Class[] typeIds, String[] msgIds, String[] cursors,
			String baseName) {
		super(name, typeIds, msgIds, cursors, baseName);
	}

	public BaseObjectController(String name, IBooleanObjectFilter[] typeIds, String[] msgIds, String[] cursors, String toolType) {
		super(name, typeIds, msgIds, cursors, toolType);
	}

	protected ICanvasObjectFactory getFactory() {
		return getFactory(getTypeID());
	}


	/**
	 * Looked up on every call rather than cached; the result is whatever the global factory holds
	 * for typeID at that moment.
	 */
	protected ICanvasObjectFactory getFactory(String typeID) {
		return getApplication().getGlobalFactory().getFactory(typeID);
	}
}
