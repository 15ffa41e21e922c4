package app.uid;

/**
 * Простая реализация генератора уникальных идентификаторов на основе префикса и счетчика.
 * Тип генерируемых идентификаторов - String.
 */
public class PrefixUidGenerator implements UidGenerator {
    private String prefix;
    private int counter = 1;

    /**
     * Конструктор генератора
     *
     * @param prefix префикс, который будет добавляться к коду в генерируемых UID
     */
    public PrefixUidGenerator(String prefix) {
        // The underscore is always added. Prefix "p" gives "_p1", "_p2", and so on.
        this.prefix = "_" + prefix;
        reset();
    }

    /**
     * Генерирует следующий UID
     *
     * @return генерируемый UID
     */
    public String next() {
        // Post-increment: the current value is used, then the counter moves on.
        return prefix + (counter++);
    }

    /**
     * Генерирует UID на основе предыдущего. В данной реализации параметр не используется.
     *
     * @param prev предыдущий UID
     * @return новый UID
     */
    public String generate(String prev) {
        return next();
    }

    /**
     * Сбрасывает все внутренние счетчики и индексы. После сброса установивается в состояние аналогичное только-что созданному
     */
    public void reset() {
        counter = 1;
    }

    @Override
    public Object apply(final Object o) {
        // The previous value is ignored, but it is still cast, so a non-String argument throws.
        return this.generate((String) o);
    }
}
