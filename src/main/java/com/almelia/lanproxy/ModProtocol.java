/*
 * Builds the JSON identity messages sent to the gateway. Both messages share the fields set in
 * identity, which carry fixed protocol, loader and version values.
 */
package com.almelia.lanproxy;

import com.google.gson.JsonObject;

/**
 * Versioned WebSocket identity messages sent by the Fabric client to the gateway.
 */
public final class ModProtocol {
    /**
     * Added as a JSON number, not a string, in every message.
     */
    private static final int PROTOCOL_VERSION = 1;
    private static final String LOADER = "fabric";
    private static final String MINECRAFT_VERSION = "1.20.4";
    private static final String MOD_VERSION = "1.0.0";

    private ModProtocol() {}

    public static JsonObject hello(String playerName, String discordSessionToken) {
        JsonObject msg = identity("HELLO", playerName);
        // The token field is omitted when the token is null or empty, so a connection made before
        // any link sends only the identity fields.
        if (discordSessionToken != null && !discordSessionToken.isEmpty()) {
            msg.addProperty("discordSessionToken", discordSessionToken);
        }
        return msg;
    }

    public static JsonObject linkDiscord(String code, String playerName) {
        JsonObject msg = identity("LINK_DISCORD", playerName);
        // Added exactly as received; TunnelClient passes it already trimmed and upper-cased.
        msg.addProperty("code", code);
        return msg;
    }

    private static JsonObject identity(String type, String playerName) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty("name", playerName);
        msg.addProperty("protocol", PROTOCOL_VERSION);
        msg.addProperty("loader", LOADER);
        msg.addProperty("minecraftVersion", MINECRAFT_VERSION);
        msg.addProperty("modVersion", MOD_VERSION);
        return msg;
    }
}
