/*
 * Declares an empty package-private class with no fields or methods.
 */
package rus.sketchpad.helpers.undo;

class RestoreObjectCommand
{
}
