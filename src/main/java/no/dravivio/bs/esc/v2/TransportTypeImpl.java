/*
 * A committable attribute for the transport type, whose offered values depend on the layers of the
 * selected UNIs. While it is not dirty, getValue returns a fresh copy of
 * ETHERNET_SERVICE_TRANSPORT_TYPES with some values removed and value 1 selected. Once setValue
 * has run, the attribute is dirty and the stored value is returned. setValue also clears the dirty
 * flag of EsTransportVFI or EsTransport, so the matching transport attribute rebuilds its list for
 * the new type.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;

public class TransportTypeImpl extends Committable
{
    public TransportTypeImpl(String name,String actGroup,Object defData)
    {    	                  
        super(name,actGroup,defData);        
    }
    
    @Override
	public Object getValue() 
	{      
	    Object value = super.getValue();
	    // The reduced enum is returned but not stored, so each call before setValue builds it
	    // again from the current UNI selection.
	    if( !isDirty() ) {
	        // Offer only the transport types that fit the layer of the selected UNIs
	        AxxEnum tt = new AxxEnum("ETHERNET_SERVICE_TRANSPORT_TYPES",getContraintContainerId());
	        UNISelectionTableImpl uniTbl = (UNISelectionTableImpl)this.getModel().getAttribute("EsSelectedUnis");
	        if( uniTbl.isAllUnisAtLayer1() ) {
	            //All UNIs at layer 1: types 3 and 4 are filtered out
	            value = createReducedEnum(tt,new int[]{3,4},1);
	        }
	        else if( uniTbl.isAllUnisAtLayer2() ) {	            
	            //All UNIs at layer 2: types 2 and 4 are filtered out
	            value = createReducedEnum(tt,new int[]{2,4},1);
	        }
	        else {
	            //Mixed layers: only type 4 is filtered out
	            value = createReducedEnum(tt,new int[]{4},1);
	        }
	    }
	    
	    return value;
	}	
    
    @Override
    public void setValue(Object data) 
    {	                
	    ModelAttribute att = null;	    
	    AxxEnum tTypeEnum = (AxxEnum)data;
	    // Only L2_VFI uses EsTransportVFI; every other type resets EsTransport.
	    if(tTypeEnum.getId().equals("L2_VFI")) {
	        att = this.getModel().getAttribute("EsTransportVFI");
	    }
	    else {
	        att = this.getModel().getAttribute("EsTransport");
	    }
	    // Clearing the flag makes that attribute's getValue rebuild its transport list for the new
	    // type.
	    att.setDirty(false);
	    super.setValue(data);
	    
        setDirty(true);
    }	
			
	private AxxEnum createReducedEnum(AxxEnum orgEnum,int[] excludeFilter,int defValue)
	{	
		// For example, with all UNIs at layer 2 the filter is {2,4}, so entries valued 2 and 4 are
		// skipped and the rest keep their label, description and id.
		AxxEnum en = new AxxEnum(defValue);
		AxxEnumConstraint orgConstr = (AxxEnumConstraint)orgEnum.getConstraint();
		AxxEnumConstraint newConstr = new AxxEnumConstraint(orgConstr.getConstraintId());
		
		AxxEnum[] valueSet = orgConstr.getAxxValueSet();
		for(int i=0; i<valueSet.length; i++) {
			AxxEnum tmpEnum = valueSet[i];
			int tmpValue = tmpEnum.value();
			boolean exclude = false;
			// The first filter value that matches marks the entry as excluded and ends the inner
			// scan.
			for(int j=0; j<excludeFilter.length; j++) {
				int tmpExclude = excludeFilter[j];
				if(tmpExclude==tmpValue) {
					exclude = true;
					break;
				}//end if
			}//end for
			if(!exclude) {
				newConstr.addValue(tmpValue,tmpEnum.getLabel(),tmpEnum.getDescription(),tmpEnum.getId());
			}//end if			
		}//end for	
		
		en.setDynamicConstraint(newConstr);		
		return en;
	}
}
