/*
 * A model attribute that turns a string enum's deployed values into an attribute-list enum, where
 * each entry keeps its value as key and carries its label under "Name". When there is no init
 * data, or its constraint is not deployed, the list holds a single "NA" entry labelled "not
 * applicable". getValue rebuilds the list on every call from a fresh enum with the same constraint
 * id and container, so newly deployed values show up, and then restores the previous selection.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttributeList;

public class ProfileList extends ModelAttribute
{    
	private AxxStringEnum initData = null;
     
	public ProfileList(String att,String act,AxxStringEnum initData) 
	{    
		super(att,act,null);				
		
		this.initData = initData;		
		resolveInitData(initData);
    }
    
	private void resolveInitData(AxxStringEnum initData)
	{
	    AxxAttributeListEnumConstraint enum_constr = 
	            new AxxAttributeListEnumConstraint();
		// Both null init data and a missing constraint fall through to the single "NA" entry.
		if(initData!=null && initData.getConstraint()!=null) {			
			AxxStringEnum values[] = 
			        ((AxxStringEnumConstraint)initData.getConstraint()).getAxxValueSet();
			for(int i = 0; i < values.length; i++){               
				String v = (String)values[i].getValue();								
				AttributeList attList = new AttributeList();				
				attList.add("Name",values[i].getLabel());
				enum_constr.addValue(v,attList,""); 
			}
		}
		else {			
			// A warning is logged only when init data exists but its constraint was not deployed.
			if(initData!=null && initData.getConstraint()==null) {
				String cid = initData.getConstraintId();
				ContId cnt = initData.getContainerId();
				log.warn("Constraint '"+cid+"' was not deployed for "+cnt);					
			}						
			AttributeList attList = new AttributeList();				
			attList.add("NA","not applicable");
			enum_constr.addValue("NA",attList,""); 
		}				
		
		AxxAttributeListEnum profile_enum = 
		        new AxxAttributeListEnum();
		profile_enum.setDynamicConstraint(enum_constr);		
        profile_enum.getValue();
        setValue(profile_enum);
	}
	
	@Override
	public Object getValue()
	{
		AxxAttributeListEnum current = (AxxAttributeListEnum)super.getValue();
		// The selection is read first, because resolveInitData replaces the stored value through
		// setValue.
		String selected = current.value();
		
		// Without init data the "not applicable" list is rebuilt
		AxxStringEnum newData = initData == null ? null : new AxxStringEnum(
		        initData.getConstraintId(),initData.getContainerId());		
		resolveInitData(newData);
		
		AxxAttributeListEnum rc = (AxxAttributeListEnum)super.getValue();
		rc.setValue(selected);
		return rc;
	}
}
