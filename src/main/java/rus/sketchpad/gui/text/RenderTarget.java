package rus.sketchpad.gui.text;

import rus.sketchpad.gui.text.format.Format2;
import tex.tree.Block;
import tex.tree.Element2;

/**
 * Интерфейс для интересующихся рендером.
 */
public interface RenderTarget
{
    /**
     * Возвращает ширину текущей зоны вывода.
     */
    float renderingAreaWidth();

    /**
     * Извещает, что вывод нужно перерисовать.
     */
    void mustBeRerendered();

    /**
     * Возвращает формат для данного элемента
     *
     * @param g элемент
     * @param c базовый формат
     */
    Format2 overrideFormat(Element2 g, Format2 c);

    /**
     * Возвращает выделенный интервал в данном узле или null
     */
    int [] selectionRange(Block node);
}

// End of File
