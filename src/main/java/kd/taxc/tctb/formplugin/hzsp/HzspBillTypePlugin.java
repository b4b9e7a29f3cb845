/*
 * Fills three mapping grids on a bill-type form from entity metadata whenever either bill picker
 * changes. The "hzspbillname" picker names the summary approval bill whose fields become rows, and
 * the optional "billname" picker names a business bill whose fields are matched to them by
 * localized display name. propertyChanged reads the entity number of each picker, createEntry
 * loads both entity types from EntityMetadataCache and runs the three fillers, and each filler
 * deletes its own grid before refilling it, so repeated changes never pile up duplicate rows.
 */
package kd.taxc.tctb.formplugin.hzsp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HzspBillTypePlugin extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String eventName = e.getProperty().getName();
		// Either picker triggers a full rebuild, because the matched columns depend on both
		// selections together.
		if ("hzspbillname".equals(eventName) || "billname".equals(eventName)) {
			// The summary bill is required for a rebuild; the business bill may be unset, and then
			// rows list only the summary bill's fields with the matching columns left blank.
			if (null != this.getModel().getValue("hzspbillname")) {
				String hzspbillname = ((DynamicObject) this.getModel().getValue("hzspbillname")).getString("number");
				String billname = null;
				if (null != this.getModel().getValue("billname")) {
					billname = ((DynamicObject) this.getModel().getValue("billname")).getString("number");
				}
				createEntry(hzspbillname, billname);
			} else if (null == this.getModel().getValue("hzspbillname")) {
				this.getModel().deleteEntryData("entryentity");
				this.getModel().deleteEntryData("entryentity2");
				this.getModel().deleteEntryData("entryentity1");
			}
		}
	}

	/**
	 * Each filler clears and rebuilds a different grid, so none depends on another's output.
	 */
	private void createEntry(String hzspbillname, String billname) {
		MainEntityType hzspbillnameEntityType = EntityMetadataCache.getDataEntityType(hzspbillname);
		MainEntityType billnamedataEntityType = null;
		if (null != billname) {
			billnamedataEntityType = EntityMetadataCache.getDataEntityType(billname);
		}
		setMainDataField(hzspbillnameEntityType, billnamedataEntityType);
		setSubDataField(hzspbillnameEntityType, billnamedataEntityType);
		setAmountField(hzspbillnameEntityType, billnamedataEntityType);
	}

	/**
	 * Lists every sub-entry field of the summary bill in "entryentity2" and matches it against the
	 * fields of all entries of the business bill. The lookup map is keyed by localized display
	 * name, so when two business entries share a name the later one wins. Example: a summary
	 * sub-field shown as "Tax" that meets a business field "Tax" with key "tax" in entry "e1"
	 * gives subfieldnum "e1.tax".
	 */
	private void setSubDataField(MainEntityType hzspbillnameEntityType, MainEntityType billnamedataEntityType) {

		Map<String, IDataEntityProperty> billName = new HashMap<String, IDataEntityProperty>();
		if (null != billnamedataEntityType) {
			DataEntityPropertyCollection dpc = billnamedataEntityType.getProperties();
			for (IDataEntityProperty dp : dpc) {
				// Only entry properties contribute candidates; header fields of the business bill
				// can never match a sub-field.
				if (dp instanceof EntryProp) {
					for (IDataEntityProperty edp : billnamedataEntityType.getAllEntities().get(dp.getName())
							.getProperties()) {
						if (null != edp.getDisplayName()) {
							billName.put(edp.getDisplayName().getLocaleValue(), edp);
						}
					}
				}
			}
		}

		// Sub-entries are searched only under the summary bill's "entryentity"; if that entity is
		// absent, the grid stays empty after clearing.
		EntityType hzspEntityType = hzspbillnameEntityType.getAllEntities().get("entryentity");
		this.getModel().deleteEntryData("entryentity2");
		if (null != hzspEntityType) {
			for (IDataEntityProperty dp : hzspEntityType.getProperties()) {
				if (dp instanceof SubEntryProp) {
					SubEntryProp sub = (SubEntryProp) dp;
					for (IDataEntityProperty subdp : sub.getDynamicCollectionItemPropertyType().getProperties()) {
						// System columns of the sub-entry are not offered for mapping.
						if (subdp.getName().equals("id") || subdp.getName().equals("seq")
								|| subdp.getName().equals("subbillid")) {
							continue;
						}
						if (null != subdp.getDisplayName()) {
							int index = this.getModel().createNewEntryRow("entryentity2");
							this.getModel().setValue("hzspsubfieldname", subdp.getDisplayName().getLocaleValue(),
									index);
							this.getModel().setValue("hzspsubfieldnum", subdp.getName(), index);
							IDataEntityProperty dp1 = billName.get(subdp.getDisplayName().getLocaleValue());
							if (null != dp1) {
								this.getModel().setValue("subfieldname", dp1.getDisplayName().getLocaleValue(), index);
								// Candidates here always come from an entry, so the key is always
								// prefixed with the entry name.
								this.getModel().setValue("subfieldnum",
										dp1.getParent().getName() + "." + dp1.getName(), index);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Lists the fields of the summary bill's "entryentity" in "entryentity" and matches each by
	 * display name against the business bill's top-level properties. Unlike the sub-field map,
	 * candidates come only from the top level, which includes entry properties themselves.
	 */
	private void setMainDataField(MainEntityType hzspbillnameEntityType, MainEntityType billnamedataEntityType) {
		Map<String, IDataEntityProperty> billName = new HashMap<String, IDataEntityProperty>();
		if (null != billnamedataEntityType) {
			DataEntityPropertyCollection dpc = billnamedataEntityType.getProperties();
			for (IDataEntityProperty dp : dpc) {
				if (null != dp.getDisplayName()) {
					billName.put(dp.getDisplayName().getLocaleValue(), dp);
				}
			}
		}
		EntityType hzspEntityType = hzspbillnameEntityType.getAllEntities().get("entryentity");
		this.getModel().deleteEntryData("entryentity");
		if (null != hzspEntityType) {
			for (IDataEntityProperty dp : hzspEntityType.getProperties()) {
				// Skips the sub-entry container and system columns so only business fields become
				// rows.
				if (dp.getName().equals("subentryentity") || dp.getName().equals("billid") || dp.getName().equals("id")
						|| dp.getName().equals("changestatus") || dp.getName().equals("seq")
						|| dp.getName().equals("modifierfield") || dp.getName().equals("modifydatefield")
						|| dp.getName().equals("modifierfield_id")) {
					continue;
				}
				if (null != dp.getDisplayName()) {
					int index = this.getModel().createNewEntryRow("entryentity");
					this.getModel().setValue("hzspfieldname", dp.getDisplayName().getLocaleValue(), index);
					this.getModel().setValue("hzspfieldnum", dp.getName(), index);
					IDataEntityProperty dp1 = billName.get(dp.getDisplayName().getLocaleValue());
					if (null != dp1) {
						this.getModel().setValue("fieldname", dp1.getDisplayName().getLocaleValue(), index);
						// Example: a match named "amount" whose parent is entry "e1" is stored as
						// "e1.amount"; a header match stays "amount".
						if (null != dp1.getParent() && dp1.getParent() instanceof EntryType) {
							this.getModel().setValue("fieldnum", dp1.getParent().getName() + "." + dp1.getName(),
									index);
						} else {
							this.getModel().setValue("fieldnum", dp1.getName(), index);
						}
					}
				}
			}
		}
	}

	/**
	 * Always leaves exactly one row in "entryentity1". When the summary bill has no "hzamount"
	 * property the row stays blank; otherwise its name and key fill the summary side and the
	 * business-side columns are reset to empty text.
	 */
	private void setAmountField(MainEntityType hzspbillnameEntityType, MainEntityType billnamedataEntityType) {
		this.getModel().deleteEntryData("entryentity1");
		int index = this.getModel().createNewEntryRow("entryentity1");
		if (null != hzspbillnameEntityType.getProperty("hzamount")) {
			this.getModel().setValue("hzspamountfieldname",
					hzspbillnameEntityType.getProperty("hzamount").getDisplayName().getLocaleValue(), index);
			this.getModel().setValue("hzspamountfieldnum",
					hzspbillnameEntityType.getProperty("hzamount").getName(), index);
			this.getModel().setValue("amountfieldname", "", index);
			this.getModel().setValue("amountfieldnum", "", index);
		}
	}

}
