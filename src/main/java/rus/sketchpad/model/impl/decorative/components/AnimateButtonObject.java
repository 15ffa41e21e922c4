/*
 * Builds a button whose script animates another canvas object between two bounds at a given speed,
 * with a chosen repeat mode. Every setter stores its value and calls updateScript, which formats
 * SCRIPT_TEMPLATE from the target uid and the four animation parameters and passes the result to
 * setJavaScript, so the script follows the current fields. save writes those fields after the
 * superclass data, and the storage constructor reads them back and rebuilds the script the same
 * way.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.util.List;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Кнопка, анимирующая движение другого объекта.
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/AnimateButtonObject.xml")
public class AnimateButtonObject extends SimpleButton {

    /** Шаблон связывающей кнопку и анимируемый объект скриптовой функции. */
    public static final String SCRIPT_TEMPLATE =
            "var %1$s_timer = animate( %1$s, %2$s, %3$s, %4$s, \"%5$s\", %1$s_timer );";


    /**
     * Object animated by the script; its uid names both the animated object and the timer variable
     * in the generated script.
     */
    private ICanvasObject target;
    private RepeatingType repeatingType;
    private double lowerBound;
    private double upperBound;
    private double speed;


    public AnimateButtonObject(ButtonComponent parent, ICanvasObject target, double speed, double lowerBound,
                               double upperBound, RepeatingType repeatingType,
                               ScriptingContext scriptingContext, String title, Vector2D position,
                               ComponentStyle componentStyle, CanvasView canvasView) {

        // Both constructors register the type id "animate-button"; the script is set only after
        // the fields below are assigned.
        super(parent, "animate-button", "Button", scriptingContext, title, position, componentStyle, canvasView);

        this.speed = speed;
        this.target = target;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.repeatingType = repeatingType;

        // Called last because updateScript reads every field; calling it before the assignments
        // would dereference a null target.
        updateScript();
    }

    public AnimateButtonObject(ButtonComponent parent, StorageReadNode node) throws StorageException {
        super(parent, "animate-button", "Button", node);
        
        speed = node.getChild("speed").getDouble();
        target = (ICanvasObject) node.getChild("target").getObject();
        lowerBound = node.getChild("lower-bound").getDouble();
        upperBound = node.getChild("upper-bound").getDouble();
        List<?> parents = target.getGlue().getParents();
        // A stored upper bound of exactly 2π becomes 1 when the target's first glue parent is a
        // circle; for example a saved 6.283185307179586 loads as 1, while 3.14, or any target
        // whose first parent is not a circle, keeps its value.
        if (parents.size() >= 1 && parents.get(0) instanceof ICircleObject && upperBound == 2 * Math.PI) {
            upperBound = 1;
        }
        repeatingType = (RepeatingType) node.getChild("repeating-type").getObject();

        updateScript();
    }

    public ICanvasObject getTarget() {
        return target;
    }

    public void setTarget(ICanvasObject target) {
        // An equal target leaves the script and parent links untouched; otherwise the script is
        // rebuilt first and then parentReplaced receives the old and new target.
        if (!this.target.equals(target)) {
            ICanvasObject oldTarget = this.target;
            this.target = target;
            updateScript();
            parentReplaced(oldTarget, target);
        }
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
        updateScript();
    }

    public RepeatingType getRepeatingType() {
        return repeatingType;
    }

    public void setRepeatingType(RepeatingType repeatingType) {
        this.repeatingType = repeatingType;
        updateScript();
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
        updateScript();
    }

    public double getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(double upperBound) {
        this.upperBound = upperBound;
        updateScript();
    }


    public ScriptSource getScriptSource() {
        return getScript();
    }

    public void setScriptSource(String scriptSource) {
        // скрипт строится из параметров анимации в updateScript()
    }


    /**
     * Example: target uid P1, speed 0.5, bounds 0 and 1 and repeat name R give var P1_timer =
     * animate( P1, 0.5, 0.0, 1.0, "R", P1_timer ); the doubles print through Double.toString, and
     * the existing P1_timer is passed back into animate.
     */
    private void updateScript() {
        setJavaScript(String.format(SCRIPT_TEMPLATE,
                target.getUid(), speed, lowerBound, upperBound, repeatingType.getJsName()));
    }

    /**
     * Writes the animation fields under the same child names the storage constructor reads.
     */
    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);

        node.createChild("speed").setDouble(speed);
        node.createChild("target").put(target);
        node.createChild("lower-bound").setDouble(lowerBound);
        node.createChild("upper-bound").setDouble(upperBound);
        node.createChild("repeating-type").put(repeatingType);
    }

}
