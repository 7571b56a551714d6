/*
 * Stand-in for the workflow engine's API, which no registry serves: only what this action calls.
 */
package flux.logging;

public interface Logger {
    void info(String message);

    void severe(String message);

    void finest(String message);
}
