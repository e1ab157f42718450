// Stand-in for Minecraft's ConnectScreen (class_412): a plain TCP connection in place of the game's protocol.
// It sends the player's name as one line and prints each line that comes back.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class class_412 {
    private static volatile Socket connection;

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay) {
        try {
            Socket socket = new Socket(address.host, address.port);
            connection = socket;
            new PrintWriter(socket.getOutputStream(), true).println(client.method_1548().method_1676());
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) System.out.println("[server] " + line);
                } catch (IOException ignored) {
                }
                System.out.println("[server] conexao encerrada");
            });
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            System.out.println("[server] falha ao conectar: " + e.getMessage());
        }
    }

    /** Leaves the server, as the game's "Desconectar" does. */
    public static void disconnect() throws IOException {
        if (connection != null) connection.close();
    }
}
