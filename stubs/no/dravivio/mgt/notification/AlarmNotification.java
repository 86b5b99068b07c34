// Stand-in for an alarm notification from a network element.
package no.dravivio.mgt.notification;

public class AlarmNotification extends Notification
{
	private final String alarmId;

	public AlarmNotification(Object source, String alarmId, String text)
	{
		super(source, text);
		this.alarmId = alarmId;
	}

	public String getAlarmId()
	{
		return alarmId;
	}
}
