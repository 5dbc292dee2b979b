// Stand-in for a Wi-Fi ELM327 adapter: a TCP server on 127.0.0.1 that serves one Elm327 (adapter state shared by
// all clients, as on a real adapter) to each client on its own thread. For tests and the app's start command;
// not app code. Run alone: java elm327.Elm327Server [port] (default 35000, 0 = any free port); prints the port.
package elm327;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Elm327Server implements Closeable {
    private final Elm327 elm;
    private final ServerSocket socket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public Elm327Server(Elm327 elm, int port) throws IOException {
        this.elm = elm;
        socket = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        Thread accept = new Thread(this::acceptLoop, "elm327-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public Elm327Server(Car car, int port) throws IOException { this(new Elm327(car), port); }

    public int getPort() { return socket.getLocalPort(); }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                Thread t = new Thread(() -> {
                    try (client) {
                        elm.serve(client.getInputStream(), client.getOutputStream());
                    } catch (IOException ignored) {
                        // the client went away
                    } finally {
                        clients.remove(client);
                    }
                }, "elm327-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Stops accepting and drops every client. */
    @Override
    public void close() throws IOException {
        socket.close();
        for (Socket c : clients) c.close();
    }

    public static void main(String[] args) throws Exception {
        Elm327Server server = new Elm327Server(Car.demo(), args.length > 0 ? Integer.parseInt(args[0]) : 35000);
        System.out.println(server.getPort());
        System.err.println("ELM327 stand-in (demo car) listening on 127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
