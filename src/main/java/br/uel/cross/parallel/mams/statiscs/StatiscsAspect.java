package br.uel.cross.parallel.mams.statiscs;

import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.operation.MamOperationParallelRangeQuery;
import br.uel.cross.parallel.mams.pagemanager.GuavaCachePageManagerDecorator;
import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.server.ServerRangeQueryHandler;

import com.google.common.cache.CacheStats;
import com.google.common.primitives.Ints;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * An aspect responsible to gather all runtime statistics of the framework
 * 
 */
@Aspect
public class StatiscsAspect {

	/**
	 * A variable which will carry all the statistics of a query
	 */
	private QueryStats stats;

	/**
	 * A counter of the local queries performed
	 */
	private int queryNumber;

	/**
	 * the start time of each query in course, by query identifier
	 */
	private ConcurrentMap<String, Long> queryInCourse;

	/**
	 * initializes a query
	 */
	@Pointcut(value = "(call(* br.uel.cross.parallel.mams.operation.MamOperation.performAction(..)) "
			+ "|| call(* br.uel.cross.parallel.mams.operation.MamOperationLocal.performActionWithResult(..)))")
	void initializeQueryStats() {
	}

	/**
	 * represents a distance computation
	 */
	@Pointcut(value = "execution(double br.uel.cross.parallel.mams.distance.EuclideanMetricEvaluator.getDistance(..))")
	void sumDistanceComputations() {
	}

	/**
	 * represents a read operation
	 */
	@Pointcut(value = "(execution(* br.uel.cross.parallel.mams.pagemanager.FilePageManager.fromFileToNode(..)) "
			+ "|| (execution(* br.uel.cross.parallel.mams.pagemanager.DiskPageManager.fromFileToNode(..)) "
			+ "|| (execution(* br.uel.cross.parallel.mams.pagemanager.HdfsPageManager.fromFileToNode(..)) "
			+ "|| execution(* br.uel.cross.parallel.mams.pagemanager.MemoryPageManager.fromFileToNode(..)))))")
	void getDiskAccessReading() {
	}

	/**
	 * represents a write operation
	 */
	@Pointcut(value = "(execution(* br.uel.cross.parallel.mams.pagemanager.FilePageManager.writeNode(..)) "
			+ "|| (execution(* br.uel.cross.parallel.mams.pagemanager.DiskPageManager.writeNode(..)) "
			+ "|| (execution(* br.uel.cross.parallel.mams.pagemanager.HdfsPageManager.writeNode(..)) "
			+ "|| execution(* br.uel.cross.parallel.mams.pagemanager.MemoryPageManager.writeNode(..)))))")
	void getDiskAccessWriting() {
	}

	/**
	 * represents the local action
	 */
	@Pointcut(value = "call(br.uel.cross.parallel.mams.result.TreeResult br.uel.cross.parallel.mams.operation.MamOperationLocal.performActionLocal(..))")
	void performLocalAction() {
	}

	/**
	 * represents the processing of all elements
	 */
	@Pointcut(value = "call(private void br.uel.cross.parallel.mams.operation.MamOperation.processElements(..))")
	void processAllElements() {
	}

	/**
	 * represents the cache process
	 */
	@Pointcut(value = "(execution(void br.uel.cross.parallel.mams.pagemanager.GuavaCachePageManagerDecorator.fromFileToNode(..)) "
			+ "|| execution(void br.uel.cross.parallel.mams.pagemanager.GuavaCachePageManagerDecorator.writeNode(..)))")
	void processCacheStats() {
	}

	/**
	 * represents the start of a parallel range query
	 */
	@Pointcut(value = "execution(void br.uel.cross.parallel.mams.operation.MamOperationParallelRangeQuery.performActionMam(..))")
	void registerNewQuery() {
	}

	/**
	 * represents the handling of a parallel range query result
	 *
	 * @param result
	 *            the worker result
	 * @param identifier
	 *            the query identifier
	 * @param listStats
	 *            a list of all queries statistics
	 */
	@Pointcut(value = "(execution(void br.uel.cross.parallel.mams.operation.MamOperationParallelRangeQuery.handleQueryResult(..)) && args(result,identifier,listStats))", argNames = "result,identifier,listStats")
	void handleParallelQueryResult(TreeResult result, String identifier, List<QueryStats> listStats) {
	}

	/**
	 * a method that receives the query in the server
	 */
	@Pointcut(value = "execution(br.uel.cross.parallel.mams.statiscs.QueryStats br.uel.cross.parallel.mams.server.ServerRangeQueryHandler.getQueryStats(..))")
	void setQuery() {
	}

	/**
	 * represents the initialization of the query statiscs
	 */
	@Pointcut(value = "execution(void br.uel.cross.parallel.mams.server.ServerRangeQueryHandler.handle(..))")
	void initializeStatsServer() {
	}

	/**
	 * represents a conversion process from bytes to object
	 */
	@Pointcut(value = "execution(* br.uel.cross.parallel.mams.pagemanager.Serializer.read(..))")
	void getObjectAccessTime() {
	}

	/**
	 * increment the number of distance computations during the query
	 */
	@Before(value = "sumDistanceComputations()")
	public void onDistanceComputation() {
		// Distance evaluations that run before any query has started are not counted, because no
		// stats object exists yet.
		if (stats != null) {
			stats.incrementStats(StatsType.DISTANCE_COMPUTATION);
		}
	}

	/**
	 * initializes the query statistics
	 */
	@Before(value = "initializeQueryStats()")
	public void onInitializeQueryStats() {
		// Each top-level query replaces the shared stats object, so counts from an earlier query
		// are dropped rather than carried over.
		stats = new QueryStats();
	}

	/**
	 * process the cache stats after a read or write operation
	 * 
	 * @param thisJoinPoint
	 *            the method invocation context
	 */
	@After(value = "processCacheStats()")
	public void onProcessCacheStats(JoinPoint thisJoinPoint) {
		// The pointcut only matches executions inside the decorator, so the cast cannot fail. The
		// hit and miss totals are cumulative for the cache and are copied, not added.
		final GuavaCachePageManagerDecorator finder = (GuavaCachePageManagerDecorator) thisJoinPoint.getThis();
		CacheStats cacheStats = finder.getStats();
		long cacheHit = cacheStats.hitCount();
		long cacheMiss = cacheStats.missCount();
		// checkedCast throws once a cache total passes Integer.MAX_VALUE. A cached access made
		// before any query started is not counted, because no stats object exists yet.
		if (stats != null) {
			stats.setStats(StatsType.CACHE_HIT, Ints.checkedCast(cacheHit));
			stats.setStats(StatsType.CACHE_MISS, Ints.checkedCast(cacheMiss));
		}

	}

	/**
	 * process the disk access metrics after a read operation
	 * 
	 * @param aroundClosure
	 *            the join point context
	 * @return the node read
	 */
	@Around(value = "getDiskAccessReading()", argNames = "aroundClosure")
	public NodeTree aroundDiskAccessReading(AroundClosure aroundClosure) {
		try {
			// Only the wrapped read is timed, so the statistics bookkeeping is not part of the
			// measured nanoseconds.
			long start = System.nanoTime();
			NodeTree node = proceedDiskAccessReading(aroundClosure);
			long end = System.nanoTime() - start;
			// A read that returns null (a missing page) is not counted.
			if (stats != null && node != null) {
				stats.incrementStats(StatsType.DISK_ACCESS_READING);
				stats.averageStats(StatsType.AVG_DISK_ELEMENTS_READING, node.getNumberOfEntries());
				stats.averageStats(StatsType.AVG_TIME_ACCESS_DISK_READING, end);
			}
			return node;
		} catch (Throwable thrown) {
			// Exceptions from the advised method pass through unchanged, including checked ones.
			throw rethrow(thrown);
		}

	}

	/**
	 * execute the disk access reading
	 * 
	 * @param aroundClosure
	 *            the join point context
	 * @return the node read
	 * @throws Throwable
	 *             caught exception
	 */
	static NodeTree proceedDiskAccessReading(AroundClosure aroundClosure) throws Throwable {
		// Calling run with an empty array keeps the original arguments of the join point.
		return (NodeTree) aroundClosure.run(new Object[] {});
	}

	/**
	 * process the disk access metrics after a write operation
	 * 
	 * @param aroundClosure
	 *            the join point context
	 * @param thisJoinPoint
	 *            the point cut arguments
	 */
	@Around(value = "getDiskAccessWriting()", argNames = "aroundClosure")
	public void aroundDiskAccessWriting(AroundClosure aroundClosure, JoinPoint thisJoinPoint) {
		try {
			// The node must be the second argument of writeNode. It is read before proceeding so
			// that the entry count reflects what was handed in.
			NodeTree node = (NodeTree) thisJoinPoint.getArgs()[1];
			long start = System.nanoTime();
			proceedDiskAccessWriting(aroundClosure);
			long end = System.nanoTime() - start;
			if (stats != null) {
				stats.incrementStats(StatsType.DISK_ACCESS_WRITING);
				stats.averageStats(StatsType.AVG_DISK_ELEMENTS_WRITING, node.getNumberOfEntries());
				stats.averageStats(StatsType.AVG_TIME_ACCESS_DISK_WRITING, end);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * execute the disk access write
	 * 
	 * @param aroundClosure
	 *            the join point context
	 * @throws Throwable
	 *             caught exception
	 */
	static void proceedDiskAccessWriting(AroundClosure aroundClosure) throws Throwable {
		Conversions.voidValue(aroundClosure.run(new Object[] {}));
	}

	/**
	 * process the time spent to the query processing
	 * 
	 * @param aroundClosure
	 *            the join point context
	 */
	@Around(value = "processAllElements()", argNames = "aroundClosure")
	public void aroundProcessAllElements(AroundClosure aroundClosure) {
		try {
			// The stats object must already exist here, since it is created by the performAction
			// or performActionWithResult advice that wraps this call.
			stats.startGlobalTime();
			proceedProcessAllElements(aroundClosure);
			stats.finishGlobalTime();
			writeStats();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * execute the whole query processing in the local process
	 *
	 * @param aroundClosure
	 *            the join point context
	 * @throws Throwable
	 *             caught exception
	 */
	static void proceedProcessAllElements(AroundClosure aroundClosure) throws Throwable {
		Conversions.voidValue(aroundClosure.run(new Object[] {}));
	}

	/**
	 * perform the local query action
	 * 
	 * @param aroundClosure
	 *            the join point context
	 * @return a tree result
	 */
	@Around(value = "performLocalAction()", argNames = "aroundClosure")
	public TreeResult aroundPerformLocalAction(AroundClosure aroundClosure) {
		try {
			long start = System.nanoTime();

			TreeResult result = proceedPerformLocalAction(aroundClosure);

			long end = System.nanoTime() - start;
			// The counter is a plain int on the singleton aspect, so local query identifiers are
			// "1", "2" and so on, in completion order.
			queryNumber++;
			stats.addResut(String.valueOf(queryNumber), end, result);
			return result;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * execute the local query action
	 * 
	 * @param aroundClosure
	 *            the join point context
	 * @return a tree result
	 * @throws Throwable
	 *             exception caught
	 */
	static TreeResult proceedPerformLocalAction(AroundClosure aroundClosure) throws Throwable {
		return (TreeResult) aroundClosure.run(new Object[] {});
	}

	/**
	 * register a new query calculating its start time
	 * 
	 * @param thisJoinPoint
	 *            the method invocation context
	 */
	@Before(value = "registerNewQuery()")
	public void beforeRegisterNewQuery(JoinPoint thisJoinPoint) {
		MamOperationParallelRangeQuery operation = (MamOperationParallelRangeQuery) thisJoinPoint.getThis();
		long start = System.nanoTime();
		// The key is the operation identifier, so a second query that starts with the same
		// identifier overwrites the first start time.
		queryInCourse.put(operation.getIdentifier(), start);
	}

	/**
	 * receives the query workers result and build the default view of query statistics merging each of queries stats
	 * 
	 * @param result
	 *            the query tree result
	 * @param identifier
	 *            the query identifier
	 * @param listStats
	 *            the query statistics
	 * @param aroundClosure
	 *            the join point context
	 */
	@Around(value = "handleParallelQueryResult(result,identifier,listStats)", argNames = "result,identifier,listStats,aroundClosure")
	public void aroundHandleParallelQueryResult(TreeResult result, String identifier, List<QueryStats> listStats,
			AroundClosure aroundClosure) {
		try {
			// Unboxing throws NullPointerException when no start was registered for this
			// identifier.
			long start = queryInCourse.get(identifier);
			long end = System.nanoTime();
			stats.addResut(identifier, end - start, result);

			for (QueryStats statsIt : listStats) {
				stats.mergeStats(statsIt);
			}

			// Global time is closed and output is written only when the last query in course is
			// finished. The merge happens before this, so the final print includes every worker's
			// stats.
			queryInCourse.remove(identifier);
			if (queryInCourse.size() == 0) {
				stats.finishGlobalTime();
				writeStats(listStats);
			}
			// The original handler runs only after the stats are recorded and printed.
			proceedHandleParallelQueryResult(result, identifier, listStats, aroundClosure);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * receives the query workers result
	 * 
	 * @param result
	 *            the query tree result
	 * @param identifier
	 *            the query identifier
	 * @param listStats
	 *            the query statistics
	 * @param aroundClosure
	 *            the join point context
	 * @throws Throwable
	 *             thrown exception
	 */
	static void proceedHandleParallelQueryResult(TreeResult result, String identifier, List listStats,
			AroundClosure aroundClosure) throws Throwable {
		Conversions.voidValue(aroundClosure.run(new Object[] { result, identifier, listStats }));
	}

	/**
	 * receive the query in server side
	 * 
	 * @param thisJoinPoint
	 *            the method invocation context
	 */
	@Before(value = "setQuery()")
	public void beforeSetQuery(JoinPoint thisJoinPoint) {
		ServerRangeQueryHandler handler = (ServerRangeQueryHandler) thisJoinPoint.getThis();
		// The handler's stats are set before getQueryStats runs, so that method sees the instance
		// created for this request.
		handler.stats = this.stats;
	}

	/**
	 * create the entry stats
	 */
	@Before(value = "initializeStatsServer()")
	public void beforeInitializeStatsServer() {
		// Each handled request starts a fresh stats object that holds this host's name. If the
		// name cannot be resolved, it is left unset and the request still continues.
		stats = new QueryStats();
		try {
			String localhostname = InetAddress.getLocalHost().getHostName();
			stats.setHostName(localhostname);
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
		}

	}

	/**
	 * write the query stats into a {@link PrintStream}
	 */
	public void writeStats() {
		PrintStream printStream = getPrintStream();
		printStream.print(stats);
	}

	/**
	 * write the query stats and the host attributes into a {@link PrintStream} and flush it
	 */
	public void writeStats(List<QueryStats> listStats) {
		PrintStream printStream = getPrintStream();
		printStream.print(stats);
		printStream.print(stats.getStringHostAttributes());
		printStream.flush();
	}

	/**
	 * find the printstream to write the query statistics
	 * 
	 * @return the printstream
	 */
	private PrintStream getPrintStream() {
		return System.out;
	}

	/**
	 * accessors used by the code where the advices are woven by hand
	 */
	public QueryStats getStats() {
		return stats;
	}

	public int getQueryNumber() {
		return queryNumber;
	}

	public void setQueryNumber(int queryNumber) {
		this.queryNumber = queryNumber;
	}

	public ConcurrentMap<String, Long> getQueryInCourse() {
		return queryInCourse;
	}

	/**
	 * rethrows a checked exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked generic cast lets a checked Throwable escape without being wrapped. The
		// declared return value is never actually produced.
		throw (T) thrown;
	}

	private static Throwable initFailureCause;

	public static StatiscsAspect aspectOf() {
		// The single instance is made in the static initializer. If that failed, the stored cause
		// is reported here.
		if (perSingletonInstance == null) {
			throw new NoAspectBoundException("br_uel_cross_parallel_mams_statiscs_StatiscsAspect",
					initFailureCause);
		}
		return perSingletonInstance;
	}

	public static boolean hasAspect() {
		if (perSingletonInstance != null)
			return true;
		else
			return false;
	}

	private static void postClinit() {
		perSingletonInstance = new StatiscsAspect();
	}

	public static StatiscsAspect perSingletonInstance;

	{
		// The instance initializer runs for the singleton, so queryInCourse is never null in the
		// advice.
		queryInCourse = new ConcurrentHashMap<String, Long>();
	}

	static {
		try {
			postClinit();
		} catch (Throwable initFailureCauseCopy) {
			initFailureCause = initFailureCauseCopy;
		}
	}
}
