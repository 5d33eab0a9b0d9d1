/*
 * Checks SlimTree answers against brute force over 2000 four-dimensional points stored with
 * 1024-byte blocks, so the trees grow several levels. Trees are assembled through MamBuilder, and
 * MamFactory names select the promoter, chooser, page manager and serializer. Range, k-nearest and
 * k-nearest-with-ties answers are compared as sorted lists. Other tests cover identical points,
 * reopening a disk index, an insertion cache flushing into a larger tree, and printed pruning
 * reports. The block sizes live in EntrySizeMeasurer statics, so tearDown puts back the defaults
 * for later tests.
 */
package br.uel.cross.parallel.mams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.uel.cross.parallel.mams.distance.EuclideanMetricEvaluator;
import br.uel.cross.parallel.mams.network.operations.PruningOperation;
import br.uel.cross.parallel.mams.operation.MamOperationLocalKnn;
import br.uel.cross.parallel.mams.pagemanager.DiskPageManager;
import br.uel.cross.parallel.mams.pagemanager.MemoryPageManager;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.mams.result.ResultPair;
import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;
import br.uel.cross.parallel.util.EntrySizeMeasurer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SlimTreeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final EuclideanMetricEvaluator metric = new EuclideanMetricEvaluator();
    private final List<float[]> points = new ArrayList<float[]>();

    @Before
    public void setUp() {
        // Small blocks keep nodes small, so 2000 points force splits up to the tree height above 2
        // that the tests assert.
        EntrySizeMeasurer.setBlockSize(1024);
        EntrySizeMeasurer.setBlockSizeCache(1024);
        Random random = new Random(7);
        for (int i = 0; i < 2000; i++) {
            float[] point = new float[4];
            for (int j = 0; j < point.length; j++) {
                // a grid of few values gives many equal distances, so ties are exercised
                point[j] = i % 10 == 0 ? random.nextInt(4) : random.nextFloat() * 4;
            }
            points.add(point);
        }
    }

    @After
    public void tearDown() {
        EntrySizeMeasurer.setBlockSize(EntrySizeMeasurer.DEFAULT_BLOCK_SIZE);
        EntrySizeMeasurer.setBlockSizeCache(EntrySizeMeasurer.DEFAULT_BLOCK_SIZE);
    }

    /**
     * Each point is added with its list index as its id, so brute-force ids and tree ids refer to
     * the same points.
     */
    private SlimTree build(PageManager pageManager, String promoter, String chooser) {
        SlimTree tree = new MamBuilder().withPageManager(pageManager)
                .withPromoter(MamFactory.createPromoter(promoter))
                .withSubTreeChooser(MamFactory.createSubtreeChooser(chooser)).create();
        for (int i = 0; i < points.size(); i++) {
            tree.add(points.get(i), i);
        }
        return tree;
    }

    /** Sorted distances of the brute-force answer, each with its row id. */
    private List<String> bruteForce(float[] query, double radius, int k, boolean tie) {
        List<ResultPair<Long>> all = new ArrayList<ResultPair<Long>>();
        for (int i = 0; i < points.size(); i++) {
            double distance = metric.getDistance(query, points.get(i));
            if (distance <= radius) {
                all.add(new ResultPair<Long>((long) i, distance));
            }
        }
        // Brute-force pairs go through a TreeResult with the same k and tie flag as the tree
        // query, so both sides use one cutting rule.
        TreeResult<Long> result = new TreeResult<Long>(k, tie);
        for (ResultPair<Long> pair : all) {
            result.addPair(pair);
        }
        // k = 0 stands for a plain range query, so no k-nearest cut is applied.
        if (k > 0) {
            result.knnCutOldResult();
        }
        // Ids are dropped only for k-nearest without ties, where equal distances at the cut may
        // keep different ids.
        return describe(result, k > 0 && !tie);
    }

    /** Without ties the last ids may differ among equal distances, so only distances count. */
    private static List<String> describe(TreeResult<Long> result, boolean distancesOnly) {
        List<String> items = new ArrayList<String>();
        for (ResultPair<Long> pair : result.getPairs()) {
            // Items are "id@distance" or just the distance. Sorting them as strings makes the
            // comparison ignore the order in which the tree returns pairs.
            items.add(distancesOnly ? String.valueOf(pair.getDistance()) : pair.getObject() + "@" + pair.getDistance());
        }
        Collections.sort(items);
        return items;
    }

    private void assertAnswersLikeBruteForce(SlimTree tree) {
        for (int q = 0; q < 40; q++) {
            // The 40 queries are points 0, 37, …, 1443. Each one is in the data, so every answer
            // contains a distance-0 pair.
            float[] query = points.get(q * 37);
            assertEquals(bruteForce(query, 0.6, 0, false), describe(tree.simpleRangeQuery(query, 0.6), false));
            // A Double.MAX_VALUE radius keeps every point as a candidate, so the brute-force side
            // is a pure 7-nearest search.
            assertEquals(bruteForce(query, Double.MAX_VALUE, 7, false), describe(tree.nearestQuery(query, 7, false), true));
            // With ties, ids are compared as well, because every point tied at the seventh
            // distance must be returned.
            assertEquals(bruteForce(query, Double.MAX_VALUE, 7, true), describe(tree.nearestQuery(query, 7, true), false));
        }
    }

    @Test
    public void everyPromoterAndChooserAnswersLikeBruteForce() {
        for (String promoter : new String[] {"Mst", "MinMax", "Random"}) {
            for (String chooser : new String[] {"MinOccup", "MinDist", "Biased"}) {
                SlimTree tree = build(new MemoryPageManager(), promoter, chooser);
                // A height above 2 means splits happened above the leaf level too.
                assertTrue(tree.getPageManager().getTreeHeight() > 2);
                assertAnswersLikeBruteForce(tree);
            }
        }
    }

    @Test
    public void equalPointsStillSplitIntoNonEmptyNodes() {
        for (String promoter : new String[] {"Mst", "MinMax", "Random"}) {
            SlimTree tree = new MamBuilder().withPromoter(MamFactory.createPromoter(promoter)).create();
            // With 300 identical points every distance is 0, so each promoter has to split nodes
            // whose entries cannot be told apart.
            for (int i = 0; i < 300; i++) {
                tree.add(new float[] {1, 2, 3, 4}, i);
            }
            assertTrue(tree.getPageManager().getTreeHeight() > 2);
            assertEquals(300, tree.simpleRangeQuery(new float[] {1, 2, 3, 4}, 0).getNumberOfEntries());
            // All 300 points are at distance 1 from (1, 2, 3, 5). With ties, k = 1 must return
            // every one of them.
            assertEquals(300, tree.nearestQuery(new float[] {1, 2, 3, 5}, 1, true).getNumberOfEntries());
        }
    }

    @Test
    public void diskIndexAnswersLikeBruteForceAfterReopening() {
        // Every option set builds into the same file path and then reopens it with the constructor
        // that takes no block size.
        String file = new File(folder.getRoot(), "index").getPath();
        String[][] components = {{"Mst", "MinOccup", "Kryo"}, {"MinMax", "MinDist", "Java"}, {"Random", "Biased", "Kryo"}};
        SlimTree reopened = null;
        for (String[] component : components) {
            // The built tree is thrown away; only what it left in the file is read back through
            // the reopened tree.
            build(new DiskPageManager(file, MamFactory.createSerializer(component[2]), 1024), component[0], component[1]);
            reopened = new MamBuilder().withPageManager(new DiskPageManager(file, MamFactory.createSerializer(component[2]))).create();
            assertAnswersLikeBruteForce(reopened);
        }

        // Coordinates lie in [0, 4], so no two points are more than 8 apart and radius 100 covers
        // all of them. After deleteIndex, both the same tree and a fresh manager on the file must
        // answer empty.
        reopened.deleteIndex();
        assertEquals(0, reopened.simpleRangeQuery(points.get(0), 100).getNumberOfEntries());
        assertEquals(0, new MamBuilder().withPageManager(new DiskPageManager(file)).create()
                .nearestQuery(points.get(0), 3, false).getNumberOfEntries());
    }

    @Test
    public void insertionCacheFlushesIntoTheBigTree() {
        for (int cacheBlock : new int[] {512, 4096}) {
            EntrySizeMeasurer.setBlockSizeCache(cacheBlock);
            SlimTree big = new MamBuilder().create();
            // The cache tree holds up to 300 elements before handing them to big.
            SlimTree cache = new MamBuilder().withCacheMaxElements(300).createCache(big);
            for (int i = 0; i < points.size(); i++) {
                cache.add(points.get(i), i);
            }
            // each flush happens on the add that passes the limit, i.e. every 301 elements
            assertEquals(2000 - 2000 % 301, big.simpleRangeQuery(points.get(0), 100).getNumberOfEntries());
            // Queries on the cache must still see all 2000 points, including those already moved
            // into big.
            assertAnswersLikeBruteForce(cache);
        }
    }

    @Test
    public void pruningOperationPrintsTheReportOfEachPoint() throws Exception {
        SlimTree tree = build(new MemoryPageManager(), "Mst", "MinOccup");
        File queries = folder.newFile("queries.txt");
        Files.write(queries.toPath(), "0.5 0.5 0.5 0.5\n3 3 3 3\n".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // A fresh set of query statistics is started before the operation runs, with output
            // captured.
            StatiscsAspect.aspectOf().onInitializeQueryStats();
            new PruningOperation(tree, 0.3).performAction(queries.getPath());
        } finally {
            System.setOut(original);
        }
        int height = tree.getPageManager().getTreeHeight();
        String report = out.toString();
        // Two query lines give three pieces when split on the report header, meaning exactly one
        // report per point.
        assertEquals(3, report.split("PODA / NÃO PODA").length);
        // The report names the index level as height - 1 and the leaf level as height.
        assertTrue(report.contains("Altura Indice " + (height - 1) + " => "));
        assertTrue(report.contains("Altura Folha " + height + " => "));
    }

    @Test
    public void performActionWithResultReturnsTheQueryAnswer() {
        SlimTree tree = build(new MemoryPageManager(), "Mst", "MinOccup");
        StatiscsAspect.aspectOf().onInitializeQueryStats();
        // Point 5 is in the tree, so its nearest pair is itself at distance 0.
        TreeResult result = new MamOperationLocalKnn(tree, 4).performActionWithResult(points.get(5));
        assertEquals(4, result.getNumberOfEntries());
        assertEquals(0.0, ((ResultPair) result.getPairs().get(0)).getDistance(), 0);
    }
}
