// Stand-in for an event notification from a network element.
package no.dravivio.mgt.notification;

public class EventNotification extends Notification
{
	private final String eventId;

	public EventNotification(Object source, String eventId, String text)
	{
		super(source, text);
		this.eventId = eventId;
	}

	public String getEventId()
	{
		return eventId;
	}
}
