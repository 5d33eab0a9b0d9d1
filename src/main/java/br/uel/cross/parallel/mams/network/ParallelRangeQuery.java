package br.uel.cross.parallel.mams.network;

import br.uel.cross.parallel.mams.network.operations.ParallelOperationCallback;
import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.server.ProtocolCode;
import br.uel.cross.parallel.mams.statiscs.QueryStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uma busca por abrangencia paralela: os blocos das subarvores alcancadas sao
 * repartidos entre os servidores; quando todos respondem, o resultado unido e
 * as estatisticas de cada servidor vao para o QueryResultCallback
 */
public class ParallelRangeQuery implements ParallelOperationCallback {

	private ParallelSearchManager manager;

	private float[] sample;

	private double radius;

	private String identifier;

	private QueryResultCallback callback;

	private TreeResult<Long> result = new TreeResult<Long>();

	private List<QueryStats> stats = new ArrayList<QueryStats>();

	/** Blocos ainda nao enviados */
	private List<Long> blocks = new ArrayList<Long>();

	/** Blocos enviados e sem resposta, com o servidor de cada um */
	private Map<Long, HostSocket> pending = new HashMap<Long, HostSocket>();

	public ParallelRangeQuery(ParallelSearchManager manager, float[] sample,
			double radius, String identifier, QueryResultCallback callback) {
		this.manager = manager;
		this.sample = sample;
		this.radius = radius;
		this.identifier = identifier;
		this.callback = callback;
	}

	public void addBlock(long blockId) {
		blocks.add(blockId);
	}

	/**
	 * Resultado unido; os objetos achados localmente (raiz folha) entram aqui
	 */
	public TreeResult<Long> getResult() {
		return result;
	}

	/**
	 * Reparte os blocos entre os servidores, em rodizio
	 */
	@Override
	public synchronized void dispatchBlocksToHosts() {
		List<HostSocket> hosts = manager.getHosts();
		// With no servers the blocks are dropped, and the query finishes with whatever is already
		// in result.
		if (hosts.isEmpty() && !blocks.isEmpty()) {
			System.err.println("Nenhum servidor disponível para a consulta "
					+ identifier);
			blocks.clear();
			pending.clear();
		}
		Map<Long, HostSocket> dispatched = new HashMap<Long, HostSocket>();
		for (int i = 0; i < blocks.size(); i++) {
			// Round robin: with 5 blocks and 2 hosts, blocks 0, 2 and 4 go to the first host.
			dispatched.put(blocks.get(i), hosts.get(i % hosts.size()));
		}
		blocks.clear();
		// Blocks enter pending before any request is sent, so a fast answer finds its block.
		pending.putAll(dispatched);
		// Nothing pending means nothing is outstanding, so the query finishes now.
		if (pending.isEmpty()) {
			finish();
		}
		for (Map.Entry<Long, HostSocket> block : dispatched.entrySet()) {
			block.getValue().rangeQuery(sample, radius, block.getKey(), this);
		}
	}

	@Override
	public synchronized void onSuccess(ProtocolCode code, HostSocket socket,
			Object data, long blockId) {
		// The answer is dropped if its block was reassigned to another host after an error.
		if (pending.get(blockId) != socket) {
			return;
		}
		pending.remove(blockId);
		Object[] answer = (Object[]) data;
		result.mergeResult((TreeResult<Long>) answer[0]);
		stats.add((QueryStats) answer[1]);
		// Synchronized, because answers arrive on each host's own thread.
		if (pending.isEmpty()) {
			finish();
		}
	}

	/**
	 * Os blocos do servidor que falhou vao para os demais
	 */
	@Override
	public synchronized void onError(HostSocket socket) {
		// A removed host gets no further blocks.
		manager.removeHost(socket);
		for (Map.Entry<Long, HostSocket> block : pending.entrySet()) {
			if (block.getValue() == socket) {
				blocks.add(block.getKey());
			}
		}
		if (!blocks.isEmpty()) {
			// The failed host's blocks leave pending before being dispatched again to the
			// remaining hosts.
			pending.keySet().removeAll(blocks);
			dispatchBlocksToHosts();
		}
	}

	private void finish() {
		callback.handleQueryResult(result, identifier, stats);
		manager.finishQuery();
	}
}
