/*
 * Serializable holder pairing a display string, returned by toString, with an AxxInteger and a
 * CosValueGroups built from that one integer.
 */
package no.dravivio.bs.esc.v2;

import java.io.Serializable;

import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.CosValueGroups;

/**
 * Holds a display string together with an AxxInteger value and the matching CosValueGroups.
 */
public class NastyHack
    implements Serializable
{
    private static final long serialVersionUID = 9182023776942801039L;
    String m_strString = "";
    AxxInteger m_oValue = null;
    CosValueGroups m_oGroup = null;

    public NastyHack(String str, AxxInteger oValue)
    {
        m_strString = str;
        m_oValue = oValue;
        // A null value leaves the group null, so getGroups then returns null.
        if(oValue!=null)
            m_oGroup = new CosValueGroups(new int[] {oValue.value()});
    }

    public String toString()
    {
        return m_strString;
    }

    public AxxInteger getValue()
    {
        return m_oValue;
    }

    public CosValueGroups getGroups()
    {
        return m_oGroup;
    }

}
