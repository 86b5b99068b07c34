/*
 * Builds one plain-text report of the running management system's configuration by asking several
 * services for live data and joining their answers into fixed-width text. getCurrentConfigReport
 * calls each private section builder in a fixed order, and each builder returns a block framed by
 * separator lines. The builders read through the management server and relation service, which
 * getMS and getRS look up once and keep in the two fields, and through static lookups. Any
 * management failure is rethrown as an ApplicationException, so one failing section stops the
 * whole report rather than leaving a gap.
 */
package no.dravivio.bs.util;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import no.dravivio.bs.BSLookup;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.build.BuildIdWrapper;
import no.dravivio.common.build.Release;
import no.dravivio.common.lm.ILM;
import no.dravivio.common.lm.License;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.coreim.sysmgt.TMNSystemMBean;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * Class for generating running configuration report.
 */
public class TMNRunningConfigReport extends DefaultMo implements TMNRunningConfigReportMBean
{


	/**
	 * Cached management server, filled on first use by getMS and then shared by every section
	 * builder; null until then.
	 */
	ManagementServer serv = null;
	/**
	 * Cached relation service, filled on first use by getRS; only the active-session section uses
	 * it.
	 */
	RelationService relserv = null;

	public TMNRunningConfigReport()
	{
	}

	/**
	 * Method returns a formatted string with current configuration settings for the TMN.
	 *
	 * @return Formatted string with current configuration settings for the TMN.
	 */
	public String getCurrentConfigReport()
	{
		// Sections are built left to right in this order and joined with three blank lines. Any
		// ApplicationException thrown by one builder ends the call, so no partial report is
		// returned.
		return getHelpAbout() + "\n\n\n"
				+ getSystemStatus() + "\n\n\n"
				+ getInstalledLicensesAndAvailability() + "\n\n\n"
				+ getDatabaseInfo() + "\n\n\n"
				+ getUsersAndAccessRights() + "\n\n\n"
				+ getActiveUserSession() + "\n\n\n"
				+ getDiscoveryConfig() + "\n\n\n"
				+ getDiscoveredNEAndScanResult() + "\n\n\n"
				+ getDomainsAndNEsPerDomain() + "\n\n\n"
				+ getUnmanagedNEs() + "\n\n\n"
				+ getPMCollectConfig() + "\n\n\n"
				+ getAxxMediatorConfig() + "\n\n\n";
	}

	/**
	 * Help/about information
	 *
	 * @return Formatted string with about information
	 */
	private String getHelpAbout()
	{
		String aboutString = getSeparatorLine() + "About \n" + getSeparatorLine();
		// Product name and release are both looked up for the application reported by the same
		// Release instance.
		aboutString = aboutString + "Name         " + Release.getInstance().getProductName(Release.getInstance().getApplication()) + "\n";
		aboutString = aboutString + "Release      " + Release.getInstance().getRelease(Release.getInstance().getApplication()) + "\n";
		aboutString = aboutString + "Baseline     " + BuildIdWrapper.getBuildDesc() + "\n";
		aboutString = aboutString + "Date         " + BuildIdWrapper.getBuildDate() + "\n";
		// If the java.version property is absent, "." is printed in its place.
		aboutString = aboutString + "Java version " + System.getProperty("java.version", ".") + "\n";
		aboutString = aboutString + "\n" + getSeparatorLine();


		return aboutString;
	}

	/**
	 * Returns installed licenses.
	 *
	 * @return Formatted string with license information.
	 */
	private String getInstalledLicensesAndAvailability()
	{
		String license = getSeparatorLine() + "Licenses \n" + getSeparatorLine();

		ServiceLocator sLocator = ServiceLocator.getInstance();
		// The second argument is false here, while getMS and getRS pass true. A null result skips
		// the listing and leaves the license section with only its frame.
		ILM ls = (ILM) sLocator.lookup("LicenseManager", false);

		// Get Licenses
		if (ls != null)
		{
			try
			{
				// Each license is written on its own line using its own toString form, in the
				// order the manager returns them.
				List licenses = ls.listLicenses();
				Iterator iter = licenses.iterator();
				while (iter.hasNext())
				{
					License lic = (License) iter.next();
					license = license + lic.toString() + "\n";
				}
			}
			catch (LicenseManagementException lme)
			{
				// The new exception gets the message and cause of the license exception, and this
				// aborts the whole report.
				throw new ApplicationException(lme.getMessage(), lme.getCause());
			}
		}

		license = license + "\n" + getSeparatorLine();

		return license;
	}

	/**
	 * System Status information.
	 *
	 * @return Formatted string with TMN system status.
	 */
	private String getSystemStatus()
	{
		String systemStatusString = getSeparatorLine() + "System Status \n" + getSeparatorLine();

		// The same system management bean is fetched again in getDatabaseInfo, and no reference is
		// kept between sections.
		TMNSystemMBean tmnSystem = (TMNSystemMBean) BSLookup.get("SystemManagement");

		// The values are printed as returned and labelled MB; no unit conversion happens here.
		systemStatusString = systemStatusString + "Total memory    " + tmnSystem.getTotalMemory() + " MB\n";
		systemStatusString = systemStatusString + "Used memory     " + tmnSystem.getUsedMemory() + " MB\n";
		systemStatusString = systemStatusString + "Free memory     " + tmnSystem.getFreeMemory() + " MB\n";
		systemStatusString = systemStatusString + "Ics             " + tmnSystem.getIcs() + "\n";
		systemStatusString = systemStatusString + "Uptime          " + tmnSystem.getUptime() + "\n";
		systemStatusString = systemStatusString + "Server hostname " + tmnSystem.getServerHostName() + "\n";
		systemStatusString = systemStatusString + "Server address  " + tmnSystem.getServerHostAddress() + "\n";

		systemStatusString = systemStatusString + "\n" + getSeparatorLine();

		return systemStatusString;
	}

	/**
	 * Collects information about backend database usage.
	 *
	 * @return Formatted string with databaseinformation
	 */
	private String getDatabaseInfo()
	{
		String dbString = getSeparatorLine() + "Database \n" + getSeparatorLine();

		TMNSystemMBean tmnSystem = (TMNSystemMBean) BSLookup.get("SystemManagement");
		TableRef dataSources = tmnSystem.getDataSources();
		// The data-source table reference is wrapped in a proxy bound to the cached management
		// server so its rows can be iterated.
		AxxMBTableMBean entries = (AxxMBTableMBean) MBeanProxy.createInstance(dataSources.getMoid(), getMS());

		String[] atts = {"StorageBackend", "JDBCVersion"};
		// Only the two named columns are requested for each row.
		AxxIterator iter = entries.getRowIterator(atts);

		while (iter.hasNext())
		{
			// Rows are pulled one at a time, so element 0 of each batch is the single current row.
			MoAttributeList attList = (MoAttributeList) iter.next_n(1)[0];
			// Rows whose backend is "File" are skipped, compared ignoring case. If every row is a
			// file backend, the section prints no database line.
			if (!((String) attList.getAttribute("StorageBackend").getValue()).equalsIgnoreCase("File"))
			{
				dbString = dbString + (String) attList.getAttribute("StorageBackend").getValue() + "   JDBCVersion : " + (String) attList.getAttribute("JDBCVersion").getValue() + "\n";
				// Only the first non-file backend is reported, and any later data sources are
				// ignored.
				break;
			}
		}

		dbString = dbString + "\n" + getSeparatorLine() + "Database End\n" + getSeparatorLine();

		return dbString;
	}

	/**
	 * Users and access rights.
	 *
	 * @return Formatted string with user information.
	 */
	private String getUsersAndAccessRights()
	{
		String usersString = getSeparatorLine() + "Users \n" + getSeparatorLine();

		// Column widths in the header match the pad widths used below: 20 for the user ID and 25
		// for the role, with domains left unpadded at the end.
		usersString = usersString + "UserID              Role                     Domains\n\n";
		MOIDList users = getUsers();
		// A null or empty user list prints "No Users Defined" instead of rows.
		if (users != null && users.size() > 0)
		{
			// The request order is UserId, Domains, Role. The printed order is UserId, Role,
			// Domains, so the indexes below are 0, 2 and 1.
			String[] atts = {"UserId", "Domains", "Role"};
			for (int i = 0; i < users.size(); i++)
			{
				MOID moid = users.getMOID(i);
				try
				{
					AttributeList list = getMS().getAttributes(moid, atts);

					// For example, user "admin" becomes "admin" followed by 15 spaces to fill the
					// 20-character column.
					String userName = (String) list.getAttribute(atts[0]).getValue();
					usersString = usersString + pad(userName, 20);

					// The role is an enumerated value, so its label, not the raw value, is
					// printed.
					String role = ((AxxStringEnum) list.getAttribute(atts[2]).getValue()).getLabel();
					usersString = usersString + pad(role, 25);
					String domain = (String) list.getAttribute(atts[1]).getValue();
					// An empty domain string is shown as "No domain" so the last column is never
					// blank.
					domain = (domain.equals("")) ? "No domain" : domain;
					usersString = usersString + domain;
					usersString = usersString + "\n";
				}
				catch (MBeanException mex)
				{
					// A failure reading any user stops the loop and the whole report.
					throw new ApplicationException(mex.getMessage(), mex.getCause());
				}
			}
		}
		else
		{
			usersString = usersString + "No Users Defined \n";
		}

		usersString = usersString + "\n" + getSeparatorLine() + "End Users \n" + getSeparatorLine();

		return usersString;
	}

	/**
	 * Active user sessions.
	 *
	 * @return Formatted string with active user sessions.
	 */
	private String getActiveUserSession()
	{
		String activeUserString = getSeparatorLine() + "Active User Sessions \n" + getSeparatorLine();

		// The header gaps match the pad widths used for each row: 30, 20 and 32, with licenses
		// unpadded last.
		activeUserString = activeUserString + "SessionID                     ClientHost          Login-time                       Licenses\n\n";

		// Identifies the single sessions container; its children found through the relation
		// service are the active sessions.
		MOID query = new MOID("no.dravivio.coreim.usermgt.Sessions", "Sessions", new RID("DBResource"));
		MOIDList list = new MOIDList();

		try
		{
			// Finds every bean referenced as "child" of the sessions container in its "parent"
			// role. A null result is treated as no sessions.
			RelationResult[] res = getRS().getReferencedMBeans("*", "parent", query, "child", "*");
			if (res != null)
			{
				for (int i = 0; i < res.length; i++)
				{
					list.add(res[i].getMOID());
				}
			}
		}
		catch (Exception ex)
		{
			// Unlike the other handlers, this one passes the caught exception itself as the cause.
			throw new ApplicationException(ex.getMessage(), ex);
		}


		// With no sessions, only the header and the closing frame are printed.
		if (list.size() > 0)
		{
			// there are active sessions

			try
			{
				for (int i = 0; i < list.size(); i++)
				{
					MOID sessionMoid = list.getMOID(i);

					String host = (String) getMS().getAttribute(sessionMoid, "ClientHost");
					String loginTime = ((Date) getMS().getAttribute(sessionMoid, "LoginTime")).toString();
					String licenses = (String) getMS().getAttribute(sessionMoid, "Licenses");

					// The session ID comes from the object ID of the session's MOID. Login time is
					// printed through Date.toString, so it is in the server's default format and
					// time zone.
					activeUserString = activeUserString + pad(sessionMoid.getObjectId().getId(), 30) + pad(host, 20) + pad(loginTime, 32) + licenses + "\n";

				}


				// When sessions exist, this extra separator ends the row block, and the closing
				// frame below adds another.
				activeUserString = activeUserString + "\n" + getSeparatorLine();
			}
			catch (MBeanException mex)
			{
				throw new ApplicationException(mex.getMessage(), mex.getCause());
			}
		}


		activeUserString = activeUserString + "\n" + getSeparatorLine() + "End Active User Sessions \n" + getSeparatorLine();

		return activeUserString;
	}

	/**
	 * Discovery configuration.
	 *
	 * @return Formatted string with discovery configuration.
	 */
	private String getDiscoveryConfig()
	{
		String discoveryString = getSeparatorLine() + "DiscoveryConfig \n" + getSeparatorLine();

		// A null object ID acts as a pattern for every global SNMP parameter instance. Only the
		// first match is read, so at least one must exist.
		MOID globalSnmpMoid = new MOID("no.dravivio.im.GlobalSnmpParameters", null, new RID("DBResource"));
		MOIDList gsm = IMLookup.query(globalSnmpMoid);

		String[] atts = {"DiscoveryTimeout", "DiscoveryRetries"};
		try
		{
			// Both values are read in one call and printed as integers, the timeout labelled in
			// milliseconds.
			AttributeList attList = getMS().getAttributes(gsm.getMOID(0), atts);
			discoveryString = discoveryString + "Timeout : " + attList.getAttribute("DiscoveryTimeout").getIntValue() + " ms\n";
			discoveryString = discoveryString + "Retries : " + attList.getAttribute("DiscoveryRetries").getIntValue() + "\n";
		}
		catch (MBeanException mex)
		{
			throw new ApplicationException(mex.getMessage(), mex.getCause());
		}

		discoveryString = discoveryString + "\n" + getSeparatorLine() + "End DiscoveryConfig \n" + getSeparatorLine();

		return discoveryString;
	}

	/**
	 * Discovered devices and discovery scan results.
	 *
	 * @return Formatted string with Discovered devices and discovery scan results.
	 */

	private String getDiscoveredNEAndScanResult()
	{
		String discoveryString = getSeparatorLine() + "DiscoveryResults \n" + getSeparatorLine();

		MOID moid = new MOID("no.dravivio.im.DiscoveryResult", null, new RID("DBResource"));
		MOIDList discTable = IMLookup.query(moid);

		String[] atts = {"IPAddress", "sysObjectID", "sysDescr", "Result", "Error", "Date"};
		// One width per attribute, in the same order. The header text below is spaced to these
		// widths.
		int[] columnSizes = {15, 30, 45, 40, 35, 15};

		if (discTable.size() > 0)
		{
			discoveryString = discoveryString + "IPAddress      sysObjectID                   sysDescr                                     Result                                  Error                              Date\n\n";
			for (int i = 0; i < discTable.size(); i++)
			{
				try
				{
					AttributeList attList = getMS().getAttributes(discTable.getMOID(i), atts);

					// The first five attributes are printed as strings. The last one, Date, is
					// skipped here because it is a Date and not a String.
					for (int c = 0; c < atts.length - 1; c++)
					{
						discoveryString = discoveryString + pad((String) attList.getAttribute(atts[c]).getValue(), columnSizes[c]);
					}

					// Index 5 is the Date attribute, printed through its toString and padded to
					// 15. Longer date strings overflow the column, since pad never truncates.
					discoveryString = discoveryString + pad(((Date) attList.getAttribute(atts[5]).getValue()).toString(), columnSizes[5]);
					discoveryString = discoveryString + " \n";

				}
				catch (MBeanException mex)
				{
					throw new ApplicationException(mex.getMessage(), mex.getCause());
				}
			}
		}
		else
		{
			discoveryString = discoveryString + "No entries\n";
		}

		discoveryString = discoveryString + "\n" + getSeparatorLine() + "End DiscoveryResults \n" + getSeparatorLine();

		return discoveryString;
	}

	/**
	 * Domains and NEs per domain.
	 *
	 * @return Formatted string with domains and NEs per domain.
	 */
	private String getDomainsAndNEsPerDomain()
	{
		String domainString = getSeparatorLine() + "Domains \n" + getSeparatorLine();

		// Pattern matching every domain instance; the TMN-level entry is appended to this list
		// next.
		MOID domainsMoid = new MOID("no.dravivio.coreim.domain.Domain", null, new RID("DBResource"));
		MOIDList domains = IMLookup.query(domainsMoid);

		String[] neAtts = {"Label", "IPAddress", "ManagementIP", "CommunityString", "IPAliases"};
		String[] atts = {"CurrentIP"};
		int[] columnSizes = {30, 15, 15, 15};
		// Appending the TMN object makes the equipment attached directly to the TMN print as one
		// more domain, named "tmn", after the real domains.
		domains.add(new MOID("no.dravivio.im.AXXTMN", "tmn", new RID("DBResource")));

		for (int i = 0; i < domains.size(); i++)
		{
			MOID moid = domains.getMOID(i);

			// Domains whose class name contains "Unmanaged" are left to getUnmanagedNEs. Only
			// their trailing sub-separator is still written below.
			if (moid.getClassname().indexOf("Unmanaged") < 0)
			{
				domainString = domainString + moid.getObjectId().getId() + "\n" + getSeparatorLine2();


				QueryPath qp = new QueryPath();
				QueryPathElement[] paths = new QueryPathElement[1];
				// Follows the equipment relation from this domain, in the parent role, to every
				// child equipment bean.
				paths[0] = new QueryPathElement("TMN_EQ_RELATION", "parent", "child", moid, null);
				qp.setQueryPathElements(paths);
				MOIDList list = getMS().queryMBeans(qp);

				if (list.size() > 0)
				{
					domainString = domainString + "Label                         IPAddress      ManagementIP   CommunityString\n\n";
					for (int n = 0; n < list.size(); n++)
					{
						MOID eqMoid = list.getMOID(n);

						try
						{
							AttributeList attList = getMS().getAttributes(eqMoid, atts);
							// The network element is located by the object ID "NE:" plus the
							// equipment's resource ID. The first bean matching that MOID is used,
							// so a match is required.
							MOID NEMoid = new MOID("no.dravivio.im.NE", "NE:" + eqMoid.getResourceId().getId(), new RID("DBResource"));

							// This reassignment drops the pattern MOID and keeps the concrete MOID
							// returned by the query.
							NEMoid = getMS().queryMBeans(NEMoid).getMOID(0);

							attList = getMS().getAttributes(NEMoid, neAtts);

							// Prints Label, IPAddress, ManagementIP and CommunityString with
							// widths 30, 15, 15 and 15. IPAliases is last and left out because it
							// is a table reference, not text.
							for (int c = 0; c < neAtts.length - 1; c++)
							{
								domainString = domainString + pad((String) attList.getAttribute(neAtts[c]).getValue(), columnSizes[c]);
							}

							domainString = domainString + "\n";

							// IPAliases holds a reference to a child table, which is opened
							// through a proxy to list any extra addresses.
							TableRef entries = (TableRef) attList.getAttribute("IPAliases").getValue();
							AxxMBTableMBean ipAliases = (AxxMBTableMBean) MBeanProxy.createInstance(entries.getMoid(), getMS());
							// The alias sub-block is printed only when the table has rows, with
							// each address indented 16 spaces.
							if (ipAliases.getRows().length > 0)
							{
								String[] ipAliasAtts = {"IPAddress"};

								domainString = domainString + getSeparatorLine2() + "IpAliases \n" + getSeparatorLine2();
								AxxIterator ipIter = ipAliases.getRowIterator(ipAliasAtts);
								while (ipIter.hasNext())
								{

									MoAttributeList attrib = (MoAttributeList) ipIter.next_n(1)[0];
									domainString = domainString + "                " + (String) attrib.getAttribute("IPAddress").getValue() + "\n";

								}

								domainString = domainString + getSeparatorLine2();
							}
						}
						catch (MBeanException mex)
						{
							throw new ApplicationException(mex.getMessage(), mex.getCause());
						}
					}
				}
				else
				{
					domainString = domainString + "No NEs. \n";
				}
			}
			domainString = domainString + "\n" + getSeparatorLine2();
		}

		domainString = domainString + "\n" + getSeparatorLine() + "End Domains \n" + getSeparatorLine();

		return domainString;
	}

	/**
	 * Unmanaged NEs.
	 *
	 * @return Formatted string with unmanaged NEs.
	 */
	private String getUnmanagedNEs()
	{
		String unmanagedDomainString = getSeparatorLine() + "Unmanaged NEs \n" + getSeparatorLine();

		// Pattern for every unmanaged-domain instance, queried directly on the next lines.
		MOID domainsMoid = new MOID("no.dravivio.coreim.domain.UnmanagedDomain", null, new RID("DBResource"));

		String[] atts = {"Label", "IPAddress", "ManagementIP", "CommunityString", "IPAliases"};
		int[] columnSizes = {30, 15, 15, 15};

		// get unmanagedDomains

		QueryPath qp = new QueryPath();
		QueryPathElement[] paths = new QueryPathElement[1];
		paths[0] = new QueryPathElement("TMN_NE_RELATION", "parent", "child", domainsMoid, null);
		qp.setQueryPathElements(paths);
		// The domain list comes from a direct MOID query; the query path built just above is
		// replaced before it is used.
		MOIDList domains = getMS().queryMBeans(domainsMoid);
		// The appended UnmanagedNe entry is always the last element, and the loop labels it
		// "Anonymous domain" instead of printing its ID.
		domains.add(new MOID("no.dravivio.coreim.tmn.UnmanagedNe", "Unmanaged", new RID("DBResource")));


		for (int i = 0; i < domains.size(); i++)
		{

			MOID domainMoid = domains.getMOID(i);
			// The index test, not the class name, picks the anonymous label, so this only works
			// while the appended entry stays last.
			if (i == domains.size() - 1)
			{
				unmanagedDomainString = unmanagedDomainString + "Anonymous domain\n" + getSeparatorLine2();
			}
			else
			{
				unmanagedDomainString = unmanagedDomainString + domainMoid.getObjectId().getId() + "\n" + getSeparatorLine2();
			}

			qp = new QueryPath();
			paths = new QueryPathElement[1];
			// Each unmanaged domain uses the same equipment relation as the managed domains, but
			// the children here are read as network elements directly.
			paths[0] = new QueryPathElement("TMN_EQ_RELATION", "parent", "child", domainMoid, null);
			qp.setQueryPathElements(paths);

			MOIDList list = getMS().queryMBeans(qp);

			if (list.size() > 0)
			{
				unmanagedDomainString = unmanagedDomainString + "Label                         IPAddress      ManagementIP   CommunityString\n\n";
				for (int n = 0; n < list.size(); n++)
				{
					MOID neMOID = list.getMOID(n);

					try
					{
						AttributeList attList = getMS().getAttributes(neMOID, atts);

						// Same four text columns and widths as the managed-domain section;
						// IPAliases, the last attribute, is handled separately below.
						for (int c = 0; c < atts.length - 1; c++)
						{
							unmanagedDomainString = unmanagedDomainString + pad((String) attList.getAttribute(atts[c]).getValue(), columnSizes[c]);
						}

						unmanagedDomainString = unmanagedDomainString + "\n";

						TableRef entries = (TableRef) attList.getAttribute("IPAliases").getValue();
						AxxMBTableMBean ipAliases = (AxxMBTableMBean) MBeanProxy.createInstance(entries.getMoid(), getMS());
						if (ipAliases.getRows().length > 0)
						{
							String[] ipAliasAtts = {"IPAddress"};

							unmanagedDomainString = unmanagedDomainString + getSeparatorLine2() + "IpAliases \n" + getSeparatorLine2();
							AxxIterator ipIter = ipAliases.getRowIterator(ipAliasAtts);
							while (ipIter.hasNext())
							{

								MoAttributeList attrib = (MoAttributeList) ipIter.next_n(1)[0];
								unmanagedDomainString = unmanagedDomainString + "                " + (String) attrib.getAttribute("IPAddress").getValue() + "\n";
							}

							unmanagedDomainString = unmanagedDomainString + getSeparatorLine2();
						}
					}
					catch (MBeanException mex)
					{
						throw new ApplicationException(mex.getMessage(), mex.getCause());
					}
				}
			}
			else
			{
				unmanagedDomainString = unmanagedDomainString + "No NEs. \n";
			}
			unmanagedDomainString = unmanagedDomainString + "\n" + getSeparatorLine2();
		}

		unmanagedDomainString = unmanagedDomainString + "\n" + getSeparatorLine() + "End Unmanaged NEs \n" + getSeparatorLine();

		return unmanagedDomainString;
	}

	/**
	 * PMCollectConfig.
	 *
	 * @return Formatted string with PMCollectConfig table.
	 */
	private String getPMCollectConfig()
	{
		String pmConfigString = getSeparatorLine() + "PMCollectConfig \n" + getSeparatorLine();

		// The table may be null, and that case prints "No monitors" like an empty table.
		AxxMBTableMBean pmConfig = BSLookup.getPMConfigTable();

		String[] atts = {"MonitorType", "Source", "Suspend", "Interval", "Expiration", "LastExecution", "NextExecution"};
		int[] columnSizes = {20, 30, 15, 15, 20, 20, 20};

		// Rows are counted first so an empty table gets the "No monitors" line instead of a bare
		// header.
		if (pmConfig != null && pmConfig.getRows().length > 0)
		{
			pmConfigString = pmConfigString + "MonitorType         Source                        Suspend        Interval       Expiration          LastExecution       NextExecution\n\n";
			AxxIterator iter = pmConfig.getRowIterator(atts);
			while (iter.hasNext())
			{
				MoAttributeList attList = (MoAttributeList) iter.next_n(1)[0];


				// MonitorType is an enumerated value printed by label, and Source is a MOID list
				// printed through its toString. Both are padded to 20 and 30.
				pmConfigString = pmConfigString + pad(((AxxEnum) attList.getAttribute(atts[0]).getValue()).getLabel(), columnSizes[0]);
				pmConfigString = pmConfigString + pad(((MOIDList) attList.getAttribute(atts[1]).getValue()).toString(), columnSizes[1]);

				for (int i = 2; i < atts.length; i++)
				{
					// The remaining five columns use String.valueOf, so a null attribute value
					// prints as "null" and booleans or numbers need no cast.
					pmConfigString = pmConfigString + pad(String.valueOf(attList.getAttribute(atts[i]).getValue()), columnSizes[i]);
				}
				pmConfigString = pmConfigString + "\n";
			}
		}
		else
		{
			pmConfigString = pmConfigString + "No monitors\n";
		}
		pmConfigString = pmConfigString + "\n" + getSeparatorLine() + "End PMCollectConfig \n" + getSeparatorLine();

		return pmConfigString;
	}

	/**
	 * SNMP gateway and notification gateway configuration.
	 *
	 * @return Formatted string with mediator configuration.
	 */
	private String getAxxMediatorConfig()
	{
		String mediatorConfigString = getSeparatorLine() + "MediatorConfig \n" + getSeparatorLine();

		MOID moid = new MOID("no.dravivio.snmpgw.im.SnmpGw", null, new RID("DBResource"));
		// Pattern query for SNMP gateway instances; only the first one found is reported.
		MOIDList snmpGWTable = IMLookup.query(moid);
		if (snmpGWTable.size() > 0)
		{
			String[] snmpAtts = {"AlarmFilter", "EventFilter", "SnmpGWUsers", "ListenPort", "LicenseInstalled", "ReadCommunity", "WriteCommunity", "Release"};
			// Width 0 marks the three filter and user attributes, which are fetched but not
			// printed. Only indexes 3 to 7 appear in the row.
			int[] snmpColumnSizes = {0, 0, 0, 15, 20, 20, 20, 20};

			MOID snmpGW = snmpGWTable.getMOID(0);
			try
			{
				AttributeList snmpAttList = getMS().getAttributes(snmpGW, snmpAtts);

				// If any requested attribute came back as an exception, the SNMP gateway block is
				// left out entirely.
				if (!snmpAttList.containsException())
				{
					mediatorConfigString = mediatorConfigString + getSeparatorLine2() + "SnmpGWConfig \n" + getSeparatorLine2();

					mediatorConfigString = mediatorConfigString + "ListenPort     LicenseInstalled    ReadCommunity       WriteCommunity      Release\n\n";
					// The listen port is boxed only to turn it into a string for padding to 15.
					mediatorConfigString = mediatorConfigString + pad(new Integer(snmpAttList.getAttribute(snmpAtts[3]).getIntValue()).toString(), snmpColumnSizes[3]);
					mediatorConfigString = mediatorConfigString + pad(new Boolean(snmpAttList.getAttribute(snmpAtts[4]).getBooleanValue()).toString(), snmpColumnSizes[4]);
					mediatorConfigString = mediatorConfigString + pad((String) snmpAttList.getAttribute(snmpAtts[5]).getValue(), snmpColumnSizes[5]);
					mediatorConfigString = mediatorConfigString + pad((String) snmpAttList.getAttribute(snmpAtts[6]).getValue(), snmpColumnSizes[6]);
					mediatorConfigString = mediatorConfigString + pad((String) snmpAttList.getAttribute(snmpAtts[7]).getValue(), snmpColumnSizes[7]);
					mediatorConfigString = mediatorConfigString + "\n\n";
				}
			}
			catch (MBeanException mex)
			{
				throw new ApplicationException(mex.getMessage(), mex.getCause());
			}
		}

		// The pattern variable is reused to look up notification gateway instances; again only the
		// first instance is read.
		moid = new MOID("no.dravivio.im.common.notifgw.NotificationGw", null, new RID("DBResource"));
		MOIDList notifGWTable = IMLookup.query(moid);
		if (notifGWTable.size() > 0)
		{
			String[] notifAtts = {"Enabled", "ParameterFormat", "AlarmFilter", "BlockAlarms", "EventFilter", "BlockEvents", "ExecutableCommand", "WorkingDirectory"};
			// Zero widths mark AlarmFilter and EventFilter, indexes 2 and 4, which are requested
			// but never printed.
			int[] notifColumnSizes = {10, 20, 0, 15, 0, 15, 25, 25};

			MOID notifGW = notifGWTable.getMOID(0);
			try
			{
				// The gateway's Configuration attribute references a table with one row per
				// notification setup. Each row is printed when the table is not empty.
				TableRef entries = (TableRef) getMS().getAttribute(notifGW, "Configuration");
				AxxMBTableMBean configs = (AxxMBTableMBean) MBeanProxy.createInstance(entries.getMoid(), getMS());
				if (configs.getRows().length > 0)
				{
					mediatorConfigString = mediatorConfigString + getSeparatorLine2() + "NotifGWConfig \n" + getSeparatorLine2();

					mediatorConfigString = mediatorConfigString + "Enabled   ParameterFormat     BlockAlarms    BlockEvents    ExecutableCommand        WorkingDirectory\n\n";
					AxxIterator iter = configs.getRowIterator(notifAtts);
					while (iter.hasNext())
					{
						MoAttributeList notifAttList = (MoAttributeList) iter.next_n(1)[0];

						// Booleans are printed as "true" or "false". The format enum is printed by
						// its label, and the command and directory strings are padded to 25.
						mediatorConfigString = mediatorConfigString + pad(new Boolean(notifAttList.getAttribute(notifAtts[0]).getBooleanValue()).toString(), notifColumnSizes[0]);
						mediatorConfigString = mediatorConfigString + pad(((AxxEnum) notifAttList.getAttribute(notifAtts[1]).getValue()).getLabel(), notifColumnSizes[1]);
						mediatorConfigString = mediatorConfigString + pad(new Boolean(notifAttList.getAttribute(notifAtts[3]).getBooleanValue()).toString(), notifColumnSizes[3]);
						mediatorConfigString = mediatorConfigString + pad(new Boolean(notifAttList.getAttribute(notifAtts[5]).getBooleanValue()).toString(), notifColumnSizes[5]);
						mediatorConfigString = mediatorConfigString + pad((String) notifAttList.getAttribute(notifAtts[6]).getValue(), notifColumnSizes[6]);
						mediatorConfigString = mediatorConfigString + pad((String) notifAttList.getAttribute(notifAtts[7]).getValue(), notifColumnSizes[7]);
						mediatorConfigString = mediatorConfigString + "\n";
					}
				}
			}
			catch (MBeanException mex)
			{
				throw new ApplicationException(mex.getMessage(), mex.getCause());
			}
		}

		mediatorConfigString = mediatorConfigString + "\n" + getSeparatorLine() + "End MediatorConfig \n" + getSeparatorLine();

		return mediatorConfigString;
	}

	/**
	 * Formatted separator line for main areas.
	 *
	 * @return Formatted string with the separator line.
	 */
	private String getSeparatorLine()
	{
		// Frames each main section; every section starts with a title between two of these lines
		// and ends with an "End" title the same way.
		return "****************\n";
	}

	/**
	 * Formatted separator line for subareas.
	 *
	 * @return Formatted string with the separator line.
	 */
	private String getSeparatorLine2()
	{
		// Frames domain entries and alias sub-blocks inside a section, and is kept distinct from
		// the main frame.
		return "----------------\n";
	}

	private ManagementServer getMS()
	{
		// The first call performs the lookup, and later calls reuse the cached server.
		if (serv == null)
		{
			ServiceLocator sl = ServiceLocator.getInstance();
			serv = (ManagementServer) sl.lookup("ManagementServer", true);
		}

		return serv;
	}

	private RelationService getRS()
	{
		// Looked up on first use only, and only active-session reporting calls it.
		if (relserv == null)
		{
			ServiceLocator sl = ServiceLocator.getInstance();
			relserv = (RelationService) sl.lookup("RelationService", true);
		}

		return relserv;
	}

	/**
	 * Right-pads s with spaces to columnWidth and never truncates, so a longer value pushes later
	 * columns to the right. s must not be null because its length is read.
	 */
	private String pad(String s, int columnWidth)
	{
		String paddedString = s;
		String padder = "                                                                                       ";

		// Width 0, as used for unprinted columns, or any width not greater than the length returns
		// s unchanged.
		if (paddedString.length() < columnWidth)
		{
			paddedString = paddedString + padder.substring(0, columnWidth - paddedString.length());
		}
		return paddedString;
	}


	public MOIDList getUsers()
	{
		// Users are the children of the single "Users" container object in the DBResource
		// resource.
		String USER_CLASS = "no.dravivio.coreim.usermgt.User";
		String USERS = "no.dravivio.coreim.usermgt.Users";
		String USERS_OID = "Users";
		MOID id = new MOID(USERS, USERS_OID, new RID("DBResource"));
		MOID childrenPattern = new MOID(USER_CLASS, null, id.getResourceId());

		QueryPath query = new QueryPath(id, childrenPattern);
		// This query goes through the inherited resource field rather than getMS, and the
		// resulting list feeds getUsersAndAccessRights.
		return resource.queryMBeans(query);
	}
}
