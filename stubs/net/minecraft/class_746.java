// Stand-in for Minecraft's ClientPlayerEntity (class_746): prints each chat line, without its colour codes.
package net.minecraft;

public class class_746 {
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[chat] " + message.toString().replaceAll("§.", ""));
    }
}
