// Stand-in for the platform's client proxy of a view: keeps, in order, the actions sent to the client
// (control method calls and cell values pushed past the model) so they can be read back.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

public class ClientViewProxy implements IClientViewProxy {
    private final List<List<Object>> actions = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        List<Object> action = new ArrayList<>(Arrays.asList(key, methodName));
        action.addAll(Arrays.asList(args));
        actions.add(action);
    }

    public void setEntryFieldValue(Control grid, String fieldKey, int row, Object value) {
        actions.add(Arrays.asList(grid.getKey(), "setEntryFieldValue", fieldKey, row, value));
    }

    /** Each action: the control key, the method, then its arguments. */
    public List<List<Object>> getActions() {
        return actions;
    }
}
