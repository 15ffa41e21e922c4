/*
 * Contract for anything that can hand back a source object through getSource.
 */
package app.contracts;

public interface Source {
    Object getSource();
}
