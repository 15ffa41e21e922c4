package rus.sketchpad.control.impl.controllers;

/**
 * Режимы выделения объектов.
 */
final class SelectionMode extends rus.sketchpad.helpers.Enum {
    /**
     * Однократный выбор объекта
     */
    public static final SelectionMode SINGLE = new SelectionMode("single", true, "SINGLESELECTION_CURSOR");

    /**
     * Множественный выбор
     */
    public static final SelectionMode PLURAL = new SelectionMode("plural", false, "PLURALSELECTION_CURSOR");

    /**
     * Идентификатор курсора.
     *
     * @serial
     */
    private final String cursorId;

    /**
     * Одиночный ли это выбор
     *
     * @serial
     */
    private final boolean single;

    /**
     * Only SINGLE and PLURAL are built, since the constructor is private; invert relies on these
     * two being the only instances.
     */
    private SelectionMode(String name, boolean single, String cursorId) {
        super(name);
        this.cursorId = cursorId;
        this.single = single;
    }

    public String getCursorId() {
        return cursorId;
    }

    /**
     * Предназначен ли этот тип для команды с одиночной операцией
     *
     * @return true, if single
     */
    public boolean isSingle() {
        return single;
    }

    /**
     * Предназначен ли этот тип для команды с множественной операцией
     *
     * @return true, if plural
     */
    public boolean isPlural() {
        return !single;
    }

    /**
     * Возвращает значение, инверсное указываемому типу.
     * Аналог не(SelectionMode).
     *
     * @return SelectionMode
     */
    public SelectionMode invert() {
        // Compared by identity, so a copy made outside the two constants, for example by
        // deserialization, falls through to the exception.
        if (this == SINGLE) {
            return PLURAL;
        } else if (this == PLURAL) {
            return SINGLE;
        } else {
            throw new IllegalStateException("Unknown type " + this);
        }
    }

    /**
     * Возвращает строковое представление типа. Не путать с getName(),
     * который возвращает имя типа.
     *
     * @return String
     */
    @Override
    public String toString() {
        // Wraps the name, so code that needs the bare name must call getName() rather than
        // toString().
        return "SelectionMode[" + this.getName() + "]";
    }
}
