// Stand-in for a notification filter.
package no.dravivio.mgt.notification;

public interface NotificationFilter extends java.io.Serializable
{
	public boolean match(Notification n);
}
