/*
 * Contract for a component that can be started and later stopped.
 */
package br.uel.cross.parallel.mams.network;

public interface ParallelService {

	void startService();
	
	void stopService();
}
