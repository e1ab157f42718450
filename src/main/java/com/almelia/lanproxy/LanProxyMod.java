/*
 * Client entry point. It registers the menu key binding, checks it at the end of every client tick
 * to open a RoomScreen, and ties tunnel shutdown to the client-stopping and server-stopping events
 * through the shared TunnelClient.
 */
package com.almelia.lanproxy;

import com.almelia.lanproxy.gui.RoomScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanProxyMod implements ClientModInitializer {
    public static final String MOD_ID    = "lanproxy";
    public static final Logger LOGGER    = LoggerFactory.getLogger(MOD_ID);
    /**
     * The gateway address can be overridden with the lanproxy.proxyUrl system property, which is
     * read once when the class loads.
     */
    public static final String PROXY_URL = System.getProperty("lanproxy.proxyUrl", "ws://203.0.113.10:4000");
    // Tecla padrão: F8  (GLFW key code 297)
    private static class_304 openScreenKey;

    @Override
    public void onInitializeClient() {
        openScreenKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.lanproxy.open_screen",
            class_3675.class_307.field_1668,
            297,
            "category.lanproxy"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops while method_1436 returns true rather than checking once, so a new RoomScreen
            // is passed to method_1507 on each pass.
            while (openScreenKey.method_1436()) {
                client.method_1507(new RoomScreen());
            }
        });

        // Closing the game tears down the tunnel whatever the mode.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client ->
            TunnelClient.getInstance().disconnect()
        );

        // Only a host acts on this, because onIntegratedServerStopping ignores the event in client
        // or idle mode.
        ServerLifecycleEvents.SERVER_STOPPING.register(server ->
            TunnelClient.getInstance().onIntegratedServerStopping()
        );

        LOGGER.info("[LAN Proxy] Mod inicializado. Pressione F8 para abrir o menu.");
    }
}
