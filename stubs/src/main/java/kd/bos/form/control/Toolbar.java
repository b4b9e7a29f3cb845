// Stand-in for the platform's control Toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
}
