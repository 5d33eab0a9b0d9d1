package br.uel.cross.parallel.mams.statiscs;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds one value per StatsType, with a counter and a running sum that the averages rely on. Every
 * key is filled in up front, so lookups never return null.
 */
public class StatsAttribute implements Serializable {

	/**
	 * serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * the statistics map
	 */
	private ConcurrentMap<StatsType, AtomicLong> statsProperties = new ConcurrentHashMap<StatsType, AtomicLong>();

	/**
	 * to calculate the average, there is a count element
	 */
	private ConcurrentMap<StatsType, AtomicLong> statsCounterAverage = new ConcurrentHashMap<StatsType, AtomicLong>();

	/**
	 * to calculate the average, there is a sum of the passed values
	 */
	private ConcurrentMap<StatsType, AtomicLong> statsSumAverage = new ConcurrentHashMap<StatsType, AtomicLong>();

	public StatsAttribute() {
		for (StatsType statsType : StatsType.values()) {
			statsProperties.put(statsType, new AtomicLong(0));
			statsCounterAverage.put(statsType, new AtomicLong(0));
			statsSumAverage.put(statsType, new AtomicLong(0));
		}
	}

	/**
	 * increments the passed attribute by 1
	 * 
	 * @param statsType
	 */
	public void incrementStats(StatsType statsType) {
		statsProperties.get(statsType).incrementAndGet();
	}

	/**
	 * the new average is calculated by:
	 * <p>
	 * Counter and sum are both incremented
	 * <p>
	 * New average is calculated by (previous sum + countervalue) / counter
	 * 
	 * @param statsType
	 * @param counterValue
	 */
	public void averageStats(StatsType statsType, long counterValue) {
		// Example: with values 10 and then 20, the counter goes 1 then 2, the sum goes 0 to 10 to
		// 30, and the stored value goes 10 then 15. The division is an integer division. The
		// separate get and set steps are not atomic as a whole, so concurrent callers can skew the
		// result.
		long numberElements = statsCounterAverage.get(statsType).incrementAndGet();
		long sumValue = statsSumAverage.get(statsType).get();
		long updatedValue = (sumValue + counterValue) / numberElements;
		statsProperties.get(statsType).set(updatedValue);
		statsCounterAverage.get(statsType).set(numberElements);
		statsSumAverage.get(statsType).addAndGet(counterValue);
	}

	/**
	 * sets the value of the passed attribute
	 * 
	 * @param statsType
	 * @param counterValue
	 */
	public void setStats(StatsType statsType, long counterValue) {
		statsProperties.get(statsType).set(counterValue);
	}

	/**
	 * increments a value with the passed attribute
	 * 
	 * @param statsType
	 * @param counterValue
	 */
	public void addStats(StatsType statsType, long counterValue) {
		statsProperties.get(statsType).addAndGet(counterValue);
	}

	/**
	 * 
	 * @param statsType
	 * @return the requested attribute value
	 */
	public long getStatsAttribute(StatsType statsType) {
		return statsProperties.get(statsType).longValue();
	}

	/**
	 * Only the values different from 0 are printed
	 * 
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (StatsType type : StatsType.values()) {
			long value = statsProperties.get(type).longValue();
			// A zero value is taken as unset, so a genuine zero is never printed.
			if (value != 0) {
				builder.append(type.writeStats(value) + "\n");
			}
		}
		return builder.toString();
	}
}
