/*
 * Binds one bean property of a canvas object to a script expression. attach wires a scripting
 * context to the owner. validate runs the script, converts the result to the property's type and
 * writes it with PropertyUtils. The objects the script reads become parents: the list is rebuilt
 * lazily from the context's detected dependencies whenever dirty is set, and each parent is
 * listened to so that its changes invalidate the owner. Parent uid changes are handled by
 * substituting uids in the script source, both live and when a saved parents map is reconciled in
 * attach. Call attach before validate or getParents, because dependency detection needs a context.
 */
package rus.sketchpad.model;

import sketchpad.elements.LazyWrapper;

import gnu.trove.THashMap;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ErrorReporter;

public final class ExpressionProperty implements IObjectStateListener, IPropertyExpression {
	private static final Log log = LogFactory.getLog(ExpressionProperty.class);
	private ICanvasObject target;

	private ScriptSource expression;

	private final String propertyName;

	/** 
	 *   Закэшированный класс свойства. Заполняется при подключении к объекту
	 *   или при первом вычислении.
	 */
	private transient Class propertyClass;
	
	/**
	 * Parts to invalidate on the owner when a parent changes, filled from a HintedProperty
	 * annotation on the setter; null makes invalidateOwner call the owner's no-argument
	 * invalidate().
	 */
	private transient InvalidationFlags invalidationParts;
	
	/**
	 *   Конвертер для propertyClass.
	 */
	private transient Converter converter;
	
	/**
	 *   Контекст выполнения скрипта
	 */
	private transient ScriptingContext context;

	/**
	 *   Признак корректности выражения; сбрасывается при ошибке
	 */
	private boolean valid = true;

	/**
	 *   Список родительских объектов.
	 *   Главное свойство - при обновлении родительских объектов устанавливает флаг
	 *     о том, что требуется обновить и свойство
	 *   Побочные свойства - изменение выражения приводит к изменению списка.
	 */
	private final List parentList = new ArrayList(5);

	/**
	 * Read-only live view returned by getParents, so callers see each rebuilt list but cannot edit
	 * it around the listener registration done in addParent.
	 */
	private final transient List parentsView =
		Collections.unmodifiableList(parentList);
	/**
	 *   Статус синхронизации
	 */
	private transient boolean dirty = true;


	/**
	 *   Ожидатель контекста
	 */
	private final ChangeListener contextListener = new ChangeListener() {
		// Fired by the scripting context; resetting valid lets validate run again after an earlier
		// script error, and dirty forces parents to be re-read from the context's dependencies.
		public void stateChanged(ChangeEvent e) {
			// Записываем, что зависимости зависимостей могли быть изменены
			dirty = true;
			// и читаем значение свойства
			valid = true;
			invalidateOwner();	
		}
	};

	/**
	 *   Карта родителей, прочитанная при загрузке
	 */
	private transient Map parentsMap;
	
	/**
	 * Reads the outer context field at each call, so it keeps working after attach installs a new
	 * context; createConverter wraps it for boolean and enum properties.
	 */
	private ContextConverter contextConverter = new ContextConverter();

	public ExpressionProperty(String name) {
		this.propertyName = name;
	}
	
	public ExpressionProperty(String name, ScriptSource ex) {
		this.propertyName = name;
		expression = ex;
	}
	
	/**
	 * Restores from storage; the parents map read here is only consumed by attach, which rewrites
	 * uids in the expression that no longer match their objects. The owner is still null here, so
	 * setExpression does not invalidate any hierarchy.
	 */
	public ExpressionProperty(StorageReadNode node) throws StorageException {
		propertyName = node.getChild("property").getString();
		setExpression(
			ScriptSource.load(node.getChild("expression")));
		parentsMap = (Map)node.getChild("parents-map").getObject();
	}
	
	/** Возвращает выражение */
	public ScriptSource getExpression() {
		return expression;
	}

	/** Устанавливает выражение */
	public void setExpression(ScriptSource newExpression) {
		assert newExpression != null : "source can't be null!";
		
		// An equal source is ignored, so a no-op assignment causes no invalidation cascade.
		if (newExpression.equals(expression)) return;
		this.expression = newExpression;
		if (context != null)
			context.setScriptSource(newExpression);
		// Dirty makes the next getParents, validate or isParentsValid re-read dependencies for the
		// new source.
		dirty = true;
		if (getOwner() != null)
			getOwner().invalidateHierarchy();
	}
	
	/**
	 * Same as setExpression but without invalidating the owner's hierarchy; attach uses it while
	 * reconciling loaded uids.
	 */
	private void assignExpression(ScriptSource newExpression) {
		assert newExpression != null : "source can't be null!";
		if (newExpression.equals(expression)) return;
		this.expression = newExpression;
		if (context != null)
			context.setScriptSource(newExpression);
		dirty = true;
	}


	public ICanvasObject getOwner() {
		return target;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public List getParents() {
		ensureDependenciesDetected();
		return parentsView;
	}

	public Class getParentType(int parentIndex) {
		ensureDependenciesDetected();
		if (parentIndex < 0 || parentIndex >= parentList.size()) 
			throw new IllegalArgumentException("Index should be >=0 && <"+parentList.size()+" only");
		// Returns the runtime class of the parent object at that index, after dependencies are
		// refreshed.
		return parentList.get(parentIndex).getClass();
	}
	


	/**
	 * Any failure in detection, type lookup, execution or conversion, or in setting the property,
	 * clears valid, logs and reports the error; later calls return at once until a context change
	 * event resets valid.
	 */
	public void validate() {
		assert target != null : "Not attached!";
		if (!valid) return;
		Object value;
		try {
			// Dependencies and type info are ensured before execute, so converter and
			// propertyClass are set even when attach's own ensureTypeInfo call failed.
			ensureDependenciesDetected();
			ensureTypeInfo();
			value = context.execute();
			value = converter.convert(propertyClass, value);
		}
		catch(Exception error) {
			valid = false;
			log.warn("Invalid script for '" + propertyName+"' in " + target+" ", error);
			ErrorReporter.report(
				ResourceHelper.formatMessage("invalid-script.property-expression",
					propertyName, getOwner().toString()), error, true);
			return;
		}
		try {
			PropertyUtils.setProperty(getOwner(), propertyName, value);
		}
		catch(Exception error) {
			valid = false;
			log.warn("Can't set property '" +propertyName+"' in " + target 
				+ " to '" + value +"'", error);
				ErrorReporter.report(
				ResourceHelper.formatMessage("invalid-script.cant-set-property",
					propertyName, getOwner().toString(), value), error, true);
		}
	}
	
	/**
	 * Walks the parent list as it stands; unlike getParents it does not refresh dependencies
	 * first.
	 */
	public void visitParents(IHierarchyVisitor visitor) {
		for (Iterator iterator = parentList.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject) iterator.next();
			visitor.visit(object);
		}
	}

	/**
	 * Caches property class and converter once; detach clears propertyClass so they are recomputed
	 * after the next attach. invalidationParts is reset, then filled only when the setter carries
	 * HintedProperty; a failure while reading the hint is only logged and leaves it null.
	 */
	private void ensureTypeInfo() throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		if (propertyClass != null) return;
		propertyClass = getPropertyType(getOwner(), propertyName);
		converter = createConverter(propertyClass);

		invalidationParts = null;
		try {
			PropertyDescriptor descr = PropertyUtils.getPropertyDescriptor(getOwner(), propertyName);
			HintedProperty hint = descr.getWriteMethod().getAnnotation(HintedProperty.class);	
			if (hint != null) {
				invalidationParts = InvalidationFlags.of(HintedProperty.Parts.of(hint));
			}
		}
		catch(Exception error) {
			log.warn("Error in get hinted property", error);
		}
	}

	/**
	 * Возвращает класс свойства
	 * @param obj объект с которым будем работать
	 * @param propertyName имя свойства
	 * @return класс свойства или Object в случае если свойства нет
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public static Class getPropertyType(ICanvasObject obj, String propertyName) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// PropertyUtils gives null for an unknown property; Object.class is used then, which makes
		// createConverter pick the plain context converter.
		Class propClass = PropertyUtils.getPropertyType(obj, propertyName);
		if (propClass == null) propClass=Object.class;
		return propClass;
	}

	/**
	 * Refreshes dependencies, then returns false at the first parent whose isValid is false; with
	 * no parents the result is true.
	 */
	public boolean isParentsValid() {
		ensureDependenciesDetected();
		for (Iterator iterator = parentList.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject) iterator.next();
			if (!object.isValid()) return false;
		}	
		return true;
	}
	/**
	 * Replaces a parent by rewriting its uid in the script, e.g. replacing the parent with uid A
	 * by one with uid B substitutes A with B. setExpression then marks dependencies dirty and
	 * invalidates the owner, so the list is rebuilt from the new source rather than edited in
	 * place.
	 */
	public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
		if (parentList.size() <= index)
			throw new ArrayIndexOutOfBoundsException(""+parentList.size()+" parents exists, but "+index+" was asked to replace");
		ICanvasObject oldParent = (ICanvasObject)parentList.get(index);
		Map subsitutes = Collections.singletonMap(oldParent.getUid(),newParent.getUid());
		try {
			setExpression(expression.substitute(subsitutes));
		} catch (CantTransformSource error) {
			throw new SubstituteException(error);
		}
	}

	/**
	 * Binds to the owner and the root context of its scripting, then reconciles a loaded parents
	 * map by substituting every saved uid whose object now reports a different uid. Type-info
	 * errors are swallowed here, and validate retries them.
	 */
	public void attach(ICanvasObject obj) {
		target = obj;
		context = ModelHelpers.getScripting(obj).getRootContext();
		try {
			ensureTypeInfo();
		}
		catch(Exception error) {
			// Ignore errors
		}
		
		if (parentsMap != null) {
			// собираем замены для uid'ов, которые изменились
			Map substitutes = new THashMap(5);
			for (Iterator iter = parentsMap.entrySet().iterator(); iter
					.hasNext();) {
				Entry entry = (Entry) iter.next();
				String oldUid = (String) entry.getKey();
				Object value = entry.getValue();
				ICanvasObject object;
				// Saved values are either the object itself or a LazyWrapper resolved through
				// getRef.
				if (value instanceof ICanvasObject)
					object = (ICanvasObject) value;
				else 
					object = (ICanvasObject)((LazyWrapper)value).getRef();
				if (!object.getUid().equals(oldUid)) {
					substitutes.put(oldUid, object.getUid());
				}
			}

			if (!substitutes.isEmpty()) {
				ScriptSource oldExpr = getExpression();
				try {
					// assignExpression rather than setExpression, so reconciling uids during
					// attach does not invalidate the owner's hierarchy; a failed transform keeps
					// the old source.
					assignExpression(oldExpr.substitute(substitutes));
				} catch (CantTransformSource e) {
					log.warn("Can't transform source:" + oldExpr, e);
				}
			}
			// Отдаем разгруженные map'ы сборщику мусора
			parentsMap = null;
		}
		
		
		// Context name is the owner uid followed by the property name in brackets, e.g. uid c1 and
		// property radius give c1[radius].
		context.setName(
			obj.getUid() + "["+propertyName+"]");
		context.setScriptSource(expression);
		context.setScopeObject(obj);
		context.addChangeListener(contextListener);
		// Зависимости будут определены при первом запросе
		dirty = true;
	}
	
	/**
	 * Releases the context, removes the listener from every parent and clears propertyClass. The
	 * parent list itself is kept, so save still writes the last detected parents.
	 */
	public void detach() {
		if (context != null) {
			context.detach();
			context.removeChangeListener(contextListener);
			context = null;
		}
		// Снимаем подписку на родительские уведомления
		for (Iterator iter = parentList.iterator(); iter.hasNext();) {
			ICanvasObject parent = (ICanvasObject) iter.next();
			parent.removeStateChangeListener(this);
		}
		target = null;
		propertyClass = null;
	}

	public String getTypeID() {
		return "property-expression";
	}

	/**
	 * Writes the property name, the expression and a map from each parent's uid to a LazyWrapper
	 * of that parent. The storage constructor reads back these three children, and attach uses the
	 * map to find uids changed since saving. Parents are not refreshed first, so the map holds the
	 * last detected list.
	 */
	public void save(StorageWriteNode node) throws StorageException {
		node.createChild("property").setString(
			propertyName);
		node.createChild("expression").put(expression);
		// Пишем карту uid->wrapped reference
		Map parentsMap = new THashMap(parentList.size()*2/3);
		for (Iterator iter = parentList.iterator(); iter.hasNext();) {
			ICanvasObject parent = (ICanvasObject) iter.next();
			parentsMap.put(parent.getUid(), new LazyWrapper(parent));
		}
		node.createChild("parents-map").put(parentsMap);
	}

	/**
	 * Detection runs only while dirty, and dirty is cleared only after it succeeds; if detection
	 * throws, the next call tries again.
	 */
	private void ensureDependenciesDetected() {
		if (dirty) {
			detectDependencies();
			dirty = false;
		}
	}

	/**
	 * Needs an attached context; the values of the context's detected dependency map are taken as
	 * the parent objects.
	 */
	private void detectDependencies() {
		if (context != null)
			updateParents(context.getDetectedDependencies().values());
		else 
			throw new IllegalStateException("Not attached: scripting is null");
		
	}

	/**
	 * Rebuilds from scratch: old parents lose this listener before the new set gains it, so no
	 * object keeps a registration from an earlier detection.
	 */
	private void updateParents(Collection values) {
		clearParents();
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject) iterator.next();
			addParent(object);
		}
	}

	private void clearParents() {
		for (Iterator iterator = parentList.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject) iterator.next();
			object.removeStateChangeListener(this);
		}
		parentList.clear();		
	}

	/**
	 * Skips the owner, so it never appears in its own parent list or feeds its own change events
	 * back into invalidateOwner.
	 */
	private void addParent(ICanvasObject object) {
		if (object != getOwner()) {
			parentList.add(object);
			object.addStateChangeListener(this);
		}
	}
	
	/**
	 * Invalidates the owner and, when the uid really differs, rewrites the old uid to the new one
	 * in the script; a failed transform leaves the source unchanged.
	 */
	public void objectUidChanged(ICanvasObject obj, String oldUid, String newUid) {
		invalidateOwner();
		if (!oldUid.equals(newUid)) {
			ScriptSource expr = getExpression();
			try {
				setExpression(expr.substitute(Collections.singletonMap(oldUid, newUid)));
			} catch (CantTransformSource e) {
			}
		}
	}
	
	public void objectUidChanging(ICanvasObject obj, String currUid, String newUid) {
	}

	public void hierarchyChanged(ICanvasObject object) {
		invalidateOwner();
	}
	
	public void objectChanged(ICanvasObject object, InvalidationFlags partsInvolved) {
		invalidateOwner();
	}

	private void invalidateOwner() {
		if (invalidationParts != null)
			getOwner().invalidate(invalidationParts);
		else 
			getOwner().invalidate();
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(propertyName).append(": ").append(expression.getSource());
		return builder.toString();
	}

	/**
	 * Boolean or boolean gets BooleanConverter, Java enums and EnumType subclasses get
	 * EnumConverter, and anything else uses contextConverter directly; createScriptConverter
	 * applies the same rule around a ScriptConverter for a given context.
	 */
	private Converter createConverter(Class propertyClass) {
		if (Boolean.class == propertyClass || boolean.class == propertyClass) {
			// конвертер для бинарных булевых значений
			return new BooleanConverter(contextConverter);
		}
		else  if (propertyClass.isEnum()){
			// конвертер для джавовских enum'ов
			return new EnumConverter(contextConverter);
		}
		else  if (EnumType.class.isAssignableFrom(propertyClass)){
			// конвертер для наших enum'ов
			return new EnumConverter(contextConverter);
		}
		else  {
			return contextConverter;
		}
	}
	
	public static Converter createScriptConverter(Class propertyClass, ScriptingContext ctx) {
		Converter localConverter = new ScriptConverter(ctx);
		if (Boolean.class == propertyClass || boolean.class == propertyClass) {
			// конвертер для бинарных булевых значений
			return new BooleanConverter(localConverter);
		}
		else  if (propertyClass.isEnum()){
			// конвертер для джавовских enum'ов
			return new EnumConverter(localConverter);
		}
		else  if (EnumType.class.isAssignableFrom(propertyClass)){
			// конвертер для наших enum'ов
			return new EnumConverter(localConverter);
		}
		else  {
			return localConverter;
		}
	}

	public void setParent(int index, Object parent) throws SubstituteException {
		setParent(index, (ICanvasObject)parent);
		
	}
	
	/**
	 * A ClassCastException from toType becomes a ConversionException, which BooleanConverter
	 * catches to try its numeric fallback.
	 */
	private class ContextConverter implements Converter {
		public Object convert(Class type, Object value) {
			try {
				return context.toType(value, type);
			} catch (ClassCastException error) {
				throw new ConversionException(error);
			}
		}
	}
	
	public static class BooleanConverter implements Converter {
		private final Converter delegate;
		public BooleanConverter(Converter delegate) {
			this.delegate = delegate;
		}
		
		
		/**
		 * Tries the direct conversion first; on ConversionException converts to Number and maps
		 * values above zero to true, e.g. 2.5 gives true while 0 and -1 give false. A null number
		 * ends in ConversionException.
		 */
		public Object convert(Class type, Object value) {
			try { 
				return delegate.convert(type,value);
			} catch (ConversionException error) {
				// Преобразуем в число, далее конвертируем в логическое
				Number number = delegate.convert(Number.class, value);
				if (number != null) {
					return number.doubleValue() > 0;
				} else {
					throw new ConversionException("Can't convert "+value +" to " +type);
				}
			}
		}
	}
	
	public static class EnumConverter implements Converter {
		private final Converter delegate;
		public EnumConverter(Converter delegate) {
			this.delegate = delegate;
		}

		/**
		 * Values already of the type are returned unchanged. Non-numbers go to the delegate; if
		 * that throws, they are converted to a Number and this method recurses with it. Numbers
		 * pick a constant by absolute index modulo the count, e.g. with three constants 5 gives
		 * index 2 and -4 gives 1.
		 */
		public Object convert(Class type, Object value) {
			if (type.isInstance(value))
				return value;
			if(!(value instanceof Number)) {
				try { 
					return delegate.convert(type,value);
				} catch (Throwable error) {
					Object number = delegate.convert(Number.class, value);
					if (number != null) {
						return convert(type, number);
					} else {
						// Ничего не получилось
					}
				}
			}
			else {
				int index = ((Number)value).intValue();
				// Будем пытаться переводить в рабочий enum...
				if (type.isEnum()) {
					Object [] values = type.getEnumConstants();
					assert values != null : ""+type +" is not enum!";
					return values[Math.abs(index)%values.length];
				} else if (EnumType.class.isAssignableFrom(type)) {
					List values = EnumType.getEnumList(type);
					return values.get(Math.abs(index)%values.size());
				}
			}
			// Reached when nothing matched, including a null number from the delegate or a number
			// for a type that is neither a Java enum nor an EnumType.
			throw new ConversionException("Can't convert "+value+" to " + type);
		}
	}
	
	/**
	 * ContextConverter's logic bound to a fixed context instead of the outer field, for use by
	 * createScriptConverter.
	 */
	public static class ScriptConverter implements Converter {
		private ScriptingContext scriptContext;

		public ScriptConverter(ScriptingContext scriptContext) {
			this.scriptContext = scriptContext;
		}

		public Object convert(Class type, Object value) {
			try {
				return scriptContext.toType(value, type);
			} catch (ClassCastException error) {
				throw new ConversionException(error);
			}
		}
	}


}
