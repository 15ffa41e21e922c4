package rus.sketchpad.model.impl.decorative.components;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IComponentObject;
import richtext.RichText;

/**
 * Общий интерфейс для компонентов, которым необходимо действие.
 */
public interface ActionComponentObject extends ICanvasObject, IComponentObject {

    /**
     * Устанавливает название действия.
     * 
     * @param actionName Текст
     */
    void setActionName(RichText actionName);

    /**
     * Возвращает название действия.
     * 
     * @return Текст
     */
    RichText getActionName();
}
