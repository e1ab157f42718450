// Stand-in for the MQN LAN Proxy WebSocket gateway, which is not in this repository: rooms, Discord linking and the
// relaying of FrameCodec frames between a room's host and its clients. The link codes given on the command line
// stand in for the Discord bot's /mc conectar. Start: MqnGateway PORT [CODE=DISCORD_NAME ...]
package mqn;

import com.almelia.lanproxy.FrameCodec;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MqnGateway extends WebSocketServer {
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** What a connection is: the host of a room (clientId null) or a client joined to it. */
    private record Peer(String room, String clientId) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> discordCodes;
    private final Map<String, WebSocket> hosts = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();
    private final AtomicInteger lastClientId = new AtomicInteger();

    public MqnGateway(int port, Map<String, String> discordCodes) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.discordCodes = discordCodes;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        Map<String, String> codes = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            codes.put(pair[0].toUpperCase(Locale.ROOT), pair[1]);
        }
        new MqnGateway(Integer.parseInt(args[0]), codes).start();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String type = msg.get("type").getAsString();
        System.out.println("[gateway] " + type);
        switch (type) {
            case "HELLO" -> send(conn, "HELLO_ACK");
            case "PING" -> send(conn, "PONG");
            case "CREATE_ROOM" -> {
                String code;
                do {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                    code = sb.toString();
                } while (hosts.putIfAbsent(code, conn) != null);
                conn.setAttachment(new Peer(code, null));
                send(conn, "ROOM_CREATED", "code", code);
            }
            case "JOIN_ROOM" -> {
                String code = msg.get("code").getAsString();
                WebSocket host = hosts.get(code);
                if (host == null) {
                    send(conn, "ERROR", "msg", "Sala nao encontrada");
                    return;
                }
                String clientId = "c" + lastClientId.incrementAndGet();
                conn.setAttachment(new Peer(code, clientId));
                clients.put(clientId, conn);
                send(conn, "ROOM_JOINED", "code", code);
                send(host, "CLIENT_JOINED", "clientId", clientId);
            }
            case "LINK_DISCORD" -> {
                String username = discordCodes.get(msg.get("code").getAsString());
                if (username == null) send(conn, "ERROR", "msg", "Codigo do Discord invalido ou expirado");
                else send(conn, "DISCORD_LINKED", "discordUsername", username,
                    "discordSessionToken", UUID.randomUUID().toString());
            }
            default -> send(conn, "ERROR", "msg", "Mensagem desconhecida: " + type);
        }
    }

    private static void send(WebSocket conn, String type, String... fields) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        for (int i = 0; i < fields.length; i += 2) msg.addProperty(fields[i], fields[i + 1]);
        conn.send(msg.toString());
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        FrameCodec.FrameData frame = FrameCodec.parse(data);
        Peer peer = conn.getAttachment();
        if (frame == null || peer == null) return;
        if (frame.type == FrameCodec.CLIENT_TO_HOST && peer.clientId() != null) {
            WebSocket host = hosts.get(peer.room());
            if (host != null) {
                host.send(FrameCodec.build(FrameCodec.CLIENT_TO_HOST, peer.clientId(), frame.payload, frame.payload.length));
            }
        } else if (frame.type == FrameCodec.HOST_TO_CLIENTS && peer.clientId() == null) {
            WebSocket client = clients.get(frame.clientId);
            if (client != null && peer.room().equals(((Peer) client.getAttachment()).room())) client.send(data);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = conn.getAttachment();
        if (peer == null) return;
        if (peer.clientId() != null) {
            System.out.println("[gateway] CLIENT_LEFT " + peer.clientId());
            clients.remove(peer.clientId());
            WebSocket host = hosts.get(peer.room());
            if (host != null) send(host, "CLIENT_LEFT", "clientId", peer.clientId());
        } else {
            System.out.println("[gateway] sala " + peer.room() + " encerrada");
            hosts.remove(peer.room());
            for (WebSocket client : clients.values()) {
                if (peer.room().equals(((Peer) client.getAttachment()).room())) client.close();
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {}

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[gateway] erro: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("[gateway] ouvindo em ws://127.0.0.1:" + getPort());
    }
}
