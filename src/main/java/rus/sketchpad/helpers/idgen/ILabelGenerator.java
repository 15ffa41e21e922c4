package rus.sketchpad.helpers.idgen;

/**
 * Интерфейс для генератора идентификаторов.
 * 
 */
public interface ILabelGenerator {
  /**
   * Префикс, который неявно добавляется ко всем генерируемым идентификаторам.
   */
  public static final String PREFIX = "_";

  /**
   * @return новое имя (с неявно добавляемый префиксом { @link #PREFIX}.
   */
  public String nextLabel();

  /**
   * Сбрасывает внутренний счетчик генератора.
   */
  public void reset();

}
