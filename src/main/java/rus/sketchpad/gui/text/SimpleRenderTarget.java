/*
 * A render target with a settable width, unlimited until set, that ignores repaint requests,
 * reports no selection and answers every format request with one shared format.
 */
package rus.sketchpad.gui.text;

import rus.sketchpad.gui.text.format.DefaultingFormat;
import rus.sketchpad.gui.text.format.Format2;
import tex.tree.Block;
import tex.tree.Element2;

/**
 * Тривиальная, асболютно примитивная реализация таргета
 */
public final class SimpleRenderTarget implements RenderTarget
{
    /**
     * The same instance is reused by every overrideFormat call, which resets its base, so a
     * returned format follows only the most recent element.
     */
    private final DefaultingFormat formats;
    private float width = Float.MAX_VALUE;

    public SimpleRenderTarget()
    {
        formats = new DefaultingFormat();
    }

    public SimpleRenderTarget(Format2 defaultFormat)
    {
        this();
        setDefault(defaultFormat);
    }

    public void setDefault(Format2 defaultFormat)
    {
        formats.setDefault(defaultFormat);
    }

    /**
     * Set rendering width.
     */
    public void setWidth(float w)
    {
        width = w;
    }

    public float renderingAreaWidth()
    {
        return width;
    }

    public void mustBeRerendered()
    {
    }

    public int [] selectionRange(Block node)
    {
        return null;
    }

    public Format2 overrideFormat(Element2 g, Format2 c)
    {
        formats.setBase(c);
        return formats;
    }

}

// End of File
