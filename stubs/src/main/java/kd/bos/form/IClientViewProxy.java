// Stand-in for the platform's client proxy contract: actions sent to the page's client controls.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
