/*
 * Bridges Minecraft TCP traffic through one WebSocket to a relay gateway, acting as host or joiner
 * according to a mode that starts idle. startHost, joinRoom and linkDiscord open or reuse the
 * socket through connect, which sends a HELLO before the request; JSON replies go to handleJson
 * and binary frames to handleBinary. As host, each remote client ID gets its own loopback
 * connection to the LAN world plus a relay thread that frames the world's output back. As joiner,
 * a listener on a fixed loopback port accepts the game's connection and frames its bytes to the
 * host. Status goes to chat and to the registered RoomScreen, and disconnect resets everything to
 * idle.
 */
package com.almelia.lanproxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.almelia.lanproxy.gui.RoomScreen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Singleton que gerencia toda a lógica de conexão, WebSocket
 * e encaminhamento de tráfego TCP entre host e cliente.
 */
public final class TunnelClient {

    /**
     * Fixed loopback port for the joining side: ROOM_JOINED binds it and connectMinecraftToLocal
     * points the game at it, so a second running copy makes the bind fail.
     */
    private static final int CLIENT_LOCAL_PORT = 25567;
    /**
     * Read size for both relay loops; each read of up to 8192 bytes becomes one frame of at most
     * 21 + 8192 = 8213 bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    private static TunnelClient instance;

    private enum Mode { IDLE, HOST, CLIENT }

    /**
     * Decides which direction of binary frame is accepted and which start calls are refused. It
     * leaves IDLE in startHost or joinRoom before the socket opens, and returns to IDLE in
     * disconnect, on a bad URL, or on an ERROR received as a client before any room code.
     */
    private volatile Mode mode       = Mode.IDLE;
    private volatile WebSocketClient ws;
    private volatile int             lanPort;
    private volatile String          roomCode;
    private volatile RoomScreen      activeScreen;
    private volatile boolean         discordLinked;
    private volatile String          discordUsername;
    /**
     * Never cleared by disconnect and included in every HELLO, so a link made once is offered
     * again on later connections.
     */
    private volatile String          discordSessionToken;

    /**
     * Host side only: one loopback socket to the LAN world for each remote client ID taken from
     * incoming frames; entries are removed by closeHostLocalConnection.
     */
    private final Map<String, Socket> hostLocalSockets = new ConcurrentHashMap<>();
    private volatile ServerSocket    clientServerSocket;
    /**
     * Client side only: the single game connection accepted on the forward port; a newer accept
     * closes and replaces it.
     */
    private volatile Socket          clientLocalSocket;

    private TunnelClient() {}

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized TunnelClient getInstance() {
        if (instance == null) instance = new TunnelClient();
        return instance;
    }

    /**
     * Refuses with a chat message unless idle. Mode and port are set before connecting, so frames
     * that arrive right after CREATE_ROOM are already routed as host.
     */
    public void startHost(int port) {
        if (mode != Mode.IDLE) {
            sendChat("§d[MQN] §eJa existe uma conexao ativa.");
            return;
        }
        this.mode     = Mode.HOST;
        this.lanPort  = port;
        LanProxyMod.LOGGER.info("[LAN Proxy] Iniciando host na porta LAN {}", port);

        // Captured now so the callback, which may run later on the socket's thread, reuses this
        // value.
        String playerName = localPlayerName();
        connect(() -> {
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "CREATE_ROOM");
            msg.addProperty("name", playerName);
            sendJson(msg);
        });
    }

    /**
     * Unlike startHost, refusals go to the room screen status. The code is trimmed and
     * upper-cased, so " ab12 " is sent as "AB12".
     */
    public void joinRoom(String code) {
        if (mode == Mode.HOST) {
            updateStatus("Voce ja esta hospedando uma sala.", true);
            return;
        }
        if (mode == Mode.CLIENT) {
            updateStatus("Voce ja esta conectado a uma sala.", true);
            return;
        }
        this.mode = Mode.CLIENT;
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        String playerName = localPlayerName();

        connect(() -> {
            JsonObject msg = new JsonObject();
            msg.addProperty("type",  "JOIN_ROOM");
            msg.addProperty("code",  normalized);
            msg.addProperty("name",  playerName);
            sendJson(msg);
        });
    }

    /** Envia o codigo gerado pelo /mc conectar para vincular o Minecraft à conta do Discord. */
    public void linkDiscord(String code) {
        // Works in any mode and reuses an open socket; a code that is empty or all whitespace
        // stops here before any connection is made.
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            updateStatus("Digite o codigo gerado pelo /mc conectar.", true);
            return;
        }

        String playerName = localPlayerName();
        connect(() -> sendJson(ModProtocol.linkDiscord(normalized, playerName)));
    }

    private String localPlayerName() {
        // Falls back to the literal name Player if the method_1551 chain throws a
        // RuntimeException.
        try {
            return class_310.method_1551().method_1548().method_1676();
        } catch (RuntimeException ignored) {
            return "Player";
        }
    }

    /**
     * Tears down in order: host-side sockets, then client-side forward sockets, then the
     * WebSocket, waiting for it to close. Each step tolerates null or already closed resources, so
     * a repeat call on an idle client only resets fields.
     */
    public void disconnect() {
        for (Socket s : hostLocalSockets.values()) closeQuietly(s);
        hostLocalSockets.clear();

        closeQuietly(clientLocalSocket);
        closeQuietly(clientServerSocket);
        clientLocalSocket = null;
        clientServerSocket = null;

        WebSocketClient current = ws;
        if (current != null) {
            // If the wait is interrupted, the interrupt flag is restored and the fields below are
            // still cleared.
            try { current.closeBlocking(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        ws   = null;
        mode = Mode.IDLE;
        roomCode = null;
    }

    /** Fecha o túnel quando a integrated server para (mundo fechado). */
    public void onIntegratedServerStopping() {
        // Only a host tunnel depends on the integrated server; a client session is left alone.
        if (mode == Mode.HOST) {
            LanProxyMod.LOGGER.info("[LAN Proxy] Mundo fechado — encerrando túnel do host.");
            disconnect();
        }
    }

    public String  getRoomCode() { return roomCode; }
    public boolean isHosting()   { return mode == Mode.HOST; }
    public boolean isDiscordLinked() { return discordLinked; }
    public String  getDiscordUsername() { return discordUsername; }

    public void setActiveScreen(RoomScreen screen) {
        this.activeScreen = screen;
    }

    /**
     * If a socket is already open, the hello and the request go out at once on the caller's
     * thread. Otherwise a new socket is built and both are sent from onOpen, so HELLO always
     * precedes the room or link request.
     */
    private void connect(Runnable onOpen) {
        WebSocketClient current = ws;
        if (current != null && current.isOpen()) {
            sendHello();
            onOpen.run();
            return;
        }

        try {
            URI uri = new URI(LanProxyMod.PROXY_URL);
            // The field is replaced before connecting; onClose compares ws with this, so a closing
            // older socket does not tear down a newer session.
            ws = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    sendHello();
                    onOpen.run();
                }
                @Override public void onMessage(String message) { handleJson(message); }
                @Override public void onMessage(ByteBuffer bytes) { handleBinary(bytes); }
                @Override public void onClose(int code, String reason, boolean remote) {
                    LanProxyMod.LOGGER.info("[LAN Proxy] WebSocket fechado ({}): {}", code, reason);
                    if (ws == this) { ws = null; disconnect(); }
                }
                @Override public void onError(Exception ex) {
                    LanProxyMod.LOGGER.error("[LAN Proxy] Erro no WebSocket", ex);
                    // Only logs the error and reports it to the room screen.
                    updateStatus("Nao consegui conectar ao gateway MQN.", true);
                }
            };
            ws.connect();
        } catch (URISyntaxException e) {
            LanProxyMod.LOGGER.error("[LAN Proxy] URL do proxy inválida: {}", LanProxyMod.PROXY_URL, e);
            updateStatus("URL do gateway MQN invalida.", true);
            // A bad URL is detected before any socket exists, so only the mode needs undoing.
            this.mode = Mode.IDLE;
        }
    }

    /**
     * A RuntimeException from parsing, a missing type or a missing field such as code is caught
     * below, so a malformed message is dropped after logging.
     */
    private void handleJson(String message) {
        try {
            JsonObject obj  = JsonParser.parseString(message).getAsJsonObject();
            String     type = obj.get("type").getAsString();

            switch (type) {
                case "ROOM_CREATED" -> {
                    roomCode = obj.get("code").getAsString();
                    sendChat("§d[MQN] §aSala criada. Codigo: §l§e" + roomCode);
                    updateStatus("Sala criada. Envie o codigo " + roomCode + " aos amigos.", false);
                }
                case "DISCORD_LINKED" -> {
                    discordLinked = true;
                    discordUsername = obj.has("discordUsername")
                        ? obj.get("discordUsername").getAsString()
                        : "Discord";
                    // Keeps the previous token when the reply carries none, so the next HELLO
                    // still sends it.
                    discordSessionToken = obj.has("discordSessionToken")
                        ? obj.get("discordSessionToken").getAsString()
                        : discordSessionToken;
                    updateStatus("Discord vinculado: " + discordUsername, false);
                    sendChat("§d[MQN] §aDiscord vinculado: §e" + discordUsername);
                }
                case "HELLO_ACK", "PONG" -> {
                    // nada a fazer
                }
                case "ROOM_JOINED" -> {
                    roomCode = obj.get("code").getAsString();
                    sendChat("§d[MQN] §aConectado a sala " + roomCode + ". Entrando no mundo...");
                    updateStatus("Conectado. Abrindo o mundo do host...", false);
                    // Opens the loopback forward port and then makes the game connect to it.
                    startClientForwardServer();
                }
                case "CLIENT_JOINED" -> sendChat("§d[MQN] §aUm jogador entrou na sua sala.");
                case "CLIENT_LEFT" -> {
                    // Closes the host's loopback socket for that client, so the LAN world sees the
                    // disconnect.
                    closeHostLocalConnection(obj.get("clientId").getAsString());
                    sendChat("§d[MQN] §eUm jogador saiu da sala.");
                }
                case "ERROR" -> {
                    String reason = obj.has("msg") ? obj.get("msg").getAsString() : "Erro desconhecido";
                    // A client that gets an error before ROOM_JOINED goes back to idle so joinRoom
                    // can be retried; the WebSocket stays open, and connect will reuse it.
                    if (mode == Mode.CLIENT && roomCode == null) mode = Mode.IDLE;
                    updateStatus(reason, true);
                    sendChat("§d[MQN] §c" + reason);
                }
                default -> {
                }
            }
        } catch (RuntimeException e) {
            // A mensagem pode conter o token de sessao do Discord, por isso nao e registrada
            LanProxyMod.LOGGER.error("[LAN Proxy] Falha ao processar mensagem JSON", e);
        }
    }

    /**
     * Copies the remaining buffer, then drops anything shorter than the 21-byte header.
     */
    private void handleBinary(ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        FrameCodec.FrameData frame = FrameCodec.parse(data);
        if (frame == null) return;

        // Frames are accepted only in the direction that matches the mode: a host takes
        // client-to-host frames, a client takes host-to-clients frames, and all others are
        // ignored.
        if (mode == Mode.HOST && frame.type == FrameCodec.CLIENT_TO_HOST) {
            Socket local = hostLocalSockets.get(frame.clientId);
            // The first frame from a new client ID opens its loopback connection and relay thread;
            // if that fails the socket is null and writeToSocket skips the payload.
            if (local == null || local.isClosed()) local = openHostLocalConnection(frame.clientId);
            writeToSocket(local, frame.payload, () -> closeHostLocalConnection(frame.clientId));

        } else if (mode == Mode.CLIENT && frame.type == FrameCodec.HOST_TO_CLIENTS) {
            // No error callback here: a client-side write failure is only logged, and
            // clientForwardLoop handles shutdown when its own read ends.
            writeToSocket(clientLocalSocket, frame.payload, null);
        }
    }

    private void writeToSocket(Socket socket, byte[] payload, Runnable onError) {
        // A null or closed socket makes the write a silent no-op.
        if (socket == null || socket.isClosed()) return;
        try {
            OutputStream out = socket.getOutputStream();
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            LanProxyMod.LOGGER.error("[LAN Proxy] Erro ao escrever no socket local", e);
            if (onError != null) onError.run();
        }
    }

    private Socket openHostLocalConnection(String clientId) {
        try {
            // Connects on loopback to the port given to startHost. The map entry is made before
            // the relay starts, so later frames for this ID find it.
            Socket socket = new Socket("127.0.0.1", lanPort);
            hostLocalSockets.put(clientId, socket);

            Thread relay = new Thread(() -> hostRelayLoop(clientId, socket),
                "LanProxy-HostRelay");
            relay.setDaemon(true);
            relay.start();

            LanProxyMod.LOGGER.info("[LAN Proxy] Conexão local aberta para cliente {} na porta {}", clientId, lanPort);
            return socket;
        } catch (IOException e) {
            LanProxyMod.LOGGER.error("[LAN Proxy] Não foi possível conectar ao mundo LAN local na porta {}", lanPort, e);
            return null;
        }
    }

    /**
     * Each read becomes one HOST_TO_CLIENTS frame tagged with this client's ID. Reusing the buffer
     * works because build copies the bytes into a new frame. When the world closes the connection
     * or a read fails, the finally block removes and closes the socket.
     */
    private void hostRelayLoop(String clientId, Socket socket) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            InputStream in = socket.getInputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                sendBinary(FrameCodec.build(FrameCodec.HOST_TO_CLIENTS, clientId, buffer, read));
            }
        } catch (IOException e) {
            LanProxyMod.LOGGER.info("[LAN Proxy] Conexão local do host encerrada: {}", clientId);
        } finally {
            closeHostLocalConnection(clientId);
        }
    }

    private void closeHostLocalConnection(String clientId) {
        // Removing first makes a second call for the same ID a no-op, because closeQuietly ignores
        // null.
        Socket socket = hostLocalSockets.remove(clientId);
        closeQuietly(socket);
    }

    private void startClientForwardServer() {
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", CLIENT_LOCAL_PORT));
            this.clientServerSocket = server;
            LanProxyMod.LOGGER.info("[LAN Proxy] Forward local ouvindo em localhost:{}", CLIENT_LOCAL_PORT);

            Thread accepter = new Thread(() -> clientAcceptLoop(server),
                "LanProxy-ForwardServer");
            accepter.setDaemon(true);
            accepter.start();

            // Called only after the bind succeeded, so the port is open when the game tries to
            // connect.
            connectMinecraftToLocal();

        } catch (IOException e) {
            LanProxyMod.LOGGER.error("[LAN Proxy] Não foi possível abrir o forward local na porta {}",
                CLIENT_LOCAL_PORT, e);
            updateStatus("Porta local " + CLIENT_LOCAL_PORT + " em uso. Feche outra instancia do mod.", true);
        }
    }

    private void clientAcceptLoop(ServerSocket server) {
        try {
            // Closing the server socket makes accept throw, which ends the loop; that error is
            // logged only while mode is still CLIENT.
            while (mode == Mode.CLIENT && !server.isClosed()) {
                Socket mcSocket   = server.accept();
                LanProxyMod.LOGGER.info("[LAN Proxy] Minecraft conectou em localhost:{}", CLIENT_LOCAL_PORT);
                // Only the newest game connection receives host frames; the previous one is
                // closed.
                closeQuietly(clientLocalSocket);
                clientLocalSocket = mcSocket;

                Thread relay = new Thread(() -> clientForwardLoop(mcSocket),
                    "LanProxy-ClientForward");
                relay.setDaemon(true);
                relay.start();
            }
        } catch (IOException e) {
            if (mode == Mode.CLIENT) {
                LanProxyMod.LOGGER.error("[LAN Proxy] Erro no servidor de forward local", e);
            }
        }
    }

    private void connectMinecraftToLocal() {
        class_310 mc = class_310.method_1551();
        // Queued with mc.execute rather than run on the WebSocket thread that handled ROOM_JOINED.
        mc.execute(() -> {
            class_639 address = new class_639("127.0.0.1", CLIENT_LOCAL_PORT);
            class_642 info = new class_642(
                "MQN LAN Proxy",
                "127.0.0.1:" + CLIENT_LOCAL_PORT,
                class_642.class_8678.field_45611
            );

            class_412.method_36877(
                new class_442(),
                mc,
                address,
                info,
                false
            );
        });
    }

    /**
     * Mirrors hostRelayLoop with an empty client ID, which build pads to sixteen zero bytes. When
     * the game disconnects, the whole client tunnel is shut down if the mode is still CLIENT.
     */
    private void clientForwardLoop(Socket mcSocket) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            InputStream in = mcSocket.getInputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                sendBinary(FrameCodec.build(FrameCodec.CLIENT_TO_HOST, "", buffer, read));
            }
        } catch (IOException e) {
            LanProxyMod.LOGGER.info("[LAN Proxy] Conexão do Minecraft encerrada.");
        } finally {
            closeQuietly(mcSocket);
            if (mode == Mode.CLIENT) {
                LanProxyMod.LOGGER.info("[LAN Proxy] Saiu do mundo do host — encerrando túnel do cliente.");
                disconnect();
            }
        }
    }

    private void sendJson(JsonObject obj) {
        WebSocketClient current = ws;
        // Drops the message silently when no socket is open; sendBinary does the same.
        if (current != null && current.isOpen()) current.send(obj.toString());
    }

    private void sendHello() {
        sendJson(ModProtocol.hello(localPlayerName(), discordSessionToken));
    }

    private void sendBinary(byte[] data) {
        WebSocketClient current = ws;
        if (current != null && current.isOpen()) current.send(data);
    }

    private void sendChat(String message) {
        class_310 mc = class_310.method_1551();
        // Queued onto mc with execute, and skipped when mc.field_1724 is null.
        mc.execute(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470(message), false);
            }
        });
    }

    private void updateStatus(String text, boolean error) {
        // No-op unless a RoomScreen registered itself through setActiveScreen; the update is
        // queued with execute.
        RoomScreen screen = activeScreen;
        if (screen != null) {
            class_310.method_1551().execute(() -> screen.setStatus(text, error));
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
}
