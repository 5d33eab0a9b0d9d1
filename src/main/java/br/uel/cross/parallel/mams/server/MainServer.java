package br.uel.cross.parallel.mams.server;

import br.uel.cross.parallel.mams.pagemanager.KryoSerializer;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.util.PropertiesUtil;

import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;

public class MainServer {

    private final static String SERVER_FILE = "server.properties";

    public static void main(final String[] args) {
        // common files
        PropertiesUtil.getValueFromConfiguration("paths.properties", "HDFS");
        PropertiesUtil.getValueFromConfiguration("paths.properties", "MAM");

        System.out.println("Inicializando servidor");
        final String pageManagerString = PropertiesUtil
                .getValueFromConfiguration(SERVER_FILE, "page_manager");

        final Kryo kryo = new Kryo();
        new KryoSerializer<>(kryo, ArrayList.class);
        PageManager pm = null;

        if (pageManagerString.equals("Hdfs")) {

        } else if (pageManagerString.equals("Local")) {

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
