package rus.sketchpad.control.impl.controllers;

import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.impl.decorative.components.TextInputField;
import circle.CircleObject;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

/**
 * Template that builds an if statement joining one check per selected object with &&, then shows
 * one of two alert messages.
 */
class ScriptTemplateControllerClosure8 implements ScriptTemplateController.ITemplate {
  private final ScriptTemplateController controller;

  ScriptTemplateControllerClosure8( ScriptTemplateController outer_controller) {
    controller = outer_controller;
  }

  public String getName() {
    return SketchpadResources.getString("controllers.script-template-check.name");
  }

  public String apply( List objects) {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    sb.append("if( ");

    for ( Iterator iter = objects.iterator(); iter.hasNext();) {
      ICanvasObject object = (ICanvasObject) iter.next();

      // Every line after the first is indented, so the joined conditions line up under "if( ".
      if (i != 0)
        sb.append("    ");

      // Input fields are checked against an empty string; every other object is checked on the
      // active sheet.
      if (object instanceof TextInputField) {
        sb.append("checkInputField( ").append(object.getUid()).append(", '' )");
      } else {
        sb.append("check( workbook.activeSheet,").append(object.getUid()).append(" )");
      }

      if (iter.hasNext())
        sb.append(" &&\n");
      i++;
    }

    sb.append(" ){\n\talert('Правильно');\n}else{\n\talert('Ошибка');\n}");
    return sb.toString();
  }

  /**
   * Applies only when the list is not empty and every object is a point, an input field, a circle,
   * or a line whose variant is SEGMENT or LINE.
   */
  public boolean isApplicable( List objects) {
    for ( Iterator iter = objects.iterator(); iter.hasNext();) {
      Object object = iter.next();
      if (!(object instanceof IPointObject || object instanceof TextInputField || object instanceof CircleObject)) {
        // Other line variants fall through to the rejection below.
        if (object instanceof ILineObject) {
          LineVariant variant = ( (ILineObject) object ).getLineVariant();
          if (variant.equals(LineVariant.SEGMENT) || variant.equals(LineVariant.LINE))
            continue;
        }
        return false;
      }
    }
    return !objects.isEmpty();
  }
}
