/*
 * Holds an angle figure. Its drawing settings are persisted: label text, smaller-angle choice,
 * filling radii, and simple or multi-arc form with radius, arc count and step. The start and end
 * directions and the center are transient; ThreePointsAngleGlue.validate writes them through the
 * package-private setters, and most getters call validate before reading. toParametric and
 * toCoordinate convert between canvas points and positions along the arc for labels glued by
 * AngleLabelGlue, which stickLabel creates. While attached, the angle listens to its owner's space
 * and invalidates itself when the transformation changes, since toCoordinate converts radii
 * through that space.
 */
package angles;

import app.canvas.factory.BaseCanvasObject;
import richtext.RichText;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.IAngleObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.styles.AngleStyle;

/**
 * Представляет сущность типа Угол.
 * 
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/angles/AngleObject.xml")
public class AngleObject extends BaseCanvasObject implements IAngleObject, SpaceListener
{
    /** Метка угла. */
    protected RichText label;

    /** Следует ли выбрать наименьший угол. */
    private boolean leastAngle = false;

    /** Является ли угол заполненным (залитым). */
    private boolean filled = false;

    /**
     * Inner and outer radii used when the angle is filled. They are saved under the "filling-…"
     * keys, or in older data come from the style's "arc-inner-radius" and "arc-radius".
     */
    private double fillingInnerRadius = 1.0;
    private double fillingOuterRadius = 2.0;

    /** Является ли угол простым (в противном случае - непростой). */
    private boolean simple = true;

    /**
     * Radius of the first arc. toCoordinate adds it, converted to logical units, to every label
     * distance.
     */
    private double innerRadius = 2.0;
    /** Расстояние между несколькими дугами угла. */
    private double arcsStep = 0.1;
    /** Кол-во дуг угла. */
    private int arcsCount = 1;

    /**
     * Arc start and end directions. They are transient and not written by save;
     * ThreePointsAngleGlue.validate recomputes them from its points.
     */
    private transient double start;
    private transient double end;

    /**
     * Vertex of the angle, set from the glue's center point.
     */
    private transient Vector2D center;

    /**
     * Конструктор для восстановления угла из хранилища.
     */
    public AngleObject(AngleComponentFactory factory, StorageReadNode node) throws StorageException
    {
        super(factory, AngleComponentFactory.ANGLE_TYPE_ID, AngleComponentFactory.ANGLE_NAME, node);

        this.label = RichText.load(node.getChild("label"));

        StorageReadNode style = node.getChild("style");
        // Each setting has a current key on the node itself and an older key under the "style"
        // child. hasValue on the current key selects the format, so data written by save is always
        // read from the current keys.
        StorageReadNode leastAngleNode = node.getChild("least-angle");
        if (leastAngleNode.hasValue())
        {
            this.leastAngle = leastAngleNode.getBooleanOrDefault(false);
        }
        else
        {
            this.leastAngle = style.getChild("arc-choose").getBooleanOrDefault(false);
        }

        StorageReadNode filledChild = node.getChild("filled");
        if (filledChild.hasValue())
        {
            this.filled = filledChild.getBooleanOrDefault(false);
            this.fillingInnerRadius = node.getChild("filling-inner-radius").getDouble();
            this.fillingOuterRadius = node.getChild("filling-outer-radius").getDouble();
        }
        else // старый формат
        {
            // The older format has no separate filled flag. The angle is filled exactly when the
            // style's "angle-type" holds AngleType.FILLED, and a missing type reads as null,
            // meaning not filled.
            this.filled = style.getChild("angle-type").getObjectOrDefault(null) == AngleType.FILLED;

            this.fillingInnerRadius = style.getChild("arc-inner-radius").getDouble();
            this.fillingOuterRadius = style.getChild("arc-radius").getDouble();
        }

        StorageReadNode simpleChild = node.getChild("simple");
        if (simpleChild.hasValue())
        {
            this.simple = simpleChild.getBooleanOrDefault(true);
            this.innerRadius = node.getChild("inner-radius").getDouble();
            this.arcsCount = node.getChild("arcs-count").getInt();
            this.arcsStep = node.getChild("arcs-step").getDouble();
        }
        else // старый формат
        {
            // In older data, simple is the inverse of filled. The style's "arc-radius" feeds both
            // fillingOuterRadius above and innerRadius here.
            this.simple = style.getChild("angle-type").getObjectOrDefault(null) != AngleType.FILLED;
            this.innerRadius = style.getChild("arc-radius").getDouble();
            this.arcsCount = style.getChild("arcs-quantity").getInt();
            this.arcsStep = style.getChild("arc-step").getDouble();
        }

    }

    /**
     * A new angle keeps every setting at its field default; start, end and center stay unset until
     * a glue validates it.
     */
    public AngleObject(AngleComponentFactory factory, String nameId, RichText label,
            AngleStyle style, CanvasView view)
    {
        super(factory, AngleComponentFactory.ANGLE_TYPE_ID, AngleComponentFactory.ANGLE_NAME,
                nameId, style, view);
        this.label = label;
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException
    {
        // Only the current keys are written, so an angle loaded from older data is saved back in
        // the current format.
        super.save(node);

        node.createChild("label").put(this.label);

        node.createChild("least-angle").setBoolean(this.leastAngle);

        node.createChild("filled").setBoolean(this.filled);
        node.createChild("filling-inner-radius").setDouble(this.fillingInnerRadius);
        node.createChild("filling-outer-radius").setDouble(this.fillingOuterRadius);

        node.createChild("simple").setBoolean(this.simple);
        node.createChild("inner-radius").setDouble(this.innerRadius);
        node.createChild("arcs-count").setInt(this.arcsCount);
        node.createChild("arcs-step").setDouble(this.arcsStep);
    }

    @Override
    public void stickLabel(ILabelObject label, Vector2D location, double distance)
    {

        // The glue takes this angle as its single parent and turns location into a parameter with
        // toParametric. A null location puts the label at the arc middle.
        AngleLabelGlue glue = new AngleLabelGlue(this, location, distance);

        label.setGlue(glue);

    }

    @Override
    public double toParametric(Vector2D parameter)
    {
        // Projects a point onto the arc as a parameter clamped to [0, 1]. The point's direction
        // from the center is shifted by whole turns into the window reaching half a turn either
        // side of the arc middle. Example: start 0, extent π/2, direction −π/2 gives floor((π −
        // π/2 − π/4)/(2π)) = 0, so the result is −1, clamped to 0.
        double start = GeometryHelper.normalizeAngle(this.getStart());
        double extent = GeometryHelper.normalizeAngle(this.getExtent());
        Vector2D center = this.getCenter();
        double phi = Vector2D.phi(parameter.x - center.x, parameter.y - center.y);
        phi -= Math.floor((Math.PI + phi - start - extent / 2) / 2 / Math.PI) * 2 * Math.PI;
        // A zero extent would divide by zero, so an extent up to 1e-10 in size returns the middle
        // parameter 0.5.
        if (Math.abs(extent) <= 1e-10)
            return 0.5;
        double result = (phi - start) / extent;
        if (result < 0)
            return 0;
        else if (result > 1)
            return 1;
        return result;
    }

    @Override
    public Vector2D toCoordinate(double parametric, double distance)
    {
        // Distance and the radius settings pass through ModelHelpers.maxToLogical for the owner's
        // space before use. The radius formula is chosen by the style's angle type.
        ISpace space = getOwner().getSpace();
        AngleType angleType = ((AngleStyle) getStyle()).getAngleType();
        distance = ModelHelpers.maxToLogical(space, distance);
        double start = GeometryHelper.normalizeAngle(getStart());
        double extent = getExtent();
        double inner = ModelHelpers.maxToLogical(space, innerRadius);
        double radius;
        if (angleType == AngleType.ARC)
        {
            double arcsSep = ModelHelpers.maxToLogical(space, arcsStep);
            // For ARC the label sits beyond the outermost arc. With inner 2, arcsCount 3 and step
            // 0.1 (after conversion), radius = distance + 2 + 2·0.1 = distance + 2.2.
            radius = distance + inner + (arcsCount - 1) * arcsSep;
        }
        else if (angleType == AngleType.RIGHT)
        {
            // For RIGHT the factor on inner rises linearly from 1 at parameters 0 and 1 to 1 + (√2
            // − 1) = √2 at 0.5. At 0.25 it is 1 + 2(√2 − 1)·0.25 ≈ 1.207.
            radius = distance + inner * (1 + 2 * (Math.sqrt(2) - 1) * (0.5 - Math.abs(parametric - 0.5)));
        }
        else
            radius = distance + inner;
        Vector2D center = getCenter();
        // For RIGHT with an extent above π, the point is turned half a turn further, to the
        // opposite side of the center.
        if (angleType == AngleType.RIGHT && extent > Math.PI)
        {
            return new Vector2D(center.x + radius * Math.cos(parametric * extent + start + Math.PI),
                    center.y + radius * Math.sin(parametric * extent + start + Math.PI));
                  
        }
        // Parameter 0 maps to the normalized start direction and 1 to start plus extent.
        return new Vector2D(center.x + radius * Math.cos(parametric * extent + start),
                                        center.y + radius * Math.sin(parametric * extent + start));
    }

    public Vector2D getCenter()
    {
        // center is transient and set only through setCenter, so validate runs first to let the
        // glue refresh it.
        validate();
        return center;
    }

    void setCenter(Vector2D v)
    {
        this.center = v;
        invalidate();
    }

    /**
     * Возвращает текст, присвоенный углу (его имя).
     * 
     * @return текст
     */
    public RichText getLabel()
    {
        this.validate();
        return this.label;
    }

    /**
     * Устанавливает имя угла.
     * 
     * @param label
     *            - имя угла
     */
    public void setLabel(RichText label)
    {
        // Comparing with nullSafeEquals means an unchanged label causes no invalidation. A change
        // also propagates a PRESENTATION invalidation through this angle's dependency tracker;
        // PRESENTATION is the dependency type that AngleLabelGlue registers on it.
        if (!IoUtils.nullSafeEquals(this.label, label))
        {
            this.label = label;
            this.invalidate();
            this.getDependencyTracker().propagateInvalidation(DependencyType.PRESENTATION, (Object) null);
        }
    }

    public double getEnd()
    {
        validate();
        return end;
    }

    /**
     * start, end and center are written by ThreePointsAngleGlue.validate, and each write
     * invalidates the angle.
     */
    void setEnd(double end)
    {
        this.end = end;
        invalidate();
    }

    void setStart(double start)
    {
        this.start = start;
        invalidate();
    }

    public double getStart()
    {
        validate();
        return start;
    }

    @Override
    public double getExtent()
    {
        // Unlike the other getters, this reads start and end without validate. toParametric,
        // toCoordinate and AngleLabelGlue.move each call getStart first, which validates.
        return GeometryHelper.normalizeAngle(end - start);
    }

    /**
     * Возвращает значение, определяющее, выбирать ли меньший угол.
     * 
     * @return выбирать ли меньший угол
     */
    public boolean isChooseSmaller()
    {
        this.validate();
        return this.leastAngle;
    }

    /**
     * Устанавливает значение, определяющее, выбирать ли меньший угол.
     * 
     * @param chooseSmaller
     *            - выбирать ли меньший угол
     */
    public void setChooseSmaller(boolean chooseSmaller)
    {
        // ThreePointsAngleGlue.validate reads this flag to decide whether the arms may be swapped
        // to give the smaller angle.
        this.leastAngle = chooseSmaller;
        this.invalidate();
    }

    /**
     * Возвращает значение, определяющее, заполнен ли угол.
     * 
     * @return заполнен ли угол.
     */
    public boolean isFilled()
    {
        this.validate();
        return this.filled;
    }

    /**
     * Устанавливает значение, определяющее, заполнен ли угол.
     * 
     * @param filled
     *            - заполнен ли угол
     */
    public void setFilled(boolean filled)
    {
        this.filled = filled;
        this.invalidate();
    }

    /**
     * Возвращает внутренний радиус заполнения.
     * 
     * @return внутренний радиус заполнения
     */
    public double getFillingInnerRadius()
    {
        this.validate();
        return this.fillingInnerRadius;
    }

    /**
     * Устанавливает внутренний радиус заполнения.
     * 
     * @param innerRadius
     *            - внутренний радиус заполнения
     */
    public void setFillingInnerRadius(double innerRadius)
    {
        this.fillingInnerRadius = innerRadius;
        this.invalidate();
    }

    /**
     * Возвращает внешний радиус заполнения.
     * 
     * @return внешний радиус заполнения
     */
    public double getFillingOuterRadius()
    {
        this.validate();
        return this.fillingOuterRadius;
    }

    /**
     * Устанавливает внешний радиус заполнения.
     * 
     * @param outerRadius
     *            - внешний радиус заполнения
     */
    public void setFillingOuterRadius(double outerRadius)
    {
        this.fillingOuterRadius = outerRadius;
        this.invalidate();
    }

    /**
     * Значение, определяющее, является ли угол простым.
     * 
     * @return является ли угол простым
     */
    public boolean isSimple()
    {
        this.validate();
        return this.simple;
    }

    /**
     * Устанавливает значение, определяющее, является ли угол простым.
     * 
     * @param simple
     *            - является ли угол простым
     */
    public void setSimple(boolean simple)
    {
        this.simple = simple;
        this.invalidate();
    }

    /**
     * Возвращает внутренний радиус простого угла.
     * 
     * @return внутренний радиус простого угла
     */
    public double getInnerRadius()
    {
        this.validate();
        return this.innerRadius;
    }

    /**
     * Устанавливает внутренний радиус простого угла.
     * 
     * @param radius
     *            - внутренний радиус простого угла.
     */
    public void setInnerRadius(double radius)
    {
        this.innerRadius = radius;
        this.invalidate();
    }

    /**
     * Возвращает расстояние между двумя дугами непростого угла.
     * 
     * @return расстояние между двумя дугами непростого угла
     */
    public double getArcsStep()
    {
        this.validate();
        return this.arcsStep;
    }

    /**
     * Устнавливает расстояние между двумя дугами непростого угла.
     * 
     * @param step
     *            - расстояние между двумя дугами непростого угла
     */
    public void setArcsStep(double step)
    {
        this.arcsStep = step;
        this.invalidate();
    }

    /**
     * Возвращает количество дуг непростого угла.
     * 
     * @return количество дуг непростого угла
     */
    public int getArcsCount()
    {
        this.validate();
        return this.arcsCount;
    }

    /**
     * Устанавливает количество дуг не простого угла.
     * 
     * @param arcsCount
     *            - количество дуг
     */
    public void setArcsCount(int arcsCount)
    {
        this.arcsCount = arcsCount;
        this.invalidate();
    }

    @Override
    public void attach(IFrame parent)
    {
        super.attach(parent);
        // The angle registers as a space listener on its owner frame. detach unregisters it before
        // super.detach, while getOwner is still read.
        this.getOwner().addSpaceListener(this);
    }

    @Override
    public void detach()
    {
        this.getOwner().removeSpaceListener(this);
        super.detach();
    }

    @Override
    public void spaceMoved()
    {
    }

    @Override
    public void spaceResized()
    {
    }

    @Override
    public void transformationChanged()
    {
        // Only a transformation change invalidates the angle, since toCoordinate converts radii
        // through the space; moves and resizes of the space are ignored.
        this.invalidate();
    }

}
