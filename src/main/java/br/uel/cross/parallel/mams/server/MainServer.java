/*
 * Starts the query server from properties files. It reads the HDFS and MAM paths and picks a page
 * manager by the server file's page_manager value, backed by a Kryo serializer for ArrayList. It
 * then reads the port and thread count and hands all three to a SocketServer, which begins
 * accepting connections.
 */
package br.uel.cross.parallel.mams.server;

import br.uel.cross.parallel.mams.pagemanager.DiskPageManager;
import br.uel.cross.parallel.mams.pagemanager.HdfsPageManager;
import br.uel.cross.parallel.mams.pagemanager.KryoSerializer;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.util.PropertiesUtil;

import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;

public class MainServer {

    private final static String SERVER_FILE = "server.properties";

    public static void main(final String[] args) {
        // common files
        final String hdfs = PropertiesUtil.getValueFromConfiguration("paths.properties", "HDFS");
        final String mam = PropertiesUtil.getValueFromConfiguration("paths.properties", "MAM");

        System.out.println("Inicializando servidor");
        final String pageManagerString = PropertiesUtil
                .getValueFromConfiguration(SERVER_FILE, "page_manager");

        final Kryo kryo = new Kryo();
        final KryoSerializer<ArrayList> serializer = new KryoSerializer<>(kryo, ArrayList.class);
        PageManager pm = null;

        // The match is exact and case-sensitive. "Hdfs" joins the HDFS prefix to the MAM path,
        // "Local" uses the MAM path alone, and any other value stops startup with a
        // RuntimeException before the port is read.
        if (pageManagerString.equals("Hdfs")) {
            pm = new HdfsPageManager(hdfs + mam, serializer);
        } else if (pageManagerString.equals("Local")) {
            pm = new DiskPageManager(mam, serializer);
        } else {
            throw new RuntimeException("Argumento do Page Manager inválido");
        }

        final int port = PropertiesUtil.getIntFromConfiguration(
                "network.properties", "PORT-SERVER");

        int numberOfThreads = PropertiesUtil.getIntFromConfiguration(
                SERVER_FILE, "threads_number");
        final SocketServer ss = new SocketServer(pm, port, numberOfThreads);
        ss.acceptNewConnections();

    }

}
