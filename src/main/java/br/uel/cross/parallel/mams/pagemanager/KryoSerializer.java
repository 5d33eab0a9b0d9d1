package br.uel.cross.parallel.mams.pagemanager;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializador pelo Kryo; o Kryo nao aceita uso concorrente, entao leitura e
 * escrita sao sincronizadas
 */
public class KryoSerializer<T> implements Serializer<T> {

	private Kryo kryo;

	/**
	 * writeObject stores no class name, so read needs the concrete type, and it must match what
	 * was written.
	 */
	private Class<T> type;

	public KryoSerializer(Kryo kryo, Class<T> type) {
		this.kryo = kryo;
		this.type = type;
	}

	@Override
	public synchronized void write(OutputStream os, T object) {
		Output output = new Output(os);
		kryo.writeObject(output, object);
		// Moves the Output buffer into os. The caller's stream is left open.
		output.flush();
	}

	@Override
	public synchronized T read(InputStream is) {
		// Input buffers ahead and may take more bytes from the stream than the object uses.
		return kryo.readObject(new Input(is), type);
	}
}
