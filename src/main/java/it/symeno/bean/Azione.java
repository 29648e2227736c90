/*
 * Holds a title and a description set once by the constructor; with no setters, both stay fixed
 * afterwards.
 */
package it.symeno.bean;

public class Azione {

	private String titolo;
	private String descrizione;

	public Azione(String titolo, String descrizione) {
		this.titolo = titolo;
		this.descrizione = descrizione;
	}

	public String getTitolo() {
		return titolo;
	}

	public String getDescrizione() {
		return descrizione;
	}
}
