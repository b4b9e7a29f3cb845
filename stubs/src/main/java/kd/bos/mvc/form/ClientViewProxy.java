// Stand-in for the platform's client proxy of a view: keeps the control methods sent to the client, in order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new Object[] {key, methodName, args});
    }

    /** The calls sent, each {control key, method name, Object[] args}. */
    public List<Object[]> getCalls() {
        return calls;
    }
}
