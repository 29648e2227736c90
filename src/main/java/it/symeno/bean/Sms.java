/*
 * Holds one message: id, sender, text, a type string and a checked flag, all set by the
 * constructor. The date is a nullable Long set only through setDate. SmsComparator calls compareTo
 * on it, so every Sms sorted there needs a date.
 */
package it.symeno.bean;

public class Sms {

	private String id;
	private String mittente;
	private String testo;
	private boolean checked;
	private String tipo;
	private Long date;

	public Sms(String id, String mittente, String testo, boolean checked, String tipo) {
		this.id = id;
		this.mittente = mittente;
		this.testo = testo;
		this.checked = checked;
		this.tipo = tipo;
	}

	public String getId() {
		return id;
	}

	public String getMittente() {
		return mittente;
	}

	public String getTesto() {
		return testo;
	}

	public String getTipo() {
		return tipo;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}
}
