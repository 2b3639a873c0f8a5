// Stand-in for the MongoDB server where CPServer keeps its data (AppConfig dbHost/dbPort, server.ini DB_HOST/DB_PORT):
// starts de.bwaldvogel mongo-java-server with its in-memory backend on the host and port given; data lives until exit.
// Run: java -cp "target/classes:target/lib/*" mongo.MongoStandIn [host] [port]   (defaults: localhost 27017)
package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    // Port 0 takes a free port: read it from getLocalAddress()
    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = start(host, port);
        System.out.println("MongoDB (stand-in) em " + server.getLocalAddress());
        Thread.currentThread().join();
    }
}
