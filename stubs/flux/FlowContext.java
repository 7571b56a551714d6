/*
 * Stand-in for the workflow engine's API, which no registry serves: only what this action calls.
 */
package flux;

import flux.logging.Logger;

/**
 * What the engine hands to a running action.
 */
public interface FlowContext {
    Logger getLogger();
}
