// Stand-in for Minecraft's Screen (class_437): its size, children and focus; it draws its drawable children.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    protected class_310 field_22787;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_339> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = new class_327();
        children.clear();
        drawables.clear();
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    protected <T extends class_364> T method_37063(T child) {
        // The cast makes any child that is not a class_339 throw ClassCastException, whereas the
        // game's addDrawableChild accepts any drawable element.
        drawables.add((class_339) child);
        return method_25429(child);
    }

    protected void method_48265(class_364 element) { method_25395(element); }

    public List<class_364> method_25396() { return children; }

    public class_364 method_25399() { return focused; }

    public void method_25395(class_364 element) { this.focused = element; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : drawables) widget.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Draws nothing, unlike the game's renderBackground.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25421() { return true; }
}
