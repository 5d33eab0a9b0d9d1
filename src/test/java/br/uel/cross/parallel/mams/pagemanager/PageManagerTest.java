/*
 * Checks that page managers store nodes and read them back. Indexes built with the Disk and File
 * page managers, each with both Kryo and Java serializers, are reopened and compared node by node.
 * Disk, File and Hdfs indexes are also extended after reopening, and a leaf filled to capacity is
 * written to a single block and read back. A Guava cache decorator is exercised while the
 * statistics aspect has no stats object. The block size is a static value, which tearDown
 * restores.
 */
package br.uel.cross.parallel.mams.pagemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.uel.cross.parallel.mams.MamBuilder;
import br.uel.cross.parallel.mams.MamFactory;
import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.model.EntryTree;
import br.uel.cross.parallel.mams.model.LeafEntryTree;
import br.uel.cross.parallel.mams.model.LeafNodeTree;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;
import br.uel.cross.parallel.util.EntrySizeMeasurer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		EntrySizeMeasurer.setBlockSize(EntrySizeMeasurer.DEFAULT_BLOCK_SIZE);
	}

	private static float[] point(Random random, int dimension) {
		float[] point = new float[dimension];
		for (int i = 0; i < dimension; i++)
			point[i] = random.nextFloat();
		return point;
	}

	/**
	 * Nodes are equal when they have the same leaf flag, the same entry count, and, entry by
	 * entry, exactly the same elements and distances to the parent.
	 */
	private static void assertSameNode(NodeTree expected, NodeTree actual) {
		assertEquals(expected.isLeaf(), actual.isLeaf());
		assertEquals(expected.getNumberOfEntries(), actual.getNumberOfEntries());
		for (int i = 0; i < expected.getNumberOfEntries(); i++) {
			EntryTree entry = expected.getEntry(i);
			assertArrayEquals(entry.getSpaceElement(), actual.getEntry(i).getSpaceElement(), 0);
			assertEquals(entry.getDistanceToParent(), actual.getEntry(i).getDistanceToParent(), 0);
		}
	}

	@Test
	public void diskAndFileIndexesAreReadBackWholeAfterReopening() {
		EntrySizeMeasurer.setBlockSize(1024);
		for (String type : new String[] { "Disk", "File" }) {
			for (String serializer : new String[] { "Kryo", "Java" }) {
				File index = new File(folder.getRoot(), type + serializer);
				index.mkdirs();
				// The Disk manager is given a file inside the folder; the File manager is given
				// the folder itself.
				String name = type.equals("Disk") ? new File(index, "index").getPath() : index.getPath();
				SlimTree tree = new MamBuilder().withPageManager(MamFactory.createPageManager(type,
						MamFactory.createSerializer(serializer), name, 1024)).create();
				Random random = new Random(3);
				for (int i = 0; i < 600; i++)
					tree.add(point(random, 3), i);
				// The manager that wrote the pages is kept so its nodes can be compared with those
				// of a fresh manager on the same location.
				PageManager written = tree.getPageManager();

				// Reopening passes no block size.
				PageManager reopened = MamFactory.createPageManager(type, MamFactory.createSerializer(serializer), name);
				assertEquals(written.getTreeHeight(), reopened.getTreeHeight());
				assertTrue(reopened.getTreeHeight() > 2);
				assertSameNode(written.findRoot(), reopened.findRoot());
				// Consecutive block numbers are walked from 0, stopping at the first one the
				// writing manager reports as missing.
				for (long block = 0; written.pageExists(block); block++)
					assertSameNode(written.fromFileToNode(block), reopened.fromFileToNode(block));
			}
		}
	}

	@Test
	public void aNodeFilledToCapacityFitsOneSmallBlock() {
		EntrySizeMeasurer.setBlockSize(1024);
		Random random = new Random(5);
		LeafNodeTree node = new LeafNodeTree();
		// Entries are added until addEntry refuses one. The loop body gives a random distance to
		// the entry just added.
		while (node.addEntry(new LeafEntryTree(point(random, 8), Long.MAX_VALUE)))
			node.getEntries().get(node.getNumberOfEntries() - 1).setDistanceToParent(random.nextDouble());
		assertTrue(node.getNumberOfEntries() > 1);

		String file = new File(folder.getRoot(), "full").getPath();
		DiskPageManager written = new DiskPageManager(file, new JavaSerializer(), 1024);
		written.writeNode(0, node);
		// Block 0 is made the root before a fresh manager reads the root back.
		written.changeRootNode(0, 1);
		assertSameNode(node, new DiskPageManager(file, new JavaSerializer()).findRoot());
	}

	@Test
	public void addingToAReopenedIndexKeepsTheNodesAlreadyWritten() {
		EntrySizeMeasurer.setBlockSize(1024);
		for (String type : new String[] { "Disk", "File", "Hdfs" }) {
			File index = new File(folder.getRoot(), type);
			index.mkdirs();
			String name = type.equals("Disk") ? new File(index, "index").getPath()
					: (type.equals("Hdfs") ? "file://" : "") + index.getPath();
			SlimTree tree = new MamBuilder().withPageManager(MamFactory.createPageManager(type,
					MamFactory.createSerializer(), name, 1024)).create();
			Random random = new Random(9);
			for (int i = 0; i < 300; i++)
				tree.add(point(random, 3), i);

			SlimTree reopened = new MamBuilder()
					.withPageManager(MamFactory.createPageManager(type, MamFactory.createSerializer(), name)).create();
			for (int i = 300; i < 600; i++)
				reopened.add(point(random, 3), i);
			// The points lie in the unit cube, no more than √3 ≈ 1.73 apart, so radius 10 returns
			// everything. A count of 600 means none of the first 300 points was lost by adding
			// after reopening.
			assertEquals(type, 600, reopened.simpleRangeQuery(new float[3], 10).getNumberOfEntries());
		}
	}

	@Test
	public void aGuavaCacheBuildsBeforeAnyQueryAndAnswersNullForAMissingPage() throws Exception {
		// Reflection clears the aspect's private stats field, so the cache is built and used while
		// no query statistics exist.
		Field stats = StatiscsAspect.class.getDeclaredField("stats");
		stats.setAccessible(true);
		stats.set(StatiscsAspect.aspectOf(), null);
		try {
			GuavaCachePageManagerDecorator cache = new GuavaCachePageManagerDecorator(
					new FilePageManager(folder.getRoot().getPath(), MamFactory.createSerializer()), 20);
			SlimTree tree = new MamBuilder().withPageManager(cache).create();
			Random random = new Random(4);
			for (int i = 0; i < 300; i++)
				tree.add(point(random, 3), i);
			assertEquals(300, tree.simpleRangeQuery(new float[3], 10).getNumberOfEntries());
			// Page 9999 was never written, so the cache must answer null rather than fail.
			assertNull(cache.fromFileToNode(9999));

			StatiscsAspect.aspectOf().onInitializeQueryStats();
			// The same null answer is required once query statistics exist.
			assertNull(cache.fromFileToNode(9998));
		} finally {
			// Statistics are set up again in finally, so later tests do not meet a null stats
			// field.
			StatiscsAspect.aspectOf().onInitializeQueryStats();
		}
	}
}
