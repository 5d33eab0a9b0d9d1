/*
 * Lists the statistics that can be collected, each with a display label, a StatsAttributeType
 * saying whether it is a counter or an average, and a flag marking time values. writeStats turns a
 * raw long into a labelled line, passing time values through TimeFormatter.
 */
package br.uel.cross.parallel.mams.statiscs;

import br.uel.cross.parallel.util.TimeFormatter;

import java.io.Serializable;

public enum StatsType implements Serializable {
	DISTANCE_COMPUTATION("Computação de distâncias", StatsAttributeType.COUNTER),

	DISK_ACCESS_READING("Número de acessos a disco - Leitura",
			StatsAttributeType.COUNTER),
	AVG_DISK_ELEMENTS_READING("Média de elementos retornados - Leitura",
			StatsAttributeType.AVERAGE), AVG_TIME_ACCESS_DISK_READING(
			"Média do tempo de acesso ao disco - Leitura",
			StatsAttributeType.AVERAGE, true),

	DISK_ACCESS_WRITING("Número de acessos a disco - Escrita",
			StatsAttributeType.COUNTER),
	AVG_DISK_ELEMENTS_WRITING("Média de elementos retornados - Escrita",
			StatsAttributeType.AVERAGE), AVG_TIME_ACCESS_DISK_WRITING(
			"Média do tempo de acesso ao disco - Escrita",
			StatsAttributeType.AVERAGE, true),

	AVG_TIME_READ_OBJECT("Média do tempo para leitura do objeto",
			StatsAttributeType.AVERAGE, true),

	MAX_ENTRIES_INDEX_NODE("Máximo de entradas nó índice",
			StatsAttributeType.AVERAGE),
	MAX_ENTRIES_LEAF_NODE("Máximo de entradas nó folha",
			StatsAttributeType.AVERAGE),

	CACHE_HIT("Cache hit", StatsAttributeType.COUNTER),
	CACHE_MISS("Cache miss", StatsAttributeType.COUNTER);

	private String name;
	/**
	 * Stays false for every constant built with the two-argument constructor, so only entries
	 * given true are formatted as time.
	 */
	private boolean isTime;
	private StatsAttributeType type;

	private StatsType(String name, StatsAttributeType type) {
		this.type = type;
		this.name = name;
	}

	/**
	 * Chains to the two-argument constructor first, so label and type are set before the time
	 * flag.
	 */
	private StatsType(String name, StatsAttributeType type, boolean isTime) {
		this(name, type);
		this.isTime = isTime;
	}

	public StatsAttributeType getType() {
		return type;
	}

	/**
	 * For DISTANCE_COMPUTATION and 42 this yields "Computação de distâncias: 42"; a time entry
	 * instead shows whatever TimeFormatter.formattedTime returns for the value.
	 */
	public String writeStats(final long value) {
		final String valueString = isTime ? TimeFormatter.formattedTime(value)
				: String.valueOf(value);

		return name + ": " + valueString;
	}

	@Override
	public String toString() {
		return name;
	}
}
