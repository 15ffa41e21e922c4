/*
 * Declares a check for whether a uid string is already in use.
 */
package rus.sketchpad.global;

public interface IUIDChecker {

    boolean isUidOccuped(String uid);

}
