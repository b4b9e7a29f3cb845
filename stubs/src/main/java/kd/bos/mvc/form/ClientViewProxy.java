// Stand-in for the platform's client proxy of a view: keeps the control methods sent to the client, in
// order, and the cell values pushed past the model.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new Object[] {key, methodName, args});
    }

    /** Shows a value in a grid cell without the model; kept as {grid key, "setEntryFieldValue", {field, row, value}}. */
    public void setEntryFieldValue(Control grid, String fieldKey, int row, Object value) {
        calls.add(new Object[] {grid.getKey(), "setEntryFieldValue", new Object[] {fieldKey, row, value}});
    }

    /** The calls sent, each {control key, method name, Object[] args}. */
    public List<Object[]> getCalls() {
        return calls;
    }
}
