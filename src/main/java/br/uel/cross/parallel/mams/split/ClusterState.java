/*
 * The three states a cluster can take in the split package.
 */
package br.uel.cross.parallel.mams.split;

public enum ClusterState {
    ALIVE, DEAD, DEATH_SENTENCE;
}
