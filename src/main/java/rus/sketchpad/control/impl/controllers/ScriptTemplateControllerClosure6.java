package rus.sketchpad.control.impl.controllers;

import java.util.List;

import rus.sketchpad.global.SketchpadResources;

/**
 * Template that ignores the selection and always writes the same reload call, so it applies to any
 * list, empty included.
 */
class ScriptTemplateControllerClosure6 implements ScriptTemplateController.ITemplate {
  private final ScriptTemplateController controller;

  ScriptTemplateControllerClosure6( ScriptTemplateController outer_controller) {
    controller = outer_controller;
  }

  public String getName() {
    return SketchpadResources.getString("controllers.script-template-reload.name");
  }

  public String apply( List objects) {
    return "reloadWorkbook();";
  }

  public boolean isApplicable( List objects) {
    return true;
  }
}
