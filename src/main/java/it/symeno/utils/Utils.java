/*
 * Guesses a date pattern for a text by testing it against a fixed table of regexes.
 */
package it.symeno.utils;

public class Utils {

	/**
	 * Each row pairs a regex with the pattern for that layout. Day-first rows read dd before MM,
	 * so 05/03/2024 is taken as the fifth of March.
	 */
	private static final String[][] FORMATI_DATA = {
		{ "\\d{4}\\.\\d{1,2}\\.\\d{1,2} \\d{1,2}:\\d{2}:\\d{2}", "yyyy.MM.dd HH:mm:ss" },
		{ "\\d{4}\\.\\d{1,2}\\.\\d{1,2} \\d{1,2}:\\d{2}", "yyyy.MM.dd HH:mm" },
		{ "\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d{1,2}:\\d{2}:\\d{2}", "dd.MM.yyyy HH:mm:ss" },
		{ "\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d{1,2}:\\d{2}", "dd.MM.yyyy HH:mm" },
		{ "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}:\\d{2}", "yyyy-MM-dd HH:mm:ss" },
		{ "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}", "yyyy-MM-dd HH:mm" },
		{ "\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}:\\d{2}", "dd/MM/yyyy HH:mm:ss" },
		{ "\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}", "dd/MM/yyyy HH:mm" }
	};

	public static String determineDateFormat(String data) {
		for (String[] formato : FORMATI_DATA) {
			// The whole text must match, with an optional double quote at each end; "2024-03-05
			// 9:07" matches the yyyy-MM-dd HH:mm row. No match returns null, and a null data
			// throws NullPointerException.
			if (data.matches("\"?" + formato[0] + "\"?"))
				return formato[1];
		}
		return null;
	}
}
