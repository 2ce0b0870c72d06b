/* Stand-in for the SMC statemap 6.x runtime (see FSMContext): the state was read while a transition ran. */
package statemap;

public final class StateUndefinedException extends RuntimeException {
    public StateUndefinedException() {
        super();
    }
}
