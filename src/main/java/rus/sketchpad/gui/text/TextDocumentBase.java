/*
 * Base for documents built on a Container2 model: it listens to the model and relays each change
 * to two listener lists. Model listeners hear every change at once. View listeners, such as the
 * ComponentRenderer made for each render target, are held back while an undo transaction runs and
 * get one notification with a null event when it closes. Modifications are also recorded in the
 * undo manager, which does nothing until setUndoable(true).
 */
package rus.sketchpad.gui.text;

import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.undo.TransactionListener;
import org.apache.commons.collections.map.ReferenceMap;

import rus.sketchpad.gui.text.editor.DefaultUndoManager;
import rus.sketchpad.gui.text.editor.UndoManager2;
import rus.sketchpad.gui.text.editor.modifications.DocumentModification;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.gui.text.serialization.Serializer;
import rus.sketchpad.helpers.WeakChangeListeners;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyTrackerImpl;
import rus.sketchpad.model.dependencies.DependencyType;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import tex.tree.Container2;

public abstract class TextDocumentBase
        implements ChangeListener, TextDocument
{
    protected final Container2 document;
    protected NamesResolver namesResolver;
    protected ObjectFormatter objectFormatter;

    protected final WeakChangeListeners modelListeners, viewListeners;

    /**
     * Holds one ComponentRenderer per render target, with targets as weak keys and renderers as
     * strong values.
     */
    private final Map renderTargets;

    protected final DependencyTracker dependencyTracker = new DependencyTrackerImpl(this);

    /**
     * Менеджер отмены; по умолчанию ничего не делает
     */
    protected UndoManager2 undoManager = UndoManager2.NO_OP;

    protected TextDocumentBase(Container2 document)
    {

        this.document = document;
        this.modelListeners = new WeakChangeListeners();
        this.viewListeners = new WeakChangeListeners();
        renderTargets = new ReferenceMap(ReferenceMap.WEAK, ReferenceMap.HARD, true);
        document.addChangeListener(this);
    }


    public void setNamesResolver(NamesResolver namesResolver)
    {
        this.namesResolver = namesResolver;
    }

    public void setObjectFormatter(ObjectFormatter objectFormatter)
    {
        this.objectFormatter = objectFormatter;
    }

    public NamesResolver getNamesResolver()
    {
        return namesResolver;
    }

    public ObjectFormatter getObjectFormatter()
    {
        return objectFormatter;
    }

    public Container2 getModel()
    {
        return document;
    }

    public void addViewListener(ChangeListener listener)
    {
        viewListeners.addListener(listener);
    }

    public void addModelListener(ChangeListener listener)
    {
        modelListeners.addListener(listener);
    }

    /**
     * Removes the listener from both lists, whichever one it was added to.
     */
    public void removeListener(ChangeListener listener)
    {
        this.modelListeners.removeListener(listener);
        this.viewListeners.removeListener(listener);
    }

    /**
     * Creates the renderer on first request and reuses it afterwards; the renderer's constructor
     * adds itself as a view listener of this document.
     */
    public ComponentRenderer rendererFor(RenderTarget target)
    {
        ComponentRenderer r = (ComponentRenderer) renderTargets.get(target);
        if (null == r)
        {
            r = new ComponentRenderer(this, target);
            renderTargets.put(target, r);
        }
        return r;
    }

    public void serialize(Serializer serializer) throws SerializationException
    {
        // Serializes the whole model, from offset 0 to its length.
        serializer.serialize(document, 0, document.length());
    }

    public void stateChanged(ChangeEvent e)
    {
        // Recording comes first, so the undo manager holds the change before any listener runs.
        if (e instanceof DocumentModification)
            undoManager.recordModification((DocumentModification) e);
        modelListeners.fireStateChanged(e);
        // During a transaction views are not told; the transactionClosed listener below sends them
        // one notification.
        if (!undoManager.isTransactionRunning())
            viewListeners.fireStateChanged(e);
    }

    public void hierarchyInvalidated(DependencyType change, DependencyTracker tracker, Object nodeHint)
    {
       // do nothing by default
    }

    /**
     * {@inheritDoc}
     */
    public DependencyTracker getDependencyTracker()
    {
        return dependencyTracker;
    }

    /**
     * Replaces the manager, so history held by the previous one is no longer reached from this
     * document, and adds a new listener on each call.
     */
    public void setUndoable(boolean undoable)
    {
        undoManager = undoable ? new DefaultUndoManager() : UndoManager2.NO_OP;
        undoManager.addListener(new TransactionListener()
        {
            public void transactionOpened()
            {
            }

            public void undoStackChanged()
            {
            }

            public void redoStackChanged()
            {
            }

            public void transactionClosed()
            {
                // The event is null, so view listeners must not rely on it; ComponentRenderer
                // ignores its argument.
                viewListeners.fireStateChanged(null);
            }
        });
    }

    public UndoManager2 getUndoManager()
    {
        return undoManager;
    }

}

// End of File
