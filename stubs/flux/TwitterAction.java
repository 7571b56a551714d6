/*
 * Stand-in for the workflow engine's API, which no registry serves: only what this action calls.
 */
package flux;

/**
 * The Twitter action as the engine sees it: verified before a run, then executed.
 */
public interface TwitterAction {
    void verify() throws EngineException;

    Object execute(FlowContext flowContext) throws Exception;
}
