/*
 * Builds and edits a tree of organizations for grouped tax declaration in the "orgrow" tree grid,
 * with a dimension sub-grid under each org row. Toolbar clicks open modal selection forms.
 * closedCallBack takes the returned TreeNode trees and rebuilds the org grid by recursion, keyed
 * by org id so it can carry over earlier share, remark, issuesbb and source-id values. It then
 * regenerates the two allocation entries and recomputes the first row's share flag.
 * propertyChanged filters combo items, toggles visibility and rebuilds entries as the tax type,
 * summary modes, allocation methods and ratios change. When the form entity is tctb_xorg_group,
 * rows marked deleted are skipped and entry change types are set through XBillChangeHelper.
 */
package kd.taxc.tctb.formplugin.org;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeSubEntryGrid;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeStatusEnum;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeTypeEnum;
import kd.taxc.bdtaxr.formplugin.changemodel.helper.XBillChangeHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.PermissionUtils;

/**
 * 创建组织汇总插件
 */
public class OrgGroupPlugin extends AbstractFormPlugin implements ICloseCallBack, UploadListener, AttachmentMarkListener, RowClickEventListener {

	/**
	 * Key of the tree entry grid holding one row per selected org. Its level, declaration,
	 * collectorg and shareid columns drive most of the logic below.
	 */
	private static final String ENTRYGRID_NAME = "orgrow";

	/**
	 * Sub-entry under each org row that holds the dimension tree chosen in the dimension selection
	 * form.
	 */
	private static final String SUBENTRY_NAME = "dimensionrow";
	/**
	 * Entity paths passed to DBServiceHelper.genLongIds, so new dimension and org rows get their
	 * primary keys before being added. A child row's pid is then set to its parent's key.
	 */
	private static final String GROUP_DIMENSIONROW = "tctb_org_group_latest.dimensionrow";
	private static final String GROUP_ORGROW = "tctb_org_group_latest.orgrow";
	private static final String BOS_ORG = "bos_org";
	private static final String TCTB_ORGMAPENTITY = "tctb_orgmapentity";

	private static final String BUTTON_SAVE = "button_save";

	// 独立申报
	private static final String STATUS_INDEPENDENT = "1";

	// 汇总申报-总机构
	private static final String STATUS_PARENT = "2";

	// 汇总申报-分支机构
	private static final String STATUS_CHILD = "3";

	/**
	 * Tax type codes compared with the taxtype field. Only qysds shows the share and kdqjyqylx
	 * columns, and only for qysds is kdqjyqylx filled.
	 */
	public static final String TAX_CIT = "qysds";

	public static final String TAX_ZZS = "zzs";
	public static final String TAX_SLJSJJ = "sljsjj";

    public static final String TAX_CWBB = "cwbb";

	public static final String FIELD_TAXTYPE = "taxtype";

	private static final String FIELD_ORGCODE = "orgcode";
	private static final String FIELD_ORGNAME = "orgname";
	private static final String FIELD_DECLARATION = "declaration";
	private static final String FIELD_SHAREID = "shareid";
	private static final String FIELD_ORGID = "orgid";
	private static final String FIELD_PARENTID = "parentid";
	private static final String FIELD_REMARK = "remark";
	private static final String FIELD_SUMMARYORGTYPE = "summaryorgtype";
	private static final String FIELD_SUMMARYWAY = "summaryway";
	private static final String FIELD_PARTICIPATION = "participation";
	private static final String FIELD_COLLECTORG = "collectorg";
	private static final String FIELD_LEVEL = "level";
	private static final String FIELD_LEVEL_NAME = "levelname";


	/**
	 * Set on every new tree row. PID links a child row to its parent row's pre-generated id, which
	 * nests the rows in the tree grid.
	 */
	private static final String ID = "id";
	private static final String PID = "pid";
	private static final String ISGROUPNODE = "isgroupnode";

	private static final String FIELD_ISSUESBB = "issuesbb";
    private static final String ITEM_ORGSELECT = "orgselect";
    private static final String ITEM_DIMSELECT = "dimselect";
	private static final String KDQJYQYLX = "kdqjyqylx";

	/**
	 * Values of zfjgsefpfs and xfszfjgsefpfs as tested in buildEntryRow and buildXfsEntryRow. Only
	 * "2" fills the allocation rows; any other value leaves them empty.
	 */
	private static final String STATUS_SUMMARIZE = "2";
	private static final String STATUS_UNSUMMARIZE = "3";

	private static final Charset UTF_8 = StandardCharsets.UTF_8;

	private static final String FS_BASEINFO = "fs_baseinfo";
	private static final String ARAP = "arap";
	private static final String PARAMAP = "paramap";
	/**
	 * 汇总申报分录ID表字段
	 */
	public static final String ORG_ENTRYSRCID = "entrysrcid";
	/**
	 * Column on entryentity that keeps the source entry id on change bills. buildEntryRow restores
	 * it by org id.
	 */
	public static final String PARAM_ENTRYSRCID = "entrysrcid1";

	public static final String SUMMARY_DECLARATION = "summarydeclaration";
	public static final String STEP_SUMMARY = "stepsummary";

	public static final String ORGSELECT_FROM = "tctb_org_group_select";
	public static final String DIMSELECT_FROM = "tctb_org_group_dimrel";
	public static final String COLOR_RED = "#ff0000";

	/**
	 * Callback id of the confirm dialog shown on a change bill before the org selection form
	 * opens.
	 */
	public static final String CAL_ORG = "cal_org";

	@Override
	public void initialize() {
		// The same package-data handler is added again in registerListener. It only replaces one
		// cell's combo list, so running it more than once yields the same list.
		TreeEntryGrid entryGrid = this.getView().getControl(ENTRYGRID_NAME);
		entryGrid.addPackageDataListener(this::handlePackageDataEvent);
	}

	@Override
	public void registerListener(EventObject e) {
		// 注册工具栏点击监听
		this.addItemClickListeners("toolbarap");
		// Clicks from all three toolbars go to itemClick, and row clicks go to entryRowClick.
		this.addItemClickListeners("rowtoolbarap");
		this.addItemClickListeners("dimtoolbarap");
		TreeEntryGrid entryGrid = this.getView().getControl(ENTRYGRID_NAME);
		entryGrid.addRowClickListener(this);
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Hides the share and issuesbb columns, then visibleShareid shows shareid and kdqjyqylx
		// again when the tax type is qysds. The order matters because the second call overrides
		// the first for the share column.
		this.getView().setVisible(Boolean.FALSE, new String[] { FIELD_SHAREID,FIELD_ISSUESBB});
		TreeEntryGrid treeEntryGrid = this.getControl(ENTRYGRID_NAME);
		treeEntryGrid.setCollapse(Boolean.TRUE);
		visibleShareid();
	}

	@Override
	public void afterBindData(EventObject e) {
		IDataModel model = this.getModel();
		Object pk = model.getDataEntity().getPkValue();
		// The permission check runs only for a bill that already has a key, meaning non-empty and
		// not "0". A new bill stays editable.
		if (EmptyCheckUtils.isNotEmpty(pk) && !StringUtils.equals("0", String.valueOf(pk))) {
			//控制按钮权限，如果没有设置权限，则页面禁用不让编辑
			boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView(), "4715a0df000000ac");
			if(!hasSpecificPerm){
				this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_SAVE});
				this.getView().setEnable(Boolean.FALSE, new String[]{FS_BASEINFO});
				this.getView().setEnable(Boolean.FALSE, new String[]{ARAP});
				this.getView().setEnable(Boolean.FALSE, new String[]{ITEM_ORGSELECT});
				//总机构分支机构比例按钮禁用
				this.getView().setEnable(Boolean.FALSE, new String[]{PARAMAP});

			}
		}
		this.visibleShareid();
		// 展开组织树
		TreeEntryGrid treeEntryGrid = this.getControl(ENTRYGRID_NAME);
		treeEntryGrid.setCollapse(Boolean.FALSE);
		// 根据行数进行控制内容是否可编辑
		int count = model.getEntryRowCount(ENTRYGRID_NAME);
		// Only level-2 rows may edit the share flag. The level-1 row's flag is derived from its
		// children in propertyChanged and checkOrgIsNeedOpenShareID.
		int i = 0;
		while (i < count) {
			Integer level = ((Integer)model.getValue(FIELD_LEVEL, i));
			if(level == 2) {
				this.getView().setEnable(Boolean.TRUE, i, FIELD_SHAREID);
			} else {
				this.getView().setEnable(Boolean.FALSE, i, FIELD_SHAREID);
			}
			i++;
		}

		// Applies the zfjgsefpfs filter for the loaded ybtsehffs and fpxssrfw values, and switches
		// kdqjyqylx to per-row options.
		setZfjgsefpfsComboList();
        setCommboItems();

		TreeSubEntryGrid subEntry = this.getView().getControl(SUBENTRY_NAME);
		subEntry.setCollapse(Boolean.FALSE);
	}

    /**
     * Turns on dynamic options for the kdqjyqylx column so the per-row lists set in
     * handlePackageDataEvent are used. Sorting and filtering are turned off for that column.
     */
    private void setCommboItems() {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(ENTRYGRID_NAME, "setColEditorProp",
                new Object[]{KDQJYQYLX, "isDynamicOption", true});
        EntryGrid grid = this.getView().getControl(ENTRYGRID_NAME);
        grid.setColumnProperty(KDQJYQYLX, "sort", false);
        grid.setColumnProperty(KDQJYQYLX, "filter", false);
    }

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Expands the dimension sub-grid so the clicked row's dimension tree is shown open.
		TreeSubEntryGrid subEntry = this.getView().getControl(SUBENTRY_NAME);
		subEntry.setCollapse(Boolean.FALSE);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();

		// Only the first change in the change set is read, and its new value serves every branch
		// below.
		Object itemvalue = e.getChangeSet()[0].getNewValue();

		if (SUMMARY_DECLARATION.equals(name) || STEP_SUMMARY.equals(name)) {
			Map<String, Object> filedInfo = new HashMap<>();
			// Clearing the font color undoes the red marking that itemClick sets when neither
			// summary mode is chosen.
			filedInfo.put("fc", null);
			this.getView().updateControlMetadata(SUMMARY_DECLARATION, filedInfo);
			this.getView().updateControlMetadata(STEP_SUMMARY, filedInfo);
			// Dimension rows exist only for step summary, because itemClick opens the dimension
			// form only when it is on. Toggling it therefore clears them.
			if (STEP_SUMMARY.equals(name) && this.getModel().getValue(SUBENTRY_NAME) != null) {
				this.getModel().deleteEntryData(SUBENTRY_NAME);
			}
		}
		if (FIELD_TAXTYPE.equals(name)) {
			// Disables summaryway for xfs, refreshes column visibility, and recomputes kdqjyqylx,
			// which does nothing unless the tax type is qysds.
			this.xfsViewControl(itemvalue);
			this.visibleShareid();
			this.setkdqjyqylx();
			// issuesbb is shown only for zzs with summaryway "1". For xfs this branch sets
			// summaryway to "2" and leaves visibility unchanged.
			if(TAX_ZZS.equals(itemvalue) && "1".equals(this.getModel().getValue(FIELD_SUMMARYWAY)))
				this.getView().setVisible(Boolean.TRUE, new String[] { FIELD_ISSUESBB });
			else if ("xfs".equals(itemvalue))
				this.getModel().setValue(FIELD_SUMMARYWAY, "2");
			else
				this.getView().setVisible(Boolean.FALSE, new String[] { FIELD_ISSUESBB });
		}

		if (FIELD_SHAREID.equals(name)) {

			// The level comes from the changed row's own entity. The selected row is used below
			// only to find the summary org.
			int level = (int) (e.getChangeSet()[0].getDataEntity().get(FIELD_LEVEL));
			if (level == 2) {
				TreeEntryGrid tree = this.getControl(ENTRYGRID_NAME);
				if (tree.getSelectRows() != null && tree.getSelectRows().length > 0) {
					int selectRow = tree.getSelectRows()[0];
					// collectorg holds the id of the level-1 org whose tree the row belongs to, as
					// set in createNewEntryRow.
					String orgid = (String) this.getModel().getValue(FIELD_COLLECTORG, selectRow);
					boolean flag = false;
					DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
            		int summaryRow = 0;

					// Example: top org A has children B (shareid false) and C (shareid true), so
					// A's row gets true. The level-1 row is left out of the OR. If no row's orgid
					// matches the summary org, summaryRow stays 0 and row 0 is written.
					for (int i = 0; i < entryList.size(); i++) {
						DynamicObject dynamicObject = entryList.get(i);
						String id = dynamicObject.getDynamicObject(FIELD_ORGID).getString(ID);
						if (orgid.equals(id)) {
							summaryRow = i;
						}
						if (dynamicObject.getString(FIELD_COLLECTORG).equals(orgid)
								&& !dynamicObject.getString(FIELD_LEVEL).equals("1")) {
							boolean isShare = dynamicObject.getBoolean(FIELD_SHAREID);
							flag |= isShare;
						}

					}
					this.getModel().setValue(FIELD_SHAREID, flag, summaryRow);
					// kdqjyqylx is recomputed for every row because it depends on shareid, which
					// just changed on the summary row.
					this.setkdqjyqylx();
				}
			}
		}

		if ("ybtsejsfs".equals(name)) {

			Object ybtsejsfs = this.getModel().getValue("ybtsejsfs");
			// With ybtsejsfs "1", only item "4" is hidden. With "2", the general filter applies.
			// In both cases the value is cleared so a hidden item cannot stay selected.
			if ("1".equals(ybtsejsfs)) {
                setComboList("zfjgsefpfs", v -> v.getValue().equals("4"));
			}
			if ("2".equals(ybtsejsfs)) {
				this.setZfjgsefpfsComboList();
			}
			this.getModel().setValue("zfjgsefpfs", null);
		}
		if ("ybtsehffs".equals(name) || "fpxssrfw".equals(name)) {

			// Either input of the filter changed, so the old selection is cleared before the item
			// list is rebuilt.
			this.getModel().setValue("zfjgsefpfs", null);
			this.setZfjgsefpfsComboList();
		}

		if("zfjgsefpfs".equals(name)){
			// Rebuilds entryentity from the org grid. A cleared or non-"2" value leaves it empty.
			buildEntryRow((String) itemvalue);
		}

		if("xfszfjgsefpfs".equals(name)){
			buildXfsEntryRow((String) itemvalue);
		}
		if("fixedratio".equals(name) && "1".equals(this.getModel().getValue(FIELD_SUMMARYWAY))){
			// “固定比例值”,超出数值范围(0,1]
			BigDecimal newValue = (BigDecimal) itemvalue;
			if(newValue.compareTo(BigDecimal.ONE) > 0 || newValue.compareTo(BigDecimal.ZERO) <= 0){
				this.getView().showErrorNotification(ResManager.loadKDString("\"固定比例值\",超出数值范围(0,1]","OrgGroupPlugin_0", "taxc-tctb-formplugin",new Object[0]));
				this.getModel().setValue(e.getProperty().getName(), BigDecimal.ZERO);
			}
		}
		if (FIELD_SUMMARYWAY.equals(name)) {
			if (TAX_ZZS.equals(this.getModel().getValue(FIELD_TAXTYPE)) && "1".equals(itemvalue))
				this.getView().setVisible(Boolean.TRUE, new String[] { FIELD_ISSUESBB });
			else
				this.getView().setVisible(Boolean.FALSE, new String[] { FIELD_ISSUESBB });
		}
        // Refreshes the org grid after every change so values set in the model above are shown.
        this.getView().updateView(ENTRYGRID_NAME);
	}

	/**
	 * 支机构实际应分配税额的非总机构汇算清缴税款比例方式
	 */
	public void setZfjgsefpfsComboList() {
		Object ybtsehffs = this.getModel().getValue("ybtsehffs");
		String fpxssrfw = (String) this.getModel().getValue("fpxssrfw");
		// The predicate returns true for items to hide. With ybtsehffs "1" and fpxssrfw "1", only
		// "3" is hidden. With ybtsehffs "1" and fpxssrfw "2", both "3" and "4" are hidden. With
		// any other ybtsehffs value, only "4" is hidden.
		Function<ValueMapItem, Boolean> function = v -> ("1".equals(ybtsehffs) && "3".equals(v.getValue()))
				|| ((!"1".equals(fpxssrfw) || !"1".equals(ybtsehffs)) && "4".equals(v.getValue()));
        setComboList("zfjgsefpfs", function);
	}

    private void setComboList(String propertyKey, Function<ValueMapItem, Boolean> functionalInterface) {
        // The list is rebuilt from the property's full item list each time, so filters applied
        // earlier do not pile up. An item is dropped when the predicate returns true.
        ComboProp comboProp = (ComboProp) this.getModel().getProperty(propertyKey);
        List<ValueMapItem> combolist = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList<>(combolist.size());
        for (ValueMapItem value : combolist) {
            if (functionalInterface.apply(value)) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(value.getValue());
            item.setCaption(value.getName());
            list.add(item);
        }
        ComboEdit comboEdit = this.getControl(propertyKey);
        comboEdit.setComboItems(list);
    }

    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object source = packageDataEvent.getSource();
        // Called as each grid cell is packaged for the client. Cells this handler does not change
        // keep the default combo list.
        int row = packageDataEvent.getRowIndex();
        FieldEdit columnDesc = (FieldEdit) packageDataEvent.getSource();
        String key = columnDesc.getKey();
        DynamicObject rowData = (DynamicObject) packageDataEvent.getRowData();
        // 总机构且参与分摊时，"跨区经营企业类型"只允许选择210、230
        if (KDQJYQYLX.equals(key) && "2".equals(rowData.getString("declaration")) && rowData.getBoolean("shareid")) {
            // The list is built from the row type's own kdqjyqylx property and keeps only "210"
            // and "230", in their original order.
            ComboProp cp = (ComboProp) rowData.getDataEntityType().getProperties().get(KDQJYQYLX);
            List<ValueMapItem> comboList = cp.getComboItems();
            List<ComboItem> list = new ArrayList<>(comboList.size());
            for (ValueMapItem comboItem : comboList) {
                if (!Arrays.asList("210", "230").contains(comboItem.getValue())) {
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setValue(comboItem.getValue());
                item.setCaption(comboItem.getName());
                list.add(item);
            }
            packageDataEvent.setComboList(new ArrayList<>(list));
        }
    }

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// 变更状态
		this.getModel().setValue("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
		this.getModel().setValue("changer", null);
		this.getModel().setValue("changedate", null);
		this.getModel().setValue("version", null);
	}

	private void buildXfsEntryRow(String itemKey) {
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount("xfsentryentity");
		// On a change bill, each org's xfsentrysrcid is saved by org id before the entry is
		// cleared, so a rebuilt row for the same org gets it back.
		Map<String, Map<String, Object>> oldValueMap = new HashMap<>(count);
		if (isChangeBill()) {
			for (int i = 0; i < count; i++) {
				Object orgIdObj = model.getValue("xfsorg", i);
				if (orgIdObj == null) {
					continue;
				}
				String orgId = orgIdObj.toString();
				// The org value may be a base-data object or a plain id; either way it is reduced
				// to the id string.
				if (orgIdObj instanceof DynamicObject) {
					DynamicObject org = (DynamicObject) orgIdObj;
					orgId = org.getString("id");
				}
				Map<String, Object> map = new HashMap<>(4);
				map.put("xfsentrysrcid", model.getValue("xfsentrysrcid", i));
				oldValueMap.put(orgId, map);
			}
		}
		this.getModel().deleteEntryData("xfsentryentity");
		DynamicObjectCollection orgrow = this.getModel().getEntryEntity(ENTRYGRID_NAME);
		List<String> orgIds = new ArrayList<>(10);
		// Rows are made only for value "2" and a non-empty org grid. On a change bill, org rows
		// marked as deleted are left out first.
		if (STATUS_SUMMARIZE.equals(itemKey) && orgrow.size() > 0) {
			DynamicObjectCollection entries = orgrow;
			if (isChangeBill()) {
				entries = orgrow.stream().filter(v -> !BizChangeTypeEnum.DELETE.getValue()
						.equalsIgnoreCase(v.getString("entrychangetype")))
						.collect(Collectors.toCollection(DynamicObjectCollection::new));
			}
			int[] rows = this.getModel().batchCreateNewEntryRow("xfsentryentity", entries.size());
			DynamicObject entry = null;
			int length = rows.length;
			for (int i = 0; i < length; i++) {
				entry = entries.get(i);
				//未选择组织列表的分户表数据，数据会非正常，需要过滤
				if(entry.getDynamicObject(FIELD_ORGID) != null) {
					orgIds.add(entry.getDynamicObject(FIELD_ORGID).getString(ID));
	                this.getModel().setValue("xfsorg", entry.get(FIELD_ORGID), i);
					this.getModel().setValue("xfsdeclare", entry.get(FIELD_DECLARATION), i);
					this.getModel().setValue("xfsbl", BigDecimal.ZERO, i);
					if (isChangeBill()) {
						Map map = oldValueMap.get(entry.getDynamicObject(FIELD_ORGID).getString("id"));
						if (map != null) {
							this.getModel().setValue("xfsentrysrcid", map.get("xfsentrysrcid"), i);
						}
					}	
				}
			}
		}
		if (isChangeBill()) {
			// Marks each xfs row's change type against the org ids collected above. This runs even
			// when the entry was left empty.
			XBillChangeHelper.setEntryChangeType(getView(), "xfsentryentity", "xfsorg.id", orgIds);
		}
	}

	private void buildEntryRow(String itemKey) {
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount("entryentity");
		// Same save-and-restore by org id as buildXfsEntryRow, but for entryentity and its
		// entrysrcid1 column.
		Map<String, Map<String, Object>> oldValueMap = new HashMap<>(count);
		if (isChangeBill()) {
			for (int i = 0; i < count; i++) {
				Object orgIdObj = model.getValue("org", i);
				if (orgIdObj == null) {
					continue;
				}
				String orgId = orgIdObj.toString();
				if (orgIdObj instanceof DynamicObject) {
					DynamicObject org = (DynamicObject) orgIdObj;
					orgId = org.getString("id");
				}
				Map<String, Object> map = new HashMap<>(4);
				map.put(PARAM_ENTRYSRCID, model.getValue(PARAM_ENTRYSRCID, i));
				oldValueMap.put(orgId, map);
			}
		}
		this.getModel().deleteEntryData("entryentity");
		DynamicObjectCollection orgrow = this.getModel().getEntryEntity(ENTRYGRID_NAME);
		List<String> orgIds = new ArrayList<>(10);
		if (STATUS_SUMMARIZE.equals(itemKey) && orgrow.size() > 0) {
			DynamicObjectCollection entries = orgrow;
			if (isChangeBill()) {
				entries = orgrow.stream().filter(v -> !BizChangeTypeEnum.DELETE.getValue()
						.equalsIgnoreCase(v.getString("entrychangetype")))
						.collect(Collectors.toCollection(DynamicObjectCollection::new));
			}
			// One row per org row, with all four ratio columns reset to zero. Unlike the xfs
			// version, every entry is expected to have an org.
			int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", entries.size());
			DynamicObject entry = null;
			int length = rows.length;
			for (int i = 0; i < length; i++) {
				entry = entries.get(i);
				orgIds.add(entry.getDynamicObject(FIELD_ORGID).getString(ID));
				this.getModel().setValue("org", entry.get(FIELD_ORGID), i);
				this.getModel().setValue("declare", entry.get(FIELD_DECLARATION), i);
				this.getModel().setValue("ybxmhwbl", BigDecimal.ZERO, i);
				this.getModel().setValue("jzjthwbl", BigDecimal.ZERO, i);
				this.getModel().setValue("ybxmysbl", BigDecimal.ZERO, i);
				this.getModel().setValue("jzjtysbl", BigDecimal.ZERO, i);
				if (isChangeBill()) {
					Map map = oldValueMap.get(entry.getDynamicObject(FIELD_ORGID).getString("id"));
					if (map != null) {
						this.getModel().setValue(PARAM_ENTRYSRCID, map.get(PARAM_ENTRYSRCID), i);
					}
				}
			}
		}
		if (isChangeBill()) {
			XBillChangeHelper.setEntryChangeType(getView(), "entryentity", "org.id", orgIds);
		}
	}

	/**
	 * 设置跨区经营企业类型【kdqjyqylx】
	 */
	private void setkdqjyqylx() {
		// Runs only for qysds. Each row gets a type derived from its declaration and shareid by
		// initDeclareCompanyType.
		if (!getModel().getValue(FIELD_TAXTYPE).equals(TAX_CIT)) {
			return;
		}
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
        int index = 0;
        for (DynamicObject dynamicObject : entryList) {
            this.getModel().setValue(KDQJYQYLX, initDeclareCompanyType(dynamicObject), index);
            index++;
        }
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// 选择组织
		if (ITEM_ORGSELECT.equals(key)) {
			// Org selection needs at least one of the two summary modes unless the tax type is
			// xfs. Otherwise both fields turn red and the form does not open.
			boolean isSummaryDeclaration = (boolean) getModel().getValue(SUMMARY_DECLARATION);
			boolean isStepSummary = (boolean) getModel().getValue(STEP_SUMMARY);
			Object taxtype = getModel().getValue("taxtype");
			if(!isSummaryDeclaration && !isStepSummary && !"xfs".equals(taxtype)) {
				Map<String, Object> filedInfo = new HashMap<>();
				filedInfo.put("fc", COLOR_RED);
				this.getView().updateControlMetadata(SUMMARY_DECLARATION, filedInfo);
				this.getView().updateControlMetadata(STEP_SUMMARY, filedInfo);
				this.getView().showErrorNotification(ResManager.loadKDString("请至少在“逐级汇总”和“税局汇总申报”中选择一种汇总方式。", "OrgGroupPlugin_1",
						"taxc-tctb-formplugin", new Object[0]));
				return;
			}

			if(isChangeBill()){
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CAL_ORG, this);
				String confirmTip = ResManager.loadKDString("变更组织汇总关系将清空维度关系，是否继续?", "OrgGroupPlugin_4", "taxc-tctb-formplugin", new Object[0]);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			}else {			
				// Index 0 makes getEntryEntity return every row, so the selection form opens with
				// the current orgs preselected.
				List<Map<String, String>> listNode = getEntryEntity(0);
				showForm(ORGSELECT_FROM, null, listNode, ITEM_ORGSELECT);
			}	
		} else if (ITEM_DIMSELECT.equals(key)) {
			boolean isStepSummary = (boolean) getModel().getValue(STEP_SUMMARY);
			if (isStepSummary) {
				// Dimension selection runs only with step summary on, and needs at least one org
				// row and a selected row.
				int orgCount = this.getModel().getEntryRowCount(ENTRYGRID_NAME);
				if (orgCount <= 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("请先维护组织汇总关系。", "OrgGroupPlugin_3",
							"taxc-tctb-formplugin", new Object[0]));
					return;
				}
				EntryGrid entryGrid = this.getView().getControl(ENTRYGRID_NAME);
	            int[] selectRows = entryGrid.getSelectRows();
	            if (selectRows.length <= 0) {
	                this.getView().showErrorNotification(ResManager.loadKDString("请选择汇总组织关系分录行。", "OrgGroupPlugin_2",
	                        "taxc-tctb-formplugin", new Object[0]));
	            } else {
					// Passes the selected org row and its current dimension rows. getEntryEntity
					// treats index 0 as "all rows", so selecting the first row passes every org.
					List<Map<String, String>> selectOrgNodes = getEntryEntity(selectRows[0]);
					List<Map<String, String>> selectDimNodes = getSubEntryEntity(selectRows[0]);
					showForm(DIMSELECT_FROM, selectOrgNodes, selectDimNodes, ITEM_DIMSELECT);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// On a Yes result, opens the same org selection form as the non-change path.
		if (evt.getCallBackId().equals(CAL_ORG)
				&& evt.getResult() == MessageBoxResult.Yes) {
			List<Map<String, String>> listNode = getEntryEntity(0);
			showForm(ORGSELECT_FROM, null, listNode, ITEM_ORGSELECT);
		}
	}


	public List<Map<String, String>> getEntryEntity(int selectRow) {
		List<Map<String, String>> listNode = new ArrayList<>();
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
		if (entryList != null) {
			// A positive index returns just that row. Zero or a negative index returns all rows,
			// skipping rows marked deleted on a change bill.
			if (selectRow > 0) {
				DynamicObject obj = entryList.get(selectRow);
				Map<String, String> map = buildNodeByObject(obj);
				listNode.add(map);
			} else {
				for (DynamicObject obj : entryList) {
					if (isChangeBill()
							&& BizChangeTypeEnum.DELETE.getValue().equalsIgnoreCase(obj.getString("entrychangetype"))) {
						continue;
					}
					Map<String, String> map = buildNodeByObject(obj);
					listNode.add(map);
				}
			}
		}
		return listNode;
	}

	public List<Map<String, String>> getSubEntryEntity(int selectRow) {
		List<Map<String, String>> listNode = new ArrayList<>();
		// Maps each dimension row to a node with keys id, name, code, type, class and parentid.
		// These are the shapes the dimension form receives.
		DynamicObject entryEntity = this.getModel().getEntryRowEntity(ENTRYGRID_NAME, selectRow);
		DynamicObjectCollection subEntryEntity = entryEntity.getDynamicObjectCollection(SUBENTRY_NAME);
		if (subEntryEntity != null && subEntryEntity.size() > 0) {
			for (DynamicObject subEntity : subEntryEntity) {
				Map<String, String> node = new HashMap<>();
				String dimvalueid = subEntity.getString("dimvalueid");
				String dimvaluenumber = subEntity.getString("dimvaluenumber");
				String dimvaluename = subEntity.getString("dimvaluename");
				String parentid = subEntity.getString("dimparentid");
				String dimtype = subEntity.getString("dimtype");
				String classId = subEntity.getString("dimclass.id");
				node.put(ID, dimvalueid);
				node.put("name", dimvaluename);
				node.put("code", dimvaluenumber);
				node.put("type", dimtype);
				node.put("class", classId);
				node.put(FIELD_PARENTID, parentid);
				listNode.add(node);
			}

		}
		return listNode;
	}

	public Map<String, String> buildNodeByObject(DynamicObject obj) {
		Map<String, String> node = new HashMap<>();
		Object orgIdObj = obj.get("orgid");
		// orgid is taken from the base-data object when present, and otherwise from the row's own
		// id.
		if (orgIdObj instanceof DynamicObject) {
			DynamicObject org = (DynamicObject) orgIdObj;
			node.put("orgid", org.getString("id"));
		} else {
			node.put("orgid", obj.getString("id"));
		}
		node.put("orgname", obj.getString("orgname"));
		node.put("orgcode", obj.getString("orgid.number"));
		String parentid = obj.getString(FIELD_PARENTID);
		Object parentObj = obj.get(FIELD_PARENTID);
		if (parentObj instanceof DynamicObject) {
			DynamicObject org = (DynamicObject) parentObj;
			parentid = org.getString("id");
		}
		// A row with no parent gets "-1" as its parentid, which marks a root for the selection
		// form.
		if (parentid == null) {
			parentid = "-1";
		}
		node.put(FIELD_PARENTID, parentid);
		return node;
	}

	public void showForm(String formId, List<Map<String, String>> orgNodes, List<Map<String, String>> listNodes,
			String callBackName) {
		// callBackName comes back as the action id in closedCallBack, which chooses how the
		// returned tree is applied.
		CloseCallBack closeCallBack = new CloseCallBack(this, callBackName);
		FormShowParameter showParameter = new FormShowParameter();
		if (orgNodes != null) {
			showParameter.setCustomParam("orgNode", orgNodes);
		}
		if (listNodes != null) {
			showParameter.setCustomParam("listNode", listNodes);
		}
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();

		if (ITEM_ORGSELECT.equals(actionId)) {
			List<TreeNode> listNode = (List<TreeNode>) event.getReturnData();
			if (listNode == null) {
				return;
			}

			IDataModel model = getModel();
			int count = model.getEntryRowCount(ENTRYGRID_NAME);
			// Values are saved by org id before the grid is cleared, because deleteEntryData drops
			// them. The rebuilt rows for the same org read them back.
			Map<String, Map<String, Object>> oldValueMap = new HashMap<>(count);

			for (int i = 0; i < count; i++) {
				Object orgIdObj = model.getValue(FIELD_ORGID, i);
				if (orgIdObj == null) {
					continue;
				}
				String orgId = orgIdObj.toString();
				if (orgIdObj instanceof DynamicObject) {
					DynamicObject org = (DynamicObject) orgIdObj;
					orgId = org.getString("id");
				}
				Object shareid = model.getValue(FIELD_SHAREID, i);
				Object remark = model.getValue(FIELD_REMARK, i);
				Object level = model.getValue(FIELD_LEVEL, i);				
				Object issuesbb = model.getValue(FIELD_ISSUESBB, i);
				
				Map<String, Object> map = new HashMap<>();
				map.put(FIELD_SHAREID, shareid);
				map.put(FIELD_REMARK, remark);
				map.put(FIELD_LEVEL, level);
				map.put(FIELD_ISSUESBB, issuesbb);
				if (isChangeBill()) {
					map.put(ORG_ENTRYSRCID, model.getValue(ORG_ENTRYSRCID, i));
				}
				oldValueMap.put(orgId, map);
			}

			this.getModel().deleteEntryData(ENTRYGRID_NAME);
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYGRID_NAME);
			// Ids of every node at every depth. For example, root A with children B and C, where C
			// has child D, gives A, B, C, D, so the count is 4.
			List<String> orgIds = getOrgList(listNode);
			// Above 20 orgs, rows are built as DynamicObjects from one cached bos_org load, and
			// the entry cache and view are updated once. Up to 20 orgs go through
			// createNewEntryRow, which sets each field on the model.
			if (orgIds.size() > 20) {
				List<Long> ids = new ArrayList<>();
				orgIds.forEach(e -> ids.add(Long.valueOf(e)));
				Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(ids.toArray(new Long[1]),
						"bos_org");
				Map<String, DynamicObject> map = new HashMap<>(orgs.size());
				for (Map.Entry<Object, DynamicObject> org : orgs.entrySet()) {
					map.put(org.getValue().getString(ID), org.getValue());
				}
				createBatchNewEntryRow(dynamicObjectCollection, dynamicObjectCollection.getDynamicObjectType(), listNode,
						1, null, null, oldValueMap, map);
				this.getModel().updateEntryCache(dynamicObjectCollection);
				this.getView().updateView(ENTRYGRID_NAME);
			} else {
				createNewEntryRow(dynamicObjectCollection.getDynamicObjectType(), listNode, 1, null, null,
						oldValueMap);
			}
			if (isChangeBill()) {
				XBillChangeHelper.setEntryChangeType(getView(), ENTRYGRID_NAME, "orgid.id", orgIds);
			}

			TreeEntryGrid treeEntry = this.getView().getControl(ENTRYGRID_NAME);
			// 设置为展开状态
			treeEntry.setCollapse(Boolean.FALSE);

			// 增加生成分录的逻辑
			String itemvalue = (String) this.getModel().getValue("zfjgsefpfs");
			// Allocation entries are rebuilt against the new org rows using the current method
			// values. Then the first row's share flag is recomputed.
			buildEntryRow(itemvalue);
			String xfszfjgsefpfs = (String) this.getModel().getValue("xfszfjgsefpfs");
			buildXfsEntryRow(xfszfjgsefpfs);
			// 根据下级组织的分摊标识更新首行shareid
			checkOrgIsNeedOpenShareID();
		} else if (ITEM_DIMSELECT.equals(actionId)) {
			List<TreeNode> listNode = (List<TreeNode>) event.getReturnData();
			if (listNode == null) {
				return;
			}
			TreeEntryGrid entryGrid = this.getView().getControl(ENTRYGRID_NAME);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length <= 0) {
				return;
			}
			// The dimension tree goes under the first selected org row. That row's sub-entry is
			// cleared and rebuilt from the returned nodes.
			int parentRow = selectRows[0];
			IEntryOperate entryOperate = getModel();
			entryOperate.setEntryCurrentRowIndex(ENTRYGRID_NAME, parentRow);
			DynamicObject entryEntity = this.getModel().getEntryRowEntity(ENTRYGRID_NAME, parentRow);
			DynamicObjectCollection subEntryEntity = entryEntity.getDynamicObjectCollection(SUBENTRY_NAME);
			DynamicObjectType subEntryType = subEntryEntity.getDynamicObjectType();
			subEntryEntity.clear();
			createSubEntryRow(entryOperate, subEntryType, listNode, 1, null, parentRow);
			TreeSubEntryGrid subEntry = this.getView().getControl(SUBENTRY_NAME);
			subEntry.setCollapse(Boolean.FALSE);
			this.getView().updateView(SUBENTRY_NAME);
		}
	}

	private void createSubEntryRow(IEntryOperate entryOperate, DynamicObjectType subEntryType, List<TreeNode> listNode,
			int level, Long pid, int parentRow) {
		// Keys are made per sibling list, and each child list gets its parent's key as pid. Nodes
		// are added depth-first starting at level 1.
		long[] pks = DBServiceHelper.genLongIds(GROUP_DIMENSIONROW, listNode.size());
		int pkIndex = 0;
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			String nodeName = node.getText();
			Map<String, String> nodeData = (Map<String, String>) node.getData();
			String nodeNumber = nodeData.get("code");
			String dimType = nodeData.get("type");
			String dimclass = nodeData.get("class");
			String parentId = node.getParentid();
			// An empty or "-1" parent id is stored as "0" for a root dimension.
			parentId = (parentId.isEmpty() || "-1".equals(parentId)) ? "0" : parentId;
			DynamicObject subObj = new DynamicObject(subEntryType);
			boolean isgroupnode = false;

			subObj.set(ID, pks[pkIndex]);
			subObj.set(PID, pid);
			subObj.set(ISGROUPNODE, isgroupnode);
			int subRow = entryOperate.createNewEntryRow(SUBENTRY_NAME, subObj);
			this.getModel().setValue("dimparentid", parentId, subRow, parentRow);
			this.getModel().setValue("dimlevel", level, subRow, parentRow);
			this.getModel().setValue("dimtype", dimType, subRow, parentRow);
			this.getModel().setValue("dimclass", dimclass, subRow, parentRow);
			this.getModel().setValue("dimvalueid", nodeId, subRow, parentRow);
			this.getModel().setValue("dimvaluename", nodeName, subRow, parentRow);
			this.getModel().setValue("dimvaluenumber", nodeNumber, subRow, parentRow);
			if (node.getChildren() != null && node.getChildren().size() > 0) {
				createSubEntryRow(entryOperate, subEntryType, node.getChildren(), level + 1, pks[pkIndex], parentRow);
			}
			pkIndex++;
		}
	}

	private boolean isChangeBill() {
		// True only when the form's entity is the change-bill entity tctb_xorg_group. This
		// switches on deleted-row skipping, source-id restore and change-type marking.
		return "tctb_xorg_group".equalsIgnoreCase(this.getView().getEntityId());
	}

	private List<String> getOrgList(List<TreeNode> listNode) {
		if (listNode == null || listNode.size() == 0) {
			return new ArrayList<>(0);
		}
		List<String> orgList = new ArrayList<>(listNode.size());
		for (TreeNode node : listNode) {
			orgList.addAll(childList(node));
		}
		return orgList;
	}

	/**
	 * Pre-order walk: the node's id comes first, then each child's subtree in order. A null node
	 * gives an empty list.
	 */
	private List<String> childList(TreeNode treeNode) {
		List<String> idlist = new ArrayList<>(10);
		if (treeNode != null) {
			idlist.add(treeNode.getId());
			if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
				for (TreeNode node : treeNode.getChildren()) {
					idlist.addAll(childList(node));
				}
			}
		}
		return idlist;
	}

	private void checkOrgIsNeedOpenShareID() {
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
		boolean flag = false;
        // summaryRow is never changed, so row 0 is always the row written. The flag turns true once any
        // non-level-1 row anywhere in the grid is shared, and the loop stops there.
        int summaryRow = 0;
        boolean isShare;
		for (DynamicObject dynamicObject : entryList) {
			if (!dynamicObject.getString(FIELD_LEVEL).equals("1")) {
				isShare = dynamicObject.getBoolean(FIELD_SHAREID);
				flag |= isShare;
			}
			if (flag) {
				break;
			}
		}
		this.getModel().setValue(FIELD_SHAREID, flag, summaryRow);
		// Recomputed after the flag is written, because the first row's type depends on it.
		this.setkdqjyqylx();
	}

	/**
	 * Level-1 nodes without children are declared "1", level-1 nodes with children "2", and all
	 * deeper nodes "3". For example, root A with child B gives A as "2" and B as "3"; a lone root
	 * C gives "1".
	 */
	private void createNewEntryRow(DynamicObjectType dynamicObjectType, List<TreeNode> listNode, int level, Long pid,
			String collectOrg, Map<String, Map<String, Object>> oldValueMap) {
		if (listNode == null || listNode.isEmpty())
			return;

		TreeEntryGrid treeEntry = this.getView().getControl(ENTRYGRID_NAME);
		ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		String taxType = (String) this.getModel().getValue(FIELD_TAXTYPE);

		long[] pks = DBServiceHelper.genLongIds(GROUP_ORGROW, listNode.size());
		int pkIndex = 0;
		for (TreeNode node : listNode) {
			DynamicObject dd = new DynamicObject(dynamicObjectType);
			boolean isgroupnode = false;

			dd.set(ID, pks[pkIndex]);
			dd.set(PID, pid);
			dd.set(ISGROUPNODE, isgroupnode);
			int index = this.getModel().createNewEntryRow(ENTRYGRID_NAME, dd);
			if (level == 1 && (node.getChildren() == null || node.getChildren().isEmpty())) {
				this.getModel().setValue(FIELD_DECLARATION, STATUS_INDEPENDENT, index);
			} else {
				this.getModel().setValue(FIELD_DECLARATION, level == 1 ? STATUS_PARENT : STATUS_CHILD, index);
			}

			Map<String,String> data = (Map<String, String>) node.getData();
			this.getModel().setValue(FIELD_ORGCODE, data.get(FIELD_ORGCODE), index);
			this.getModel().setValue(FIELD_ORGID, node.getId(), index);
			this.getModel().setValue(FIELD_ORGNAME, node.getText(), index);
			this.getModel().setValue(FIELD_PARENTID, node.getParentid(), index);
			this.getModel().setValue(FIELD_LEVEL, level, index);
			this.getModel().setValue(FIELD_LEVEL_NAME, level, index);
			// The share flag is editable only on level-2 rows. Levels 1 and 2 default to shared
			// and to issuesbb on.
			this.getView().setEnable(Boolean.valueOf(level == 2), index, FIELD_SHAREID);
			if(level == 1 || level == 2){
				this.getModel().setValue(FIELD_SHAREID, "1", index);
				this.getModel().setValue(FIELD_ISSUESBB, Boolean.TRUE, index);
			}
			if (level == 1) {
				// Each level-1 node sets collectOrg to its own id. The recursive calls pass it
				// down, so every descendant row points at its root org.
				collectOrg = node.getId();
			}
			this.getModel().setValue(FIELD_COLLECTORG, collectOrg, index);

			Map<String, Object> oldMap = oldValueMap.get(node.getId());
			if (oldMap != null) {
				int oldLevle = (int) oldMap.get(FIELD_LEVEL);
				// An earlier share flag is kept only for qysds and only when the org was, and
				// still is, at level 2. The remark is always restored.
				if (level == 2 && oldLevle == level && TAX_CIT.equals(taxType)) {
					this.getModel().setValue(FIELD_SHAREID, oldMap.get(FIELD_SHAREID), index);
				}
				this.getModel().setValue(FIELD_REMARK, oldMap.get(FIELD_REMARK), index);
				if (level == 2 && oldLevle == level && TAX_ZZS.equals(taxType)) {
					this.getModel().setValue(FIELD_ISSUESBB, oldMap.get(FIELD_ISSUESBB), index);
				}
				if (isChangeBill()) {
					this.getModel().setValue(ORG_ENTRYSRCID, oldMap.get(ORG_ENTRYSRCID), index);
				}
			}
			client.setEntryFieldValue(treeEntry, ISGROUPNODE, index, isgroupnode);
			if (getModel().getValue(FIELD_TAXTYPE).equals(TAX_CIT)) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYGRID_NAME, index);
				// kdqjyqylx is derived after declaration and shareid are set, since it depends on
				// both.
				this.getModel().setValue(KDQJYQYLX, initDeclareCompanyType(entryRowEntity), index);

			}
			if (node.getChildren() != null && node.getChildren().size() > 0) {
				createNewEntryRow(dynamicObjectType, node.getChildren(), level + 1, pks[pkIndex], collectOrg,
						oldValueMap);
			}
			pkIndex++;
		}
	}

	/**
	 * Applies the same declaration, share and restore rules as createNewEntryRow, but fills
	 * detached objects added straight to the collection. No per-row enable state or client field
	 * value is set here.
	 */
	private void createBatchNewEntryRow(DynamicObjectCollection entryData, DynamicObjectType dynamicObjectType,
			List<TreeNode> listNode, int level, Long pid, String collectOrg,
			Map<String, Map<String, Object>> oldValueMap, Map<String, DynamicObject> map) {
		if (listNode == null || listNode.isEmpty()) {
			return;
		}

		String taxType = (String) this.getModel().getValue(FIELD_TAXTYPE);

		long[] pks = DBServiceHelper.genLongIds(GROUP_ORGROW, listNode.size());
		int pkIndex = 0;
		for (TreeNode node : listNode) {
			DynamicObject dd = new DynamicObject(dynamicObjectType);
			boolean isgroupnode = false;

			dd.set(ID, pks[pkIndex]);
			dd.set(PID, pid);
			dd.set(ISGROUPNODE, isgroupnode);
			if (level == 1 && (node.getChildren() == null || node.getChildren().isEmpty())) {
				dd.set(FIELD_DECLARATION, STATUS_INDEPENDENT);
			} else {
				dd.set(FIELD_DECLARATION, level == 1 ? STATUS_PARENT : STATUS_CHILD);
			}

			Map<String, String> data = (Map<String, String>) node.getData();
			dd.set(FIELD_ORGCODE, data.get(FIELD_ORGCODE));
			dd.set(FIELD_ORGNAME, node.getText());
			dd.set(FIELD_LEVEL, level);
			dd.set(FIELD_LEVEL_NAME, level);
			if(level == 1 || level == 2){
				dd.set(FIELD_SHAREID, "1");
				dd.set(FIELD_ISSUESBB, Boolean.TRUE);
			}
			if (level == 1) {
				collectOrg = node.getId();
			}
			// orgid and parentid come from the loaded bos_org map. A root whose parent id is not
			// among the loaded orgs gets a null parent.
			dd.set(FIELD_ORGID, map.get(node.getId()));
			dd.set(FIELD_PARENTID, map.get(node.getParentid()));
			dd.set(FIELD_COLLECTORG, collectOrg);

			Map<String, Object> oldMap = oldValueMap.get(node.getId());
			if (oldMap != null) {
				int oldLevle = (int) oldMap.get(FIELD_LEVEL);
				if (level == 2 && oldLevle == level && TAX_CIT.equals(taxType)) {
					dd.set(FIELD_SHAREID, oldMap.get(FIELD_SHAREID));
				}
				dd.set(FIELD_REMARK, oldMap.get(FIELD_REMARK));
				if (level == 2 && oldLevle == level && TAX_ZZS.equals(taxType)) {
					dd.set(FIELD_ISSUESBB, oldMap.get(FIELD_ISSUESBB));
				}
				if (isChangeBill()) {
					dd.set(ORG_ENTRYSRCID, oldMap.get(ORG_ENTRYSRCID));
				}
			}
			if (getModel().getValue(FIELD_TAXTYPE).equals(TAX_CIT)) {
				dd.set(KDQJYQYLX, initDeclareCompanyType(dd));

			}
			entryData.add(dd);
			if (node.getChildren() != null && node.getChildren().size() > 0) {
				createBatchNewEntryRow(entryData, dynamicObjectType, node.getChildren(), level + 1, pks[pkIndex],
						collectOrg, oldValueMap, map);
			}
			pkIndex++;
		}
	}

	private void visibleShareid() {
		String taxType = (String) getModel().getValue(FIELD_TAXTYPE);
		// shareid and kdqjyqylx are visible only when the tax type is qysds.
		this.getView().setVisible(TAX_CIT.equals(taxType), new String[] { FIELD_SHAREID, KDQJYQYLX });
	}
	
	/**
	 * 消费税时禁用汇总方式
	 * @param itemvalue
	 */
	private void xfsViewControl(Object itemvalue) {
		// summaryway is disabled when the tax type is xfs and enabled for any other value.
		this.getView().setEnable(Boolean.valueOf(!"xfs".equals(itemvalue)), new String[] { "summaryway" });
	}

	/**
	 * Maps declaration and shareid to a type code. "1" gives "100", "2" gives "210" when shared
	 * and "220" when not, and "3" gives "311" when shared and "312" when not. Anything else, or a
	 * null row, gives "100". For example, a branch row with shareid true gets "311".
	 */
	private String initDeclareCompanyType(DynamicObject object) {
		String declareType = "100";
		if (object != null) {
			String declaration = object.getString("declaration");
			Boolean share = object.getBoolean("shareid");
			if (STATUS_INDEPENDENT.equals(declaration)) {
				declareType = "100";
			} else if (STATUS_PARENT.equals(declaration) && Boolean.TRUE.equals(share)) {
				declareType = "210";
			} else if (STATUS_PARENT.equals(declaration) && Boolean.FALSE.equals(share)) {
				declareType = "220";
			} else if (STATUS_CHILD.equals(declaration) && Boolean.TRUE.equals(share)) {
				declareType = "311";
			} else if (STATUS_CHILD.equals(declaration) && Boolean.FALSE.equals(share)) {
				declareType = "312";
			} else {
				declareType = "100";
			}
		} else {
			declareType = "100";
		}
		return declareType;
	}

}
