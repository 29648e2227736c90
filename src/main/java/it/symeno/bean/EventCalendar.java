/*
 * Carries one calendar event as strings, plus a checked flag for list selection. ChooseCalendar
 * fills the title, start, end and location from the Events provider, where start and end are epoch
 * millis held as text. body is not set there and stays null.
 */
package it.symeno.bean;

public class EventCalendar {

	private String title;
	private String dateStart;
	private String dateEnd;
	private String eventLocation;
	private String body;
	private boolean checked;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDateStart() {
		return dateStart;
	}

	public void setDateStart(String dateStart) {
		this.dateStart = dateStart;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	public String getEventLocation() {
		return eventLocation;
	}

	public void setEventLocation(String eventLocation) {
		this.eventLocation = eventLocation;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
