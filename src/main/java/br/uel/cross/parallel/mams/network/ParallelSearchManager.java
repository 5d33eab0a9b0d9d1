package br.uel.cross.parallel.mams.network;

import br.uel.cross.parallel.util.PropertiesUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Conexoes com os servidores listados em network.properties (SERVERS,
 * host:porta separados por virgula) e controle das consultas em andamento
 */
public class ParallelSearchManager implements ParallelService {

	private static final String NETWORK_FILE = "network.properties";

	/**
	 * A copy-on-write list lets removeHost run while startService or stopService loops over the
	 * hosts. Each loop sees a snapshot, so no ConcurrentModificationException is thrown.
	 */
	private List<HostSocket> hosts = new CopyOnWriteArrayList<HostSocket>();

	private int queriesInCourse;

	public ParallelSearchManager() {
		String servers = PropertiesUtil.getValueFromConfiguration(NETWORK_FILE,
				"SERVERS");
		// Each entry must be host:port, and spaces around an entry are trimmed. An entry without a
		// colon throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
		// NumberFormatException.
		for (String server : servers.split(",")) {
			String[] hostPort = server.trim().split(":");
			hosts.add(new HostSocket(hostPort[0], Integer.parseInt(hostPort[1])));
		}
	}

	@Override
	public void startService() {
		for (HostSocket host : hosts) {
			try {
				// The first server that fails aborts startup, and hosts connected before it stay
				// connected.
				host.connect();
			} catch (IOException e) {
				throw new UncheckedIOException("Servidor " + host
						+ " indisponível", e);
			}
		}
	}

	public synchronized ParallelRangeQuery startNewRangeQuery(float[] sample,
			double radius, String identifier, QueryResultCallback callback) {
		// The count goes up before the query exists, so stopService waits for it. Each query
		// started here must be matched by exactly one finishQuery.
		queriesInCourse++;
		return new ParallelRangeQuery(this, sample, radius, identifier,
				callback);
	}

	synchronized void finishQuery() {
		queriesInCourse--;
		// Wakes stopService so it checks the count again.
		notifyAll();
	}

	List<HostSocket> getHosts() {
		return hosts;
	}

	/**
	 * Um servidor que falhou deixa de receber blocos
	 */
	void removeHost(HostSocket host) {
		hosts.remove(host);
	}

	/**
	 * Espera ate nao haver consulta em andamento e fecha as conexoes
	 */
	@Override
	public synchronized void stopService() {
		while (queriesInCourse > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the method returns with the connections still
				// open.
				Thread.currentThread().interrupt();
				return;
			}
		}
		for (HostSocket host : hosts) {
			host.close();
		}
	}
}
