/*
 * Declares two no-argument hooks, activate and release, for implementing classes.
 */
package unnamed;

public interface Actionable {

    public abstract void activate();

    public abstract void release();

}
