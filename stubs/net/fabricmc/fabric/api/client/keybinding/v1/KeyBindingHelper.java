// Stand-in for Fabric API's KeyBindingHelper: keeps the registered bindings.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    public static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    /**
     * Fabric API throws on a duplicate translation key; this stub keeps both.
     */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }
}
