// The simulated SDH element's structure manager (what IMLookup.getSdhStructureManager answers for its NE). Its
// ports are MOs with Rate (STM-N), Structure (edits, see SdhPoint), Cbklm or Dcbklm (one digit a capability
// byte) and MspProtection; its cross-connects (APort, APoint, ZPort, ZPoint) and NIMs (Port, Point) sit on
// termination points, the points without children.
package host.sdh;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.msg.SystemException;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.DCBKLM;
import no.dravivio.im.common.StructureManagerMBean;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.StructureTargetMismatchException;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MemoryServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;

public class StructureManager implements StructureManagerMBean
{
	public static final String XC = "no.dravivio.im.sdh.CrossConnect";
	public static final String NIM = "no.dravivio.im.sdh.Nim";
	/** Capability byte of each level, in a CBKLM and in a DCBKLM; levels 1 and 3 need none. */
	private static final int[] CB = {-1, -1, 3, -1, -1, 2, 1, -1, -1, -1, -1};
	private static final int[] DCB = {-1, -1, 4, -1, -1, 3, 2, -1, 1, 1, 2};
	private final MemoryServer ms;
	private final RID rid;

	public StructureManager(MemoryServer ms, RID rid)
	{
		this.ms = ms;
		this.rid = rid;
	}

	private static byte[] bytes(Object digits)
	{
		if (digits == null)
		{
			return null;
		}
		byte[] b = new byte[digits.toString().length()];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Character.digit(digits.toString().charAt(i), 10);
		}
		return b;
	}

	/** The port's tree as the element has it. */
	private SdhPoint port(MOID port)
	{
		if (!(ms.value(port, "Rate") instanceof Integer))
		{
			throw new OperationException(port + " is not an SDH port", port);
		}
		SdhPoint p = SdhPoint.port(((Integer) ms.value(port, "Rate")).intValue());
		byte[] cb = bytes(ms.value(port, "Cbklm"));
		byte[] dcb = bytes(ms.value(port, "Dcbklm"));
		p.setCapabilities(cb == null ? null : new CBKLM(cb), dcb == null ? null : new DCBKLM(dcb));
		SdhPoint.edit(p, String.valueOf(ms.value(port, "Structure")));
		return p;
	}

	public Structure getStructure(MOID root)
	{
		return new Structure(root, port(root));
	}

	public Boolean getHasMspProtection(MOID port)
	{
		return Boolean.valueOf(Boolean.TRUE.equals(ms.value(port, "MspProtection")));
	}

	private static void terminations(CommonAbstractStructurePoint p, Set s)
	{
		if (p.getChildren().isEmpty())
		{
			s.add(p.getDisplayHint());
		}
		for (Iterator i = p.getChildren().iterator(); i.hasNext();)
		{
			terminations((CommonAbstractStructurePoint) i.next(), s);
		}
	}

	/** The MOs of the class with an end (port and point attributes) on root at a point the structure removes. */
	private List affected(String cls, String[] ends, MOID root, Structure s)
	{
		Set keep = new HashSet();
		terminations((CommonAbstractStructurePoint) s.getStructurePointList().get(0), keep);
		List l = new ArrayList();
		MOIDList all = ms.queryMBeans(new MOID(cls, null, rid));
		for (int i = 0; i < all.size(); i++)
		{
			for (int e = 0; e < ends.length; e += 2)
			{
				if (root.equals(ms.value(all.getMOID(i), ends[e])) && !keep.contains(ms.value(all.getMOID(i), ends[e + 1])) && !l.contains(all.getMOID(i)))
				{
					l.add(all.getMOID(i));
				}
			}
		}
		return l;
	}

	public AxxIterator getAffectedXCs(MOID root, Structure s)
	{
		return new AxxIteratorWrapper(affected(XC, new String[] {"APort", "APoint", "ZPort", "ZPoint"}, root, s));
	}

	public AxxIterator getAffectedNIMs(MOID root, Structure s)
	{
		return new AxxIteratorWrapper(affected(NIM, new String[] {"Port", "Point"}, root, s));
	}

	/** Refuses a level the port's capability bytes do not offer (0 = offered). */
	private static void check(CommonAbstractStructurePoint p, byte[] b, int[] index) throws StructureTargetMismatchException
	{
		int level = p.getStructureValue() == null ? 0 : p.getStructureValue().value();
		if (b != null && level < index.length && index[level] >= 0 && b[index[level]] != 0)
		{
			throw new StructureTargetMismatchException(p.getDisplayHint() + " cannot be " + p.getStructureValue().getLabel());
		}
		for (Iterator i = p.getChildren().iterator(); i.hasNext();)
		{
			check((CommonAbstractStructurePoint) i.next(), b, index);
		}
	}

	public void applyStructure(MOID root, Structure s, IStatusFeedback fb) throws StructureTargetMismatchException
	{
		CommonAbstractStructurePoint top = (CommonAbstractStructurePoint) s.getStructurePointList().get(0);
		CommonAbstractStructurePoint now = port(root);
		if (!root.equals(s.getOriginatingMoid()) || !top.getDisplayHint().equals(now.getDisplayHint()))
		{
			throw new StructureTargetMismatchException("The structure of " + s.getOriginatingMoid() + " does not fit " + root);
		}
		if (now.getCbklm() != null)
		{
			check(top, now.getCbklm().byteValue(), CB);
		}
		else if (now.getDcbklm() != null)
		{
			check(top, now.getDcbklm().byteValue(), DCB);
		}
		List xcs = affected(XC, new String[] {"APort", "APoint", "ZPort", "ZPoint"}, root, s);
		List nims = affected(NIM, new String[] {"Port", "Point"}, root, s);
		String label = IMUtil.getInstance().getLabel(root);
		int n = xcs.size();
		xcs.addAll(nims);
		if (!xcs.isEmpty() && !Boolean.TRUE.equals(s.getRemoveXcs()))
		{
			throw new AttributesOperationException(label + ": the new structure removes the points of " + n
					+ " cross-connect(s) and " + nims.size() + " NIM(s): " + xcs);
		}
		for (Iterator i = xcs.iterator(); i.hasNext();)
		{
			MOID m = (MOID) i.next();
			ms.remove(m);
			fb.setStatusText("Removed " + m + "\n");
		}
		fb.setStatusProgress(50);
		try
		{
			ms.setAttribute(root, new Attribute("Structure", SdhPoint.encode(top)));
		}
		catch (MBeanException e)
		{
			throw new SystemException(e.getMessage(), e);
		}
		fb.setStatusText("Structure of " + label + " applied: " + SdhPoint.encode(top) + "\n");
	}
}
