/*
 * Writes a T to an output stream; reads one back.
 */
package br.uel.cross.parallel.mams.pagemanager;

import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer<T> {

	void write(OutputStream os, T object);

	T read(InputStream is);

}
