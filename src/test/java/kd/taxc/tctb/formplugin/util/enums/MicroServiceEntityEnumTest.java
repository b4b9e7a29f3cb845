/*
 * Checks that MicroServiceEntityEnum constants return the service name, method name, app id, cloud
 * id and description they are declared with. The voucher constant is checked field by field, and
 * two other constants by a single getter each.
 */
package kd.taxc.tctb.formplugin.util.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MicroServiceEntityEnumTest {
    @Test
    void eachServiceCarriesItsDescriptorAndDescription() {
        MicroServiceEntityEnum voucher = MicroServiceEntityEnum.SERVICE_RECORDINGVOUCHER;
        assertEquals("RecordingVoucherMergeUpgradeService", voucher.getServiceName());
        assertEquals("beforeExecuteSqlWithResult", voucher.getMethodsName());
        assertEquals("tdm", voucher.getAppId());
        assertEquals("taxc", voucher.getCloudId());
        assertEquals("涉税数据凭证表垂直分表合并数据", voucher.getDesc());
        assertEquals("税务组织映射关系数据升级", MicroServiceEntityEnum.SERVICE_ORGMAPRELATION.getDesc());
        assertEquals("tcvat", MicroServiceEntityEnum.SERVICE_TCVATDRAFTUPGRADE.getAppId());
    }
}
