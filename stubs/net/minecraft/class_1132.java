// Stand-in for Minecraft's IntegratedServer (class_1132): opening to LAN listens on the port, and each line read
// on a connection is answered with a line naming the world and repeating it.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private final String worldName;
    private ServerSocket lanServer;

    public class_1132(String worldName) { this.worldName = worldName; }

    public boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port) {
        try {
            // Binds to loopback only and ignores gameMode and cheatsAllowed, and each connection
            // just echoes lines; the game's openToLan accepts game clients from the network and
            // applies that game mode and cheat setting.
            lanServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            System.out.println("[lan] porta " + port + " indisponivel: " + e.getMessage());
            return false;
        }
        System.out.println("[lan] " + worldName + " aberto na porta " + port);
        Thread accepter = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = lanServer.accept();
                    Thread serve = new Thread(() -> serve(socket));
                    serve.setDaemon(true);
                    serve.start();
                }
            } catch (IOException closed) {
                System.out.println("[lan] servidor LAN fechado");
            }
        });
        accepter.setDaemon(true);
        accepter.start();
        return true;
    }

    private void serve(Socket socket) {
        System.out.println("[lan] conexao de " + socket.getRemoteSocketAddress());
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("[lan] recebido: " + line);
                out.println(worldName + ": " + line);
            }
        } catch (IOException ignored) {
        }
        System.out.println("[lan] conexao fechada");
    }

    public void close() throws IOException {
        if (lanServer != null) lanServer.close();
    }
}
