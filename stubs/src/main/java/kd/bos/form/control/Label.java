// Stand-in for the platform's control Label.
package kd.bos.form.control;

public class Label extends Control {
}
