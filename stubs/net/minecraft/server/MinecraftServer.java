// Stand-in for Minecraft's MinecraftServer: keeps the online-mode setting.
package net.minecraft.server;

public abstract class MinecraftServer {
    private boolean onlineMode = true;

    public void method_3864(boolean onlineMode) { this.onlineMode = onlineMode; }
}
