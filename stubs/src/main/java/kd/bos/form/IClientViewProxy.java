// Stand-in for the platform's channel of direct actions sent to the client of a view.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
