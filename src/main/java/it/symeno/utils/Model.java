/*
 * Carries the lists one screen picks to the next: a single eager instance, returned by getIstance,
 * holds the chosen contacts and calendar events. Each getter returns null until its setter runs,
 * and the setters keep the list reference as given.
 */
package it.symeno.utils;

import it.symeno.bean.Contact;
import it.symeno.bean.EventCalendar;

import java.util.List;

public class Model {

	private static Model istanza = new Model();
	private List<Contact> contattiSceltiList;
	private List<EventCalendar> eventiCalendarList;

	public static Model getIstance() {
		return istanza;
	}

	public List<Contact> getContattiSceltiList() {
		return contattiSceltiList;
	}

	public void setContattiSceltiList(List<Contact> contattiSceltiList) {
		this.contattiSceltiList = contattiSceltiList;
	}

	public List<EventCalendar> getEventiCalendarList() {
		return eventiCalendarList;
	}

	public void setEventiCalendarList(List<EventCalendar> eventiCalendarList) {
		this.eventiCalendarList = eventiCalendarList;
	}
}
