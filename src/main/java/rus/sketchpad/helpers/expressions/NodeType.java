package rus.sketchpad.helpers.expressions;

/**
 * Constants are grouped as operation nodes, single-child nodes and leaf nodes.
 */
public enum NodeType {
    ROOT,

    // Operation nodes
    FUNCTION_CALL,
    ARGUMENT_LIST,
    BINARY_OP,
    UNARY_OP,

    // single child nodes
    BRACKETS,
    // leaf nodes
    VARIABLE,
    NUMBER,
    STRING,
    NOOP,

}
