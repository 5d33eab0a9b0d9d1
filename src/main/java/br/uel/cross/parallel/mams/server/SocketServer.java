/*
 * Accepts TCP connections on one port and hands each socket to a fixed-size thread pool. Each
 * pooled thread reads integer protocol codes in a loop, builds a handler for every code through
 * ServerHandlerFactory and lets it read its request and write its reply on the same object
 * streams. All handlers share one page manager and one Euclidean metric evaluator, so the page
 * manager must tolerate concurrent use.
 */
package br.uel.cross.parallel.mams.server;

import br.uel.cross.parallel.mams.distance.EuclideanMetricEvaluator;
import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.pagemanager.PageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Servidor das consultas paralelas: cada conexão é atendida por uma thread do pool, lendo códigos
 * de protocolo até CLOSECONNECTION.
 */
public class SocketServer {

    private final PageManager pageManager;
    private final int port;
    private final ExecutorService pool;
    private final MetricEvaluator metricEvaluator = new EuclideanMetricEvaluator();

    public SocketServer(final PageManager pageManager, final int port, final int numberOfThreads) {
        this.pageManager = pageManager;
        this.port = port;
        // The thread count caps how many connections are served at once; further accepted sockets
        // wait in the pool's queue until a thread frees up.
        this.pool = Executors.newFixedThreadPool(numberOfThreads);
    }

    public void acceptNewConnections() {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            System.out.println("Servidor aguardando conexões na porta " + port);
            // Runs until accept throws; that exception ends the loop, closes the server socket and
            // surfaces as UncheckedIOException.
            while (true) {
                final Socket socket = serverSocket.accept();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void serve(final Socket socket) {
        try (Socket connection = socket;
                ObjectOutputStream output = new ObjectOutputStream(
                        new BufferedOutputStream(connection.getOutputStream()))) {
            // Sending the stream header first lets the client's ObjectInputStream constructor
            // return; otherwise both ends could block while building their input streams.
            output.flush();
            final ObjectInputStream input = new ObjectInputStream(
                    new BufferedInputStream(connection.getInputStream()));
            ProtocolCode code = ProtocolCode.getCode(input.readInt());
            while (code != ProtocolCode.CLOSECONNECTION) {
                ServerHandlerFactory.create(code, pageManager, metricEvaluator).handle(input, output);
                code = ProtocolCode.getCode(input.readInt());
            }
        } catch (final IOException | RuntimeException e) {
            // An I/O or runtime failure ends only this connection, and try-with-resources still
            // closes the output stream and socket.
            e.printStackTrace();
        }
    }

}
