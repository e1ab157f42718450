/*
 * Runs the mod end to end in one JVM: a subclass of MqnGateway listens on the port of
 * LanProxyMod.PROXY_URL and records every JSON message it receives, while a class_310 client loads
 * the mod from fabric.mod.json and is ticked by hand. Tests reach the mod in three ways: through
 * the shared TunnelClient singleton, through RoomScreen widgets found by their label, and through
 * RawPeer connections that play the other player's side of a room. Results that arrive later are
 * polled with await, which ticks the client so its queued tasks and tick listeners run on the test
 * thread. The gateway and client last for the whole class, and the tunnel is disconnected after
 * each test.
 */
package com.almelia.lanproxy;

import static org.junit.jupiter.api.Assertions.*;

import com.almelia.lanproxy.gui.RoomScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import mqn.MqnGateway;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.client.main.Main;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's jobs through the stand-in client, against the gateway replacement started on the proxy URL's port. */
class LanProxyTest {
    /**
     * Each text message the gateway receives, parsed as JSON, in arrival order and never cleared
     * during the run; it is copy-on-write because Java-WebSocket's threads add to it while the
     * test thread streams over it.
     */
    private static final List<JsonObject> received = new CopyOnWriteArrayList<>();
    /**
     * Released by onStart, so setup can wait until the gateway is listening.
     */
    private static final CountDownLatch started = new CountDownLatch(1);
    private static MqnGateway gateway;
    private static class_310 client;
    /**
     * The one shared TunnelClient, so a room or Discord link from one test lasts until disconnect
     * runs after it.
     */
    private final TunnelClient tunnel = TunnelClient.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // The gateway takes the port of the mod's own proxy URL, so the mod reaches it without
        // changes; URI.getPort gives -1 if that URL names no port.
        int port = URI.create(LanProxyMod.PROXY_URL).getPort();
        // One link code, K7Q2ZP for mqn_tester; the gateway looks codes up exactly, so the
        // lower-case k7q2zp typed in the Discord test links only if it arrives upper-cased.
        gateway = new MqnGateway(port, Map.of("K7Q2ZP", "mqn_tester")) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                // Recorded before super handles it, so a message is already in received when its
                // reply goes back.
                received.add(JsonParser.parseString(message).getAsJsonObject());
                super.onMessage(conn, message);
            }

            @Override
            public void onStart() { started.countDown(); }
        };
        gateway.start();
        client = new class_310("Tester");
        Main.loadClientMods();
        // If the gateway is not listening within five seconds, this setup fails and every test
        // with it.
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    @AfterAll
    static void stop() throws InterruptedException { gateway.stop(); }

    @AfterEach
    void disconnect() { tunnel.disconnect(); }

    @Test
    void loadingRegistersF8WhichOpensTheRoomScreen() {
        // Finds the binding by its GLFW key code, 297 being F8; orElseThrow fails the test when
        // none was registered.
        class_304 f8 = KeyBindingHelper.REGISTERED.stream().filter(k -> k.getCode() == 297).findFirst().orElseThrow();
        // press only counts a pending press; the tick then runs END_CLIENT_TICK, where the mod is
        // expected to take it and open the screen.
        f8.press();
        client.tick();
        assertInstanceOf(RoomScreen.class, client.field_1755);
    }

    @Test
    void discordLinkNeedsACodeThenLinksAndSendsTheTokenInHello() {
        RoomScreen screen = openScreen();
        press(screen, "Vincular Discord");
        // With the code field empty, a red hint must be drawn; each drawn text ends in its
        // #AARRGGBB colour, so #FFFF6B6B checks the colour too.
        assertTrue(render(screen).contains("Use /mc conectar no Discord e cole o codigo aqui. #FFFF6B6B"));
        assertTrue(gateway.getConnections().isEmpty());

        ((class_342) widget(screen, "Codigo Discord")).method_1867("k7q2zp");
        // k7q2zp is typed into the code field, up to its maximum length; this second press is
        // expected to send the link request.
        press(screen, "Vincular Discord");
        await(tunnel::isDiscordLinked);
        assertEquals("mqn_tester", tunnel.getDiscordUsername());
        assertTrue(render(screen).contains("Vinculado: mqn_tester #FF34D399"));

        // Linking again while already linked; the mod is then expected to send a HELLO with a
        // non-empty discordSessionToken.
        tunnel.linkDiscord("K7Q2ZP");
        await(() -> received.stream().anyMatch(m -> m.get("type").getAsString().equals("HELLO")
            && m.has("discordSessionToken") && !m.get("discordSessionToken").getAsString().isEmpty()));
    }

    @Test
    void hostingRelaysAJoinersBytesToTheLanWorldUntilItLeaves() throws Exception {
        // Port 0 lets the system pick a free loopback port; this socket plays the LAN world.
        try (ServerSocket lan = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            tunnel.startHost(lan.getLocalPort());
            await(() -> tunnel.getRoomCode() != null);
            RawPeer joiner = RawPeer.open();
            joiner.sendJson("JOIN_ROOM", tunnel.getRoomCode());
            assertEquals("ROOM_JOINED", joiner.json().get("type").getAsString());

            // The clientId is left empty; the gateway rebuilds the frame with the joiner's own id.
            joiner.send(FrameCodec.build(FrameCodec.CLIENT_TO_HOST, "", bytes("ping"), 4));
            // The hosting mod is expected to open a TCP connection to the LAN port for the joiner;
            // accept blocks until it does.
            Socket world = lan.accept();
            world.setSoTimeout(5000);
            assertEquals("ping", new String(world.getInputStream().readNBytes(4), StandardCharsets.US_ASCII));
            world.getOutputStream().write(bytes("pong"));
            // The world's reply must come back to the joiner as a HOST_TO_CLIENTS frame.
            FrameCodec.FrameData back = joiner.frame();
            assertEquals(FrameCodec.HOST_TO_CLIENTS, back.type);
            assertArrayEquals(bytes("pong"), back.payload);

            // Closing the joiner makes the gateway send CLIENT_LEFT to the host, after which the
            // world's socket must reach end of stream.
            joiner.closeBlocking();
            assertEquals(-1, world.getInputStream().read());
            // Fires SERVER_STOPPING by hand, with a null server; hosting must then end and the
            // room code be cleared.
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(null);
            assertFalse(tunnel.isHosting());
            assertNull(tunnel.getRoomCode());
        }
    }

    @Test
    void joiningOpensTheLocalPortAndRelaysBothWays() throws Exception {
        RoomScreen screen = openScreen();
        // nope00 names no room, so the gateway's ERROR must be drawn in red on the open screen.
        tunnel.joinRoom("nope00");
        await(() -> render(screen).contains("Sala nao encontrada #FFFF6B6B"));

        tunnel.startHost(1);
        await(() -> tunnel.getRoomCode() != null);
        tunnel.joinRoom("X");
        await(() -> render(screen).contains("Voce ja esta hospedando uma sala. #FFFF6B6B"));
        tunnel.disconnect();

        // Now the raw peer hosts and the mod joins; the gateway ignores the null code of
        // CREATE_ROOM.
        RawPeer host = RawPeer.open();
        host.sendJson("CREATE_ROOM", null);
        String code = host.json().get("code").getAsString();
        // Joined with the code lower-cased, which works only if the mod upper-cases it before
        // JOIN_ROOM.
        tunnel.joinRoom(code.toLowerCase());
        // The host's second message is CLIENT_JOINED, sent by the gateway right after the joiner's
        // ROOM_JOINED.
        String clientId = host.json().get("clientId").getAsString();
        // The joining mod is expected to listen for the game on local port 25567.
        try (Socket game = connectLocal()) {
            game.getOutputStream().write(bytes("hi"));
            FrameCodec.FrameData up = host.frame();
            assertEquals(FrameCodec.CLIENT_TO_HOST, up.type);
            assertEquals(clientId, up.clientId);
            assertArrayEquals(bytes("hi"), up.payload);
            // The reply addresses that clientId, and the gateway forwards it only to a client of
            // the same room.
            host.send(FrameCodec.build(FrameCodec.HOST_TO_CLIENTS, clientId, bytes("ok"), 2));
            game.setSoTimeout(5000);
            assertEquals("ok", new String(game.getInputStream().readNBytes(2), StandardCharsets.US_ASCII));
            // Closing the host ends the room and the gateway closes its clients, so the local game
            // socket must reach end of stream.
            host.closeBlocking();
            assertEquals(-1, game.getInputStream().read());
        }
    }

    @Test
    void frameCodecKeepsItsHeaderRules() {
        // The length argument limits the payload taken: 3 of abcdef gives abc.
        FrameCodec.FrameData frame = FrameCodec.parse(FrameCodec.build(FrameCodec.CLIENT_TO_HOST, "c1", bytes("abcdef"), 3));
        assertEquals(FrameCodec.CLIENT_TO_HOST, frame.type);
        assertEquals("c1", frame.clientId);
        assertArrayEquals(bytes("abc"), frame.payload);

        String longId = "0123456789abcdefXYZ";
        // A 19-character clientId comes back cut to its first 16 characters.
        assertEquals("0123456789abcdef", FrameCodec.parse(FrameCodec.build(16, longId, new byte[0], 0)).clientId);
        assertNull(FrameCodec.parse(new byte[20]));

        byte[] cut = FrameCodec.build(FrameCodec.HOST_TO_CLIENTS, "c1", bytes("abc"), 3);
        // A frame cut short by one byte still parses, keeping the payload that is left: ab of abc.
        assertArrayEquals(bytes("ab"), FrameCodec.parse(Arrays.copyOf(cut, cut.length - 1)).payload);
    }

    @Test
    void helloCarriesTheDiscordTokenOnlyWhenThereIsOne() {
        JsonObject anonymous = ModProtocol.hello("Tester", null);
        assertEquals("HELLO", anonymous.get("type").getAsString());
        assertEquals("Tester", anonymous.get("name").getAsString());
        assertFalse(anonymous.has("discordSessionToken"));
        assertFalse(ModProtocol.hello("Tester", "").has("discordSessionToken"));
        assertEquals("tok", ModProtocol.hello("Tester", "tok").get("discordSessionToken").getAsString());
    }

    private static RoomScreen openScreen() {
        RoomScreen screen = new RoomScreen();
        // method_1507 sets the open screen and initialises it at 427 by 240, which builds the
        // widgets looked up below.
        client.method_1507(screen);
        return screen;
    }

    private static class_339 widget(RoomScreen screen, String label) {
        for (class_364 child : screen.method_25396()) {
            // The first widget whose message text equals the label wins.
            if (child instanceof class_339 w && w.method_25369().toString().equals(label)) return w;
        }
        throw new AssertionError("sem " + label);
    }

    private static void press(RoomScreen screen, String label) { ((class_4185) widget(screen, label)).method_25306(); }

    private static List<String> render(RoomScreen screen) {
        List<String> lines = new ArrayList<>();
        // Each drawn text arrives as one line: the text, a space and its #AARRGGBB colour.
        screen.method_25394(new class_332(lines::add), 0, 0, 0);
        return lines;
    }

    /** Runs the client's ticks until the condition holds, for at most five seconds. */
    private static void await(BooleanSupplier condition) {
        // Checks before ticking, so a condition already true returns at once; each round ticks
        // once and sleeps 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "tempo esgotado");
            client.tick();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static Socket connectLocal() throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds, since the port may open only after the
        // join completes.
        for (int i = 0; i < 100; i++) {
            try {
                return new Socket("127.0.0.1", 25567);
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("127.0.0.1:25567 nao abriu");
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /** A bare WebSocket peer of the gateway, standing for another player's mod. */
    private static final class RawPeer extends WebSocketClient {
        /**
         * JSON messages and frames are queued separately, so a test can wait for one kind without
         * consuming the other.
         */
        private final BlockingQueue<JsonObject> json = new LinkedBlockingQueue<>();
        private final BlockingQueue<FrameCodec.FrameData> frames = new LinkedBlockingQueue<>();

        private RawPeer() { super(URI.create(LanProxyMod.PROXY_URL)); }

        static RawPeer open() throws InterruptedException {
            RawPeer peer = new RawPeer();
            assertTrue(peer.connectBlocking(5, TimeUnit.SECONDS));
            return peer;
        }

        void sendJson(String type, String code) {
            JsonObject msg = new JsonObject();
            msg.addProperty("type", type);
            msg.addProperty("code", code);
            msg.addProperty("name", "Raw");
            send(msg.toString());
        }

        JsonObject json() throws InterruptedException { return assertPoll(json); }

        FrameCodec.FrameData frame() throws InterruptedException { return assertPoll(frames); }

        private static <T> T assertPoll(BlockingQueue<T> queue) throws InterruptedException {
            T item = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull(item, "nada recebido do gateway");
            return item;
        }

        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { json.add(JsonParser.parseString(message).getAsJsonObject()); }
        @Override public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            frames.add(FrameCodec.parse(data));
        }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception ex) {}
    }
}
