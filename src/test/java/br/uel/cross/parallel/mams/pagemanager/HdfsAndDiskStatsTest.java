package br.uel.cross.parallel.mams.pagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.uel.cross.parallel.mams.MamFactory;
import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.distance.EuclideanMetricEvaluator;
import br.uel.cross.parallel.mams.split.MstSplitterPromoter;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;
import br.uel.cross.parallel.mams.subtreechooser.MinOccupancySubTreeChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HdfsAndDiskStatsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Random random = new Random(42);

	private SlimTree newTree(PageManager pageManager) {
		return new SlimTree(pageManager, new EuclideanMetricEvaluator(), new MstSplitterPromoter(),
				new MinOccupancySubTreeChooser());
	}

	private List<float[]> insertPoints(SlimTree tree, int count) {
		List<float[]> points = new ArrayList<float[]>();
		for (int i = 0; i < count; i++) {
			float[] point = randomPoint();
			points.add(point);
			tree.add(point, i);
		}
		return points;
	}

	private float[] randomPoint() {
		return new float[] { random.nextFloat(), random.nextFloat(), random.nextFloat(), random.nextFloat() };
	}

	private String stats() {
		return StatiscsAspect.ajc$inlineAccessFieldGet$br_uel_cross_parallel_mams_statiscs_StatiscsAspect$br_uel_cross_parallel_mams_statiscs_StatiscsAspect$stats(
				StatiscsAspect.aspectOf()).toString();
	}

	@Test
	public void hdfsIndexIsReopenedAndDeleted() throws Exception {
		File indexFolder = new File(folder.getRoot(), "hdfsIndex");
		String path = indexFolder.toURI().toString();
		Serializer serializer = MamFactory.createSerializer("Kryo");
		List<float[]> points = insertPoints(newTree(new HdfsPageManager(path, serializer)), 400);

		SlimTree reopened = newTree(new HdfsPageManager(path, serializer));
		EuclideanMetricEvaluator evaluator = new EuclideanMetricEvaluator();
		for (int i = 0; i < 5; i++) {
			float[] query = randomPoint();
			double radius = 0.2 + 0.1 * i;
			int expected = 0;
			for (float[] point : points) {
				if (evaluator.getDistance(query, point) <= radius)
					expected++;
			}
			assertEquals(expected, reopened.simpleRangeQuery(query, radius).getNumberOfEntries());
		}

		reopened.deleteIndex();
		assertEquals(0, reopened.simpleRangeQuery(points.get(0), 1.0).getNumberOfEntries());
		assertEquals(0, indexFolder.list().length);
	}

	@Test
	public void diskAccessAndCacheStatsAreCounted() throws Exception {
		Serializer serializer = MamFactory.createSerializer("Kryo");
		String diskFile = new File(folder.getRoot(), "disk.idx").getAbsolutePath();
		List<float[]> points = insertPoints(newTree(new DiskPageManager(diskFile, serializer, 4096)), 400);

		SlimTree reopened = newTree(new DiskPageManager(diskFile, serializer));
		StatiscsAspect.aspectOf().onInitializeQueryStats();
		reopened.simpleRangeQuery(points.get(0), 0.5);
		assertTrue(stats().contains("Número de acessos a disco - Leitura"));

		StatiscsAspect.aspectOf().onInitializeQueryStats();
		String cacheFile = new File(folder.getRoot(), "cache.idx").getAbsolutePath();
		PageManager cache = new GuavaCachePageManagerDecorator(new DiskPageManager(cacheFile, serializer, 4096), 10);
		insertPoints(newTree(cache), 200);
		String stats = stats();
		assertTrue(stats, stats.contains("Cache miss") || stats.contains("Cache hit"));
	}
}
