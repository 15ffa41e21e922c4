/*
 * Models one drawing sheet of a workbook. It owns the root frame that holds the canvas objects,
 * the selection and tracer built over that frame, a sheet-level scripting context, the zoomed root
 * space that maps screen and logical coordinates, the display settings, an undo manager and an
 * event dispatcher. A sheet is built either fresh, creating a default root frame, or from a
 * storage node, and save writes the child nodes that the loading constructor reads. Script,
 * settings, frame-structure and object-state changes are all funnelled into one list of change
 * listeners. destroy releases the owned parts and leaves the root frame null.
 */
package app.canvas.factory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.selnonia.RestrictionRegistry;
import rus.sketchpad.model.IFrame;
import app.undo.TransactionManager;
import events.EventDispatcher;
import frame.EmptyGlue;
import frame.FrameComponent;
import frame.SketchFrameObject;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ISheetSettings;
import rus.sketchpad.global.ITracer;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.rhino.SheetScripting;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameListener;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObjectIndex;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.ZoomedSpace;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.styles.DefaultStyles;
import rus.sketchpad.view.styles.FrameStyle;

public final class Sheet implements ISheet
{
    private static final Log log=LogFactory.getLog(Sheet.class);

    /**
     * Undo history owned by this sheet and released in destroy.
     */
    private final TransactionManager undoManager=new TransactionManager(100);

    private final IWorkbook workbook;
    private String name;
    private IFrameObject rootFrame;
    private final ISelection selection;
    private final ITracer tracer;
    private final ScriptingContext scriptingContext;
    private Vector2D viewTopLeftCorner=Vector2D.ZERO;

    private final ZoomedSpace rootSpace;
    private final ISheetSettings settings;
    /**
     * Dispatches sheet-level events. Its listeners are saved under the listeners child and
     * restored by the loading constructor.
     */
    private final EventDispatcher eventDispatcher=new EventDispatcher(this);

    /**
     * A single listener registered on the root frame for both structure and state events. Each
     * callback forwards to the sheet's change listeners.
     */
    private final SheetObjectListener frameListener=new SheetObjectListener();

    /**
     * Re-runs the sheet script whenever the scripting context reports a change.
     */
    private final ChangeListener scriptChangeListener=new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            executeScript(scriptingContext);
            // Fires after the script has run, so listeners see its effects.
            listeners.fireStateChanged(changeEvent);
        }
    };

    /**
     * Settings changes are passed on as sheet changes.
     */
    private final ChangeListener settingsChangeListener=new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            listeners.fireStateChanged(changeEvent);
        }
    };

    /**
     * Per-sheet index of equipped objects, cleared on destroy and exposed through
     * getTransformDictionary.
     */
    private final EquippedObjectIndex transformDictionary=new EquippedObjectIndex();

    private final ChangeListenerList listeners=new ChangeListenerList(7);
    private final ChangeEvent changeEvent=new ChangeEvent(this);

    /**
     * Builds a new sheet. The scripting context is set up and its script run first, because
     * createRootFrame hands the scriptingContext field to the root frame. name is still null here,
     * so the root frame is titled root. resizeRoot becomes the settings' size-by-content flag.
     */
    public Sheet(IWorkbook workbook, ZoomedSpace zoomedSpace, Color backgroundColor,
                 boolean showHidden, boolean resizeRoot,
				 boolean rolloverComponentContent, ScriptingContext scriptingContext,
                 ScriptSource scriptSource)
    {
        this.workbook=workbook;

        // The sheet's context is a child of the given one, with this sheet as its scope object.
        this.scriptingContext=scriptingContext.createChild(new SheetScripting(this));
        this.scriptingContext.setName("sheet");
        this.scriptingContext.setScopeObject(this);
        this.scriptingContext.addChangeListener(scriptChangeListener);
        this.scriptingContext.setScriptSource(scriptSource);
        executeScript(this.scriptingContext);

        this.rootSpace=zoomedSpace;
        this.settings=new SheetSettings(backgroundColor, showHidden, resizeRoot,
										rolloverComponentContent);
        this.settings.addChangeListener(settingsChangeListener);
        this.rootFrame=createRootFrame(zoomedSpace);
        this.rootFrame.addFrameListener(frameListener);
        this.rootFrame.addStateChangeListener(frameListener);
        this.rootFrame.attach((IFrame) null);
        // Selection and tracer come after the root frame because Selection registers itself on the
        // root frame in its constructor.
        this.selection=new Selection(this);
        this.tracer=new ObjectTracer(this);
        // The load event fires last, once every part of the sheet is in place.
        this.eventDispatcher.dispatchLoad(this);
    }

    /**
     * Restores a sheet from a node written by save. The workbook and parent scripting context come
     * from node attributes that the caller must have set, not from child nodes.
     */
    public Sheet(StorageReadNode node) throws StorageException
    {
        this.workbook=(IWorkbook)node.getObjectAttribute("workbook");
        this.name=node.getChild("name").getString();

        final ScriptingContext parentScriptingContext=
			(ScriptingContext)node.getObjectAttribute("scripting-context");
        final ScriptSource scriptSource=ScriptSource.load(node.getChild("script"));

        this.scriptingContext=parentScriptingContext.createChild(new SheetScripting(this));
        // Replaces the attribute with the sheet's own context, so anything read through this node
        // afterwards that looks up the attribute gets the sheet context instead of the parent.
        node.putAttribute("scripting-context", scriptingContext);
        this.scriptingContext.setName("sheet");
        this.scriptingContext.setScopeObject(this);
        this.scriptingContext.setScriptSource(scriptSource);
        this.scriptingContext.addChangeListener(scriptChangeListener);
        executeScript(scriptingContext);

        this.eventDispatcher.load(node.getChild("listeners"));

        final StorageReadNode systemNode=node.getChild("system");
        // A missing space child yields null here and falls back to the space-transformer child, so
        // nodes holding either key load.
        ZoomedSpace loadedRootSpace=(ZoomedSpace)
            systemNode.getChild("space").getObjectOrDefault(null);

        if(loadedRootSpace==null)
        {
            loadedRootSpace=(ZoomedSpace)
                systemNode.getChild("space-transformer").getObject();
        }
        this.rootSpace=loadedRootSpace;
        final Rectangle2D spaceFrame=rootSpace.getFrame();
        // Defaults to the minimum x and y corner of the space frame when the node holds no stored
        // corner.
        this.viewTopLeftCorner=(Vector2D) systemNode.getChild("view-top-left-corner").getObjectOrDefault(
                new Vector2D(spaceFrame.getMinX(), spaceFrame.getMinY()));
        this.settings=(ISheetSettings)systemNode.getChild("settings").getObject();
        this.settings.addChangeListener(settingsChangeListener);

        this.rootFrame=(IFrameObject)node.getChild("root-frame").getObject();
        this.rootFrame.addFrameListener(frameListener);
        this.rootFrame.addStateChangeListener(frameListener);
        ((SketchFrameObject)rootFrame).attach(this);

        this.selection=new Selection(this);

        this.tracer=new ObjectTracer(this);
        // A missing tracing list loads as an empty list, so the tracer starts with nothing.
        List traceObjects=(List)node.getChild("tracing-objects").getObjectOrDefault(Collections.EMPTY_LIST);
        tracer.add(traceObjects);

        this.eventDispatcher.dispatchLoad(this);
    }

    /**
     * Builds the default root frame from the default component and frame style, the registry's
     * canvas view, and the space frame inflated by -0.5 through GeometryHelper. The frame then
     * gets an empty glue and is attached to this sheet.
     */
    private IFrameObject createRootFrame(ISpace space)
    {
        final FrameComponent component=FrameComponent.getInstance();
        final FrameStyle frameStyle=(FrameStyle)DefaultStyles.getInstance().createDefaultStyle(FrameStyle.class);
        CanvasView view=RestrictionRegistry.getInstance().getCanvasView();
        // The title falls back to root while the sheet has no name, which is always the case under
        // the first constructor.
        String title=name!=null ? name : "root";
        Rectangle2D spaceFrame=GeometryHelper.inflated(space.getFrame(), -0.5);
        SketchFrameObject result=new SketchFrameObject(component, "root", title, spaceFrame, space,
                scriptingContext, frameStyle, view);
        result.setGlue(new EmptyGlue());
        result.attach(this);
        return result;
    }

    /**
     * A ScriptException is reported to the user through ErrorReporter and swallowed, so a bad
     * script does not abort construction or the change listener.
     */
    private void executeScript(ScriptingContext scriptingContext)
    {
        try
        {
            scriptingContext.execute();
        }
        catch(ScriptException e)
        {
            ErrorReporter.showError(ResourceHelper.formatMessage("invalid-script.sheet", this), e);
        }
    }

    public String getTypeID()
    {
        return "sheet";
    }

    public String getTitle()
    {
        return name;
    }

    /**
     * title must be non-null because equals is called on it. An equal title changes nothing and
     * fires no event; otherwise the root frame title, the scripting context name and the listeners
     * are all updated.
     */
    public void setTitle(String title)
    {
        if (!title.equals(name))
        {
            name=title;
            rootFrame.setTitle(title);
            scriptingContext.setName(name);
            listeners.fireStateChanged(changeEvent);
        }
    }

    public ISheetSettings getSettings()
    {
        return settings;
    }

    public TransactionManager getUndoManager()
    {
        return undoManager;
    }

    public ISpace getRootSpace()
    {
        return rootSpace;
    }

    public IFrameObject getRootFrame()
    {
        return rootFrame;
    }

    public Vector2D getViewTopLeftCorner()
    {
        return viewTopLeftCorner;
    }

    /**
     * Stores the corner without notifying listeners. save persists it.
     */
    public void setViewTopLeftCorner(Vector2D topLeftCorner)
    {
        viewTopLeftCorner=topLeftCorner;
    }

    public IWorkbook getWorkbook()
    {
        return workbook;
    }

    public EquippedObjectIndex getTransformDictionary()
    {
        return transformDictionary;
    }

    /**
     * The root frame itself counts as part of the sheet, in addition to whatever
     * rootFrame.contains reports.
     */
    public boolean contains(ICanvasObject object)
    {
        return rootFrame.contains(object, true) ||
                rootFrame==object;
    }

    /**
     * Stops at the first object not in the sheet, and an empty collection yields true. Elements
     * must be ICanvasObject or the cast throws.
     */
    public boolean containsAll(Collection objects)
    {
        for(Iterator iterator=objects.iterator(); iterator.hasNext(); )
        {
            ICanvasObject object=(ICanvasObject) iterator.next();
            if(!contains(object))
            {
                return false;
            }
        }
        return true;
    }

    public ScriptingContext getScriptingContext()
    {
        return scriptingContext;
    }

    public boolean isUidOccuped(String uid)
    {
        // Answers false rather than failing when there is no root frame, as after destroy.
        return rootFrame!=null && rootFrame.isUidOccuped(uid);
    }

    public ICanvasObject getObjectByUid(String uid)
    {
        return rootFrame.getObjectByUid(uid);
    }

    public ISelection getSelection()
    {
        return selection;
    }

    public ITracer getTracer()
    {
        return tracer;
    }

    public Rectangle2D getLogicalCanvasBounds()
    {
        // Returns a copy, so callers cannot alter the root space's frame through the result.
        return (Rectangle2D)rootSpace.getFrame().clone();
    }

    /**
     * Converts the screen size to logical units and centres the logical rectangle on the origin.
     * For example, a logical size of 800 by 600 gives x=-400, y=-300, width 800, height 600. The
     * same rectangle becomes the parent frame of the root frame's space, which must be a
     * ScaledSpace.
     */
    public void setScreenSize(Dimension2D size)
    {
        log.info("setScreenSize:" + size);
        ScreenSize logicalSize=rootSpace.toLogical(size);
        final Rectangle2D.Double logicalRect=new Rectangle2D.Double(
                -logicalSize.width/2.0,
                -logicalSize.height/2.0,
                logicalSize.width,
                logicalSize.height);

        rootSpace.setLogicalRect(logicalRect);
        ((ScaledSpace)rootFrame.getSpace()).setParentFrame(logicalRect);
    }

    public Dimension2D getScreenSize()
    {
        // Maps the logical frame back to screen coordinates and truncates width and height to
        // whole pixels, so 799.7 becomes 799.
        Rectangle2D rect=rootSpace.toScreen(rootSpace.getFrame());
        return new Dimension((int) rect.getWidth(), (int) rect.getHeight());
    }

    /**
     * Writes the children that the loading constructor reads. The space always goes under space,
     * never under space-transformer.
     */
    public void save(StorageWriteNode node) throws StorageException
    {
        node.createChild("name").setString(name);

        node.createChild("root-frame").put(rootFrame);
        node.createChild("tracing-objects").put(tracer.all());

        final StorageWriteNode systemNode=node.createChild("system");
        systemNode.createChild("space").put(rootSpace);
        systemNode.createChild("view-top-left-corner").put(viewTopLeftCorner);
        systemNode.createChild("settings").put(settings);

        node.createChild("script").put(scriptingContext.getScriptSource());

        eventDispatcher.save(node.createChild("listeners"));
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.addListener(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.removeListener(listener);
    }

    public String toString()
    {
        return getTitle();
    }

    /**
     * Only logs when the sheet is collected and releases nothing.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        log.debug("Sheet '" + this + "' finalized");
    }

	public EventDispatcher getEventTarget()
	{
		return eventDispatcher;
	}

    /**
     * Releases the owned parts one by one and nulls the root frame. After this the sheet should
     * not be used, apart from members that null-check the root frame, such as isUidOccuped.
     */
    public void destroy()
    {
        undoManager.destroy();
        eventDispatcher.clear();
        scriptingContext.detach();
        transformDictionary.clear();
        rootFrame.detach();
        rootFrame=null;
    }

    /**
     * Turns every frame-tree and object-state callback into one change event on the sheet's
     * listeners. objectUidChanging does nothing, so it never vetoes a uid change.
     */
    private final class SheetObjectListener implements IFrameListener, IObjectStateListener
    {
        public void childAdded(ICanvasObject child, IFrameObject parent)
        {
            listeners.fireStateChanged(changeEvent);
        }

        public void childRemoved(ICanvasObject child, IFrameObject parent)
        {
            listeners.fireStateChanged(changeEvent);
        }

        public void childUidChanged(ICanvasObject object, IFrameObject parent, String oldUid, String newUid)
        {
            listeners.fireStateChanged(changeEvent);
        }

        public void childUpdated(ICanvasObject object, IFrameObject parent)
        {
            listeners.fireStateChanged(changeEvent);
        }

        public void objectChanged(ICanvasObject object, InvalidationFlags flags)
        {
            listeners.fireStateChanged(changeEvent);
        }

        public void objectUidChanged(ICanvasObject object, String oldUid, String newUid)
        {
            listeners.fireStateChanged(changeEvent);
        }

        public void objectUidChanging(ICanvasObject object, String oldUid, String newUid) throws PropertyVetoException
        {
        }

        public void hierarchyChanged(ICanvasObject object)
        {
            listeners.fireStateChanged(changeEvent);
        }
    }

    /**
     * Holds the sheet's display options and notifies its own listeners, which the sheet forwards,
     * when one changes. Most setters fire only when the value differs, but the image and anchor
     * setters fire on every call.
     */
    public static final class SheetSettings implements ISheetSettings
    {
        private Image backgroundImage;
        private Vector2D backgroundImageAnchor;
        private Image traceImage;
        private Vector2D traceImageAnchor;
        private Color backgroundColor;
        private Color selectionColor;
        /**
         * Stored under the auto-resize key.
         */
        private boolean sizeByContent;
        /**
         * Only the storage constructor and its setter change this, so a fresh settings object
         * starts with false.
         */
        private boolean sizeByWindow=false;
        private boolean showHidden;
        private boolean rolloverComponentContent;

        private final ChangeListenerList listeners=new ChangeListenerList(5);
        private final ChangeEvent changeEvent=new ChangeEvent(this);

        /**
         * selectionColor is left null here, and only loaded settings give it a default.
         */
        public SheetSettings(Color backgroundColor, boolean showHidden, boolean sizeByContent, boolean rolloverComponentContent)
        {
            this.backgroundColor=backgroundColor;
            this.showHidden=showHidden;
            this.sizeByContent=sizeByContent;
            this.rolloverComponentContent=rolloverComponentContent;
        }

        public SheetSettings(StorageReadNode node) throws StorageException
        {
            this.backgroundColor=(Color)node.getChild("background-color").getObject();
            // A missing selection colour defaults to magenta.
            this.selectionColor=(Color)node.getChild("selection-color").getObjectOrDefault(Color.MAGENTA);
            this.showHidden=node.getChild("show-hidden").getBoolean();
            this.sizeByContent=node.getChild("auto-resize").getBooleanOrDefault(false);
            this.sizeByWindow=node.getChild("size-by-window").getBooleanOrDefault(false);
            // The default passed is the field's current value, which is still false at this point,
            // so a missing key loads as false.
            this.rolloverComponentContent=node.getChild("rollover-component-content").getBooleanOrDefault(rolloverComponentContent);

            // Images are stored as encoded bytes and decoded with ImageIO. A missing image leaves
            // both the image and its anchor null, because the anchor is read only when the image
            // exists.
            byte[] rawBackgroundImage=(byte[])node.getChild("background-image").getObjectOrDefault(null);
            if (rawBackgroundImage==null)
            {
                backgroundImage=null;
            }
            else
            {
                try
                {
                    backgroundImage= ImageIO.read(new ByteArrayInputStream(rawBackgroundImage));
                }
                catch(IOException ex)
                {
                    // Decoding failures surface as StorageException, so loading reports them like
                    // other storage errors.
                    throw new StorageException("Can't load backgroundImage", ex);
                }

                backgroundImageAnchor=(Vector2D)node.getChild("background-image-anchor").getObjectOrDefault(null);
            }
            
            byte[] rawTraceImage=(byte[])node.getChild("trace-image").getObjectOrDefault(null);
            if (rawTraceImage==null)
            {
                traceImage=null;
            }
            else
            {
                try
                {
                    traceImage= ImageIO.read(new ByteArrayInputStream(rawTraceImage));
                }
                catch(IOException ex)
                {
                    throw new StorageException("Can't load traceImage", ex);
                }

                traceImageAnchor=(Vector2D)node.getChild("trace-image-anchor").getObjectOrDefault(null);
            }
        }

        public String getTypeID()
        {
            return "sheet-settings";
        }

        public Image getBackgroundImage()
        {
            return backgroundImage;
        }

        public void setBackgroundImage(Image backgroundImage)
        {
            this.backgroundImage=backgroundImage;
            listeners.fireStateChanged(changeEvent);
        }

        public Image getTraceImage()
        {
            return traceImage;
        }

        public void setTraceImage(Image traceImage)
        {
            this.traceImage=traceImage;
            listeners.fireStateChanged(changeEvent);
        }

        public Color getBackgroundColor()
        {
            return backgroundColor;
        }

        public void setBackgroundColor(Color backgroundColor)
        {
            if(!this.backgroundColor.equals(backgroundColor))
            {
                this.backgroundColor=backgroundColor;
                listeners.fireStateChanged(changeEvent);
            }
        }

        public Color getSelectionColor()
        {
            return selectionColor;
        }

        public void setSelectionColor(Color selectionColor)
        {
            // Compares references, not colour values, so an equal but distinct Color still fires.
            // The event is sent with this as its source rather than the shared event.
            if(selectionColor!=this.selectionColor)
            {
                this.selectionColor=selectionColor;
                listeners.fireStateChangedFrom(this);
            }
        }

        public boolean isShowHidden()
        {
            return showHidden;
        }

        public void setShowHidden(boolean showHidden)
        {
            if(this.showHidden!=showHidden)
            {
                this.showHidden=showHidden;
                listeners.fireStateChanged(changeEvent);
            }
        }

        public boolean isSizeByContent()
        {
            return sizeByContent;
        }

        public void setSizeByContent(boolean sizeByContent)
        {
            if(this.sizeByContent!=sizeByContent)
            {
                this.sizeByContent=sizeByContent;
                listeners.fireStateChanged(changeEvent);
            }
        }

        public boolean isSizeByWindow()
        {
            return sizeByWindow;
        }

        public void setSizeByWindow(boolean sizeByWindow)
        {
            if(this.sizeByWindow!=sizeByWindow)
            {
                this.sizeByWindow=sizeByWindow;
                listeners.fireStateChanged(changeEvent);
            }
        }

        public boolean isRolloverComponentContent()
        {
            return rolloverComponentContent;
        }

        public void setRolloverComponentContent(boolean rolloverComponentContent)
        {
            if(this.rolloverComponentContent!=rolloverComponentContent)
            {
                this.rolloverComponentContent=rolloverComponentContent;
                listeners.fireStateChanged(changeEvent);
            }
        }

        public Vector2D getBackgroundImageAnchor()
        {
            return backgroundImageAnchor;
        }

        public void setBackgroundImageAnchor(Vector2D backgroundImageAnchor)
        {
            this.backgroundImageAnchor=backgroundImageAnchor;
            listeners.fireStateChanged(changeEvent);
        }

        public Vector2D getTraceImageAnchor()
        {
            return traceImageAnchor;
        }

        public void setTraceImageAnchor(Vector2D traceImageAnchor)
        {
            this.traceImageAnchor=traceImageAnchor;
            listeners.fireStateChanged(changeEvent);
        }

        /**
         * Writes the keys that the storage constructor reads. Images are encoded as PNG bytes, and
         * an encoding IOException becomes a StorageException.
         */
        public void save(StorageWriteNode node) throws StorageException
        {
            node.createChild("background-color").put(backgroundColor);
            node.createChild("selection-color").put(selectionColor);
            node.createChild("show-hidden").setBoolean(showHidden);
            node.createChild("auto-resize").setBoolean(sizeByContent);
            node.createChild("size-by-window").setBoolean(sizeByWindow);
            node.createChild("rollover-component-content").setBoolean(rolloverComponentContent);

            try
            {
                byte[] rawBackgroundImage=IoUtils.encodeImage(backgroundImage,"png");
                node.createChild("background-image").put(rawBackgroundImage);
            }
            catch(IOException ex)
            {
                throw new StorageException("Can't write backgroundImage", ex);
            }

            node.createChild("background-image-anchor").put(backgroundImageAnchor);

            try
            {
                byte[] rawTraceImage=IoUtils.encodeImage(traceImage,"png");
                node.createChild("trace-image").put(rawTraceImage);
            }
            catch(IOException ex)
            {
                throw new StorageException("Can't write traceImage", ex);
            }

            node.createChild("trace-image-anchor").put(traceImageAnchor);
        }

        public void addChangeListener(ChangeListener listener)
        {
            listeners.addListener(listener);
        }

        public void removeChangeListener(ChangeListener listener)
        {
            listeners.removeListener(listener);
        }
    }
}
