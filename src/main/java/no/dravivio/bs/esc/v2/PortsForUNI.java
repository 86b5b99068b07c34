/*
 * Model attribute for choosing the port a new UNI is built on; it also pushes that port's details
 * into the workflow model. The first getValue builds an enum with a "<select port>" entry followed
 * by one row per free LANX port, as described by the handler's resolvePortTypes, and passes it to
 * setValue. setValue resolves the choice through resolvePortInfo, which asks the handler for port
 * settings. It writes UniPortInfo, UniDefaultPortPriority, UniEditLayer, UniDot1adPortType,
 * UniLayer and UniPortOK. UniPortInfoReady is FALSE during this work and TRUE after it.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class PortsForUNI extends ModelAttribute
{
    private MOID ethHandlerMoid = null;
    /**
     * Built in getValue; setValue selects the chosen port on it, so getValue must run first or
     * setValue only logs a failure.
     */
    private AxxMOIDEnum sourceList = null;
    /**
     * Previously chosen port, used so that picking the same port again does not reset UniLayer.
     */
    private MOID lastSelectedPort = null;
    /**
     * Compared with the UniPbType value: CEP maps to layer 5 and CNP to layer 4.
     */
    private static final int PB_PORT_TYPE__CEP = 3;
    private static final int PB_PORT_TYPE__CNP = 2;
    
    public PortsForUNI(MOID ethHandler)
    {
        super("UniPort", "CREATE_UNI", null);
        ethHandlerMoid = ethHandler;
    }

    public Object getValue()
    {
        // The enum is built only while nothing is stored; later calls return the stored enum.
        if (super.getValue() == null)
        {
            
            // Before any choice, the info text has empty fields and UniLayer is set to NAEnum.
            String info = resolvePortInfo(MOID.NULL);
            getModel().set("UniPortInfo", info);
        
            AxxAttributeListEnumConstraint enum_constr = new AxxAttributeListEnumConstraint();
            AttributeList defaultValue = new AttributeList();
            defaultValue.add("None","<select port>");
            // The placeholder's AttributeList has no Id, so choosing it takes the null branch in
            // setValue.
            enum_constr.addValue("0000", defaultValue, "");

            AxxMOIDEnum lanxList = new AxxMOIDEnum("UNI_FREE_LANX_PORTS", new ContId(getModel().getResourceId().getId()));
            sourceList = lanxList;
            AxxMOIDEnum[] enum_values = ((AxxMOIDEnumConstraint)lanxList.getConstraint()).getAxxValueSet();
            List<MOID> holder = new ArrayList<MOID>();
            for (int i = 0; i < enum_values.length; i++)
            {
                Object test = enum_values[i].getLabel();
                // Only labels that are MOIDs are sent to the handler.
                if (test instanceof MOID)
                {
                    MOID m = (MOID)test;
                    holder.add(m);
                }
            }
            MOID[] allPorts = new MOID[holder.size()];
            allPorts = holder.toArray(allPorts);
            Object[] args= new Object[] {allPorts};
            // The signature is the runtime class name of MOID[], matching the single array
            // argument.
            String[] sigs= new String[]{ allPorts.getClass().getName()};
            AxxIterator portTypeIter = null;
            try {
                portTypeIter = (AxxIterator) getManagementServer().invoke(ethHandlerMoid, "resolvePortTypes", args, sigs);
            } catch (Exception e) {
                // After a failure the enum offers only the placeholder.
                log.error("invoke of 'resolvePortTypes' failed", e);
            }
            if (portTypeIter != null) {
                while (portTypeIter.hasNext()) {
                    Object[] next_n = portTypeIter.next_n(50);
                    for (int i = 0; i < next_n.length; i++) {
                        AttributeList next = (AttributeList)next_n[i];
                        MOID pm = (MOID) next.getValue("Id");
                        // Each port row is keyed by the index part of its Id MOID.
                        String idx = MOIDUtil.getIndexPart(pm);
                        enum_constr.addValue(idx, next, "");
                    }
                }
            }
            
            AxxAttributeListEnum lanx_enum = new AxxAttributeListEnum();
            lanx_enum.setDynamicConstraint(enum_constr);
            lanx_enum.getValue(); // called for its side effect on the selection
            // Routed through this class's setValue, so the first build also publishes port info
            // and the readiness flags.
            setValue(lanx_enum);
            
            
            
        }
        return super.getValue();
    }
    
    public void setValue(Object data)
    {
        // Set back to TRUE at the end even when the body throws, since the catch only logs.
        getModel().set("UniPortInfoReady", Boolean.FALSE);
        try 
        {
            Object test = ((AxxAttributeListEnum)data).getLabel();
            // A label that is not an AttributeList stores nothing, but the flags still toggle.
            if (test instanceof AttributeList)
            {
                AttributeList list = (AttributeList)((AxxAttributeListEnum)data).getLabel();
                MOID lx = (MOID)list.getValue("Id");
                if (lx != null)
                {
                    String portInfo = resolvePortInfo(lx);
                    getModel().set("UniPortInfo", portInfo);
                    sourceList.selectLabel(lx);
                    // The free-port enum, now selecting the same port, is published as
                    // UniPortValue.
                    getModel().set("UniPortValue", sourceList);
                    
                    // Updated only after resolvePortInfo, so the check there compares against the
                    // previous port.
                    lastSelectedPort = lx;
                } else
                {
                    String portInfo = resolvePortInfo(MOID.NULL);
                    getModel().set("UniPortInfo", portInfo);
                    lastSelectedPort = null;
                }
                super.setValue(data);
            }
        } catch (Exception e)
        {
            log.warn("set PortsForUNI failed", e);
        }
        getModel().set("UniPortInfoReady", Boolean.TRUE);
    }

    /**
     * Returns "Port Speed:\t<speed>\nFlow Control:\t<flow control>", plus
     * "\nInformation:\t<message>" when the handler or a failure reports an error code. For
     * example, code 2 adds the LAG message.
     */
    private String resolvePortInfo(MOID lx)
    {
        String speed = "";
        String flowc = "";
        Integer error = null;
        
        if (!lx.isNull())
        {
            try
            {
                Object[] args= new Object[] {lx};
                String[] sigs= new String[]{ lx.getClass().getName()};
                AttributeList rc = (AttributeList)getManagementServer().invoke(ethHandlerMoid, "resolvePortSettings", args, sigs);
                speed = (String)rc.getValue("PortSpeed");
                flowc = (String)rc.getValue("FlowControl");
                error = (Integer)rc.getValue("ErrorMessage");
                
                // set default port priority
                AxxEnum defPortPri = (AxxEnum)rc.getValue("DefaultPortPriority");
                getModel().set("UniDefaultPortPriority",defPortPri);
                
                // set UNI layer enumerator
                AxxEnum uni_layer = (AxxEnum)rc.getValue("UniLayer");
                // The layer can be chosen only when the handler's UniLayer constraint offers more
                // than one value.
                boolean layer_editable = ((AxxEnumConstraint)uni_layer.getConstraint()).getAxxValueSet().length > 1; 
                getModel().set("UniEditLayer", Boolean.valueOf(layer_editable));
                
                // provider bridge port type of the port
                AxxEnum uni_pb_type = (AxxEnum)rc.getValue("UniPbType");
                getModel().set("UniDot1adPortType",uni_pb_type);
                
                // Must be present once a real port is resolved; a null here lands in the catch as
                // error 999.
                Integer bridgeMode = (Integer)getModel().getValue("SystemBridgeMode");
                AxxEnumConstraint layer_selection = new AxxEnumConstraint();
                if (layer_editable)
                {
                    // The choice starts at placeholder 0, which FlowClassificationAtt treats as
                    // not applicable. Mode 2 adds L2 (2), mode 1 adds CEP (5) and CNP (4), and any
                    // other mode offers only the placeholder.
                    layer_selection.addValue(0, "<select capability>", "");
                    
                    if (bridgeMode.intValue() == 2) {
                        layer_selection.addValue(2, "L2", "");
                    }
                    else if (bridgeMode.intValue() == 1) {
                        layer_selection.addValue(5, "L2 - CEP", "");
                        layer_selection.addValue(4, "L2 - CNP", "");
                    }
                    
                    uni_layer = new AxxEnum();
                    uni_layer.setContainerId(getContraintContainerId());
                    uni_layer.setDynamicConstraint(layer_selection);
                    uni_layer.setValue(0);
                }
                else
                { 
                    if (bridgeMode.intValue() == 1) 
                    {
                        // With a fixed layer in mode 1, exactly one value is offered: L1 for layer
                        // 1, otherwise 5 or 4 from the port type, or 999 when neither applies.
                        int selected = -1;
                        if (uni_layer.value() == 1)
                        {
                            layer_selection.addValue(1, "L1", "");
                            selected = 1;
                        } else if (uni_pb_type != null && uni_pb_type.value() == PB_PORT_TYPE__CEP)
                        {
                            layer_selection.addValue(5, "L2 - CEP", "");
                            selected = 5;
                        } else if (uni_pb_type != null && uni_pb_type.value() == PB_PORT_TYPE__CNP)
                        {
                            layer_selection.addValue(4, "L2 - CNP", "");
                            selected = 4;
                        } else
                        {
                            layer_selection.addValue(999, "not applicable", "");
                            selected = 999;
                        }
                        
                        uni_layer = new AxxEnum();
                        uni_layer.setContainerId(getContraintContainerId());
                        uni_layer.setDynamicConstraint(layer_selection);
                        uni_layer.setValue(selected);
                        
                    } // else just leave uni_layer unchanged!
                    
                }
                
                // UniLayer is overwritten only when the port changes, so a reselection keeps what
                // the user picked.
                if (lastSelectedPort == null || !lastSelectedPort.equals(lx))
                    getModel().set("UniLayer", uni_layer);
                
            } catch (Exception e)
            {
                log.error("resolvePortInfo failed", e);
                // Any failure in the block, casts included, becomes error 999; model entries
                // written before the failure stay written.
                error = new Integer(999);
            }
        } else
        {
            // NAEnum's container id comes from the handler's resource id.
            ContId contId = new ContId(ethHandlerMoid.getResourceId().getId());
            getModel().set("UniLayer", new AxxEnum("NAEnum", contId));
        }
        
        String err_msg = null;
        if (error != null)
        {
            // Codes 1 to 5 come from the handler's ErrorMessage, 999 comes from a local failure,
            // and any other code is shown by number.
            switch (error.intValue())
            {
                case 1:
                    err_msg = "Port cannot be used as UNI since it is running in half duplex mode";
                    break;
                case 2:
                    err_msg = "Port cannot be used as UNI since it is member of a LAG";
                    break;
                case 3:
                    err_msg = "Port cannot be used as UNI since QinQ is enabled";
                    break;
                case 4:
                    err_msg = "Port cannot be used as UNI since flowcontrol is on";
                    break;
                case 5:
                    err_msg = "Port cannot be used as UNI since protocol tunneling is enabled";
                    break;
                case 999:
                    err_msg = "Port settings was not retreived!";
                    break;
                default:
                    err_msg = "Unknown error code '"+error+"'!";
            }
        }
 
        // TRUE only when there is no error code, which includes the case of no port selected.
        getModel().set("UniPortOK", new Boolean(error == null));
        
        StringBuffer sb = new StringBuffer();
        sb.append("Port Speed:");
        sb.append("\t");
        sb.append(speed);
        sb.append("\n");
        sb.append("Flow Control:");
        sb.append("\t");
        sb.append(flowc);
        if (err_msg != null)
        {
            sb.append("\n");
            sb.append("Information:");
            sb.append("\t");
            sb.append(err_msg);
        }
        return sb.toString();
    }
    
}
