package br.uel.cross.parallel.mams.network;

import br.uel.cross.parallel.mams.network.operations.ParallelOperationCallback;
import br.uel.cross.parallel.mams.server.ProtocolCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Conexao com um servidor; as requisicoes sao enviadas uma de cada vez por uma
 * unica thread, e cada resposta vai para o callback da operacao
 */
public class HostSocket {

	private String host;

	private int port;

	private Socket socket;

	private ObjectOutputStream output;

	private ObjectInputStream input;

	/**
	 * Thread daemon: a de um servidor que falhou, que nunca e fechada, nao
	 * impede o fim do programa
	 */
	private ExecutorService executor = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable);
					thread.setDaemon(true);
					return thread;
				}
			});

	public HostSocket(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void connect() throws IOException {
		socket = new Socket(host, port);
		// The output is created and flushed before the input, so the stream header is sent;
		// otherwise both ends could block in the ObjectInputStream constructor.
		output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		output.flush();
		input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	/**
	 * Pede ao servidor a busca por abrangencia na subarvore do bloco; a resposta
	 * (o TreeResult e o QueryStats do servidor) chega em onSuccess
	 */
	public void rangeQuery(final float[] sample, final double radius,
			final long blockId, final ParallelOperationCallback callback) {
		// One thread per connection keeps each request and its reply from interleaving with
		// another.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Object[] data;
				try {
					output.writeInt(ProtocolCode.INITIALRANGEQUERY.getProtocolCode());
					output.writeObject(sample);
					output.writeDouble(radius);
					output.writeLong(blockId);
					output.flush();
					// reset clears the stream's back-references, so a later write of the same
					// array is sent with its current contents.
					output.reset();
					// The server answers with two objects, in order: the result, then the stats.
					data = new Object[] { input.readObject(), input.readObject() };
				} catch (IOException | ClassNotFoundException e) {
					e.printStackTrace();
					// On failure only onError is called, never onSuccess.
					callback.onError(HostSocket.this);
					return;
				}
				callback.onSuccess(ProtocolCode.INITIALRANGEQUERY,
						HostSocket.this, data, blockId);
			}
		});
	}

	/**
	 * Espera as requisicoes pendentes, avisa o servidor e fecha a conexao
	 */
	public void close() {
		executor.shutdown();
		try {
			// Queued requests get up to one minute; the close code is sent even if they have not
			// finished.
			executor.awaitTermination(1, TimeUnit.MINUTES);
			output.writeInt(ProtocolCode.CLOSECONNECTION.getProtocolCode());
			output.flush();
			socket.close();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
