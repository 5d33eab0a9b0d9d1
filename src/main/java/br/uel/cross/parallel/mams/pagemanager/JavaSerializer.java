package br.uel.cross.parallel.mams.pagemanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Serializador pela serializacao padrao do Java; nao guarda estado, entao
 * pode ser usado por varias threads ao mesmo tempo
 */
public class JavaSerializer<T> implements Serializer<T> {

	@Override
	public void write(OutputStream os, T object) {
		try {
			// Every call writes its own stream header, so each object must be read with a new
			// ObjectInputStream, as read does.
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(object);
			// Flush instead of close leaves the caller's stream open.
			oos.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T read(InputStream is) {
		try {
			return (T) new ObjectInputStream(is).readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			// Thrown when the stored class is not on the classpath.
			throw new IllegalStateException(e);
		}
	}
}
