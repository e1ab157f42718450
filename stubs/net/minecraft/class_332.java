// Stand-in for Minecraft's DrawContext (class_332): hands each text it is asked to draw, with its colour, to a sink.
package net.minecraft;

import java.util.function.Consumer;

public class class_332 {
    private final Consumer<String> sink;

    public class_332(Consumer<String> sink) { this.sink = sink; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        sink.accept(String.format("%s #%08X", text, color));
        return x;
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        return method_25303(renderer, text.toString(), x, y, color);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25303(renderer, text.toString(), centerX, y, color);
    }
}
