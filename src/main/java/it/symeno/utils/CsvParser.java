/*
 * Reads semicolon-separated CSV, using Super CSV's north-European Excel preference, into a list of
 * header-keyed maps. The list keeps growing across calls on the same instance.
 */
package it.symeno.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class CsvParser {

	private List<Map<String, String>> elencoRecord = new ArrayList<Map<String, String>>();

	public void parseSuper(BufferedReader reader) throws IOException {
		CsvMapReader mapReader = new CsvMapReader(reader, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
		try {
			// true marks the first row as the header; for an empty input this returns null and
			// nothing is added.
			String[] intestazione = mapReader.getHeader(true);
			Map<String, String> record;
			while (intestazione != null && (record = mapReader.read(intestazione)) != null) {
				// Two date columns are dropped from every record; a record that lacks them is kept
				// as it is.
				record.remove("date_extracted");
				record.remove("date_sent_extracted");
				elencoRecord.add(record);
			}
		} finally {
			mapReader.close();
		}
	}

	public List<Map<String, String>> getElencoRecord() {
		return elencoRecord;
	}
}
