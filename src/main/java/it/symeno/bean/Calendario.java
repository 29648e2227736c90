/*
 * Pairs a calendar id with a display name; toString returns the name, or null when it was never
 * set.
 */
package it.symeno.bean;

public class Calendario {

	private String id;
	private String displayName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
