package rus.sketchpad.gui.text;

import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.editor.UndoManager2;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.gui.text.serialization.Serializer;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import tex.tree.Container2;

/**
 * Интерфейс документа, скрывающий внутреннее устройство модели, рендереров и слушателей.
 */
public interface TextDocument
        extends DependencyTrackable
{
    /**
     * Задаёт объект, который разрешает имена.
     */
    void setNamesResolver(NamesResolver nr);

    /**
     * Задаёт объект, форматирующий объекты документа.
     */
    void setObjectFormatter(ObjectFormatter of);

    NamesResolver getNamesResolver();

    ObjectFormatter getObjectFormatter();

    Container2 getModel();

    /**
     * Дает рендерер для заданной цели отрисовки.
     */
    ComponentRenderer rendererFor(RenderTarget target);

    void serialize(Serializer serializer) throws SerializationException;

    void addViewListener(ChangeListener listener);

    void removeListener(ChangeListener listener);

    /**
     * Включает поддержку undo для документа. По умолчанию она выключена.
     */
    void setUndoable(boolean undoable);

    UndoManager2 getUndoManager();

    /** The root of the document tree: the same as getModel. */
    default Container2 getRootElement()
    {
        return getModel();
    }

    /** Listens for changes of the document as views see them. */
    default void addChangeListener(ChangeListener listener)
    {
        addViewListener(listener);
    }

    default void removeChangeListener(ChangeListener listener)
    {
        removeListener(listener);
    }

    /**
     * Chooses whether a text document is saved as an expression or as TeX markup.
     */
    public enum SerializationForm {
        EXPRESSION,
        TeX_MARKUP
    }
}

// End of File
