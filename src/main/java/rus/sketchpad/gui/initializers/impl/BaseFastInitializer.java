package rus.sketchpad.gui.initializers.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.initializers.IProgramInitializer;

/**
 * Bean container of the fast initializers: a subclass builds each bean by id in createBean, and pulls
 * its dependencies through getOrCreateBean, so that shared beans stay single instances.
 */
public abstract class BaseFastInitializer implements IProgramInitializer {
   private static final Log log = LogFactory.getLog(BaseFastInitializer.class);

   /** The kind of start this initializer serves. */
   protected final String type;

   /**
    * Holds the beans given to initialize as well as the ones already built.
    */
   protected Map idToBean = new HashMap(64);

   protected long startedAt = System.currentTimeMillis();

   private Properties props = new Properties();

   protected BaseFastInitializer(String type) {
      this.type = type;
   }

   public boolean isApplicationTypeSupported(String type) {
      return this.type.equals(type);
   }

   public void initialize(Properties props, Map devParams) throws Exception {
      startedAt = System.currentTimeMillis();
      // Properties are applied only to beans built after this call. Beans from devParams never get
      // them.
      this.props = props;
      // Overwrites any bean already stored under the same id. devParams must not be null.
      idToBean.putAll(devParams);
   }

   public Object getBean(String id) throws Exception {
      return getOrCreateBean(id);
   }

   public void clear() {
      idToBean.clear();
   }

   /**
    * The bean stored under the id, else a new one from createBean, with the "id.property" values of
    * the initialize properties set on it.
    */
   protected Object getOrCreateBean(String id) throws Exception {
      Object bean = idToBean.get(id);
      // A stored bean is returned as is, and its properties are not set again.
      if (bean != null)
         return bean;
      bean = createBean(id);
      // A null from createBean is not stored, so the next request tries again.
      if (bean == null)
         return null;
      idToBean.put(id, bean);
      // The dot keeps "viewer.x" from matching id "view". For id "view", the key "view.zoom" sets
      // property "zoom" from its string value, converted by BeanUtils.
      String prefix = id + ".";
      for (Iterator it = props.keySet().iterator(); it.hasNext();) {
         String key = (String) it.next();
         if (key.startsWith(prefix)) {
            log.info("setting " + key);
            BeanUtils.setProperty(bean, key.substring(prefix.length()), props.getProperty(key));
         }
      }
      return bean;
   }

   protected abstract Object createBean(String id) throws Exception;

   /** Marks a bean that exists only for the side effect of its creation. */
   protected static class _Dummy {
   }
}
