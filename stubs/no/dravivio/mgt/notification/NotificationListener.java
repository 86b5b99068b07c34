// Stand-in for a notification listener.
package no.dravivio.mgt.notification;

import java.util.List;

public interface NotificationListener
{
	public void handleNotification(Notification n, Object handback);

	public void handleNotifications(List<Notification> list, Object handback);
}
