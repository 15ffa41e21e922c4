package rus.sketchpad.helpers.idgen;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Генератор уникальных идентификаторов. При генерации идентификаторов
 * указывается произвольный, указываемый при инициализации, префикс.
 * <ul><b>Примеры результирующих идентификаторов:</b>
 * <li>_draw1</li>
 * <li>_draw2</li>
 * ..
 * <li>_body1</li>
 * <li>_body2</li>
 * и т.д.
 * 
 */

public class UIDGenerator implements ILabelGenerator {
  private final static Log LOG = LogFactory.getLog(UIDGenerator.class);

  private String prefix;
  private int counter = 1;

  /**
   * Инициализация с указанием префикса. Счетчик начинается с 1.
   * 
   * @param prefix префикс генерируемых идентификаторов.
   */
  public UIDGenerator(String prefix) {
    // The common PREFIX is prepended here, so UIDGenerator("draw") yields _draw1, _draw2 and so
    // on.
    this.prefix = PREFIX + prefix;

    reset();
  }

  /**
   * Формирует следующий идентификатор.
   */
  public String nextLabel() {
    
    // Post-increment: returns the current value, then advances; the int counter is not guarded
    // against overflow.
    return this.prefix + (this.counter++);
  }

  /**
   * Сброс счетчика
   */
  public void reset() {
    this.counter = 1;
  }

}
