// Stand-in for the platform's form operation Close.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Close extends FormOperate {
}
