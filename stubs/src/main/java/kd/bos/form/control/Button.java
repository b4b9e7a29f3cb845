// Stand-in for the platform's control Button.
package kd.bos.form.control;

public class Button extends Control {
}
