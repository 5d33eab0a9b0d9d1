package br.uel.cross.parallel.mams.network.operations;

import br.uel.cross.parallel.mams.network.HostSocket;
import br.uel.cross.parallel.mams.server.ProtocolCode;

/**
 * Onde fica definido o comportamento de como uma operação será tratada após
 * alguma operação relacionda a um bloco, caso a operação tenha sido executada
 * com sucesso ou não
 */
public interface ParallelOperationCallback {

	/**
	 * Called when a block operation succeeded; blockId names the block the data belongs to.
	 */
	void onSuccess(ProtocolCode code, HostSocket socket, Object data, long blockId);
	
	void dispatchBlocksToHosts();
	
	/**
	 * Called when the operation on this host's socket failed.
	 */
	void onError(HostSocket socket);

}
