/*
 * Stand-in for the workflow engine's API, which no registry serves: only what this action calls.
 */
package flux;

/**
 * The request methods that the action handles.
 */
public enum RestActionType {
    GET, POST
}
