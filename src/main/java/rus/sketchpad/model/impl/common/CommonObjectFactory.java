/*
 * Rebuilds the common model, style, glue, listener and expression objects from storage. The static
 * set of type ids is passed to the base factory. `load` picks the concrete class from the node's
 * "type" attribute and hands the whole node to that class's storage constructor. Each id here
 * appears both in the set and as a branch in `load`, and the created classes report the same id,
 * so a new type must be added in all those places.
 */
package rus.sketchpad.model.impl.common;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.PropertyExpression;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.impl.AbstractObjectFactory;
import rus.sketchpad.view.selnonia.CommonModelRestriction;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.view.styles.CurveStyle;

public class CommonObjectFactory extends AbstractObjectFactory {
	private static final Log LOG = LogFactory.getLog(CommonObjectFactory.class);

	/**
	 * Filled once by the static block before any instance exists; the constructor passes it to the
	 * base factory as the ids this factory handles.
	 */
	private static final Set TYPE_IDS = new HashSet();

	public static final String CURVE_STYLE_TYPE_ID = "curve-style";
	public static final String COMPONENT_STYLE_TYPE_ID = "component-style";
	public static final String CURVE_LABEL_GLUE_TYPE_ID = "curve-label-glue";
	public static final String EMPTY_COMPONENT_GLUE_TYPE_ID = "component-glue:empty";
	public static final String POINT_COMPONENT_GLUE_TYPE_ID = "component-glue:point-on-curve";
	public static final String COMMON_MR_TYPE_ID = "common-mr";
	public static final String SIMPLE_EVENT_LISTENER_TYPE_ID = "simple-event-listener";
	public static final String PROPERTY_EXPRESSION_TYPE_ID = "property-expression";

	static {
		TYPE_IDS.add(COMMON_MR_TYPE_ID);
		TYPE_IDS.add(CURVE_STYLE_TYPE_ID);
		TYPE_IDS.add(COMPONENT_STYLE_TYPE_ID);
		TYPE_IDS.add(CURVE_LABEL_GLUE_TYPE_ID);
		TYPE_IDS.add(EMPTY_COMPONENT_GLUE_TYPE_ID);
		TYPE_IDS.add(POINT_COMPONENT_GLUE_TYPE_ID);
		TYPE_IDS.add(SIMPLE_EVENT_LISTENER_TYPE_ID);
		TYPE_IDS.add(PROPERTY_EXPRESSION_TYPE_ID);
	}

	public CommonObjectFactory() {
		super(TYPE_IDS);
	}

	public Object load(StorageReadNode lnode) throws StorageException {
		// A missing or unknown attribute matches no branch, because each comparison calls equals
		// on the constant, and so it ends in the StorageException below.
		String id = lnode.getAttribute("type");
		if (CURVE_STYLE_TYPE_ID.equals(id)) {
			return new CurveStyle(lnode);
		} else if (COMPONENT_STYLE_TYPE_ID.equals(id)) {
			return new ComponentStyle(lnode);
		} else if (CURVE_LABEL_GLUE_TYPE_ID.equals(id)) {
			return new CurveLabelGlue(lnode);
		} else if (EMPTY_COMPONENT_GLUE_TYPE_ID.equals(id)) {
			return new EmptyComponentGlue(lnode);
		} else if (POINT_COMPONENT_GLUE_TYPE_ID.equals(id)) {
			return new PointComponentGlue(lnode);
		} else if (COMMON_MR_TYPE_ID.equals(id)) {
			return new CommonModelRestriction(lnode);
		} else if (SIMPLE_EVENT_LISTENER_TYPE_ID.equals(id)) {
			return new SimpleEventListener(lnode);
		} else if (PROPERTY_EXPRESSION_TYPE_ID.equals(id)) {
			return new PropertyExpression(lnode);
		} else {
			throw new StorageException("Can't load object of type:" + id);
		}
	}
}
