package mojo;

/**
 * Base class for a unit of work; subclasses implement execute().
 */
public abstract class Task {
    /**
     * Subclasses put the work here. The base class holds no state.
     */
    public abstract void execute();
}
