/*
 * Edit form for a summary approval rule. Choosing the bill type rebuilds "entryentity" with those
 * business-bill fields that the bill type's three mapping grids name. Ticking "orgdesc" on a row
 * is checked against the business bill metadata so that only one org-typed field can be marked,
 * and Save is cancelled while no row is marked. It also resets "issystem" on copies, applies the
 * same picker setting to both F7 fields, and defaults "createorg" from the user's permitted
 * organizations.
 */
package kd.taxc.tctb.formplugin.hzsp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.tctb.business.hzsp.HzspBusiness;

public class HzspRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	HzspBusiness hzspBusiness = new HzspBusiness();

	@Override
	public void afterCopyData(EventObject e) {
		// A copied rule never keeps the system flag of its source.
		this.getModel().setValue("issystem", false);
	}

	@Override
	public void registerListener(EventObject e) {
		// Both pickers share this plugin as listener, so beforeF7Select handles each of them
		// alike.
		BasedataEdit hzspruletype = this.getControl("hzspruletype");
		hzspruletype.addBeforeF7SelectListener(this);
		BasedataEdit hzspbilltype = this.getControl("hzspbilltype");
		hzspbilltype.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (e.getProperty().getName().equals("hzspbilltype")) {
			// Only the first change is read; clearing the bill type leaves the existing rows
			// untouched.
			DynamicObject dy = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (null != dy) {
				setRuleConfigField(hzspBusiness.queryBizBillObjectTypeById((Long) dy.getPkValue()));
			}
		} else if (e.getProperty().getName().equals("orgdesc")) {
			// Unticking passes without checks; only a tick is validated.
			Boolean dy = (Boolean) e.getChangeSet()[0].getNewValue();
			if (null != dy && dy) {
				// 校验组织字段的配置
				DynamicObject hzsp = (DynamicObject) this.getModel().getValue("hzspbilltype");
				// Without a chosen bill type, the field cannot be checked and the tick is kept.
				if (null != hzsp) {
					String billType = hzspBusiness.queryBizBillTypeById((Long) hzsp.getPkValue());
					MainEntityType ruleConfigType = EntityMetadataCache.getDataEntityType(billType);
					String fieldname = e.getChangeSet()[0].getDataEntity().getString("fieldname");
					DynamicProperty dp = null;
					// fieldname holds either "field" or "entry.field" as written by
					// setRuleConfigField. Example: "e1.org" splits into "e1" and "org", and "org"
					// is looked up inside entry "e1".
					String[] keys = fieldname.split("\\.");
					if (keys.length == 1) {
						dp = ruleConfigType.getProperty(fieldname);
					} else {
						dp = ruleConfigType.getAllEntities().get(keys[0]).getProperty(keys[1]);
					}
					// Only org-type fields are counted; ticking any other field is undone with a
					// tip.
					if (dp instanceof OrgProp) {
						// 校验一个单据只能配置一个组织字段
						DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
						// The count includes the row just ticked, so a value above one means
						// another row was already marked.
						int i = 0;
						for (DynamicObject d : doc) {
							if (d.getBoolean("orgdesc")) {
								i++;
							}
						}
						if (i > 1) {
							this.getView().showTipNotification(ResManager.loadKDString("仅支持配置一个汇总审批单的业务组织字段。", "HzspRulePlugin_0", "taxc-tctb-formplugin", new Object[0]));
							// The tick is reverted to the old value on the same row that changed.
							this.getModel().setValue("orgdesc", e.getChangeSet()[0].getOldValue(),
									e.getChangeSet()[0].getRowIndex());
						}
					} else {
					this.getView().showTipNotification(ResManager.loadKDString("只有字段类型是“基础资料”的字段才可以配置组织字段。", "HzspRulePlugin_1", "taxc-tctb-formplugin", new Object[0]));
					this.getModel().setValue("orgdesc", e.getChangeSet()[0].getOldValue(),
							e.getChangeSet()[0].getRowIndex());
					}
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus optStatus = formShowParameter.getStatus();
		Object org =this.getModel().getValue("createorg");
		// Fills the creating org on new rules, and also on existing ones whose org is empty.
		if (optStatus == OperationStatus.ADDNEW || org == null) {
			Long createOrg = getCreatePerOrg();
			// When the user has no permitted organization the field is left unchanged.
			if(createOrg != null)
				this.getModel().setValue("createorg", createOrg);
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Save is checked; more than one marked row is already blocked in propertyChanged, so
		// this guards the zero case.
		if (args.getSource() instanceof Save) {
			// 校验组织字段必填不能为空，不能为0
			DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
			int i = 0;
			for (DynamicObject d : doc) {
				if (d.getBoolean("orgdesc")) {
					i++;
				}
			}
			if (i == 0) {
				// 显示提示：组织字段未配置
				this.getView().showTipNotification(ResManager.loadKDString("组织字段未配置。", "HzspRulePlugin_2", "taxc-tctb-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}



	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		((ListShowParameter)event.getFormShowParameter()).setShowApproved(false);
	}

	/**
	 * Rebuilds "entryentity" from a bill-type record: the mapped keys of its three grids are
	 * pooled in configBill, then the business bill's properties are walked in metadata order and
	 * one row is added per mapped field. Header fields are written by bare name and entry fields
	 * as "entry.field". Example: fieldnum "amount" and subfieldnum "e1.qty" give two rows,
	 * "amount" and "e1.qty", provided "e1" is an entry of the business bill.
	 */
	private void setRuleConfigField(DynamicObject doc) {
		// Cleared first, so a missing record leaves an empty grid.
		this.getModel().deleteEntryData("entryentity");
		if (null != doc) {
			// The entity number of the business bill selects the metadata walked below.
			String hzspBizKey = doc.getDynamicObject("billname").getString("number");
			MainEntityType ruleConfigType = EntityMetadataCache.getDataEntityType(hzspBizKey);
			Map<String, String> configBill = new HashMap<String, String>(16);
			// 主数据
			createConfigBill(doc.getDynamicObjectCollection("entryentity"), configBill, "fieldnum");
			// 子数据
			createConfigBill(doc.getDynamicObjectCollection("entryentity2"), configBill, "subfieldnum");
			// 其他
			createConfigBill(doc.getDynamicObjectCollection("entryentity1"), configBill, "amountfieldnum");
			for (IDataEntityProperty dp : ruleConfigType.getProperties()) {
				if (null != dp.getDisplayName()) {
					// Entry properties are not matched themselves; their fields are matched under
					// the "entry.field" key instead.
					if (dp instanceof EntryProp) {
						for (IDataEntityProperty edp : ruleConfigType.getAllEntities().get(dp.getName())
								.getProperties()) {
							if (null != edp.getDisplayName()
									&& null != configBill.get(dp.getName() + "." + edp.getName())) {
								int index = this.getModel().createNewEntryRow("entryentity");
								this.getModel().setValue("fieldname", dp.getName() + "." + edp.getName(), index);
								this.getModel().setValue("bizsubname", edp.getDisplayName().getLocaleValue(), index);
							}
						}
					} else {
						if (null != configBill.get(dp.getName())) {
							int index = this.getModel().createNewEntryRow("entryentity");
							this.getModel().setValue("fieldname", dp.getName(), index);
							this.getModel().setValue("bizsubname", dp.getDisplayName().getLocaleValue(), index);
						}
					}
				}
			}
		}
	}

	/**
	 * Used only as a set: each key maps to itself, and duplicate keys collapse into one entry.
	 */
	private void createConfigBill(DynamicObjectCollection doc, Map<String, String> configBill, String key) {
		for (DynamicObject d : doc) {
			configBill.put(d.getString(key), d.getString(key));
		}
	}

	/**
	 * Prefers the request's current organization when it is among the user's permitted
	 * organizations for "tctb_hzsp_rule", otherwise the first permitted one in list order,
	 * otherwise null.
	 */
	private Long getCreatePerOrg() {
		RequestContext requestContext = RequestContext.get();
		Long orgId = requestContext.getOrgId();
		TaxResult<List<Long>> orgs = PermDataServiceHelper.getAllPermOrgs(requestContext.getCurrUserId(),
				"tctb", "tctb_hzsp_rule", "47156aff000000ac");
		if (orgs.getData().size() > 0) {
			if (orgs.getData().contains(orgId)) {
				return orgId;
			} else {
				return orgs.getData().get(0);
			}
		}

		return null;
	}
}
