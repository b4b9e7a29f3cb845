package kd.taxc.tctb.common.constant;

/**
 * 组织相关常量
 */
public class OrgConstant {
    /** 中国税收制度 */
    public static final long TAX_CHINA = 1L;
}
