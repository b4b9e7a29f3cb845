// Replacement for the sibling module kd.taxc.bdtaxr: ids of preset collect rates (tpo_zspm).
package kd.taxc.bdtaxr.common.constant;

public class ZspmConstant {
    /** The urban refuse disposal fee. */
    public static final Long ID_CZLJCLF_ZPSM = 1096000000000000001L;
    /** The trade union fund. */
    public static final Long ID_GHJH_ZPSM = 1096000000000000002L;
}
