/*
 * Carries one contact: provider id, lookup key, display name, a phone number and a checked flag
 * for list selection. ChooseContact fills the id, key and name and starts the flag at false.
 * numero stays null until setNumero runs.
 */
package it.symeno.bean;

public class Contact {

	private String id;
	private String displayName;
	private String numero;
	private String lookupKey;
	private boolean checked;

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
