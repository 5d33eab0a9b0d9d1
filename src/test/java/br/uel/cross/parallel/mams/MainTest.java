/*
 * Calls Main.main in the same process with command-line options, captures what it prints, and
 * compares the per-query counts with a brute-force Euclidean count over the same points. setUp
 * writes 3000 random four-dimensional points and 20 of them as queries into a temporary folder.
 * Each test first builds an index with -cr and then queries it with -rq or -k, repeating the same
 * options each time. The static run and counts helpers are also called by the parallel query test.
 */
package br.uel.cross.parallel.mams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.uel.cross.parallel.mams.distance.EuclideanMetricEvaluator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the client's start as the README does and reads what it prints.
 */
public class MainTest {

    /**
     * The same radius drives both the index queries and bruteForce, so their counts can be
     * compared.
     */
    public static final double RADIUS = 0.25;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<float[]> points = new ArrayList<float[]>();
    private String pointsFile;
    private String queriesFile;

    @Before
    public void setUp() throws Exception {
        // The fixed seed gives the same points, and so the same query list, on every run.
        Random random = new Random(11);
        StringBuilder text = new StringBuilder("# x y z w\n");
        for (int i = 0; i < 3000; i++) {
            float[] point = new float[4];
            for (int j = 0; j < 4; j++) {
                // Rounding through "%.4f" and parsing back makes the in-memory float equal to the
                // text the index reads, so brute-force distances match exactly. Locale.ROOT keeps
                // a dot as the separator; a comma would not parse.
                point[j] = Float.parseFloat(String.format(java.util.Locale.ROOT, "%.4f", random.nextFloat()));
                text.append(j == 0 ? "" : " ").append(point[j]);
            }
            text.append('\n');
            points.add(point);
        }
        pointsFile = write("points.txt", text.toString());
        StringBuilder queries = new StringBuilder();
        // Every 150th point becomes a query, 20 in all (0, 150, …, 2850). Index i + 1 skips the
        // header line.
        for (int i = 0; i < 3000; i += 150) {
            queries.append(text.toString().split("\n")[i + 1]).append('\n');
        }
        queriesFile = write("queries.txt", queries.toString());
    }

    private String write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    /**
     * System.out is swapped for a buffer only while Main.main runs. The finally block restores it
     * even when main throws, so later output reaches the console again.
     */
    public static String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            System.setOut(original);
        }
        return out.toString("UTF-8");
    }

    private static String[] join(String[] first, String... second) {
        List<String> all = new ArrayList<String>(Arrays.asList(first));
        all.addAll(Arrays.asList(second));
        return all.toArray(new String[0]);
    }

    /**
     * Element count of each query, in query order, from the statistics lines "N => time\tC elementos";
     * the query numbers go on from one run to the next in the same process.
     */
    public static int[] counts(String output, int queries) {
        // The TreeMap orders the parsed lines by query number, so the counts come out in query
        // order whatever order they were printed in. A repeated number keeps only its last count
        // and shrinks the map, which the size check then rejects.
        Map<Integer, Integer> byNumber = new TreeMap<Integer, Integer>();
        // (?m) lets ^ match at every line start. The pattern takes the number before " => ", skips
        // the time up to the tab, and takes the count before " elementos".
        Matcher matcher = Pattern.compile("(?m)^(\\d+) => [^\\t]*\\t(\\d+) elementos").matcher(output);
        while (matcher.find()) {
            byNumber.put(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        }
        assertEquals(queries, byNumber.size());
        int[] counts = new int[queries];
        int i = 0;
        for (int count : byNumber.values()) {
            counts[i++] = count;
        }
        return counts;
    }

    public int[] bruteForce() {
        EuclideanMetricEvaluator metric = new EuclideanMetricEvaluator();
        // Query q is point q * 150, the same point that was written on line q of queriesFile.
        int[] counts = new int[20];
        for (int q = 0; q < 20; q++) {
            for (float[] point : points) {
                // The query point itself, at distance 0, is counted, just as a range query with <=
                // RADIUS includes it.
                counts[q] += metric.getDistance(points.get(q * 150), point) <= RADIUS ? 1 : 0;
            }
        }
        return counts;
    }

    @Test
    public void everyOptionValueCreatesAnIndexThatAnswersLikeBruteForce() throws Exception {
        String hdfs = "file://" + folder.newFolder("hdfs").getPath();
        // Each row is one option set used for both building and querying. Each row writes to its
        // own -fi target, so the indexes never mix.
        String[][] builds = {
            {"-fi", folder.getRoot() + "/disk"},
            {"-pm", "File", "-ser", "Java", "-s", "MinMax", "-sub", "MinDist", "-b", "2048", "-fi", folder.getRoot() + "/file"},
            {"-pm", "Hdfs", "-s", "Random", "-sub", "Biased", "-d", "Euclidiana", "-c", "40", "-fi", hdfs},
            {"-ic", "-ice", "700", "-icb", "1024", "-icpm", "File", "-icfi", folder.newFolder("cache").getPath(),
                "-fi", folder.getRoot() + "/withcache"},
        };
        for (String[] build : builds) {
            // Main keeps only its arguments between runs, so every run repeats the build options.
            // Creation must print the disk write and distance counts.
            String created = run(join(build, "-cr", pointsFile));
            assertTrue(created, created.contains("Número de acessos a disco - Escrita"));
            assertTrue(created.contains("Computação de distâncias"));

            // The range answer must equal brute force query by query, in order. The message names
            // the failing option set.
            String range = run(join(build, "-rq", String.valueOf(RADIUS), "-fo", queriesFile));
            assertTrue(Arrays.toString(build), Arrays.equals(bruteForce(), counts(range, 20)));
            assertTrue(range.contains("Número de acessos a disco - Leitura"));

            // For k = 5, every one of the 20 queries must report exactly five elements.
            for (int count : counts(run(join(build, "-k", "5", "-fo", queriesFile)), 20)) {
                assertEquals(5, count);
            }
        }
    }

    @Test
    public void twoFilesGoIntoOneIndexAndDeleteEmptiesIt() throws Exception {
        String index = folder.getRoot() + "/two";
        // Both files go into one index, so each of the 20 query points is stored twice. A radius-0
        // query is expected to find exactly those two copies.
        run("-cr", pointsFile, queriesFile, "-fi", index);
        int[] counts = counts(run("-rq", "0", "-fo", queriesFile, "-fi", index), 20);
        for (int count : counts) {
            // each query point stands once in each file
            assertEquals(2, count);
        }

        // After -del, a radius-10 query finds nothing. No two points of the unit hypercube are
        // more than 2 apart, so a non-empty index would answer with every point.
        run("-del", "-fi", index);
        for (int count : counts(run("-rq", "10", "-fo", queriesFile, "-fi", index), 20)) {
            assertEquals(0, count);
        }
    }

    @Test
    public void guavaCacheCountsHitsAndSavesDiskReads() throws Exception {
        String index = folder.getRoot() + "/cached";
        // A cache of 30 pages during creation must print a cache hit line.
        assertTrue(run("-c", "30", "-cr", pointsFile, "-fi", index).contains("Cache hit"));
        String plain = run("-rq", String.valueOf(RADIUS), "-fo", queriesFile, "-fi", index);
        // The same queries on the same index with a 500-page cache must give equal counts with
        // fewer disk reads.
        String cached = run("-c", "500", "-rq", String.valueOf(RADIUS), "-fo", queriesFile, "-fi", index);
        assertTrue(Arrays.equals(counts(plain, 20), counts(cached, 20)));
        assertTrue(diskReads(cached) < diskReads(plain));
    }

    private static int diskReads(String output) {
        Matcher matcher = Pattern.compile("Número de acessos a disco - Leitura: (\\d+)").matcher(output);
        // This returns the first read count printed, or 0 when the line is absent.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    @Test
    public void usageAndUnknownValues() throws Exception {
        // Running with no arguments, or with -k missing its value, prints the usage text.
        assertTrue(run().contains("usage: slimtree"));
        assertTrue(run("-k").contains("usage: slimtree"));
        try {
            // An unknown split name must reach the caller of Main.main as an
            // IllegalArgumentException with exactly this message.
            run("-s", "Quadratic", "-cr", pointsFile, "-fi", folder.getRoot() + "/bad");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Tipo de split Quadratic desconhecido", e.getMessage());
        }
    }
}
