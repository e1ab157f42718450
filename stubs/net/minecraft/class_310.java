// Stand-in for Minecraft's client (MinecraftClient, class_310): its thread runs the queued tasks, then
// END_CLIENT_TICK, every 50 ms; it holds the player, the session and the open screen.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static class_310 instance;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_320 session;
    public class_746 field_1724 = new class_746();
    public class_437 field_1755;

    public class_310(String playerName) {
        this.session = new class_320(playerName);
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_320 method_1548() { return session; }

    public void execute(Runnable task) { tasks.add(task); }

    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) screen.method_25423(this, 427, 240);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void run() throws InterruptedException {
        while (true) {
            tick();
            Thread.sleep(50);
        }
    }
}
