/*
 * Stand-in for the licence server that the game's Register asks; not the real service. It answers
 * every request with 403 and "no", so the game stays unregistered, and prints a line for each
 * request. Start: java stubs/LicenceServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            System.out.println("refused " + exchange.getRequestURI());
            byte[] answer = "no".getBytes();
            exchange.sendResponseHeaders(403, answer.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }
}
