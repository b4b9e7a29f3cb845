/*
 * Backs the form for one tax subject record (entity tctb_tax_main) of an organization. On load it
 * pulls taxpayer codes and flags from the bastax_taxorg record and organization details from ERP,
 * builds and orders the tax-type cards and aptitude cards, and sets which fields are mandatory or
 * visible for the chosen taxationsys. Clicking or selecting a card opens a modal dialog tagged
 * with an action id, and closedCallBack uses that id either to append a returned aptitude row or
 * to clear the card selection so the same card can be opened again. F7 lookups are filtered by the
 * current taxationsys, and property changes keep dependent fields in step. doOperate validates and
 * runs save, submit, audit or delete, then writes the taxpayer detail flag back to the tax
 * organization.
 */
package kd.taxc.tctb.formplugin.org;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.common.constant.TaxConstant;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.taxorg.validator.QuoteOrgEntityEnum;
import kd.taxc.taxorg.validator.TaxorgQuoteValidator;
import kd.taxc.tctb.business.taxcmain.TaxInfoHomeBusiness;
import kd.taxc.tctb.business.taxcmain.TaxcMainService;
import kd.taxc.tctb.business.util.TaxInfoUtil;
import kd.taxc.tctb.common.constant.OrgConstant;
import kd.taxc.tctb.formplugin.util.TaxPayerTypeUtil;

/**
 * tctb_tax_main 纳税主体信息
 */
public class TaxInfoMain extends AbstractFormPlugin implements SelectRowsEventListener {
     /**
      * Key of the control that opens the aptitude card edit dialog; it is also the close-callback
      * action id, which lets closedCallBack tell an aptitude edit from a category edit.
      */
     private static final String APITUDE_EDIT = "apicardentryflex1";
     /**
      * Key of the category card edit control, reused as the action id for every category dialog
      * opened from click or selectRowsChange.
      */
     private static final String CATEGORY_EDIT = "category_edit";
     /**
      * Key of the control that opens the version list dialog; init hides it when the stored
      * record's taxationsys is not OrgConstant.TAX_CHINA.
      */
     private static final String TAX_VER = "taxver";
     /**
      * Custom show-parameter key whose Boolean value seeds istaxpayer in afterBindData, until the
      * loaded tax organization replaces it.
      */
     private static final String IS_ENTITY = "isEntity";
     /**
      * Custom show-parameter key. When it is absent, afterBindData takes the organization from the
      * model first. When it is true, the orgid parameter is used. When it is false, orgid stays
      * "0".
      */
     private static final String LIST_FLAG = "listFlag";
     private static final String TRUE = "true";
     /** 是否纳税人 是*/
     private static final String IS_TAXPAYER_DETAIL = "1";
     /** 是否纳税人 空*/
     private static final String NO_TAXPAYER_DETAIL = "";
     /**
      * 启用状态
      */
     private static final String STATUS_ENABLE = "1";
     /**
      * Maps a card's taxtype to the CSS background url that setBackground sends to the card body;
      * a taxtype with no entry gets a null background.
      */
     private static final Map<String, String> IMAGE_MAP = new HashMap<>();
     /**
      * Key that validateHwsEntry looks for: a USA-CIT tax type row in area Fed whose hwsenable is
      * off, written as type-area-flag.
      */
     private static final String USA_CIT = "USA-CIT-Fed-0";
     /**印尼*/
     private static final Long IDN_TAXATION_SYS = 2239872413552719872L;
     /**
      * Field keys checked by checkFieldsNoTaxPayer when istaxpayer is off, each mapped to the
      * localized label used in the error text; the map is public and mutable, so any added entry
      * is checked too.
      */
     public static final Map<String,String> noTaxPayerFields = new HashMap<>();
     static {
         noTaxPayerFields.put("taxationsys",ResManager.loadKDString("税收制度", "TaxInfoMain_11", "taxc-tctb-formplugin", new Object[0]));
     }

     static {
         IMAGE_MAP.put("zzs", "url(\"kingdee/taxc/images/pc/cardbackground/card_zzs.png?v=1.0\")");
         IMAGE_MAP.put("qysds", "url(\"kingdee/taxc/images/pc/cardbackground/card_qysds.png?v=1.0\")");
         IMAGE_MAP.put("yhs", "url(\"images/pc/cardbackground/card_yinhuashui.png?v=1.0\")");
         IMAGE_MAP.put("xfs", "url(\"images/pc/cardbackground/swy_xfs_240_132.png?v=1.0\")");
         IMAGE_MAP.put("fjsf", "url(\"kingdee/taxc/images/pc/cardbackground/card_fjs.png?v=1.0\")");
         IMAGE_MAP.put("fcscztdsys", "url(\"images/pc/cardbackground/swy_fcshtds_240_132.png?v=1.0\")");
         IMAGE_MAP.put("hjbhs", "url(\"images/pc/cardbackground/swy_hbs_240_132.png?v=1.0\")");
         IMAGE_MAP.put("szys", "url(\"images/pc/cardbackground/swy_szys_240_132.png?v=1.0\")");
         IMAGE_MAP.put("qtsf", "url(\"images/pc/cardbackground/swy_qtsf_240_132.png?v=1.0\")");
         IMAGE_MAP.put("tdzzs", "url(\"images/pc/cardbackground/swy_tdzzs_240_132.png?v=1.0\")");
         IMAGE_MAP.put("cwbb", "url(\"kingdee/taxc/images/pc/cardbackground/card_cwbb.png?v=1.0\")");
         IMAGE_MAP.put("qhjt", "url(\"kingdee/taxc/images/pc/cardbackground/card_qhjt.png?v=1.0\")");
         IMAGE_MAP.put("zdsy", "url(\"kingdee/taxc/images/pc/cardbackground/card_zdsy.png?v=1.0\")");
         IMAGE_MAP.put("zys", "url(\"kingdee/taxc/images/pc/cardbackground/card_zys.png?v=1.0\")");
         IMAGE_MAP.put("grsds", "url(\"kingdee/taxc/images/pc/cardbackground/card_grsds.png?v=1.0\")");
     }

     /**
      * Property list for every bastax_taxorg load in this class except the taxationsys lookup; it
      * includes the entry fields that afterBindData, propertyChanged and
      * updateTaxOrgTaxpayerdetail read or write.
      */
     private static final String BASTAX_TAXORG_FIELD = "id,org,taxpayer,istaxpayer,unifiedsocialcode,cmborgtype,status,isvirtual,taxpayerdetail,licensestatus,org_id,cmborgtype_id,entryentity,entryentity.entry_taxpayerdetail,entryentity.entry_taxationsys,entryentity.entry_unifiedsocialcode,entryentity.entry_status,entryentity.entry_istaxpayer,entryentity.entry_taxpayer";
     /**
      * Maps an apitudetype code "1" to "5" to the icon that setApitudeImg puts on an aptitude
      * card; any other code gets no icon source.
      */
     private static Map<String, String> ICONS = new HashMap<>();

     static {
         ICONS.put("1", "/icons/pc/other/cwy_kjl_36_36.png");
         ICONS.put("2", "/icons/pc/other/swy_ckl_36_36.png");
         ICONS.put("3", "/icons/pc/other/swy_shbzl_36_36.png");
         ICONS.put("4", "/icons/pc/other/swy_qtl_36_36.png");
         ICONS.put("5", "/icons/pc/other/swy_nsxydj_36_36.png");
     }

     /**
      * Taxationsys id compared in updateTaxOrgTaxpayerdetail, validateOperate and afterBindData;
      * the other methods compare against OrgConstant.TAX_CHINA instead.
      */
     private static final Long TAX_CHINA = 1L;

     /**
      * Properties that sortEntry copies into each rebuilt aptitude row; any other property of a
      * row is not carried over when the rows are re-created.
      */
     private List<String> apitudeFields = Arrays.asList("apitudetype", "companytype", "profitmyear", "profittype", "yxsy", "apitudestartdate", "apitudeenddate", "shanghai", "issuedate", "certificateno");

     /**
      * 设置卡片配置
      */
     private static final List<Map<String, String>> CATEGORY_LIST = new ArrayList<Map<String, String>>() {
          // The list is an anonymous ArrayList subclass filled in an instance initializer, so it
          // carries its own serialVersionUID.
          private static final long serialVersionUID = 1L;

          {
               // Each map is one default card: every key is a field of categoryentryentity, and
               // loadCardEntry writes each value into a new row when no card with that taxtype
               // exists yet.
               Map<String, String> map = new HashMap<>();
               map.put("taxtype", "zzs");
               map.put("levytype", "czzs");
               map.put("deadline", "aysb");
               map.put("taxpayertype", "ybnsr");
               map.put("enable", "1");
               map.put("farmdeducttype", "none");

               Map<String, String> map1 = new HashMap<>();
               map1.put("taxtype", "qysds");
               map1.put("levytype", "czzs");
               map1.put("deadline", "ajsb");
               map1.put("residenttype", "jmqy");
               map1.put("enable", "1");

               Map<String, String> map2 = new HashMap<>();
               map2.put("taxtype", "yhs");
               map2.put("levytype", "");
               map2.put("deadline", "");
               map2.put("enable", "0");

               Map<String, String> map3 = new HashMap<>();
               map3.put("taxtype", "fjsf");
               map3.put("addcswhjss", TaxConstant.getCswhjssName());
               map3.put("addjyffj", TaxConstant.getJyffjName());
               map3.put("adddfjyffj", TaxConstant.getDfjyffjName());
               map3.put("cswhjssenable", "1");
               map3.put("orgplace", "cityarea");
               map3.put("jyffjenable", "2");
               map3.put("dfjyffjenable", "3");
               map3.put("enable", "1");

               Map<String, String> map4 = new HashMap<>();
               map4.put("taxtype", "fcscztdsys");
               map4.put("fcs", TaxConstant.getFcsName());
               map4.put("cztdsys", TaxConstant.getCztdsysName());
               map4.put("fcsenable", "5");
               map4.put("cztdsysenable", "6");
               map4.put("enable", "0");

               Map<String, String> map5 = new HashMap<>();
               map5.put("taxtype", "xfs");
               map5.put("levytype", "");
               map5.put("deadline", "aysb");
               map5.put("enable", "0");

               Map<String, String> map6 = new HashMap<>();
               map6.put("taxtype", "hjbhs");
               map6.put("levytype", "");
               map6.put("deadline", "");
               map6.put("enable", "0");

               Map<String, String> map7 = new HashMap<>();
               map7.put("taxtype", "szys");
               map7.put("levytype", "");
               map7.put("deadline", "aysb");
               map7.put("enable", "0");

               Map<String, String> map8 = new HashMap<>();
               map8.put("taxtype", "qtsf");
               map8.put("levytype", "");
               map8.put("deadline", "");
               map8.put("enable", "0");

               Map<String, String> map9 = new HashMap<>();
               map9.put("taxtype", "tdzzs");
               map9.put("enable", "0");

               Map<String, String> map10 = new HashMap<>();
               map10.put("taxtype", "cwbb");
               map10.put("declareperiod", "ajsb");
               map10.put("enable", "1");

               Map<String, String> map11 = new HashMap<>();
               map11.put("taxtype", "qhjt");
               map11.put("enable", "0");

               Map<String, String> map12 = new HashMap<>();
               map12.put("taxtype", "zdsy");
               map12.put("enable", "0");

               Map<String, String> map13 = new HashMap<>();
               map13.put("taxtype", "zys");
               map13.put("enable", "0");

               Map<String, String> map14 = new HashMap<>();
               map14.put("taxtype", "grsds");
               map14.put("enable", "0");

               // The add order, not the map numbering, sets the card order used by sortCardEntry:
               // zzs, qysds, cwbb, yhs, fjsf, fcscztdsys, xfs, hjbhs, szys, zys, qtsf, tdzzs,
               // grsds, qhjt, zdsy.
               add(map);
               add(map1);
               add(map10);
               add(map2);
               add(map3);
               add(map4);
               add(map5);
               add(map6);
               add(map7);
               add(map13);
               add(map8);
               add(map9);
               add(map14);
               add(map11);
               add(map12);

          }
     };

     /**
      * Registers click handling for the create, edit and version controls, and makes this plugin
      * the selection listener of the category cards, so selecting a card opens its dialog through
      * selectRowsChange.
      */
     @Override
     public void initialize() {
          // 添加监听事件
          addClickListeners("newcreate", APITUDE_EDIT, CATEGORY_EDIT, TAX_VER);
          // 控件添加卡片选中监听
          CardEntry incomecardList = this.getView().getControl("categoryentryentity");
          incomecardList.addSelectRowsListener(this);
     }


     @Override
     public void click(EventObject evt) {
          // billstatus is read once so that both edit branches can open their dialog read-only
          // when it is not "A".
          String key = ((Control) evt.getSource()).getKey();
          String billstatus = (String) this.getModel().getValue("billstatus");
          Map<String, Object> customParams = new HashMap(8);

          FormShowParameter showParameter = new FormShowParameter();
          // The create branch passes an empty parameter map and uses the dialog's form id as
          // action id; closedCallBack treats exactly that id as a new aptitude row to append.
          if ("newcreate".equals(key)) {
               showParameter.setCustomParams(customParams);
               showParameter.setFormId("tctb_apitude_dialog");
               showParameter.getOpenStyle().setShowType(ShowType.Modal);
               CloseCallBack closeCallBack = new CloseCallBack(this, "tctb_apitude_dialog");
               showParameter.setCloseCallBack(closeCallBack);
               this.getView().showForm(showParameter);
          } else if (APITUDE_EDIT.equals(key)) {
               this.editEntry("apitudeentryentity", "tctb_apitude_dialog", "apicardentryflex1", billstatus);

          } else if (CATEGORY_EDIT.equals(key)) {
               this.editEntry("categoryentryentity", "tctb_category_dialog", CATEGORY_EDIT, billstatus);

          } else if (TAX_VER.equals(key)) {
               // The version dialog is opened without a close callback, so closing it never
               // reaches closedCallBack.
               this.openTaxVerDialog();
          }
     }

     /**
      * 打开税政版本窗体
      */
     private void openTaxVerDialog() {
          FormShowParameter showParameter = new FormShowParameter();
          Map<String, Object> customParams = new HashMap(8);
          // Passes the id of the selected orgid base data to the dialog as custom parameter orgid;
          // orgid is expected to be filled at this point.
          customParams.put("orgid", ((DynamicObject) getModel().getValue("orgid")).get("id"));
          showParameter.setCustomParams(customParams);
          showParameter.setFormId("tctb_tax_ver_changlist");
          showParameter.getOpenStyle().setShowType(ShowType.Modal);
          this.getView().showForm(showParameter);
     }

     @Override
     public void selectRowsChange(SelectRowsEvent evt) {
          CardEntry cardEntry = (CardEntry) evt.getSource();
          List<Integer> newRows = evt.getNewRows();
          if (!CollectionUtils.isEmpty(newRows)) {
               // Row -1 is the deselection that closedCallBack raises after a dialog closes;
               // returning here keeps that event from reopening a dialog.
               if (newRows.contains(-1)) {
                    return;
               }
          }
          // taxtype is read without a row index, so it comes from the current card row, and it
          // decides which dialog opens. For example, a card with taxtype fjsf opens
          // tctb_addtional_tax_dialog, while zzs or qysds fall through to tctb_category_dialog.
          String taxType = (String) this.getModel().getValue("taxtype");
          String billstatus = (String) this.getModel().getValue("billstatus");
          if ("categoryentryentity".equals(cardEntry.getKey())) {
               if ("fjsf".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_addtional_tax_dialog", CATEGORY_EDIT, billstatus);
               } else if ("yhs".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_yhs_dialog", CATEGORY_EDIT, billstatus);
               } else if ("xfs".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_xfs_dialog", CATEGORY_EDIT, billstatus);
               } else if ("fcscztdsys".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_fcscztdsys_dialog", CATEGORY_EDIT, billstatus);
               } else if ("hjbhs".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_hjbhs_dialog", CATEGORY_EDIT, billstatus);
               } else if ("grsds".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_grsds_dialog", CATEGORY_EDIT, billstatus);
               } else if ("qtsf".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_qtsf_dialog", CATEGORY_EDIT, billstatus);
               } else if ("szys".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_szys_dialog", CATEGORY_EDIT, billstatus);
               } else if ("cwbb".equals(taxType) || "qhjt".equals(taxType) || "zdsy".equals(taxType)) {
                    this.editEntry("categoryentryentity", "tctb_sbx_dialog", CATEGORY_EDIT, billstatus);
               } else {
                    this.editEntry("categoryentryentity", "tctb_category_dialog", CATEGORY_EDIT, billstatus);
               }
          } else if ("apitudeentryentity".equals(cardEntry.getKey())) {
               this.editEntry("apitudeentryentity", "tctb_apitude_dialog", APITUDE_EDIT, billstatus);
          }
     }

     /**
      * Opens formId as a modal child of this page for the current row of entry. The row is passed
      * as custom parameter index so the dialog edits that row, and actionid is registered as the
      * close-callback id.
      */
     private void editEntry(String entry, String formId, String actionid, String billstatus) {
          int index = this.getModel().getEntryCurrentRowIndex(entry);
          FormShowParameter showParameter = new FormShowParameter();
          // Any billstatus other than "A" forces view mode; with "A" the dialog takes this form's
          // own status.
          if (!"A".equals(billstatus)) {
               showParameter.setStatus(OperationStatus.VIEW);
          } else {
               showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
          }
          showParameter.setFormId(formId);
          showParameter.setParentPageId(this.getView().getPageId());
          showParameter.getOpenStyle().setShowType(ShowType.Modal);
          showParameter.setCustomParam("index", index);// 传入index
          CloseCallBack closeCallBack = new CloseCallBack(this, actionid);
          showParameter.setCloseCallBack(closeCallBack);
          this.getView().showForm(showParameter);
     }

     @Override
     public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
          // The entry collection is fetched first because its dynamic type is needed to build a
          // new aptitude row from the returned map.
          DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("apitudeentryentity");
          DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
          Map<String, Object> returnMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
          // Only the create dialog with return data adds a row. Each returned key is set as a
          // property of the new row, so the keys are expected to exist on apitudeentryentity. The
          // rows are then reordered, their priority panels refreshed and their icons reapplied.
          if (returnMap != null && "tctb_apitude_dialog".equals(closedCallBackEvent.getActionId())) {
               DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
               for (Map.Entry<String, Object> entry : returnMap.entrySet()) {
                    dynamicObject.set(entry.getKey(), entry.getValue());
               }
               entryEntity.add(dynamicObject);
               this.sortEntry(entryEntity);
               this.setChildVisible();
               this.setApitudeImg();
          } else {
               // Every other close lands here, including a create dialog closed without data. For
               // such a close, entry stays null and only the card backgrounds and aptitude panels
               // are refreshed.
               String entry = null;
               if (CATEGORY_EDIT.equals(closedCallBackEvent.getActionId())) {
                    entry = "categoryentryentity";
               } else if (APITUDE_EDIT.equals(closedCallBackEvent.getActionId())) {
                    entry = "apitudeentryentity";
               }
               if (entry != null) {
                    int index = this.getModel().getEntryCurrentRowIndex(entry);
                    // Reports a move from the edited row to row -1 and selects card -1, so no card
                    // stays selected and a click on the same card counts as a new selection;
                    // selectRowsChange ignores the -1 event.
                    List<Integer> newList = new ArrayList<>();
                    newList.add(-1);
                    List<Integer> oldList = new ArrayList<>();
                    oldList.add(index);
                    CardEntry incomecardList = this.getView().getControl(entry);
                    incomecardList.selectRowsChanged(newList, oldList);
                    incomecardList.selectCard(-1);
               }
               setBackground();
               setChildVisible();
          }
     }

     /**
      * Sorts a copy of the aptitude rows, then clears the entry, creates the same number of rows
      * and writes only the apitudeFields properties back by position.
      */
     private void sortEntry(DynamicObjectCollection entryEntity) {
          DynamicObjectCollection collection = new DynamicObjectCollection();
          collection.addAll(entryEntity);
          // Only pairs where both rows have a companytype are compared. A row whose companytype
          // number is FTA001 goes ahead of one whose number is not, and when neither is FTA001 a
          // row with yxsy on goes ahead of one with yxsy off; every other pair returns 0.
          collection.sort((o1, o2) -> {
               //0:比较类型相等 -1：o1排在o2前面 1：o1排在o2后面
               DynamicObject companyTypeDyo1 = o1.getDynamicObject("companytype");
               DynamicObject companyTypeDyo2 = o2.getDynamicObject("companytype");
               if (null != companyTypeDyo1 && null != companyTypeDyo2) {
                    String companyType1 = o1.getDynamicObject("companytype").getString("number");
                    String companyType2 = o2.getDynamicObject("companytype").getString("number");
                    boolean yxsy1 = o1.getBoolean("yxsy");
                    boolean yxsy2 = o2.getBoolean("yxsy");
                    if ("FTA001".equals(companyType1) && !"FTA001".equals(companyType2)) {
                         return -1;
                    } else if (yxsy1 && !yxsy2 && !"FTA001".equals(companyType1) && !"FTA001".equals(companyType2)) {
                         return -1;
                    }
                    return 0;
               }
               return 0;
          });
          // After the deletion the new rows start at 0, so loop index i addresses the row created
          // for collection element i.
          this.getModel().deleteEntryData("apitudeentryentity");
          if (collection.size() > 0) {
               int[] rows = this.getModel().batchCreateNewEntryRow("apitudeentryentity", collection.size());
               for (int i = 0; i < rows.length; i++) {
                    DynamicObject object = collection.get(i);
                    for (String key : apitudeFields) {
                         this.getModel().setValue(key, object.get(key), i);
                    }
               }
          }
     }

     /**
      * Runs one operation on the current record and returns its result. The checks come in this
      * order: field and duplicate validation, then the stored billstatus of an existing record,
      * then the operation service. The first failure returns a result with success false and its
      * message, and the service is not called.
      */
     public OperationResult doOperate(String operateKey) {
          DynamicObject dataEntity = this.getModel().getDataEntity(true);
          DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
          Long orgid = org.getLong("id");
          String errors = this.validateOperate(operateKey, orgid, dataEntity.getLong("taxationsys.id"));
          OperationResult operationResult = new OperationResult();
          if (StringUtils.isNotBlank(errors)) {
               operationResult.setSuccess(false);
               operationResult.setMessage(errors);
               return operationResult;
          }
          boolean flag = false;
          String billStatus = "A";
          // id 0 means the record was never saved. For a saved id the stored billstatus is read,
          // and flag records that a stored record exists.
          if (dataEntity.getLong("id") != 0) {
               DynamicObject main = TaxInfoHomeBusiness.queryTaxMainInfoById(dataEntity.getLong("id"), "billstatus");
               if (Objects.nonNull(main)) {
                    flag = true;
                    billStatus = main.getString("billstatus");
               }
          }
          // isinitial is set before the operation so the saved data carries it; if a new record
          // then fails to save, it is reset to false below.
          if ("save".equals(operateKey) || "submit".equals(operateKey)) {
               //保存或者提交的时候，设置初始化标识
               this.setIsEntityDefaultValue();
          }
          OperateOption option = OperateOption.create();
          if (flag) {
               String errorMsg = TaxInfoUtil.validateBillstatus(operateKey, billStatus);
               if (StringUtils.isNotBlank(errorMsg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(errorMsg);
                    return operationResult;
               }
          }
          // The taxtypechange value held in the page cache is passed to the operation as a
          // variable, and it is removed from the cache only after a successful audit.
          option.setVariableValue("taxtypechange", this.getPageCache().get("taxtypechange"));
          option.setVariableValue("isStrict", "false");
          operationResult = OperationServiceHelper.executeOperate(operateKey, "tctb_tax_main", new DynamicObject[]{dataEntity}, option);
          // Post-steps by case. A failed save or submit of a new record resets isinitial. A
          // successful save or submit sets taxpayerdetail to "1" on the tax organization and drops
          // a cache entry. A successful delete sets it to an empty string.
          if (("save".equals(operateKey) || "submit".equals(operateKey)) && !operationResult.isSuccess() && !flag) {
               //新数据保存或者提交失败时，还原初始化标识
               this.getModel().setValue("isinitial", Boolean.FALSE);
          } else if (("save".equals(operateKey) || "submit".equals(operateKey)) && operationResult.isSuccess()) {
               //保存或者提交成功后，更新税务组织上的是否纳税人明细
               this.updateTaxOrgTaxpayerdetail(dataEntity, orgid, IS_TAXPAYER_DETAIL);
               // The cache key is the prefix zzs,period, followed by the first saved pk id, for
               // example zzs,period,123 for pk 123.
               this.getPageCache().remove("zzs,period," + (operationResult.getSuccessPkIds().get(0)).toString());
          } else if ("audit".equals(operateKey) && operationResult.isSuccess()) {
               this.getPageCache().remove("taxtypechange");
          } else if ("delete".equals(operateKey) && operationResult.isSuccess()) {
               this.updateTaxOrgTaxpayerdetail(dataEntity, orgid, NO_TAXPAYER_DETAIL);
          }
          if (operationResult.isSuccess()) {
               // company_info is refreshed after any successful operation so it shows the changed
               // data.
               this.getView().updateView("company_info");
          }
          return operationResult;
     }

     /**
      * Writes newValue into each tax organization with this id that has an entry for the record's
      * taxationsys. It goes into every matching entry, and into the header taxpayerdetail only
      * when the taxationsys id is TAX_CHINA. Example: taxationsys id 1 with newValue "1" sets the
      * header and each entry whose taxationsys id is 1, while any other id leaves the header as it
      * was. When no organization matches, the update receives an empty array.
      */
     private void updateTaxOrgTaxpayerdetail(DynamicObject dataEntity, Long orgid, String newValue) {
          long taxationSysId = dataEntity.getLong("taxationsys.id");
          DynamicObject[] load = BusinessDataServiceHelper.load("bastax_taxorg",
                  BASTAX_TAXORG_FIELD,
                  new QFilter[]{new QFilter("id", "=", orgid),
                          new QFilter("entryentity.entry_taxationsys", "=", taxationSysId),
          });
          for (DynamicObject dyo : load) {
               //为纳税主体信息时，设置组织上的是否纳税人字段
               if (taxationSysId == TAX_CHINA) {
                    dyo.set("taxpayerdetail", newValue);
               }
               DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
               entryentity.forEach(entry -> {
                    if (taxationSysId == entry.getLong("entry_taxationsys.id")) {
                         entry.set("entry_taxpayerdetail", newValue);
                    }
               });
          }
          SaveServiceHelper.update(load);
     }

     /**
      * Returns the first error found; when all checks pass it returns an empty or null string. The
      * taxorg check and validateHwsEntry apply to every operation, the duplicate and
      * mandatory-field checks only to save and submit, and the reference check only to deleting a
      * TAX_CHINA record.
      */
     private String validateOperate(String operateKey, Long orgid, Long taxAtionid) {
          String errorMsg = "";
          DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
          if (null == taxorg) {

               errorMsg = ResManager.loadKDString("税务组织信息未生成，请先同步税务组织。", "TaxInfoMain_0", "taxc-tctb-formplugin", new Object[0]);
               return errorMsg;
          }

          //同一组织下，不允许重复创建同一税收制度的申报主体信息
          if ("save".equals(operateKey) || "submit".equals(operateKey)) {
               // A missing taxationsys becomes null, and each stored record's id is boxed to a
               // Long, so null never matches it: a conflict needs both records to name the same
               // taxationsys. The current record is excluded by comparing ids, so re-saving it
               // does not conflict with itself.
               Long taxationsys = Objects.isNull(this.getModel().getValue("taxationsys"))?null:Long.valueOf(this.getModel().getDataEntity(true).getLong("taxationsys.id"));
               Long id = this.getModel().getDataEntity(true).getLong("id");
               DynamicObject[] dbMainInfos = TaxPayerTypeUtil.getTaxMainInfoByOrgid(orgid);
               if (EmptyCheckUtils.isNotEmpty(dbMainInfos)) {
                    for (DynamicObject mainInfo : dbMainInfos) {
                         Long pkid = mainInfo.getLong("id");
                         if (Objects.equals(taxationsys, Long.valueOf(mainInfo.getLong("taxationsys.id"))) && !Objects.equals(pkid, id)) {
                              errorMsg = ResManager.loadKDString("一个税收制度只能维护一个纳税主体信息。", "TaxInfoMain_2", "taxc-tctb-formplugin", new Object[0]);
                              return errorMsg;
                         }
                    }
               }
          }

          if ("save".equals(operateKey) || "submit".equals(operateKey)) {
               // 按是否纳税人校验必录字段
               if ((Boolean) this.getModel().getValue("istaxpayer")) {
                    // Taxpayers are checked against the service's full rule set; non-taxpayers
                    // only need the fields listed in noTaxPayerFields.
                    errorMsg = TaxcMainService.checkTaxPayerMustInput(this.getModel().getDataEntity(true));
               } else {
                    errorMsg = checkFieldsNoTaxPayer(this.getModel().getDataEntity(true));
               }
               if (EmptyCheckUtils.isNotEmpty(errorMsg)) {
                    return errorMsg;
               }
          }

          if ("delete".equals(operateKey)) {
               // Only a TAX_CHINA record checks whether the organization is still referenced; a
               // non-null enum value means a reference was found, and its message is returned.
               if (taxAtionid.longValue() == TAX_CHINA.longValue()) {
                    List<Long> orgIds = new ArrayList<>(8);
                    orgIds.add(orgid);
                    QuoteOrgEntityEnum quoteOrgEntityEnum = TaxorgQuoteValidator.validatorTaxOrgQuote(orgIds);
                    if (null != quoteOrgEntityEnum) {
                         return quoteOrgEntityEnum.getMessage();
                    }
               }
          }
          // Runs for every operation key, so delete and audit are also rejected when the overseas
          // entries break this rule.
          boolean isPass = this.validateHwsEntry();
          if (!isPass) {
               errorMsg = ResManager.loadKDString("存在州公司所得税启用情况下，联邦公司所得税不可禁用。", "TaxInfoMain_7", "taxc-tctb-formplugin", new Object[0]);
          }
          return errorMsg;
     }

     /**
      * 对非纳税人场景做校验
      */
     private String checkFieldsNoTaxPayer(DynamicObject info) {
          // Builds one message: the localized prefix once, then each missing field label followed
          // by a full-width comma, whose last one is then replaced by a full stop. With only
          // taxationsys missing, the text is the prefix, the label and the full stop. Returns null
          // when nothing is missing.
          StringBuilder errors = new StringBuilder();
          String start = ResManager.loadKDString("请填写。", "TaxInfoMain_10", "taxc-tctb-formplugin", new Object[0]);
          for (Map.Entry<String, String> entry : noTaxPayerFields.entrySet()) {
               if (ObjectUtils.isEmpty(info.get(entry.getKey()))) {
                    // The contains check keeps the prefix from being added again for a second
                    // missing field.
                    if (!errors.toString().contains(start)) {
                         errors.append(start);
                    }
                    errors.append(entry.getValue()).append('，');
               }
          }
          if (StringUtils.isBlank(errors.toString())) {
               return null;
          } else {
               errors.deleteCharAt(errors.length() - 1);
               errors.append("。");
          }
          return errors.toString();
     }

     /**
      * 保存或者提交的时候，设置初始化标识
      */
     private void setIsEntityDefaultValue() {
          // isinitial is written only when it is false; a value that is already true is left
          // alone.
          if (!(Boolean) this.getModel().getValue("isinitial")) {
               this.getModel().setValue("isinitial", Boolean.TRUE);
          }
     }

     /**
      * 联邦公司所得税（USA-CIT-Fed-0） 存在启用的州公司所得税时不能禁用
      */
     private boolean validateHwsEntry() {
          // Returns false when taxationsys is set, is not OrgConstant.TAX_CHINA, has a disabled
          // USA-CIT row in area Fed, and also has an enabled USA-CIT row in any other area. Rows
          // without a tax type or an area are skipped in both passes.
          DynamicObject taxationsysObj = this.getModel().getDataEntity().getDynamicObject("taxationsys");
          boolean isPass = true;
          if (taxationsysObj != null){
               long taxationsysId = this.getModel().getDataEntity().getDynamicObject("taxationsys").getLong("id");
               if (taxationsysId != OrgConstant.TAX_CHINA) {
                    DynamicObject obj = this.getModel().getDataEntity(true);
                    DynamicObjectCollection hwsEntry = obj.getDynamicObjectCollection("hwsentryentity");
                    if (!CollectionUtils.isEmpty(hwsEntry)) {
                         // Each complete row becomes number-area-flag, so a USA-CIT row in area
                         // Fed with hwsenable off becomes USA-CIT-Fed-0, the key that starts the
                         // second pass.
                         List<String> keys = hwsEntry.stream()
                                 .filter(f -> (f.getDynamicObject("hwstaxtype") != null && f.getDynamicObject("hwstaxarea") != null))
                                 .map(o -> o.getDynamicObject("hwstaxtype").getString("number") + "-"
                                         + o.getDynamicObject("hwstaxarea").getString("number") + "-"
                                         + (o.getBoolean("hwsenable") ? "1" : "0"))
                                 .collect(Collectors.toList());
                         // 联邦公司所得税被禁用时，检查是否存在启用的州公司所得税
                         if (!CollectionUtils.isEmpty(keys) && keys.contains(USA_CIT)) {
                              // Example: a disabled USA-CIT/Fed row plus an enabled USA-CIT row in
                              // another area gives false and stops the loop; if that other row is
                              // also disabled, the result stays true.
                              for (DynamicObject entryObj : hwsEntry) {
                                   if (entryObj.getDynamicObject("hwstaxtype") == null || entryObj.getDynamicObject("hwstaxarea") == null) {
                                        continue;
                                   }
                                   String taxTypeNumber = entryObj.getDynamicObject("hwstaxtype").getString("number");
                                   if ("USA-CIT".equals(taxTypeNumber)) {
                                        String taxAreaNumber = entryObj.getDynamicObject("hwstaxarea").getString("number");
                                        if (!"Fed".equals(taxAreaNumber)) {
                                             boolean hwsenable = entryObj.getBoolean("hwsenable");
                                             if (hwsenable) {
                                                  isPass = false;
                                                  break;
                                             }
                                        }
                                   }
                              }
                         }
                    }
               }
          }
          return isPass;
     }

     @Override
     public void afterBindData(EventObject e) {
          // Resolves the organization id as a string, loads its tax organization, fills taxorg,
          // the codes, istaxpayer and pattern, then runs init and sets the field requirements. It
          // ends by clearing the data-changed flag so these automatic fills do not count as user
          // edits.
          Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
          String orgid = "0";
          // The orgid custom parameter is cast to String, so it has to be passed as text;
          // Long.parseLong below then needs it to be numeric, and "0" is the fallback.
          if (Objects.isNull(customParams.get(LIST_FLAG))) {
               //来自于目标组织
               DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
               if (Objects.isNull(org)) {
                    orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
               } else {
                    orgid = String.valueOf(org.get("id"));
               }
          } else {
               if ((Boolean) customParams.get(LIST_FLAG)) {
                    //来自于目标组织列表
                    orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
               }
          }
          // isEntity starts from the IS_ENTITY parameter and keeps that value only when no tax
          // organization is found; otherwise it is replaced below.
          Boolean isEntity = (Boolean) customParams.get(IS_ENTITY);
          //根据orgid从税务组织中获取纳税人编码等信息并插入到申报主体信息表中
          DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg",
                  BASTAX_TAXORG_FIELD,
                  new QFilter[]{new QFilter("id", "=", Long.parseLong(orgid))});
          long taxationSysId = this.getModel().getDataEntity(true).getLong("taxationsys.id");
          String taxpayer2 = "";
          if (taxorgs != null && taxorgs.length > 0) {
               DynamicObject taxorg = taxorgs[0];
               getModel().setValue("taxorg", taxorg);
               //是否纳税人
               isEntity = taxorg.getBoolean("istaxpayer");
               StringBuilder builder = new StringBuilder();
               //统一社会信用代码
               if (taxationSysId != 0) {
                    // The codes are chosen by taxationsys. For TAX_CHINA they come from the
                    // header, and for another id from that id's entries. With no taxationsys yet
                    // (id 0), only the header code is set and taxpayer2 stays empty.
                    if (taxationSysId == TAX_CHINA) {
                         //纳税人识别号
                         taxpayer2 = taxorg.getString("taxpayer");
                         getModel().setValue("unifiedsocialcode2", taxorg.get("unifiedsocialcode"));
                    } else {
                         DynamicObjectCollection entryentity = taxorg.getDynamicObjectCollection("entryentity");
                         Boolean istaxpayer = Boolean.FALSE;
                         // Several entries with the same taxationsys are merged: all their codes
                         // are joined by commas, istaxpayer is true if any of them is a taxpayer,
                         // and taxpayer2 keeps the first non-blank taxpayer. Example: codes A and
                         // B give unifiedsocialcode2 "A,B".
                         for (DynamicObject entry : entryentity) {
                              if (taxationSysId == entry.getLong("entry_taxationsys.id")) {
                                   builder.append(entry.getString("entry_unifiedsocialcode")).append(",");
                                   if (entry.getBoolean("entry_istaxpayer")) {
                                        //设置是否纳税人
                                        istaxpayer = Boolean.TRUE;
                                   }
                                   taxpayer2 = StringUtils.isNotBlank(taxpayer2) ? taxpayer2 : entry.getString("entry_taxpayer");
                              }
                         }
                         isEntity = istaxpayer;
                         // When no entry matched, the builder is empty and unifiedsocialcode2
                         // keeps its current value.
                         if (builder.toString().endsWith(",")) {
                              getModel().setValue("unifiedsocialcode2", builder.toString().substring(0, builder.length() - 1));
                         }
                    }
               } else {
                    getModel().setValue("unifiedsocialcode2", taxorg.get("unifiedsocialcode"));
               }
               getModel().setValue("taxpayer2", taxpayer2);
               getModel().setValue("istaxpayer", isEntity);
          this.getView().updateView("unifiedsocialcode2");
          this.getView().updateView("taxpayer2");
               //查看目标组织的行业属性，设置到申报主体信中
               DynamicObject org = BusinessDataServiceHelper.loadSingle(taxorg.getDynamicObject("org").getLong("id"), "bos_org");
               if (Objects.nonNull(org)) {
                    DynamicObject orgpatternDy = org.getDynamicObject("orgpattern");
                    if (Objects.nonNull(orgpatternDy)) {
                         getModel().setValue("pattern", orgpatternDy);
                    }
               }

          }
          // orgid is written back as the resolved string before init parses and reads it.
          this.getModel().setValue("orgid", orgid);
          Long pkid = Objects.isNull(this.getModel().getValue("id")) ? null : (Long) this.getModel().getValue("id");
          this.init(pkid, orgid, isEntity);


          // tripleaggrement is set from each bank row's taxacct flag in turn, so the last row's
          // flag decides the final state; with no rows it is optional.
          int bankRowCount = this.getModel().getEntryRowCount("entryentity");
          List<String> fields = new ArrayList<>();
          fields.add("tripleaggrement");

          if (bankRowCount > 0) {
               for (int i = 0; i < bankRowCount; i++) {
                    // 获取单元格对象
                    if ((Boolean) this.getModel().getValue("taxacct", i)) {
                         setMustInput(Boolean.TRUE, fields);
                    } else {
                         setMustInput(Boolean.FALSE, fields);
                    }
               }
          } else {
               setMustInput(Boolean.FALSE, fields);
          }

          setApitudeImg();

          // Runs last so that nothing filled above leaves the form marked as changed.
          this.getModel().setDataChanged(false);
     }

     private void setApitudeImg() {
          // Sends the icon for each aptitude row's apitudetype to the client as the src of its
          // imageap1 control; index counts rows in collection order, so it matches the card
          // positions.
          ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
          DynamicObject dynamicObject = this.getModel().getDataEntity(true);
          //行索引
          int index = 0;
          for (DynamicObject object : dynamicObject.getDynamicObjectCollection("apitudeentryentity")) {
               Map<String, Object> propertiesMap = new HashMap<>();
               Map<String, Object> pmap = new HashMap<>();
               propertiesMap.put("src", ICONS.get(object.getString("apitudetype")));
               pmap.put("imageap1", propertiesMap);
               client.invokeControlMethod("apitudeentryentity", "setCustomProperties", new Object[]{Integer.valueOf(index++), pmap});
          }
     }

     /**
      * 初始化
      */
     private void init(Long pkid, String orgid, Boolean isEntity) {
          Long orgId = Long.parseLong(orgid);
          // A null or 0 pkid is treated as new. The stored record is then looked up by orgid and
          // the current taxationsys, which finds an existing record for that pair.
          DynamicObject[] dobj = null;
          // pkid为null,表示新增,不为0,表示编辑
          if (EmptyCheckUtils.isNotEmpty(pkid) && pkid != 0) {
               dobj = BusinessDataServiceHelper.load("tctb_tax_main", "id,taxationsys", new QFilter[]{new QFilter("id", "=", pkid)});
          } else {
               // 根据组织id和税收制度从数据库中查询纳税申报主体信息
               long taxationsysId=this.getModel().getDataEntity().getLong("taxationsys.id");
               dobj = BusinessDataServiceHelper.load("tctb_tax_main", "id,taxationsys", new QFilter[]{new QFilter("orgid", "=", orgId) ,new QFilter("taxationsys", "=", taxationsysId)}, "taxationsys.id asc");
          }
          // Fills a new record from the organization's ERP data, or refreshes the names of an
          // existing one, and then sets istaxpayer and the overseas must-input fields.
          IDataModel model = this.getModel();

          // 根据组织id从ERP中查询组织详细信息
          Map<String, String> map = TaxInfoUtil.getInfoByOrgIdFromErp(orgid, new String[]{"id", "number", "name", "uniformsocialcreditcode", "frepresentative", "registeredcapital", "establishmentdate", "bankaccount", "depositbank", "taxpayertype"});

          // 组织信息生成纳税人信息卡片的数据
          if (EmptyCheckUtils.isEmpty(dobj)) {
               // With no stored record, the fields are filled from the organization: number goes
               // into orgnumber, number and billno, and name into orgname and maincompany.
               model.setValue("orgid", map.get("id"));
               model.setValue("orgnumber", map.get("number"));// 组织编码
               model.setValue("orgname", map.get("name"));// 纳税人名称
               model.setValue("number", map.get("number"));// 纳税人编码
               model.setValue("maincompany", map.get("name"));// 主体企业名称
               model.setValue("registeredcapital", map.get("registeredcapital"));// 企业注册资本（金）
               model.setValue("billno", map.get("number"));// 纳税人编号
               // registertime is set only for a non-empty establishmentdate, which DateUtils
               // parses into a Date.
               if (map.get("establishmentdate") != null && !"".equals(map.get("establishmentdate"))) {
                    model.setValue("registertime", DateUtils.stringToDate(map.get("establishmentdate"))); // 成立时间
               }
               model.setValue("legalpeople", map.get("frepresentative"));// 法定代表人（第一负责人）
               model.setValue("others", true);
               // The default cards are created before the backgrounds because setBackground styles
               // only the rows that exist when it runs.
               this.loadCardEntry(model);
               this.setBackground();

               // The ERP taxpayertype sets the zzs card: "1" gives ybnsr with deadline aysb, "2"
               // gives xgmnsr with deadline ajsb, and a blank or any other value keeps the card's
               // defaults.
               String taxPayerType = map.get("taxpayertype");
               DynamicObjectCollection collection = getModel().getEntryEntity("categoryentryentity");
               for (int i = 0; i < collection.size(); i++) {
                    DynamicObject object = collection.get(i);
                    if ("zzs".equals(object.getString("taxtype"))) {
                         if (StringUtils.isNotBlank(taxPayerType) && Objects.equals("1", taxPayerType)) {
                              getModel().setValue("taxpayertype", "ybnsr", i);
                              getModel().setValue("deadline", "aysb", i);
                         } else if (StringUtils.isNotBlank(taxPayerType) && Objects.equals("2", taxPayerType)) {
                              getModel().setValue("taxpayertype", "xgmnsr", i);
                              getModel().setValue("deadline", "ajsb", i);
                         }
                    }
               }
          } else {// 查询已经生成过纳税人信息体
               // For a stored record, cards are loaded only when its taxationsys is
               // OrgConstant.TAX_CHINA or not set (id 0); names and billno are refreshed from ERP
               // either way.
               long taxationsys = dobj[0].getLong("taxationsys.id");
               if (taxationsys == OrgConstant.TAX_CHINA || taxationsys == 0) {
                    //设置税收制度在增值税时 卡片列表
                    this.loadCardEntry(model);
                    this.setBackground();
                    this.setChildVisible();
               }
               model.setValue("orgname", map.get("name"));// 纳税人名称
               model.setValue("orgnumber", map.get("number"));// 组织的number
               model.setValue("billno", map.get("number"));// 纳税人编号
               if (taxationsys != OrgConstant.TAX_CHINA) {
                    this.getView().setVisible(false, new String[]{"taxver"});
               }
          }
          // A null isEntity leaves istaxpayer as it was loaded.
          if (null != isEntity) {
               this.getModel().setValue("istaxpayer", isEntity);
          }
          //根据是否纳税人、税收制度来设置联邦公司所得税相关字段是否必录
          this.dealHwsRelationFields(this.getModel().getDataEntity().getLong("taxationsys.id"));
     }

     /**
      * 根据是否纳税人、税收制度来设置联邦公司所得税相关字段是否必录
      */
     private void dealHwsRelationFields(Long taxationsysId){

          // For a taxpayer, makes every allEntityRelateFields field mandatory, and adds the hws
          // entity fields for any non-TAX_CHINA taxationsys. For a non-taxpayer, it clears both
          // sets except taxationsys itself. Only the key set of the hws map is used.
          Map<String, String> hwsEntityFields = new TaxcMainConstant().getHwsEntityFields();
          
          //根据不同税收制度控制字段
          if ((Boolean) this.getModel().getValue("istaxpayer")) {
               setMustInput(Boolean.TRUE, TaxcMainConstant.allEntityRelateFields);
               //非中国税收制度时，联邦公司所得税相关字段必录
               if (EmptyCheckUtils.isNotEmpty(taxationsysId) && taxationsysId != OrgConstant.TAX_CHINA) {
                    List<String> hwsEntityRelateFields = new ArrayList<>(hwsEntityFields.size());
                    hwsEntityRelateFields.addAll(hwsEntityFields.keySet());
                    setMustInput(Boolean.TRUE, hwsEntityRelateFields);
               }
          } else {
               // 是否纳税人=false 状态下 所有必录字段不需要填写
               setmustInputFalse();
               //如果是非纳税人，联邦公司所得税相关字段必录设为否
               List<String> hwsEntityRelateFields = new ArrayList<>(hwsEntityFields.size());
               hwsEntityRelateFields.addAll(hwsEntityFields.keySet());
               setMustInput(Boolean.FALSE, hwsEntityRelateFields);
          }
     }


     private void setmustInputFalse() {
          // Clears must-input on every allEntityRelateFields field except taxationsys, which keeps
          // whatever requirement it had.
          List<String> noMustInputList = new ArrayList<>(TaxcMainConstant.allEntityRelateFields.size());
          for (String field : TaxcMainConstant.allEntityRelateFields) {
               if(!Objects.equals("taxationsys",field)) {
                    noMustInputList.add(field);
               }
          }
          setMustInput(Boolean.FALSE, noMustInputList);
     }

     @Override
     public void registerListener(EventObject e) {
          // All nine F7 listeners are attached only when the orgattr control exists; the other
          // eight are attached in the same block.
          super.registerListener(e);
          // 注册组织标签控件所选择的事件
          MulBasedataEdit labelMulBaseEdit = this.getView().getControl("orgattr");
          BasedataEdit taxationsysEdit = this.getView().getControl("taxationsys");
          BasedataEdit registertypeEdit = this.getView().getControl("registertype");
          BasedataEdit hwstaxtypeEdit = this.getView().getControl("hwstaxtype");
          BasedataEdit hwstaxarea = this.getView().getControl("hwstaxarea");
          BasedataEdit standardsEdit = this.getView().getControl("accountingstandards");
          BasedataEdit codeandnameEdit = this.getView().getControl("codeandname");
          BasedataEdit taxaptitudes = this.getView().getControl("taxaptitudes");
          BasedataEdit applytaxtype = this.getView().getControl("applytaxtype");
          if (null != labelMulBaseEdit) {
               // Every lookup shares one handler, which branches on the property name.
               labelMulBaseEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
               taxationsysEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
               registertypeEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
               hwstaxtypeEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
               standardsEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
               hwstaxarea.addBeforeF7SelectListener(this::beforeF7SelectListener);
               codeandnameEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
               taxaptitudes.addBeforeF7SelectListener(this::beforeF7SelectListener);
               applytaxtype.addBeforeF7SelectListener(this::beforeF7SelectListener);

          }
     }

     private void beforeF7SelectListener(BeforeF7SelectEvent event) {
          // Each branch narrows the list of one lookup field; a field name without a branch opens
          // unfiltered.
          if (Objects.equals("orgattr", event.getProperty().getName())) {
               ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
               formShowParameter.setCaption(ResManager.loadKDString("请选择组织标签。", "TaxInfoMain_3", "taxc-tctb-formplugin", new Object[0]));
               TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
               // Organization labels are limited to the tree whose longnumber starts with
               // org-attribute001.
               treeFilterParameter.getQFilters().add(new QFilter("longnumber", "like", "org-attribute001%"));
               formShowParameter.setTreeFilterParameter(treeFilterParameter);
          } else if (Objects.equals("taxationsys", event.getProperty().getName())) {
               // When overseas taxation is enabled, only the taxationsys ids found in the tax
               // organization's entries can be chosen, and no filter is set if no tax organization
               // is found. Otherwise only OrgConstant.TAX_CHINA can be chosen.
               boolean isopenFlag=TaxInfoUtil.validateHwsIsopen();
               ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
               if(isopenFlag) {
                    //启用海外税制时，税收制度按税务组织分录中的税收制度过滤
                    long orgid = this.getModel().getDataEntity(true).getLong("orgid.id");
                    DynamicObject[] load = BusinessDataServiceHelper.load("bastax_taxorg",
                            "id,org,taxpayer,istaxpayer,unifiedsocialcode,cmborgtype,status,isvirtual,taxpayerdetail,licensestatus,org_id,cmborgtype_id,entryentity,entryentity.entry_taxpayerdetail,entryentity.entry_taxationsys",
                            new QFilter[]{new QFilter("id", "=", orgid)});
                    if (EmptyCheckUtils.isNotEmpty(load)) {
                         DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection("entryentity");
                         List<Long> idList = entryentity.stream().map(entry -> entry.getLong("entry_taxationsys.id")).collect(Collectors.toList());
                         List<QFilter> list = new ArrayList<>();
                         list.add(new QFilter("id", "in", idList));
                         formShowParameter.setListFilterParameter(new ListFilterParameter(list, (String) null));
                    }
               }else{
                    //未启用时只能选择中国税收制度
                    List<QFilter> list = new ArrayList<>();
                    list.add(new QFilter("id", "=", OrgConstant.TAX_CHINA));
                    formShowParameter.setListFilterParameter(new ListFilterParameter(list, (String) null));
               }
          } else if (Objects.equals("registertype", event.getProperty().getName())) {
               // Without a taxationsys, a tip is shown and the lookup is cancelled; the list is
               // then filtered to the register types whose taxationsys matches the current one.
               if(this.chooseTaxationsys()) {
                    event.setCancel(true);
               }
               // 根据选择的税收制度获取对应的登记注册类型
               DynamicObject[] registerTypes = BusinessDataServiceHelper.load("tax_info_registertype", "id,number,name,enable,taxationsys",
                       new QFilter[]{new QFilter("taxationsys.id", "=", this.getModel().getDataEntity(true).getLong("taxationsys.id")),
                       });
               List<Long> idList = Arrays.stream(registerTypes).map(type -> type.getLong("id")).collect(Collectors.toList());
               setFromFilter(event, idList);
          } else if (Objects.equals("hwstaxtype", event.getProperty().getName())) {
               // 根据税收制度获取当前有效的税种
               QFilter qfilter = new QFilter("taxationsysid.id", "=", this.getModel().getDataEntity(true).getLong("taxationsys.id"));
               // A tax type counts as current when activedate is not later than now and expdate is
               // either empty or not earlier than now. Example: an activedate last month with no
               // expdate passes, while an expdate of yesterday fails.
               QFilter dateQFilter = new QFilter("expdate", "is null", null)
                       .and(new QFilter("activedate", "<=", new Date()));
               QFilter dateQFilter1 = new QFilter("expdate", "is not null", null)
                       .and(new QFilter("activedate", "<=", new Date()))
                       .and(new QFilter("expdate", ">=", new Date()));
               qfilter.and(dateQFilter.or(dateQFilter1));
               DynamicObject[] taxTypeList = BusinessDataServiceHelper.load("bd_taxcategory", "id,number,name,taxationsysid",
                       new QFilter[]{qfilter});
               List<Long> idList = Arrays.stream(taxTypeList).map(type -> type.getLong("id")).collect(Collectors.toList());
               setFromFilter(event, idList);

          } else if (Objects.equals("accountingstandards", event.getProperty().getName())) {
               // Same cancel rule as registertype. Then come two lookups: first the bizdef records
               // whose detail entries carry the current taxationsys, then the kjzz records that
               // point at those bizdefs. Only those kjzz ids are offered.
               if(this.chooseTaxationsys()) {
                    event.setCancel(true);
               }
               //获取税收制度和业务定义的关系数据
               DynamicObject[] bizdefList= BusinessDataServiceHelper.load("tpo_tccit_bizdef", "id,number,name,entry_detail.taxationsys",
                     new QFilter[]{new QFilter("entry_detail.taxationsys.id", "=",this.getModel().getDataEntity(true).getLong("taxationsys.id")),});
               List<Long> bizidList = Arrays.stream(bizdefList).map(type -> type.getLong("id")).collect(Collectors.toList());

               //获取到所有核算主体会计制度
              DynamicObject[] kjzzList= BusinessDataServiceHelper.load("tpo_tccit_bizdef_kjzz", "id,number,bizdef",
                      new QFilter[]{new QFilter("bizdef.id", "in", bizidList),});
               List<Long> idList = Arrays.stream(kjzzList).map(type -> type.getLong("id")).collect(Collectors.toList());
               setFromFilter(event, idList);
          }else if (Objects.equals("hwstaxarea", event.getProperty().getName())) {
               // The tax type is read without a row index, so it is the current row's; without
               // one, the lookup is cancelled with a tip.
               DynamicObject hwstaxtype = (DynamicObject) this.getModel().getValue("hwstaxtype");
               if(hwstaxtype==null){
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择税种。", "TaxInfoMain_9", "taxc-tctb-formplugin", new Object[0]));
               }else {
                    List<Long> areaGroupIds = null;
                    if(hwstaxtype!=null){
                         DynamicObjectCollection taxareas = hwstaxtype.getDynamicObjectCollection("taxarea");
                         if(taxareas!=null && taxareas.size()>0){
                              // The offered areas are the taxarea entries of the chosen tax type;
                              // when it has none, the filter id in [-1] is used instead of leaving
                              // the list open.
                              areaGroupIds = taxareas.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
                         }
                    }
                    if(!CollectionUtils.isEmpty(areaGroupIds)){
                         this.setFromFilter(event, areaGroupIds);
                    }else{
                         this.setFromFilter(event, Collections.singletonList(-1L));
                    }
               }
          }else if(Objects.equals("codeandname",event.getProperty().getName())){
               DynamicObject taxationsys = (DynamicObject) this.getModel().getValue("taxationsys");
               if(taxationsys!=null) {
                    long taxationsysId = taxationsys.getLong("id");
                    // registerplace is cast to boolean, so it is expected to be filled. For the
                    // IDN_TAXATION_SYS taxationsys with registerplace on, only leaf industry codes
                    // are offered; otherwise every code of the taxationsys is offered.
                    boolean registerPlace = (boolean) this.getModel().getValue("registerplace");
                    QFilter q1 = new QFilter("taxationsysid", "=", taxationsysId);
                    QFilter q2 = null;
                    if (registerPlace && taxationsysId == IDN_TAXATION_SYS){
                         q2 = new QFilter("isleaf", "=", "1");
                    }
                    QFilter[] qFilters;
                    if(q2!=null){
                         qFilters = new QFilter[]{q1,q2};
                    }else{
                         qFilters = new QFilter[]{q1};
                    }
                    DynamicObject[] registerTypes = BusinessDataServiceHelper.load("tpo_tcvat_industrycode", "id", qFilters);
                    List<Long> idList = Arrays.stream(registerTypes).map(type -> type.getLong("id")).collect(Collectors.toList());
                    setFromFilter(event, idList);
               }
          } else if (Objects.equals("taxaptitudes", event.getProperty().getName())) {

               // Only enabled aptitudes are offered, and the taxationsys filter is added only when
               // bd_taxaptitudes has both the taxationsys and taxcategory properties; setFilter
               // replaces any filter already on the list parameter.
               QFilter qfilter = new QFilter("enable", "=", '1');
               if (this.hasTaxationsysAndTaxTypeForBdTaxaptitudes()) {
                    qfilter.and(new QFilter("taxationsys.id", "=", this.getModel().getDataEntity(true).getLong("taxationsys.id")));

               }

               ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
               formShowParameter.getListFilterParameter().setFilter(qfilter);
          } else if (Objects.equals("applytaxtype", event.getProperty().getName())) {

               // Offers the tax categories of the current taxationsys that are both system and
               // enabled.
               QFilter qfilter = new QFilter("taxationsysid.id", "=", this.getModel().getDataEntity(true).getLong("taxationsys.id"));
               qfilter.and(new QFilter("issystem", "=", '1'));
               qfilter.and(new QFilter("enable", "=", '1'));
               ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
               formShowParameter.getListFilterParameter().setFilter(qfilter);
          }
     }

     /**
      * Returns true after showing a tip when no taxationsys is selected; callers cancel their
      * lookup on true.
      */
     private boolean chooseTaxationsys() {
          Object taxationsys = this.getModel().getDataEntity(true).get("taxationsys");
          if(Objects.isNull(taxationsys)) {
                      this.getView().showTipNotification(ResManager.loadKDString("请先选择税收制度。", "TaxInfoMain_4", "taxc-tctb-formplugin", new Object[0]));
               return true;
          }
          return false;
     }

     private void setFromFilter(BeforeF7SelectEvent event, List<Long> idList) {
          // Replaces the list filter parameter with a single id-in filter, so any earlier list
          // filter on this lookup is dropped.
          ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
          List<QFilter> list = new ArrayList<>();
          list.add(new QFilter("id", "in", idList));
          formShowParameter.setListFilterParameter(new ListFilterParameter(list, (String) null));
     }

     @Override
     public void beforeBindData(EventObject e) {
          // Before binding, cards are put in CATEGORY_LIST order and seq is renumbered from 1, so
          // a stored record shows its cards in the same order as the defaults.
          super.beforeBindData(e);
          IDataModel model = this.getModel();
          DynamicObjectCollection entryEntity = model.getEntryEntity("categoryentryentity");
          // An empty card entry is left untouched.
          if (entryEntity.size() > 0) {
               entryEntity = this.sortCardEntry(entryEntity);
               int size = entryEntity.size();
               for (int i = 0; i < size; i++) {
                    entryEntity.get(i).set("seq", i + 1);
               }
               // The model's collection is emptied and refilled rather than replaced, because
               // sortCardEntry returns a new collection.
               model.getEntryEntity("categoryentryentity").clear();
               model.getEntryEntity("categoryentryentity").addAll(entryEntity);
          }
     }

     /**
      * 设置主体的控件是否可编辑
      */
     private void setEntityEnable() {
          // Sets status to "3", locks the listed basic fields and hides the add, delete and create
          // buttons, which leaves those parts of the form read-only.
          IFormView view = this.getView();
          view.getModel().setValue("status", "3");// 3 未启用
          view.setEnable(Boolean.FALSE, new String[]{"number", "maincompany", "taxpayer", "unifiedsocialcode", "registertype", "registeredcapital", "registertime", "codeandname", "registeraddress", "registeraddrdetail", "actualaddress",
                  "actualaddrdetail", "legalpeople", "contactinformation", "legalpeople_title", "retiredsoldiers", "keygroup", "armyrelatives", "militarycadres", "others", "radiogroupfield", "radiofield", "radiofield1", "radiofield2", "radiofield3", "radiofield4"});
          view.setVisible(Boolean.FALSE, new String[]{"vectorap1", "newcreate", "button_add1", "button_del1", "button_add11", "button_del11", "button_add", "button_del", "advconbaritemap", "advconbaritemap1"});
     }


     /**
      * 加载卡片数据作为纳税人信息体
      *
      * @param model 数据模型
      */
     private void loadCardEntry(IDataModel model) {
          // Keeps one card per taxtype, adds a default card for each CATEGORY_LIST taxtype still
          // missing, then reorders when a card was added or the first card is not zzs.
          DynamicObjectCollection entryEntity = model.getEntryEntity("categoryentryentity");
          //获取最新的 最新的seq值最大
          Map<String, DynamicObject> uniqueMap = entryEntity.parallelStream().collect(Collectors
                  .groupingBy(v -> v.getString("taxtype"), Collectors.collectingAndThen(
                          Collectors.reducing((a, b) -> a.getInt("seq") > b.getInt("seq") ? a : b), Optional::get)));
          // The map holds one row per taxtype, the one with the highest seq; for example, qysds
          // rows with seq 3 and 7 keep the seq 7 row. Optional::get cannot fail because each group
          // has at least one row. The entry is replaced only when duplicates existed, and the
          // replacement rows follow the map's iteration order.
          if (entryEntity.size() > uniqueMap.size()) {
               DynamicObjectCollection newEntryEntity = new DynamicObjectCollection();
               uniqueMap.forEach((k, v) -> {
                    newEntryEntity.add(v);
               });
               entryEntity = newEntryEntity;
               model.getEntryEntity("categoryentryentity").clear();
               model.getEntryEntity("categoryentryentity").addAll(newEntryEntity);
               getView().updateView("categoryentryentity");
          }

          // createNewEntry records whether any default card was added, which forces the sort
          // below.
          boolean createNewEntry = false;
          for (Map<String, String> categoryMap : CATEGORY_LIST) {
               String taxtype = categoryMap.get("taxtype");
               boolean exist = false;
               for (DynamicObject object : entryEntity) {
                    if (taxtype.equals(object.get("taxtype"))) {
                         exist = true;
                         break;
                    }
               }
               if (!exist) {
                    createNewEntry = true;
                    // Each default is written key by key into the new row, including enable and,
                    // for fjsf and fcscztdsys, the sub-tax names taken from TaxConstant.
                    int index = model.createNewEntryRow("categoryentryentity");
                    for (Map.Entry<String, String> entry : categoryMap.entrySet()) {
                         model.setValue(entry.getKey(), entry.getValue(), index);
                    }
               }
          }
          DynamicObjectCollection entries = model.getEntryEntity("categoryentryentity");
          if (EmptyCheckUtils.isNotEmpty(entries)) {
               // Sorting also runs when the first card is not zzs, so an unordered entry is sorted
               // even when nothing was added.
               if (createNewEntry || !Objects.equals(entries.get(0).get("taxtype"), "zzs")) {
                    entries = this.sortCardEntry(entries);
                    model.getEntryEntity("categoryentryentity").clear();
                    model.getEntryEntity("categoryentryentity").addAll(entries);
                    getView().updateView("categoryentryentity");
               }
          }

     }

     /**
      * 根据配置默认顺序对卡片进行排序
      *
      * @param entryEntity 集合
      */
     private DynamicObjectCollection sortCardEntry(DynamicObjectCollection entryEntity) {

          // Orders rows by the position of their taxtype in CATEGORY_LIST. Known types come before
          // unknown ones, and unknown types compare equal, so the stable stream sort keeps their
          // relative order. Example: rows xfs, custom, zzs become zzs, xfs, custom. Returns a new
          // collection and leaves the input unchanged.
          List<String> taxtypeList = CATEGORY_LIST.stream().map(x -> x.get("taxtype")).collect(Collectors.toList());

          entryEntity = entryEntity.stream().sorted((o1, o2) -> {
               if (taxtypeList.contains(o1.getString("taxtype")) && taxtypeList.contains(o2.getString("taxtype"))) {
                    if (taxtypeList.indexOf(o1.getString("taxtype")) > taxtypeList.indexOf(o2.getString("taxtype"))) {
                         return 1;
                    } else if (taxtypeList.indexOf(o1.getString("taxtype")) == taxtypeList.indexOf(o2.getString("taxtype"))) {
                         return 0;
                    } else if (taxtypeList.indexOf(o1.getString("taxtype")) < taxtypeList.indexOf(o2.getString("taxtype"))) {
                         return -1;
                    }
               } else if (taxtypeList.contains(o1.getString("taxtype")) && !taxtypeList.contains(o2.getString("taxtype"))) {
                    return -1;
               } else if (!taxtypeList.contains(o1.getString("taxtype")) && taxtypeList.contains(o2.getString("taxtype"))) {
                    return 1;
               }
               return 0;
          }).collect(Collectors.toCollection(DynamicObjectCollection::new));
          return entryEntity;
     }

     private void setBackground() {

          // Sends each card's IMAGE_MAP background to the client as property bgik of its
          // categorybody panel, indexed by row position, so it is called again whenever the cards
          // are rebuilt or reordered.
          DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("categoryentryentity");
          int index = 0;
          for (DynamicObject object : entryEntity) {
               Map<String, Object> propertiesMap = new HashMap<>(16);
               Map<String, Object> pmap = new HashMap<>(16);
               propertiesMap.put("bgik", IMAGE_MAP.get(object.getString("taxtype")));
               pmap.put("categorybody", propertiesMap);
               ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
               client.invokeControlMethod("categoryentryentity", "setCustomProperties", new Object[]{Integer.valueOf(index++), pmap});
          }
     }

     /**
      * 卡片控件，设置页签是否可见
      */
     private void setChildVisible() {
          // Shows the prioritytion panel only on aptitude cards whose yxsy is on, row by row.
          DynamicObjectCollection aptitudeCollection = this.getModel().getEntryEntity("apitudeentryentity");
          int aptitudeIndex = 0;
          CardEntry aptitudeEntry = getControl("apitudeentryentity");
          for (DynamicObject object : aptitudeCollection) {
               boolean yxsy = object.getBoolean("yxsy");
               aptitudeEntry.setChildVisible(yxsy, aptitudeIndex, new String[]{"prioritytion"});
               aptitudeIndex++;
          }
     }

     @Override
     public void propertyChanged(PropertyChangedArgs e) {
          // Acts only when a property and a change set exist; each branch uses the first change
          // entry, which carries the row index for entry fields.
          IDataEntityProperty property = e.getProperty();
          if (EmptyCheckUtils.isNotEmpty(property)) {
               ChangeData[] changeSet = e.getChangeSet();
               if(EmptyCheckUtils.isNotEmpty(changeSet)) {
                    if (StringUtils.equals("registeraddress", property.getName())) {
                         // The new registeraddress is copied into baseregisteraddress.
                         this.getModel().setValue("baseregisteraddress", changeSet[0].getNewValue());
                    } else if ("istaxpayer".equals(property.getName())) {
                         // 是否纳税人=false 状态下 所有必录字段不需要填写
                         if ((Boolean) this.getModel().getValue("istaxpayer")) {
                              // Unlike dealHwsRelationFields, this toggle leaves the hws entity
                              // fields unchanged.
                              setMustInput(Boolean.TRUE, TaxcMainConstant.allEntityRelateFields);
                         } else {
                              setmustInputFalse();
                         }
                    } else if ("investrate".equals(property.getName())) {
                         // 投资比例的合计不得大于100%
                         DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
                         // Sums investrate over all rows of entryentity1. For example, 60 and 50
                         // give 110, which is over 100, so the message is shown and the changed
                         // cell gets its old value back.
                         BigDecimal investrateSum = entryentity1.stream().map(s -> s.getBigDecimal("investrate")).reduce(BigDecimal.ZERO, BigDecimal::add);
                         if (investrateSum.compareTo(new BigDecimal("100")) > 0) {
                              this.getView().showMessage(ResManager.loadKDString("投资比例合计不得大于100%。", "TaxInfoMain_5", "taxc-tctb-formplugin", new Object[0]));
                              this.rollbackPropertyChange(e);
                         }
                    } else if ("taxacct".equals(property.getName())) {
                         // 税款账户变更时不做处理
                    } else if ("taxationsys".equals(property.getName())) {
                         // Clearing taxationsys does nothing. A new value first empties the hws
                         // entries, which belong to the previous taxationsys.
                         DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
                         if (Objects.isNull(newValue)) {
                              return;
                         }
                         //切换税收制度清空联邦公司所得税字段
                         this.getModel().deleteEntryData("hwsentryentity");
                         long taxAtionid = newValue.getLong("id");
                         // 设置统一社会信用代码和是否纳税人字段的值
                         long orgid = this.getModel().getDataEntity(true).getLong("orgid.id");
                         Boolean entryIstaxpayer=false;
                         // Loads the tax organization that has an enabled entry for the new
                         // taxationsys. unifiedsocialcode2 takes the code of the last matching
                         // entry, and istaxpayer becomes true once any matching entry is a
                         // taxpayer; when nothing matches, istaxpayer is set to false.
                         DynamicObject[] load = BusinessDataServiceHelper.load("bastax_taxorg",
                                 BASTAX_TAXORG_FIELD,
                                 new QFilter[]{new QFilter("id", "=", orgid),new QFilter("entryentity.entry_taxationsys", "=", taxAtionid),
                                         new QFilter("entryentity.entry_status","=", STATUS_ENABLE)});
                         for (DynamicObject dyo : load) {
                              DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
                              for (DynamicObject entry : entryentity) {
                                   if (taxAtionid == entry.getLong("entry_taxationsys.id")) {
                                        this.getModel().setValue("unifiedsocialcode2", entry.getString("entry_unifiedsocialcode"));
                                        if(!entryIstaxpayer){
                                             entryIstaxpayer=entry.getBoolean("entry_istaxpayer");
                                        }
                                   }
                              }
                         }
                         this.getModel().setValue("istaxpayer", entryIstaxpayer);
						 // taxoffice is made mandatory for a taxpayer and shown in both cases; its
						 // must-input is not cleared here when istaxpayer is false.
						 if ((Boolean) this.getModel().getValue("istaxpayer")) {
							 FieldEdit control = this.getControl("taxoffice");
							 control.setMustInput(true);
						 }
						 this.getView().setVisible(Boolean.TRUE, "taxoffice");

                         // TAX_CHINA shows the card panels and hides the overseas entry; any other
                         // taxationsys does the reverse and sets the hws must-input fields.
                         if (taxAtionid == OrgConstant.TAX_CHINA) {
                              loadCardEntry(this.getModel());
                              setBackground();
                              setChildVisible();
                              this.getView().setVisible(true, "cardentryviewap1,categoryentryentity,cardentryrowap1,apitudeflex,advconap2");
                              this.getView().setVisible(false, "advconap4,hwsentryentity,advconchildpanelap3");
                         } else {
                              this.getView().setVisible(true, "advconap4,hwsentryentity,advconchildpanelap3");
                              this.getView().setVisible(false, "cardentryviewap1,categoryentryentity,cardentryrowap1,apitudeflex,advconap2");
                              this.dealHwsRelationFields(taxAtionid);
                         }
                         // Sets the three registration fields for this taxationsys, then clears
                         // registertype and accountingstandards, because their lookups are
                         // filtered by taxationsys and the old choices may not belong to the new
                         // one.
                         setMustAndVisibleByTaxaTionSys(taxAtionid);
                         //切换税收制度后清空登记注册类型和会计制度
                         this.getModel().setValue("registertype", null);
                         this.getModel().setValue("accountingstandards", null);

                    } else if ("accountingstandards".equals(property.getName())) {
                         // An accountingstandards value chosen without a taxationsys is cleared
                         // and then rolled back to the old value.
                         if (Objects.isNull(this.getModel().getValue("taxationsys")) && Objects.nonNull(changeSet[0].getNewValue())) {
                              this.getView().showMessage(ResManager.loadKDString("请先选择税收制度。", "TaxInfoMain_4", "taxc-tctb-formplugin", new Object[0]));

                              this.getModel().setValue("accountingstandards", null);
                              this.getView().updateView("accountingstandards");
                              this.rollbackPropertyChange(e);
                         }
                    } else if ("hwstaxtype".equals(property.getName())) {
                         // Choosing a tax type fills hwstaxarea on the same row with the first of
                         // its taxarea entries; removing the tax type clears the area, and a type
                         // with no areas leaves the area as it is.
                         int rowIndex = changeSet[0].getRowIndex();
                         //自动带出地区信息
                         DynamicObject hwstaxtype = (DynamicObject) this.getModel().getValue("hwstaxtype", rowIndex);
                         if(hwstaxtype==null){
                              this.getModel().setValue("hwstaxarea", null, rowIndex);
                         }else {
                              DynamicObjectCollection taxareas = hwstaxtype.getDynamicObjectCollection("taxarea");
                              if(taxareas!=null && taxareas.size()>0){
                                   this.getModel().setValue("hwstaxarea", taxareas.get(0).getLong("fbasedataid.id"), rowIndex);
                              }
                         }
                    }else if ("taxaptitudes".equals(property.getName())) {
                         //获取旧的数据
                         DynamicObject oldValue =  (DynamicObject) changeSet[0].getOldValue();
                         //获取新的数据
                         DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();

                         // Clearing the aptitude or choosing the same one again changes nothing.
                         if (newValue == null) {
                              return;
                         }
                         //新旧数据相同时，直接返回
                         if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
                              return;
                         }
                         // taxationsys and taxcategory are added to the select list only when
                         // bd_taxaptitudes defines them, so the load never names a missing
                         // property.
                         String selectProperties = "id,number,name,startdate,enddate";

                         if (this.hasTaxationsysAndTaxTypeForBdTaxaptitudes()) {
                              selectProperties += ",taxationsys,taxcategory";
                         }


                         int rowIndex = changeSet[0].getRowIndex();
                         DynamicObject[] load = BusinessDataServiceHelper.load("bd_taxaptitudes",selectProperties,
                                 new QFilter[]{
                                         new QFilter("id", "=", newValue.getPkValue())});

                         if (EmptyCheckUtils.isNotEmpty(load)) {
                              DynamicObject dynamicObject = load[0];
                              // The aptitude's startdate and enddate fill qualstartdate and
                              // qualenddate on the changed row.
                              this.getModel().setValue("qualstartdate", dynamicObject.get("startdate"), rowIndex);
                              this.getModel().setValue("qualenddate", dynamicObject.get("enddate"), rowIndex);

                              if ((this.hasTaxationsysAndTaxTypeForBdTaxaptitudes())) {
                                   // When the aptitude has a taxcategory, applytaxtype is set to
                                   // an array holding that one id, without a row index, unlike the
                                   // dates above.
                                   DynamicObject taxType = dynamicObject.getDynamicObject("taxcategory");
                                   if (taxType != null) {
                                        Long[] taxTypeIds = {taxType.getLong("id")};
                                        this.getModel().setValue("applytaxtype", taxTypeIds);
                                   }
                              }


                         }
                    }
               }
          }
     }

     /**
      * Sets must-input and visibility of accountingstandards, registertype and codeandname. A
      * taxpayer under OrgConstant.TAX_CHINA gets all three mandatory and shown; under
      * IDN_TAXATION_SYS only codeandname is made mandatory and shown, and the other two keep their
      * state. Any other taxationsys, or a non-taxpayer, gets all three optional and hidden.
      */
     private void setMustAndVisibleByTaxaTionSys(long taxAtionid) {
          boolean istaxpayer = (Boolean) this.getModel().getValue("istaxpayer");
          if (istaxpayer) {
               if (taxAtionid == OrgConstant.TAX_CHINA) {

                    FieldEdit control1 = this.getControl("accountingstandards");
                    FieldEdit control2 = this.getControl("registertype");
                    FieldEdit control3 = this.getControl("codeandname");
                    control1.setMustInput(true);
                    control2.setMustInput(true);
                    control3.setMustInput(true);

                    control1.setVisible("accountingstandards", true);
                    control2.setVisible("registertype", true);
                    control3.setVisible("codeandname", true);
               } else if (taxAtionid == IDN_TAXATION_SYS) {
                    FieldEdit control3 = this.getControl("codeandname");
                    control3.setMustInput(true);
                    control3.setVisible("codeandname", true);
               }else{
                    FieldEdit control1 = this.getControl("accountingstandards");
                    FieldEdit control2 = this.getControl("registertype");
                    FieldEdit control3 = this.getControl("codeandname");
                    control1.setMustInput(false);
                    control2.setMustInput(false);
                    control3.setMustInput(false);

                    control1.setVisible("accountingstandards", false);
                    control2.setVisible("registertype", false);
                    control3.setVisible("codeandname", false);
               }
          } else {
               FieldEdit control1 = this.getControl("accountingstandards");
               FieldEdit control2 = this.getControl("registertype");
               FieldEdit control3 = this.getControl("codeandname");
               control1.setMustInput(false);
               control2.setMustInput(false);
               control3.setMustInput(false);

               control1.setVisible("accountingstandards", false);
               control2.setVisible("registertype", false);
               control3.setVisible("codeandname", false);
          }
     }

     /**
      * Applies mustInput to each named field control; names with no control on this form are
      * skipped.
      */
     private void setMustInput(Boolean mustInput, List<String> fields) {
          for (String field : fields) {
               FieldEdit control = this.getControl(field);
               //存在部分版本下 无控件
               if (null != control) {
                    control.setMustInput(mustInput);
               }
          }
     }

     /**
      * For a new record only, a taxAtionsys custom parameter, given as numeric text, preselects
      * the taxationsys.
      */
     protected void initUIContext() {
          FormShowParameter formShowParameter = this.getView().getFormShowParameter();
          String taxAtionsys = formShowParameter.getCustomParam("taxAtionsys");
          if (formShowParameter.getStatus() == OperationStatus.ADDNEW && StringUtil.isNotEmpty(taxAtionsys)) {
               this.getModel().setValue("taxationsys",
                       Long.valueOf(taxAtionsys));
          }
     }

     /**
      * 新建数据后
      */
     @Override
     public void afterCreateNewData(EventObject e) {
          // Preselects taxationsys first, then sets tripleaggrement from the bank rows' taxacct
          // flags the same way afterBindData does, so the last row decides.
          this.initUIContext();
          int bankRowCount = this.getModel().getEntryRowCount("entryentity");
          List<String> fields = new ArrayList<>();
          fields.add("tripleaggrement");
          if (bankRowCount > 0) {
               int count = 0;
               for (int i = 0; i < bankRowCount; i++) {
                    // 获取单元格对象
                    Boolean taxacctFlag = (Boolean) this.getModel().getValue("taxacct", i);
                    if (taxacctFlag) {
                         count++;
                         setMustInput(Boolean.TRUE, fields);
                    } else {
                         setMustInput(Boolean.FALSE, fields);
                    }
               }
          } else {
               setMustInput(Boolean.FALSE, fields);
          }
     }

     /**
      * 回滚数据
      */
     private void rollbackPropertyChange(PropertyChangedArgs args) {
          // Writes the first change's old value back into the same field and row.
          String name = args.getProperty().getName();
          ChangeData[] changeSet = args.getChangeSet();
          int rowIndex = changeSet[0].getRowIndex();
          Object oldValue = changeSet[0].getOldValue();
          this.getModel().setValue(name, oldValue, rowIndex);
     }

     private boolean hasTaxationsysAndTaxTypeForBdTaxaptitudes() {
          // Checks the bd_taxaptitudes metadata for both the taxationsys and taxcategory
          // properties; callers add the related filter, select fields and applytaxtype only when
          // both exist.
          MainEntityType bdTaxaptitudes = MetadataServiceHelper.getDataEntityType("bd_taxaptitudes");
          if (bdTaxaptitudes.getProperty("taxationsys") != null && bdTaxaptitudes.getProperty("taxcategory") != null) {
               return true;
          }
          return false;
     }

}
