/*
 * Holds one received vCard: an int id, the contact text, a body, the sender and a checked flag. id
 * and from have setters only, so this class gives no way to read them back.
 */
package it.symeno.bean;

public class VcardReceived {

	private int id;
	private String contact;
	private String body;
	private String from;
	private boolean checked;

	public void setId(int id) {
		this.id = id;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
