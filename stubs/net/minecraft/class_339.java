// Stand-in for Minecraft's ClickableWidget (class_339): a widget with its message, drawn at its place.
package net.minecraft;

public abstract class class_339 implements class_364 {
    protected final int x;
    protected final int y;
    private final class_2561 message;

    protected class_339(int x, int y, class_2561 message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public class_2561 method_25369() { return message; }

    public abstract void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
