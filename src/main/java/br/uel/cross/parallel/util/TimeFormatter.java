/*
 * Turns nanosecond durations into millisecond text with three decimals, so 1234567 ns prints as
 * "1.235 ms" with the default locale's separator, and stamps the current date and time.
 */
package br.uel.cross.parallel.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formata as duracoes das estatisticas, medidas em nanossegundos
 */
public class TimeFormatter {

	public static String formattedTime(long nanos) {
		return String.format("%.3f ms", nanos / 1e6);
	}

	public static String formattedTime(long start, long end) {
		return formattedTime(end - start);
	}

	public static String now() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
	}
}
