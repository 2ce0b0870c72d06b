/* Stand-in for the SMC statemap 6.x runtime (see FSMContext): a named, numbered state. */
package statemap;

import java.io.Serializable;

public abstract class State implements Serializable {
    protected String _name;
    protected transient int _id;

    protected State(String name, int id) {
        _name = name;
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public int getId() {
        return _id;
    }

    @Override
    public String toString() {
        return _name;
    }
}
