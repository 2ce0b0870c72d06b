/*
 * Stand-in for the SMC (State Machine Compiler) "statemap" Java runtime, 6.x API, which no registry serves in
 * that form. Only what the generated WorkspaceSM and WorkspaceImpl call: the current, previous and stacked
 * states, the transition in progress, and state-change listeners (property "State").
 */
package statemap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

public abstract class FSMContext implements Serializable {
    protected transient State _state;
    protected transient String _transition = "";
    protected transient State _previousState;
    /**
     * No pushState or popState here, so this stays null; the SMC runtime's push and pop
     * transitions use it.
     */
    protected transient java.util.Stack<State> _stateStack;
    private transient PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    protected FSMContext(State initState) {
        _state = initState;
    }

    /** Runs the entry action of the start state; the generated context writes it. */
    public abstract void enterStartState();

    public State getState() {
        if (_state == null) throw new StateUndefinedException();
        return _state;
    }

    public void setState(State state) {
        // The state left: the current one, or the one clearState set aside during a transition.
        State old = _state != null ? _state : _previousState;
        _state = state;
        listeners.firePropertyChange("State", old, state);
    }

    public State getPreviousState() {
        return _previousState;
    }

    /** Leaving a state: it becomes the previous state and none is current until setState. */
    public void clearState() {
        _previousState = _state;
        _state = null;
    }

    public String getTransition() {
        return _transition;
    }

    public void addStateChangeListener(PropertyChangeListener l) {
        listeners.addPropertyChangeListener("State", l);
    }

    public void removeStateChangeListener(PropertyChangeListener l) {
        listeners.removePropertyChangeListener("State", l);
    }
}
