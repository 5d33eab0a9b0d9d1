package br.uel.cross.parallel.mams.model;

/**
 * Entrada de um no indice: o representante de uma subarvore, o bloco do no
 * filho, o raio de cobertura e o numero de objetos da subarvore
 */
public class IndexEntryTree extends EntryTree {

	private static final long serialVersionUID = 1L;

	/**
	 * The block of the child node.
	 */
	private long ptr;

	/**
	 * Every object below lies within this distance of the representative.
	 */
	private double converingRadius;

	/**
	 * The number of objects in the whole subtree.
	 */
	private int objectCount;

	public IndexEntryTree() {
	}

	public IndexEntryTree(float[] spaceElement, long ptr) {
		this.spaceElement = spaceElement;
		this.ptr = ptr;
	}

	public long getPtr() {
		return ptr;
	}

	public double getConveringRadius() {
		return converingRadius;
	}

	public void setConveringRadius(double converingRadius) {
		this.converingRadius = converingRadius;
	}

	public int getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(int objectCount) {
		this.objectCount = objectCount;
	}
}
