/*
 * A model attribute that offers a choice of bandwidth profile templates and puts the chosen
 * profile's parameters into the model as a map. At construction it builds a string enum from the
 * deployed BANDWIDTH_PROFILE_INSTANCES values, minus any "zzzz" entry, and selects "0". Each
 * setValue passes the selection to readTempalteData and writes the resulting map to the data
 * attribute, with the boolean attribute set false before the write and true after it. For a real
 * instance the map holds the attributes of the matching BandwidthProfile MBean; for "0" or "zzzz"
 * it holds a synthetic default profile.
 */
package no.dravivio.bs.esc.v2;

import java.util.HashMap;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;

public class PrivateBWPTemplates extends ModelAttribute
{            
	/**
	 * Keys of the map that readTempalteData builds and setValue stores under dataAttribute.
	 */
	public static final String PP_KEY_NAME = "Name";
	public static final String PP_KEY_CBS = "Cbs";
	public static final String PP_KEY_CIR = "Cir";
	public static final String PP_KEY_EBS = "Ebs";
	public static final String PP_KEY_EIR = "Eir";
	public static final String PP_KEY_CM  = "ColourMode";
	public static final String PP_KEY_CF  = "CouplingFlag";
	public static final String PP_KEY_RA  = "RedAdmission";

	/**
	 * Name of the model attribute that is set false before each data write and true after it.
	 */
	private String booleanAttribute = null;
	private String dataAttribute = null;
    
    public PrivateBWPTemplates(MOID ethServ, String name, 
	        String actGroup, String boolAtt, String dataAtt)
    {        
        super(name,actGroup,null);
		        
        this.booleanAttribute = boolAtt;
        this.dataAttribute = dataAtt;
      	
        // init ends in setValue, which reads both attribute names, so they must be assigned before
        // this call.
        init(ethServ);
    }
    
    private void init(MOID ethServ)
    {        
    	ContId contId = new ContId(ethServ.getResourceId().getId());    	    	    	    	        
	    AxxStringEnum bwpProfiles = new AxxStringEnum("BANDWIDTH_PROFILE_INSTANCES", 
	            contId);
	    	    
	    // Resolve constraint
	    AxxStringEnumConstraint bwpTemplatesConstraint = 
	            new AxxStringEnumConstraint();
	    // A null constraint means the enum was not deployed for this container, so the template
	    // list stays empty.
	    AxxStringEnumConstraint bwp_instances = 
	            (AxxStringEnumConstraint)bwpProfiles.getConstraint();
	    if(bwp_instances != null) {
	        AxxStringEnum[] values = bwp_instances.getAxxValueSet();
	        for(int i = 0; i < values.length; i++) {
	            // Entries valued "zzzz" are left out of the selectable templates.
	            if(!"zzzz".equals(values[i].value()))        
	            	bwpTemplatesConstraint.addValue(values[i].value(), 
	            	            values[i].getLabel(),values[i].getDescription());
	        }//end for
	    }//end if
	    
	    AxxStringEnum bwpTemplates = new AxxStringEnum();
	    bwpTemplates.setDynamicConstraint(bwpTemplatesConstraint);	    
	    // "0" is the initial selection, and readTempalteData answers it with the synthetic private
	    // profile.
	    bwpTemplates.setValue("0");
	    	    
    	setValue(bwpTemplates);
    }
  
    @Override
    public void setValue(Object data)
    {
    	// Without a model the value is only stored by the superclass, and no map is built.
    	if(getModel()!=null) {
    		// Anything watching the boolean attribute sees TRUE only after the new map is in
    		// place.
    		getModel().set(this.booleanAttribute,Boolean.FALSE);
    		getModel().set(this.dataAttribute,readTempalteData(data));
    		getModel().set(this.booleanAttribute,Boolean.TRUE);
    	}    	
    	super.setValue(data);
    }            
    
	private HashMap readTempalteData(Object data)
	{
		AxxStringEnum value = (AxxStringEnum)data;		
		HashMap dataHolder = new HashMap();
		
		// Only a real instance index is looked up on the management server; "0" and "zzzz" take
		// the default branch.
		if(!"0".equals(value.value()) && !"zzzz".equals(value.value())) {														
			try {				
				// Locate the bwp instance
				MOID queryMoid = new MOID("no.dravivio.im.tech.es.BandwidthProfile",null,
						getModel().getResourceId());				
				MOIDList queryRes = 
						getModel().getManagementServer().queryMBeans(queryMoid);
				MOID bwpMoid = null;
				// The scan ends at the first BandwidthProfile MOID whose index part equals the
				// selected value.
				for(int i=0; i<queryRes.size() && bwpMoid==null; i++) {
					MOID next = (MOID)queryRes.get(i);
					if(value.value().equals(MOIDUtil.getIndexPart(next)))
						bwpMoid = next;
				}												
								
				String[] bwpAtts = new String[] { 
						"Name","Cir",
						"Cbs","Eir",
						"Ebs","ColourMode",
						"CouplingFlag","RedAdmission" };
				AttributeList list = this.getManagementServer().
						getAttributes(bwpMoid,bwpAtts);
				
				// Name of the bandwidth profile
			    dataHolder.put(PP_KEY_NAME,list.getValue("Name"));
	    	    dataHolder.put(PP_KEY_CIR,list.getValue("Cir"));
	    	    dataHolder.put(PP_KEY_CBS,list.getValue("Cbs"));
	    	    dataHolder.put(PP_KEY_EIR,list.getValue("Eir"));
	    	    dataHolder.put(PP_KEY_EBS,list.getValue("Ebs"));
	    	    dataHolder.put(PP_KEY_CM,list.getValue("ColourMode"));
	    	    dataHolder.put(PP_KEY_CF,list.getValue("CouplingFlag"));
	    	    dataHolder.put(PP_KEY_RA,list.getValue("RedAdmission"));
				
			}
			catch(Exception ex) {
				// The exception is only logged, so the map returned may be empty or hold just the
				// entries put before the failure.
				log.error("readTempalteData",ex);
			}
		}
		else {
			// Default profile: name "private", both rates 0, and the enum fields built from their
			// constraints in this attribute's container.
			ContId contId = this.getContraintContainerId();
			// to emulate the BWP model, we create our own synth. model
    	    dataHolder.put(PP_KEY_NAME,"private");			    
			dataHolder.put(PP_KEY_CIR, new Integer(0));
		        
			// Get some default data for the enums ...	  	    
		    dataHolder.put(PP_KEY_CBS, new AxxEnum("BURST_SIZE",contId));

		    dataHolder.put(PP_KEY_EIR, new Integer(0));

		    dataHolder.put(PP_KEY_EBS, new AxxEnum("BURST_SIZE",contId));
		    
		    dataHolder.put(PP_KEY_CM, new AxxEnum("COLOUR_MODE",contId));

		    dataHolder.put(PP_KEY_CF, new AxxEnum("COUPLING_FLAG",contId));
		    
		    dataHolder.put(PP_KEY_RA, new AxxEnum("RED_ADMISSION",contId));
		}									
				
		return dataHolder;
	}		
}
