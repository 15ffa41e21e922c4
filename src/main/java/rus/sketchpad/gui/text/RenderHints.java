/*
 * Stores rendering hints in a map that is created only on the first put and compared by value.
 * Keys are identity tokens: RenderHintKey can only be made inside this class, which makes exactly
 * two.
 */
package rus.sketchpad.gui.text;

import gnu.trove.THashMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Описание рендеринга данной ветки узлов
 */
public class RenderHints
{
    /**
     * Ключ "основного" рендер хинта
     */
    public final static RenderHintKey PRIMARY_HINT = new RenderHintKey();
    /**
     * Ключ "дополнительного" рендер хинта
     */
    public final static RenderHintKey SECONDARY_HINT = new RenderHintKey();

    /**
     * Атрибуты
     */
    private Map hints;

    /**
     * Добавляет хинт
     */
    public void putHint(RenderHintKey key, Object value)
    {
        if (null == hints)
            hints = new THashMap(0);
        hints.put(key, value);
    }


    /**
     * Копирует хинты
     *
     * @param r
     */
    public void set(RenderHints r)
    {
        if (null == r.hints)
        {
            // A source without hints leaves this object without a map too, so equals and getHint
            // treat both alike.
            hints = null;
        } else
        {
            if (null == hints)
                hints = new THashMap(0);
            // Cleared before copying, so hints that are absent from r do not survive.
            hints.clear();
            hints.putAll(r.hints);
        }
    }

    /**
     * Возвращает значение хинта
     *
     * @param defaultValue значение по умолчанию
     */
    public Object getHint(RenderHintKey key, Object defaultValue)
    {
        if (null == hints)
            return defaultValue;
        else
        {
            Object r = hints.get(key);
            // A hint stored as null reads like a missing one and yields the default.
            return null != r ? r : defaultValue;
        }
    }

    /**
     * Has no equals of its own, so a lookup matches only the very instance used on put.
     */
    public static class RenderHintKey
    {
        private RenderHintKey()
        {
        }
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof RenderHints))
            return false;
        RenderHints hs = (RenderHints) o;
        // An absent map equals only another absent map; an empty map and no map are not equal.
        if (null == hints)
            return null == hs.hints;
        else
        {
            if (null == hs.hints)
                return false;
            for (Iterator iter = hints.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) iter.next();
                Object other = hs.hints.get(entry.getKey());
                if (null == other)
                    return false;
                if (!other.equals(entry.getValue()))
                    return false;
            }
            return true;
        }
    }

}


// End of File
