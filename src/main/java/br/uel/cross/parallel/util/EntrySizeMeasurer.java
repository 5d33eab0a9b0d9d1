package br.uel.cross.parallel.util;

import br.uel.cross.parallel.mams.model.EntryTree;

import java.util.List;

/**
 * Calcula quantas entradas cabem em um no a partir do tamanho do bloco (e do
 * tamanho do bloco do cache de insercao, nos metodos ...Cache). Os tamanhos
 * vem da serializacao padrao do Java, que gera mais bytes que o Kryo: um no
 * cheio cabe no bloco com qualquer um dos dois serializadores.
 */
public class EntrySizeMeasurer {

	public static final int DEFAULT_BLOCK_SIZE = 4096;

	/** Bytes do no alem das entradas: marca de folha, lista e classes */
	private static final int NODE_BYTES = 300;

	/** Bytes de uma entrada folha, alem das coordenadas */
	private static final int LEAF_ENTRY_BYTES = 32;

	/** Bytes de uma entrada indice, alem das coordenadas */
	private static final int INDEX_ENTRY_BYTES = 44;

	/**
	 * Static, so the setters change the capacity for every tree in the JVM from then on.
	 */
	private static int blockSize = DEFAULT_BLOCK_SIZE;

	private static int blockSizeCache = DEFAULT_BLOCK_SIZE;

	public static void setBlockSize(int blockSize) {
		EntrySizeMeasurer.blockSize = blockSize;
	}

	public static void setBlockSizeCache(int blockSizeCache) {
		EntrySizeMeasurer.blockSizeCache = blockSizeCache;
	}

	public static int getNumberOfLeafEntries(List<EntryTree> entries) {
		return capacity(blockSize, LEAF_ENTRY_BYTES, entries);
	}

	public static int getNumberOfIndexEntries(List<EntryTree> entries) {
		return capacity(blockSize, INDEX_ENTRY_BYTES, entries);
	}

	public static int getNumberOfLeafEntriesCache(List<EntryTree> entries) {
		return capacity(blockSizeCache, LEAF_ENTRY_BYTES, entries);
	}

	public static int getNumberOfIndexEntriesCache(List<EntryTree> entries) {
		return capacity(blockSizeCache, INDEX_ENTRY_BYTES, entries);
	}

	/**
	 * A dimensao vem da primeira entrada; um no vazio aceita uma entrada
	 */
	private static int capacity(int block, int entryBytes,
			List<EntryTree> entries) {
		// The dimension is unknown without an entry.
		if (entries.isEmpty())
			return 1;
		int dimension = entries.get(0).getSpaceElement().length;
		// Each coordinate takes 4 bytes. With 4096 bytes and dimension 16: leaf (4096-300)/96 =
		// 39, index 3796/108 = 35. A block smaller than 300 plus one entry gives 0 or less.
		return (block - NODE_BYTES) / (entryBytes + 4 * dimension);
	}
}
