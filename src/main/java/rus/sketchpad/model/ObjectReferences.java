package rus.sketchpad.model;

import richtext.AbstractNamesResolver;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

import gnu.trove.THashMap;

import java.beans.PropertyVetoException;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.ChangeListenerList;

/**
 *  Ссылки на IObject'ы по их идентификаторам
 */
public class ObjectReferences extends AbstractNamesResolver {
	protected final ISheet sheet;
	private final boolean referencesEnabled;
	private final Map watchers;
	public ObjectReferences(ISheet sheet) {
		this(sheet,true);
	}
	
	public ObjectReferences(ISheet sheet, boolean referencesEnabled) {
		this.sheet = sheet;
		this.referencesEnabled = referencesEnabled;
		// When references are disabled the watcher map is never created, so every method that
		// touches watchers must first check referencesEnabled.
		if (referencesEnabled)
			watchers = new THashMap();
		else
			watchers = null;
	}

	/** Проверяет, есть ли в базе объект с заданной ссылкой */
	public boolean hasName(String name) {
		return findObject(name) != null;
	}

	/** 
	 * Возвращает строковое представление объекта 
	 */
	public RichText resolve(String name, ObjectFormatter formatter) {
		// The formatter receives null when no object has this uid; hasName gives the same answer
		// as this lookup.
		return formatter.format(findObject(name));
	}

	/** 
	 *   Возвращает объект, связанный с заданным именем
	 */
	public ICanvasObject findObject(String name) {
		return sheet.getObjectByUid(name);
	}

	/** 
	 *   Добавляет подписку на изменения объекта с заданным id.
	 *   Если ссылки отключены, подписка не добавляется.
	 */
	public void addChangeListener(String name, ChangeListener listener) {
		// Silently ignoring the request keeps callers working on sheets built without reference
		// tracking.
		if(!referencesEnabled) return;
		// Only an existing uid can be watched, because the notifier needs the object itself to
		// subscribe to it.
		if (!hasName(name)) {
			throw new IllegalArgumentException("id '" + name + "' is not reference");
		}
		// One notifier per uid is shared by all listeners, so the object gets a single state
		// listener however many watchers subscribe.
		ReferenceNotifier notifier =
			(ReferenceNotifier) watchers.get(name);
		ICanvasObject object = findObject(name);
		if (notifier == null || notifier.object != object) {
			notifier = new ReferenceNotifier(object);
			watchers.put(name, notifier);
		}
		notifier.addListener(listener);
	}

	/**
	 * A component object resolves names inside its own content; any other object, or an unknown
	 * uid, falls back to this resolver.
	 */
	public NamesResolver subResolver(String name) {
		// Ищем объект с заданным uid
		ICanvasObject object = sheet.getObjectByUid(name);
		// Если это компонент, то просим его создать resolver для его 
		// внутреннего содержимого
		if (object instanceof IComponentObject) {
			IComponentObject diagram = (IComponentObject) object;
			return diagram.getNamesResolver();
		}
		// В прочих случаях используем нас самих
		else 
			return this;
	}

	/**
	 *   Ожидатель изменений IObject'а.
	 */
	private final static class ReferenceNotifier implements IObjectStateListener {
		/* id объекта */
		private final String id;
		/* Сам объект */
		private final ICanvasObject object;

		/* Список наблюдателей */
		private final ChangeListenerList listeners =
			new ChangeListenerList();

		/** 
		 *   Событие для всех ожидателей изнеменй
		 */
		private final ChangeEvent event;
		/**
		 *   Уже добавлен ли listener к объекту или еще нет?
		 *   Используется, чтобы отложить подключение к объекту
		 *   до тех пор, пока не появился первый ожидатель.
		 */
		private transient boolean attached = false;
		/**
		 * The uid is captured at construction, while the watchers map stays keyed by the name used
		 * when it was created.
		 */
		public ReferenceNotifier(ICanvasObject object) {
			this.object = object;
			this.id = object.getUid();
			event = new ChangeEvent(this.object);
		}

		/**
		 * Subscription to the object is deferred until the first listener arrives and happens only
		 * once, so repeated calls never register this notifier twice.
		 */
		public void ensureAttached() {
			if (!attached) {
				object.addStateChangeListener(this);
				attached = true;
			}
		}
		public void addListener(ChangeListener listener) {
			listeners.addListener(listener);
			ensureAttached();
		}

		private void fireChanged() {
			listeners.fire(event); 
		}
		
		public void objectUidChanged(ICanvasObject obj, String oldUid, String newUid) {
			fireChanged();
		}
		
		/**
		 * Listeners are notified before the rename as well as after it, so each uid change fires
		 * twice.
		 */
		public void objectUidChanging(ICanvasObject obj, String currUid, String newUid) throws PropertyVetoException {
			fireChanged();
		}
		
		public void hierarchyChanged(ICanvasObject object) {
			fireChanged();
		}
		
		public void objectChanged(ICanvasObject object, InvalidationFlags partsInvolved) {
			fireChanged();
		}
	};	
}
