package br.uel.cross.parallel.mams.model;

import java.io.Serializable;

/**
 * Informacoes comuns das entradas dos nos: o elemento do espaco e a sua
 * distancia ao representante do no que a contem
 */
public abstract class EntryTree implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The indexed vector; in index entries, the subtree's representative.
	 */
	protected float[] spaceElement;

	/**
	 * Distancia ao representante do no, usada na poda pela desigualdade
	 * triangular
	 */
	protected double distanceToParent;

	public float[] getSpaceElement() {
		return spaceElement;
	}

	public void setSpaceElement(float[] spaceElement) {
		this.spaceElement = spaceElement;
	}

	public double getDistanceToParent() {
		return distanceToParent;
	}

	/**
	 * It is 0 for entries of the root.
	 */
	public void setDistanceToParent(double distanceToParent) {
		this.distanceToParent = distanceToParent;
	}
}
