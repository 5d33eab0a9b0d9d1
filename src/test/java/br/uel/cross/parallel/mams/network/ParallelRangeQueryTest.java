/*
 * Runs a distributed range query end to end and compares it with the local answer. The test builds
 * an index with Main at the path named in paths.properties and records the local counts. It then
 * starts one MainServer process in the working folder and one in a copy of the settings with the
 * second port. During the first parallel run a fake server on the second port drops its
 * connection, and the counts must still equal the local ones. A second test shows that a tree
 * whose root is a leaf answers through the callback with no server running.
 */
package br.uel.cross.parallel.mams.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.uel.cross.parallel.mams.MainTest;
import br.uel.cross.parallel.mams.MamBuilder;
import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.server.MainServer;
import br.uel.cross.parallel.mams.statiscs.QueryStats;
import br.uel.cross.parallel.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two servers on the ports of the shipped network.properties serve the index that
 * paths.properties names, as the README starts them.
 */
public class ParallelRangeQueryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The loop tries up to 300 times with 100 ms pauses, about 30 seconds, and returns at the
	 * first connection that succeeds.
	 */
	private static void waitForPort(int port) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("servidor na porta " + port + " não iniciou");
	}

	/** A server that takes one connection, fails on its first request and closes. */
	private static Thread failingServer(int port) throws IOException {
		// The listening socket is opened before the thread starts, so the port is already taken
		// when the client connects.
		final ServerSocket server = new ServerSocket(port);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// try-with-resources closes both the listener and the accepted connection once the
				// first request has been read.
				try (ServerSocket closing = server; Socket socket = server.accept()) {
					// The object stream header is sent first, so a peer that opens an
					// ObjectInputStream is not left waiting for it.
					new ObjectOutputStream(socket.getOutputStream()).flush();
					new ObjectInputStream(socket.getInputStream()).readInt();
				} catch (IOException e) {
					// the connection ends, which is what this server is for
				}
			}
		});
		thread.start();
		return thread;
	}

	@Test
	public void serversAnswerLikeTheLocalRangeQueryEvenWhenOneFails() throws Exception {
		String index = PropertiesUtil.getValueFromConfiguration("paths.properties", "MAM");
		String servers = PropertiesUtil.getValueFromConfiguration("network.properties", "SERVERS");
		// The second server's port is the text after the last colon of SERVERS.
		int secondPort = Integer.parseInt(servers.substring(servers.lastIndexOf(':') + 1));
		File points = folder.newFile("points.txt");
		File queries = folder.newFile("queries.txt");
		try (PrintWriter pointsWriter = new PrintWriter(points); PrintWriter queriesWriter = new PrintWriter(queries)) {
			Random random = new Random(5);
			// Every 100th of the 2500 points is also written as a query, 25 queries in all.
			for (int i = 0; i < 2500; i++) {
				String point = random.nextFloat() + " " + random.nextFloat() + " " + random.nextFloat();
				pointsWriter.println(point);
				if (i % 100 == 0)
					queriesWriter.println(point);
			}
		}
		// Small blocks give an index with inner levels, so the query is not answered from a lone
		// leaf root.
		MainTest.run("-cr", points.getPath(), "-fi", index, "-b", "1024");
		int[] local = MainTest.counts(MainTest.run("-rq", "0.2", "-fo", queries.getPath(), "-fi", index), 25);

		File secondFolder = folder.newFolder("server2");
		// The three settings files are copied with PORT-SERVER replaced, so the second process
		// listens on secondPort and reads the same index path.
		for (String settings : new String[] { "server.properties", "paths.properties", "network.properties" }) {
			String text = new String(Files.readAllBytes(Paths.get(settings)), "UTF-8");
			Files.write(new File(secondFolder, settings).toPath(),
					text.replaceAll("PORT-SERVER=\\d+", "PORT-SERVER=" + secondPort).getBytes("UTF-8"));
		}
		Process first = startServer(new File("."));
		Process second = null;
		try {
			// The first server's port comes from the unchanged network.properties in the working
			// folder.
			waitForPort(PropertiesUtil.getIntFromConfiguration("network.properties", "PORT-SERVER"));
			Thread failing = failingServer(secondPort);
			// This run happens while the fake server holds the second port.
			String parallel = MainTest.run("-p", "-rq", "0.2", "-fo", queries.getPath(), "-fi", index);
			assertArrayEquals(local, MainTest.counts(parallel, 25));
			// Joining waits until the fake server has closed the port before the real second
			// server binds it.
			failing.join();

			second = startServer(secondFolder);
			waitForPort(secondPort);
			parallel = MainTest.run("-p", "-rq", "0.2", "-fo", queries.getPath(), "-fi", index);
			assertArrayEquals(local, MainTest.counts(parallel, 25));
			// "Algoritmo terminou" appears once per query, so splitting the text gives 25 + 1
			// pieces.
			assertEquals(25, parallel.split("Algoritmo terminou").length - 1);
			// the servers' distance counts reach the client, per host
			assertTrue(parallel.matches("(?s).*\\n\\n[^\\n]+\\nComputação de distâncias: \\d+.*"));
		} finally {
			// Server processes are destroyed in finally so they do not outlive the test or keep
			// the ports.
			first.destroy();
			if (second != null)
				second.destroy();
		}
	}

	@Test
	public void aLeafRootIsAnsweredLocallyWithoutServers() {
		// Two points fit in one node, so the root is a leaf.
		SlimTree tree = new MamBuilder().create();
		tree.add(new float[] { 0, 0 }, 1);
		tree.add(new float[] { 3, 4 }, 2);
		final List<TreeResult> answers = new ArrayList<TreeResult>();
		ParallelRangeQuery query = new ParallelSearchManager().startNewRangeQuery(new float[] { 0, 0 }, 5, "0",
				new QueryResultCallback() {
					public void handleQueryResult(TreeResult result, String identifier, List<QueryStats> stats) {
						answers.add(result);
					}
				});
		// (3, 4) is exactly 5 from the origin, on the radius boundary, so both points are expected
		// in a single callback.
		tree.parallelRangeQuery(new float[] { 0, 0 }, 5, query);
		assertEquals(1, answers.size());
		assertEquals(2, answers.get(0).getNumberOfEntries());
	}

	/** A MainServer process started in the folder, as the README starts it. */
	private static Process startServer(File directory) throws IOException {
		// The child JVM reuses the test classpath and shares this process's console.
		return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), MainServer.class.getName())
				.directory(directory).inheritIO().start();
	}
}
