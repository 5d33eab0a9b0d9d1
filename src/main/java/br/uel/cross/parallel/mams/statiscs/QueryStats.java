/*
 * Collects timing and result-size statistics for a batch of queries and renders them as text.
 * addResut records each query's duration and entry count by identifier and updates the longest and
 * shortest durations. startGlobalTime and finishGlobalTime bracket the run with nanosecond
 * readings. Counter and averaged attributes live in a StatsAttribute. mergeStats folds another
 * instance's attributes into this total and into a per-host bucket.
 */
package br.uel.cross.parallel.mams.statiscs;

import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.util.TimeFormatter;

import java.io.Serializable;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class QueryStats implements Serializable {

    private static final long serialVersionUID = -5986997660647376448L;
    /**
     * bigger starts at 0 and minor at Long.MAX_VALUE, so the first recorded duration replaces
     * both. With no queries the report prints those starting values.
     */
    private long bigger = 0;
    private long minor = Long.MAX_VALUE;
    /**
     * These are raw System.nanoTime readings, and only their difference means anything. If
     * finishGlobalTime is never called, the end stays 0.
     */
    private long startGlobalTime;
    private long endGlobalTime;
    /**
     * Both maps are keyed by query identifier. A repeated identifier overwrites the earlier
     * duration and count, but bigger and minor still reflect it.
     */
    private ConcurrentMap<String, Long> statsQueryDuration = new ConcurrentHashMap<String, Long>();
    private ConcurrentMap<String, Long> statsQueryElements = new ConcurrentHashMap<String, Long>();
    private ConcurrentMap<String, StatsAttribute> statsHosts = new ConcurrentHashMap<String, StatsAttribute>();
    private String fileName;
    private String hostName;
    private StatsAttribute attributeStats = new StatsAttribute();

    /**
     * Looks up each count by the duration map's key, so each line pairs one query's time with its
     * entry count. Line order follows hash map iteration.
     */
    private void writeElements(final StringBuilder sb) {
        for (final Entry<String, Long> e : this.statsQueryDuration.entrySet()) {
            sb.append(e.getKey() + " => "
                    + TimeFormatter.formattedTime(e.getValue()) + "\t"
                    + this.statsQueryElements.get(e.getKey()) + " elementos"
                    + "\n");
        }
        sb.append(this.statsQueryElements.size() + " consultas\n");
    }

    private void writeTime(final StringBuilder sb) {
        sb.append("Maior: " + TimeFormatter.formattedTime(this.bigger) + "\n")
                .append("Menor: " + TimeFormatter.formattedTime(this.minor)
                        + "\n")
                .append("Média: "
                        + TimeFormatter.formattedTime(this.average()) + "\n")
                .append("Tempo Total: "
                        + TimeFormatter.formattedTime(this.startGlobalTime,
                                this.endGlobalTime) + "\n");
    }

    public void startGlobalTime() {
        this.startGlobalTime = System.nanoTime();
    }

    public void finishGlobalTime() {
        this.endGlobalTime = System.nanoTime();
    }

    public void addResut(final String identifier, final long durationTime,
            final TreeResult result) {
        this.checkIfBigger(durationTime);
        this.checkIfMinor(durationTime);
        this.statsQueryDuration.put(identifier, durationTime);
        this.statsQueryElements.put(identifier,
                (long) result.getNumberOfEntries());
    }

    private void checkIfMinor(final long durationTime) {
        if (durationTime < this.minor) {
            this.minor = durationTime;
        }
    }

    private void checkIfBigger(final long durationTime) {
        if (durationTime > this.bigger) {
            this.bigger = durationTime;
        }
    }

    /**
     * Truncated integer mean: durations 3 and 4 give 3. An empty map returns 0 instead of dividing
     * by zero.
     */
    private long average() {
        long avg = 0L;
        for (final Entry<String, Long> e : this.statsQueryDuration.entrySet()) {
            avg += e.getValue();
        }
        return this.statsQueryDuration.size() == 0 ? 0
                : avg / this.statsQueryDuration.size();
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * Only the other instance's attribute stats are merged. Its per-query durations, counts and
     * global times are left out. COUNTER types are summed and all others go through averageStats,
     * in both the totals and the source host's bucket.
     */
    public void mergeStats(final QueryStats statsToMerge) {
        final StatsAttribute hostAttribute = this.getStatsHost(statsToMerge
                .getHostName());
        for (final StatsType statsType : StatsType.values()) {
            final long value = statsToMerge.attributeStats
                    .getStatsAttribute(statsType);
            if (statsType.getType() == StatsAttributeType.COUNTER) {
                this.attributeStats.addStats(statsType, value);
                hostAttribute.addStats(statsType, value);
            } else {
                this.attributeStats.averageStats(statsType, value);
                hostAttribute.averageStats(statsType, value);
            }
        }
    }

    /**
     * Creates and stores an empty bucket the first time a host name is seen. A null host name
     * makes ConcurrentHashMap throw NullPointerException, so setHostName must be called on the
     * merged stats first.
     */
    private StatsAttribute getStatsHost(final String hostName) {
        StatsAttribute attr = this.statsHosts.get(hostName);
        if (attr == null) {
            attr = new StatsAttribute();
            this.statsHosts.put(hostName, attr);
        }
        return attr;
    }

    public void incrementStats(final StatsType statsType) {
        this.attributeStats.incrementStats(statsType);
    }

    public void averageStats(final StatsType statsType, final long value) {
        this.attributeStats.averageStats(statsType, value);
    }

    public void setStats(final StatsType statsType, final long value) {
        this.attributeStats.setStats(statsType, value);
    }

    /**
     * Report order: timestamp, per-query lines and their count, then longest, shortest, average
     * and total time, then the attribute stats.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(TimeFormatter.now() + "\n");
        this.writeElements(sb);
        this.writeTime(sb);
        sb.append(this.attributeStats);
        sb.append("\n");
        return sb.toString();
    }

    public String getStringHostAttributes() {
        final StringBuilder sb = new StringBuilder();
        for (final Entry<String, StatsAttribute> attr : this.statsHosts
                .entrySet()) {
            sb.append("\n\n" + attr.getKey());
            sb.append("\n" + attr.getValue());
        }
        return sb.toString();
    }
}
