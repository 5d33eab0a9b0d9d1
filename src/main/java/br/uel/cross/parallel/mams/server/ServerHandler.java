/*
 * Contract for serving one request over a pair of object streams.
 */
package br.uel.cross.parallel.mams.server;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface ServerHandler {
    void handle(ObjectInputStream input, ObjectOutputStream output);
}
