/* Stand-in for the SMC statemap 6.x runtime (see FSMContext): the current state has no such transition. */
package statemap;

public final class TransitionUndefinedException extends RuntimeException {
    public TransitionUndefinedException(String reason) {
        super(reason);
    }
}
