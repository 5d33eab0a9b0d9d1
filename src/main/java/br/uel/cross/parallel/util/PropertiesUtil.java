/*
 * Reads one key from a .properties file whose path is resolved against the working directory. An
 * unreadable file and a missing key both become IllegalStateException, and the integer variant
 * parses the trimmed text.
 */
package br.uel.cross.parallel.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Le as chaves dos arquivos .properties da pasta onde o programa foi iniciado
 */
public class PropertiesUtil {

	public static String getValueFromConfiguration(String file, String key) {
		Properties properties = new Properties();
		try (InputStream is = new FileInputStream(file)) {
			properties.load(is);
		} catch (IOException e) {
			throw new IllegalStateException("Arquivo de configuração " + file
					+ " não encontrado", e);
		}
		String value = properties.getProperty(key);
		if (value == null)
			throw new IllegalStateException("Chave " + key
					+ " não encontrada em " + file);
		// Properties keeps trailing spaces in a value, so they are cut here; otherwise
		// getIntFromConfiguration would fail on a line such as "PORT-SERVER=9000 ".
		return value.trim();
	}

	public static int getIntFromConfiguration(String file, String key) {
		return Integer.parseInt(getValueFromConfiguration(file, key));
	}
}
