/*
 * Chooses where new components go on a view canvas, stacking them in columns inside the visible
 * part of the space's frame. The first one after reset starts a column near the top right, each
 * later one goes below the newest still-valid component, jumping one border width left when the
 * column is full, and keepInView then shifts the spot left so the component shows whole. Placed
 * components are held weakly, newest first, and the list, last origin and column counter go
 * through storage nodes.
 */
package rus.sketchpad.helpers;

import gnu.trove.THashMap;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.undo.PropertyChange;
import app.undo.Transaction2;
import rus.sketchpad.control.impl.canvascontrollers.ResizableComponentController;
import rus.sketchpad.control.impl.canvascontrollers.ComponentResizeController;
import rus.sketchpad.model.ISimpleComponentObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;

public class ComponentPositioner
{
	private static final Log log=LogFactory.getLog(ComponentPositioner.class);


	/**
	 * Every component is filed under this one key, so componentsByKey and lastPositions each hold
	 * at most one entry.
	 */
	private static final Object listKey=new Object();


	private final Map componentsByKey=new HashMap();


	private final Map lastPositions=new THashMap();


	private int typeCount=0;


	private final ISpace space;


	public ComponentPositioner(ISpace space)
	{
		this.space=space;
	}


	public void reset()
	{
		componentsByKey.clear();
		lastPositions.clear();
		typeCount=0;
	}


	public void position(ViewCanvas viewCanvas,ISimpleComponentObject component)
	{
		positionWithRecorder(viewCanvas,component,null);
	}


	/**
	 * Same as position.
	 */
	public void place(ViewCanvas viewCanvas,ISimpleComponentObject component)
	{
		position(viewCanvas,component);
	}

	public void placeObject(ViewCanvas viewCanvas,ISimpleComponentObject component)
	{
		position(viewCanvas,component);
	}

	public void positionObject(ViewCanvas viewCanvas,ISimpleComponentObject component)
	{
		position(viewCanvas,component);
	}


	public void positionWithRecorder(ViewCanvas viewCanvas,ISimpleComponentObject component, Transaction2 undoRecorder)
	{
		if (!component.isValid())
		{
			throw new IllegalArgumentException("Can't position invalid object:"+component);
		}
		Vector2D origin=null;
		List list=null;

		// The list is missing only before the first placement after reset, or after a load that
		// found no stored list.
		boolean typeFound=componentsByKey.containsKey(listKey);
		if (!typeFound)
		{
			origin=defaultOrigin(viewCanvas,component);
			list=new LinkedList();
			componentsByKey.put(listKey,list);
			typeCount++;
		}
		else
		{
			list=(List)componentsByKey.get(listKey);
			ISimpleComponentObject scObject=firstValid(list);
			if (null!=scObject)
			{
				origin=originBelow(scObject, component);				
			}
			else
			{
				// When every earlier component is gone or invalid, the last origin used is reused;
				// it can be null after a load that stored none, and keepInView passes null
				// through.
				origin=(Vector2D)lastPositions.get(listKey);
			}
		}
		
		// The column spots leave a fixed 200 pixels; a wider component is moved left to show whole.
		origin=keepInView(viewCanvas,component,origin);
		prepend(list,component);

		// With a transaction, the origin is only recorded in it as a PropertyChange of "origin"
		// rather than set here; lastPositions is updated either way.
		if (undoRecorder==null)
		{
			component.setOrigin(origin);
		}
		else
		{
			PropertyChange undo=new PropertyChange(component,"origin",origin);
			undoRecorder.add(undo);
		}

		lastPositions.put(listKey,origin);
	}


	private Vector2D defaultOrigin(ViewCanvas viewCanvas,ISimpleComponentObject component)
	{
		Rectangle2D visibleScreen=GeometryHelper.intersectRects(space.toScreen(space.getFrame()),
			viewCanvas.getVisibleRectangle());
		// Example: a visible rectangle at x 0, y 0, 1000 wide, with typeCount 0 gives the screen
		// point (807, 7), which toLogical turns into the origin.
		Vector2D logOrigin=space.toLogical(
			  (int)visibleScreen.getX()
			+(int)visibleScreen.getWidth()
			-(typeCount+1)*200+7
			,(int)visibleScreen.getY()+7);
		return logOrigin;
	}


	/**
	 * Moves the origin left so that the component's right edge stays 7 pixels inside the visible
	 * part of the frame (never past its left edge).
	 */
	private Vector2D keepInView(ViewCanvas viewCanvas,ISimpleComponentObject component,Vector2D origin)
	{
		Rectangle2D visibleScreen=GeometryHelper.intersectRects(space.toScreen(space.getFrame()),
			viewCanvas.getVisibleRectangle());
		if (origin==null||visibleScreen==null||!(component.getStyle() instanceof ComponentStyle))
		{
			return origin;
		}
		Point2D screen=space.toScreen(origin);
		// Example: with that rectangle and a 250-wide style, right is 1000 - 7 - 250 = 743, so an
		// origin at screen x 807 moves to x 743.
		double right=visibleScreen.getMaxX()-7-((ComponentStyle)component.getStyle()).getWidth();
		if (screen.getX()<=right)
		{
			return origin;
		}
		return space.toLogical(Math.max(visibleScreen.getX()+7,right),screen.getY());
	}

	
	private Vector2D originBelow(ISimpleComponentObject prevComponent,
			ISimpleComponentObject newComponent)
	{
		// Both styles must be ComponentStyle and the new controller one of the two controller
		// types below; anything else fails these casts.
		ComponentStyle prevStyle=(ComponentStyle)prevComponent.getStyle();
		ComponentStyle newStyle=(ComponentStyle)newComponent.getStyle();
		ComponentBorder border;
		if (newComponent.getController() instanceof ResizableComponentController)
		{
			border=((ResizableComponentController)newComponent.getController())
				.getComponentBorder();
		}
		else
		{
			border=((ComponentResizeController)newComponent.getController())
				.getComponentBorder();
		}
		// tabsHeight is the part of the border's full bounds height outside the inner rectangle,
		// passed through scaleToLogical.
		double tabsHeight=space.scaleToLogical(0, border.getFullBorder().getBounds2D().getHeight()
				-border.getInnerRectangle().getHeight()).getHeight(); 
		Rectangle2D workRect=space.getFrame();
		Vector2D originDelta;
		Vector2D prevOrigin=prevComponent.getOrigin();
		// nextY subtracts both components' heights from the previous origin's y; at or below the
		// frame's minimum y the column counts as full.
		double nextY=prevOrigin.y
				-space.scaleToLogical(0,prevStyle.getHeight()).getHeight()
				-space.scaleToLogical(0,newStyle.getHeight()).getHeight();
		if (nextY<=workRect.getMinY())
		{
			// A full column starts a new one left of the previous component by the full border
			// width, at the frame's maximum y less tabsHeight.
			double maxX=space.scaleToLogical(border.getFullBorder().getBounds()
					.getWidth(), 0).getWidth();
			originDelta=new Vector2D(
					prevComponent.getOrigin().x-maxX,
					workRect.getMaxY()-tabsHeight);
		}
		else
		{
			originDelta=new Vector2D(
					prevComponent.getOrigin().x,
					prevComponent.getOrigin().y
						-space.scaleToLogical(0,prevStyle.getHeight()).getHeight()
						-tabsHeight
					); 
		}
		return originDelta;
	}


	private void prepend(List element,ISimpleComponentObject object)
	{
		// Weak references do not keep placed components from being garbage collected; firstValid
		// later drops references that were cleared.
		element.add(0,new WeakReference(object));
	}


	private ISimpleComponentObject firstValid(List list)
	{
		for (Iterator i=list.iterator();i.hasNext();)
		{
			WeakReference ref=((WeakReference)i.next());
			ISimpleComponentObject object=(ISimpleComponentObject)ref.get();
			if (object!=null&&object.isValid())
			{
				return object;
			}
			else
			{
				// Cleared or invalid entries are removed as the walk passes them, so the list ends
				// up starting at the newest valid component.
				i.remove();
			}
		}
		return null;
	}


	public void save(StorageWriteNode node) throws StorageException
	{
		node.createChild("component-type-count").setInt(typeCount);
		node.createChild("last-position").put(lastPositions.get(listKey));

		List list=(List)componentsByKey.get(listKey);
		if (list!=null)
		{
			List lightList=new ArrayList();
			for (Iterator j=list.iterator();j.hasNext();)
			{
				ISimpleComponentObject cobj=(ISimpleComponentObject)
					((WeakReference)j.next()).get();
				if (cobj==null)
				{
					continue;
				}
				lightList.add(cobj);
			}
			node.createChild("components-by-types").put(lightList);
		}
		else
		{
			node.createChild("components-by-types").putNull();
		}


	}


	public void load(StorageReadNode node) throws StorageException
	{
		reset();
		typeCount=node.getChild("component-type-count").getInt(0);
		Vector2D lastPos=(Vector2D)node.getChild("last-position").getObjectOrDefault(null);
		lastPositions.put(listKey,lastPos);

		Object stored_list=node.getChild("components-by-types").getObjectOrDefault(null);

		// With no stored list the key stays unset, so the next placement starts a fresh column and
		// raises the loaded typeCount; a loaded count of 2 puts that column at screen x + width -
		// 600 + 7.
		if (stored_list instanceof List)
		{
			List stored_list_not_null=(List)stored_list;
			List loaded=new ArrayList();
			for (Iterator i=stored_list_not_null.iterator();i.hasNext();)
			{
				loaded.add(new WeakReference(i.next()));
			}
			componentsByKey.put(listKey,loaded);
		}

	}

}
