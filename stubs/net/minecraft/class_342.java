// Stand-in for Minecraft's TextFieldWidget (class_342): keeps its text, max length and placeholder.
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder = class_2561.method_43470("");

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, message);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    public String method_1882() { return text; }

    /** Types text at the end, keeping to the max length. */
    public void method_1867(String typed) {
        String all = text + typed;
        text = all.substring(0, Math.min(maxLength, all.length()));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25303(null, text.isEmpty() ? placeholder.toString() : text, x, y, 0xFFE0E0E0);
    }
}
