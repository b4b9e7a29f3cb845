// Stand-in for the platform's entity operation Audit.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Audit extends FormOperate {
}
