/*
 * Stand-in for the workflow engine's API, which no registry serves: only what this action calls.
 */
package flux;

public class EngineException extends Exception {
    public EngineException(String message) {
        super(message);
    }
}
