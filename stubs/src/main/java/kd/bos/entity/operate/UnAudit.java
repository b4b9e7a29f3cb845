// Stand-in for the platform's entity operation UnAudit.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class UnAudit extends FormOperate {
}
