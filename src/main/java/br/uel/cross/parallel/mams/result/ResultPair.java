package br.uel.cross.parallel.mams.result;

import java.io.Serializable;

/**
 * Um objeto da resposta (o id de linha) e a sua distancia ao centro da consulta
 */
public class ResultPair<T> implements Serializable {

	/**
	 * A fixed id keeps pairs readable between peers that share this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * T must be serializable for the pair to serialize.
	 */
	private T object;

	private double distance;

	public ResultPair(T object, double distance) {
		this.object = object;
		this.distance = distance;
	}

	public T getObject() {
		return object;
	}

	public double getDistance() {
		return distance;
	}
}
