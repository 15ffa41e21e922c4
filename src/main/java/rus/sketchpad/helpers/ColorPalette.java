/*
 * Keeps a drawing palette: a list of default colors plus user-added colors in a CircularBuffer,
 * with light and dark subsets of the defaults derived on first request. addUserColor notifies
 * registered ChangeListeners, and save and load write and read all four lists as named child
 * nodes. A static map shared by every instance gives display names to colors; it is filled from
 * the java.awt.Color constants when the class loads and extended by getColorName as names are
 * found.
 */
package rus.sketchpad.helpers;

import gnu.trove.THashMap;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.storage.StorageWriteNode;

public class ColorPalette
{
	private static final Log log=LogFactory.getLog(ColorPalette.class);


	private static final Map colorNames=new THashMap();


	private final int initialCapacity=5;


	private final List defaultColors;


	private final CircularBuffer userColors;


	private final ChangeListenerList listeners=new ChangeListenerList();


	private final ChangeEvent changeEvent=new ChangeEvent(this);


	/**
	 * lightColors and darkColors stay null until computeColorLists or load fills them; save writes
	 * whatever they hold at that moment.
	 */
	private List lightColors=null;


	private List darkColors=null;


	static
	{
		registerStandardColors();
	}


	public ColorPalette(List defaultColors,List userColors)
	{
		this.defaultColors=defaultColors;
		this.userColors=new CircularBuffer(userColors,initialCapacity);
	}


	public ColorPalette(List defaultColors)
	{
		this.defaultColors=defaultColors;
		this.userColors=new CircularBuffer(new ArrayList(),initialCapacity);
	}


	public List getLightColors()
	{
		if (lightColors==null)
		{
			computeColorLists();
		}
		return lightColors;
	}


	public List getDarkColors()
	{
		if (darkColors==null)
		{
			computeColorLists();
		}
		return darkColors;
	}


	private void computeColorLists()
	{
		lightColors=new ArrayList();
		darkColors=new ArrayList();
		float[] hsb=new float[4];
		for (Iterator i=defaultColors.iterator();i.hasNext();)
		{
			Color nc=(Color)i.next();
			Color.RGBtoHSB(nc.getRed(),nc.getGreen(),nc.getBlue(),hsb);
			// Colors with zero saturation (black, white and grays) go into neither list.
			if (hsb[1]==0) continue;
			// Brightness is the largest RGB component over 255: Color(0,0,128) gives about 0.502
			// and counts as light, while Color(0,0,127) gives about 0.498 and counts as dark.
			if (hsb[2]>0.5)
			{
				lightColors.add(nc);
			}
			else
			{
				darkColors.add(nc);
			}
		}

		// The fallbacks keep both lists non-empty even when every default color is gray.
		if (lightColors.isEmpty())
		{
			lightColors.add(Color.CYAN);
		}
		if (darkColors.isEmpty())
		{
			darkColors.add(Color.GREEN);
		}
	}


	public Iterable getDefaultColors()
	{
		return Collections.unmodifiableCollection(defaultColors);
	}


	public Iterable getUserColors()
	{
		// Returns the buffer itself, so callers iterating it see later additions.
		return userColors;
	}


	public void addUserColor(Color color)
	{
		userColors.push(color);
		listeners.fireStateChanged(changeEvent);
	}


	private List copyUserColors()
	{
		List res=new ArrayList(userColors.size());
		for (Iterator i=userColors.iterator();i.hasNext();)
		{
			Color color=(Color)i.next();
			res.add(color);
		}
		return res;
	}


	public boolean contains(Color color)
	{
		return defaultColors.contains(color)||userColors.contains(color);
	}


	public int size()
	{
		return defaultColors.size()+userColors.size();
	}


	public void save(StorageWriteNode node) throws StorageException
	{
		node.createChild("default-colors").put(defaultColors);
		node.createChild("user-colors").put(copyUserColors());
		node.createChild("dark-colors").put(darkColors);
		node.createChild("light-colors").put(lightColors);
	}


	/**
	 * Each list is read in its own try block, so an unreadable section is logged and the rest
	 * still load; no listeners are notified.
	 */
	public void load(StorageReadNode node) throws StorageException
	{
		try
		{
			// The constructor's list object is cleared and refilled in place, so it must be
			// modifiable; if reading throws first, it keeps its old contents.
			List nlist=(List)node.getChild("default-colors").getObject();
			defaultColors.clear();
			defaultColors.addAll(nlist);
		}
		catch(StorageException e)
		{
			log.error("Error in loading default colors",e);
		}

		try
		{
			List nlist=(List)node.getChild("user-colors").getObject();
			// Colors are stored newest first, so they are pushed oldest first to keep their order.
			userColors.clear();
			for (int k=nlist.size()-1;k>=0;k--)
			{
				Color c=(Color)nlist.get(k);
				userColors.push(c);
			}
		}
		catch(StorageException e)
		{
			log.error("Error in loading user colors",e);
		}

		try
		{
			List list=(List)node.getChild("dark-colors").getObjectOrDefault(null);
			// A missing stored list leaves the current value, so a null list is still computed
			// lazily later.
			if (list!=null)
			{
				darkColors=new ArrayList(list);
			}
		}
		catch(StorageException e)
		{
			log.error("Error in loading dark colors",e);
		}

		try
		{
			List list=(List)node.getChild("light-colors").getObjectOrDefault(null);
			if (list!=null)
			{
				lightColors=new ArrayList(list);
			}
		}
		catch(StorageException e)
		{
			log.error("Error in loading light colors",e);
		}

	}


	public void addChangeListener(ChangeListener l)
	{
		listeners.addListener(l);
	}


	public void removeChangeListener(ChangeListener l)
	{
		listeners.removeListener(l);
	}


	public static String getColorName(Color c,String defaultName)
	{
		if (colorNames.containsKey(c))
		{
			return (String)colorNames.get(c);
		}
		else if (defaultName!=null&&ResourceHelper.containsKey(defaultName))
		{
			return ResourceHelper.getString(defaultName);
		}
		else
		{
			// The formatted color with its first character dropped forms the resource key; only
			// names found there are cached, so unnamed colors are formatted again on every call.
			String res=StorageValues.formatColor(c,false);
			String resKey="colors."+res.substring(1);
			if (ResourceHelper.containsKey(resKey))
			{
				res=ResourceHelper.getString(resKey);
				colorNames.put(c,res);
			}
			return res;
		}
	}


	public static void registerStandardColors()
	{
		Field[] fields=Color.class.getFields();
		for (int i=0;i<fields.length;i++)
		{
			Field field=fields[i];
			if (field.getType()==Color.class)
			{
				if (Modifier.isStatic(field.getModifiers())&&Modifier.isPublic(field.getModifiers()))
				{
					// Color declares some constants in both lower and upper case; lower-casing
					// makes both read the same resource key.
					String name=field.getName().toLowerCase();
					try
					{
						// The fields are static, so the object passed to get is ignored.
						Color color=(Color)field.get(Color.class);
						String label=ResourceHelper.getString("colors."+name);
						colorNames.put(color,label);
					}
					catch(IllegalAccessException e)
					{
						log.warn("Field "+name+" skipped",e);
					}
				}
			}
		}
	}

}
