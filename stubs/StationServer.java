// Stand-in for stations.example, which can't be had here: an HTTPS server on port 443 of this machine
// (stubs/hosts points the name there) that serves the files of the folder it is given by their paths,
// the station list at /northwindtest/api/car-stations.php and the streams it names; a missing file answers 404.
// Run from the project folder: java stubs/StationServer.java stubs/sample   (port 443 needs root)
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {
  public static void main(String[] args) throws Exception {
    Path root = Path.of(args[0]);
    char[] password = "stations".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/stations.p12")) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
      byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
    });
    server.start();
    System.out.println("stations.example stand-in serving " + root);
  }
}
