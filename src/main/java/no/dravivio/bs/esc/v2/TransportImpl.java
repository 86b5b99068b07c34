/*
 * A committable attribute that lists the transports available to the selected UNIs as an
 * attribute-list enum. getValue builds the list only while the attribute is not dirty, then marks
 * it dirty, so later calls return the stored list until the flag is cleared;
 * TransportTypeImpl.setValue clears it on EsTransport or EsTransportVFI. getTransportSource picks
 * a handler operation and enum id from EsTransportType, passes it the UNI MOIDs from
 * EsSelectedUnis, and builds a local default enum if the call fails. While building the list,
 * getValue also fills the model's EsTransportMemberVlanIds map with each transport's member VLAN
 * ids.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class TransportImpl extends Committable
{
	/**
	 * Container used for the default enums built in getTransportSource.
	 */
	private final ContId contId;
	/**
	 * MBean that resolves transports and whose model_1_5_3 feature decides the format of the empty
	 * index.
	 */
	private final MOID ethHandler;
	
    public TransportImpl(String name,String actGroup,ContId contId, MOID ethHandler)
    {    	                  
        super(name,actGroup,null);
        this.contId = contId;
        this.ethHandler = ethHandler;
    }
    
    @Override
	public Object getValue() 
	{      
	    if( !isDirty() ) {
	    	AxxAttributeListEnumConstraint enum_constr = new AxxAttributeListEnumConstraint();
		    AxxMOIDEnum source = this.getTransportSource();		    
		    // The source enum's constraint is cast to AxxMOIDEnumConstraint, so the source must
		    // carry one.
		    AxxMOIDEnum[] enum_values = ((AxxMOIDEnumConstraint)source.getConstraint()).getAxxValueSet();
		    for(int i=0; i<enum_values.length; i++) {
		    	String idx = (String)enum_values[i].getValue();
		    	Object label = enum_values[i].getLabel();
		    	String descr = enum_values[i].getDescription();
		    	// The VLAN ids already used on each transport port, which the transport page checks.
		    	if(label instanceof MOID && !((MOID)label).isNull()) {
		    		// The MOID's MemberVlanIds list is copied into a new ArrayList and stored in
		    		// the model map under the entry's index.
		    		try {
		    			((Map)getModel().getValue("EsTransportMemberVlanIds")).put(idx, new ArrayList((List)getManagementServer().getAttribute((MOID)label, "MemberVlanIds")));
		    		} catch (MBeanException mbex) {
		    			log.warn("No member VLAN ids of " + label, mbex);
		    		}
		    	}
		    	if(idx.equals("MOID[NULL]")) {
		    		idx = "0.0.0.0";
		    		label = "none";
		    		// The index of the empty entry depends on the model_1_5_3 feature
			        boolean model_1_5_3 = 
			                getManagementServer().getFeatures(this.ethHandler,false).isEnabled("model_1_5_3");
			        String apdStr = model_1_5_3 ? ".0" : "";
		    		idx = "0.0.0.0" + apdStr;			    	
		    	}		    	
		    	AttributeList attList = new AttributeList();					    					    				    				    	
		    	// Each entry's attribute list holds its label, a MOID or "none", under "Id".
		    	attList.add("Id",label);					    					    			
                enum_constr.addValue(idx,attList,descr);
		    } 	    
		    AxxAttributeListEnum transportEnum = 
		            new AxxAttributeListEnum();
			transportEnum.setDynamicConstraint(enum_constr);		
		    transportEnum.getValue();
		    setValue(transportEnum);
		    // Marking the attribute dirty stops later getValue calls from rebuilding the list and
		    // querying VLAN ids again.
		    setDirty(true);
	    }
	    
	    return super.getValue();
	}
	
	private AxxMOIDEnum getTransportSource()
	{
	    AxxMOIDEnum source = null;
	    AxxEnum tTypeEnum = (AxxEnum)getModel().getValue("EsTransportType");
        // Only these three transport types are resolved by the handler; any other type gets an
        // NA_MOIDENUM enum with value "0".
        if( tTypeEnum.getId().equals("L1_VLANMUX")||
            tTypeEnum.getId().equals("L2_VLAN")||
            tTypeEnum.getId().equals("L2_VFI"))
        {
            String method = null;
            String enumid = null;
            if(tTypeEnum.getId().equals("L1_VLANMUX")) {
                method = "resolveL1VLANMUXTransports";
                enumid = "ES_VLAN_MUX_MOIDENUM";
            }
            else if(tTypeEnum.getId().equals("L2_VLAN")) {                
                method = "resolveL2VLANTransports";
                enumid = "ES_VLAN_MOIDENUM";
            }
            else {
                method = "resolveL2VSIVFITransports";
                enumid = "ES_VFI_MOIDENUM";
            }
            
            MOIDList unis = new MOIDList();            
            UNISelectionTableImpl table = (UNISelectionTableImpl)getModel().getAttribute("EsSelectedUnis");
            // One MOID is collected for each row in the table's add map, taken from the "Id" entry
            // of its UNI label.
            Iterator i = table.getAddMap().values().iterator();
            while( i.hasNext() )
            {
                AttributeList next = (AttributeList)i.next();
                AxxAttributeListEnum uni_val = (AxxAttributeListEnum)next.getValue("UNI");
                MOID uni_moid = (MOID)((AttributeList)uni_val.getLabel()).getValue("Id");
                unis.add(uni_moid);
            }
            Object[] args = {unis};
            // The signature names MOIDList so that invoke can match the handler operation taking
            // one MOIDList argument.
            String[] sigs = {MOIDList.class.getName()};
            try {                                        
                source = (AxxMOIDEnum)getManagementServer().invoke(this.ethHandler, method, args, sigs);
	        } catch (MBeanException mbex) {
	            log.error("Unable to resolve reduced enumerator",mbex);	            
		        boolean model_1_5_3 = 
		                getManagementServer().getFeatures(this.ethHandler,false).isEnabled("model_1_5_3");
		        // The default uses the same index format as the "none" entry in getValue: five
		        // parts with model_1_5_3 enabled, four without.
		        if(model_1_5_3)
		            source = new AxxMOIDEnum("0.0.0.0.0",enumid,this.contId);
		        else
		            source = new AxxMOIDEnum("0.0.0.0",enumid,this.contId);
	        }
        }
        else {            
            source = new AxxMOIDEnum("0","NA_MOIDENUM",this.contId);
        }

        return source;
	}	
}
