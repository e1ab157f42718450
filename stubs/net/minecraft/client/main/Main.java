// Stand-in for the game's start, Fabric Loader's part and the player's: loads the mod that fabric.mod.json names,
// runs the client thread, and turns each command read from standard input into what a player would do.
package net.minecraft.client.main;

import com.almelia.lanproxy.TunnelClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class Main {
    private static class_1132 server;

    public static void main(String[] args) throws Exception {
        // Takes the player name from the first bare argument, whereas the game's Main reads it
        // from the --username option.
        class_310 client = new class_310(args.length > 0 ? args[0] : "Player");
        loadClientMods();
        Thread commands = new Thread(() -> readCommands(client), "Comandos");
        commands.setDaemon(true);
        commands.start();
        client.run();
    }

    /** Fabric Loader's part: creates each client entrypoint that fabric.mod.json names and initialises it. */
    public static void loadClientMods() throws Exception {
        // Reads only this classpath's fabric.mod.json and its client entrypoints, each as a plain
        // class name, whereas Fabric Loader reads every mod's file, runs main entrypoints first
        // and also accepts entrypoint objects with an adapter, which getAsString here would
        // reject.
        try (Reader in = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(in).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
            }
        }
    }

    private static void readCommands(class_310 client) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim();
                client.execute(() -> {
                    try {
                        run(client, command);
                    } catch (Exception e) {
                        System.out.println("erro: " + e);
                    }
                });
            }
        } catch (IOException ignored) {
        }
    }

    private static void run(class_310 client, String line) throws IOException {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        class_437 screen = client.field_1755;
        switch (parts[0]) {
            case "key" -> {
                int code = Integer.parseInt(arg);
                for (class_304 binding : KeyBindingHelper.REGISTERED) if (binding.getCode() == code) binding.press();
            }
            case "click" -> {
                for (class_364 child : screen.method_25396()) {
                    if (!(child instanceof class_339 widget) || !widget.method_25369().toString().equals(arg)) continue;
                    if (widget instanceof class_4185 button) button.method_25306();
                    else screen.method_25395(widget);
                }
            }
            case "type" -> ((class_342) screen.method_25399()).method_1867(arg);
            case "render" -> screen.method_25394(new class_332(System.out::println), 0, 0, 0);
            case "lan" -> {
                int port = Integer.parseInt(arg);
                server = new class_1132("Mundo de " + client.method_1548().method_1676());
                if (server.method_3763(class_1934.field_9215, false, port)) {
                    // Fabric's Mixin would run IntegratedServerMixin's handler here; without Fabric Loader it
                    // can't be woven, so its two calls are made by hand.
                    server.method_3864(true);
                    TunnelClient.getInstance().startHost(port);
                }
            }
            case "stop" -> {
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
                server.close();
            }
            case "leave" -> class_412.disconnect();
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                System.exit(0);
            }
            default -> System.out.println("comandos: key N, click ROTULO, type TEXTO, render, lan PORTA, stop, leave, quit");
        }
    }
}
