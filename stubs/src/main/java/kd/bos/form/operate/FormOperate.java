// Stand-in for the platform's form operation base.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
