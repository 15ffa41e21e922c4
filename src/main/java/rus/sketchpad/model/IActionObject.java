package rus.sketchpad.model;

// marker interface
public interface IActionObject {

}
