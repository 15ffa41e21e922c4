package rus.sketchpad.control.impl.controllers;

import java.util.List;

import filter.Filter;

/**
 * Describes an interactive command as numbered argument steps, each with its own filter, status
 * message and cursor, plus a final step.
 */
public interface CommandStepSpec {

    String getName();

    /**
     * Returns a string description of the given arguments.
     */
    String describeArguments(List arguments);

    /**
     * Validates the collected list of arguments.
     */
    boolean validateArguments(List allArguments);

    int getArgumentCount();

    Filter getFilter(int i);

    String getStatusMessage(int i);

    String getFinalStepMessage();

    String getCursorType(int n);

    String getFinalCursorType();

    /**
     * Indices run from 0 to getArgumentCount() - 1.
     */
    boolean isStepSkippable(int n);

}
