/*
 * Lists the upgrade micro-services to run, each constant holding a service name, the method to
 * call on it, an app id, a cloud id and a bridge for its localized description. All six constants
 * shown use the method name beforeExecuteSqlWithResult and the cloud id taxc, while the app id
 * varies among tctb, tdm and tcvat. Callers read each value through a getter, and only the
 * description is worked out at call time.
 */
package kd.taxc.tctb.formplugin.util.enums;

import kd.taxc.enums.MultiLangEnumBridge;

/**
 * 需要执行的升级微服务
 * 
 *
 */
public enum MicroServiceEntityEnum {
	/**
	 * Arguments follow the constructor order: service name, method name, app id, cloud id, then
	 * the description bridge.
	 */
	SERVICE_ORGTAKERELATION("OrgTakeRelationUpgradeService", "beforeExecuteSqlWithResult", "tctb",
			"taxc", new MultiLangEnumBridge("组织取数关系数据同步到核算组织委托税务管理", "MicroServiceEntityEnum_0", "taxc-tctb-formplugin")),
    SERVICE_RECORDINGVOUCHER("RecordingVoucherMergeUpgradeService", "beforeExecuteSqlWithResult", "tdm",
    		"taxc", new MultiLangEnumBridge("涉税数据凭证表垂直分表合并数据","MicroServiceEntityEnum_1","taxc-tctb-formplugin")),
    SERVICE_ACCOUNTBALANCE("AccountBalanceMergeUpgradeService", "beforeExecuteSqlWithResult", "tdm",
    		"taxc", new MultiLangEnumBridge("涉税数据科目余额表垂直分表合并数据","MicroServiceEntityEnum_2","taxc-tctb-formplugin")),
    SERVICE_RECORDINGVOUCHERWRITEOFF("RecordingUpgradeService", "beforeExecuteSqlWithResult", "tdm",
            "taxc", new MultiLangEnumBridge("涉税数据凭证表未核销金额数据升级","MicroServiceEntityEnum_3","taxc-tctb-formplugin")),
    SERVICE_ORGMAPRELATION("OrgMapRelationUpgradeMService", "beforeExecuteSqlWithResult", "tctb",
            "taxc", new MultiLangEnumBridge("税务组织映射关系数据升级","MicroServiceEntityEnum_4","taxc-tctb-formplugin")),
    SERVICE_TCVATDRAFTUPGRADE("PeriodDateDraftUpgradeService", "beforeExecuteSqlWithResult", "tcvat",
            "taxc", new MultiLangEnumBridge("增值税底稿字段升级","MicroServiceEntityEnum_5","taxc-tctb-formplugin"))
	;
	private String serviceName; // 服务名称
	private String methodsName; // 执行方法名
	private String appId; // 应用标识
	private String cloudId; // 云标识
	private MultiLangEnumBridge descBridge; // 多语言翻译桥 服务的中文描述

	/**
	 * 构造器
	 * 
	 * @param serviceName
	 * @param methodsName
	 * @param appId
	 * @param cloudId
	 * @param descBridge
	 */
    MicroServiceEntityEnum(String serviceName, String methodsName, String appId, String cloudId, MultiLangEnumBridge descBridge) {
		this.serviceName = serviceName;
		this.methodsName = methodsName;
		this.appId = appId;
		this.cloudId = cloudId;
		this.descBridge = descBridge;
	}

	
	public String getServiceName() {
		return serviceName;
	}

	public String getMethodsName() {
		return methodsName;
	}

	public String getAppId() {
		return appId;
	}

	public String getCloudId() {
		return cloudId;
	}

	/**
	 * Resolves the text through the bridge on every call instead of storing a string, so the
	 * description is not fixed when the enum loads.
	 */
	public String getDesc() {
		return descBridge.loadKDString();

	}

}
