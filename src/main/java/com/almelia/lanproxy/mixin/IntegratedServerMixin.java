/*
 * Hooks the return of the integrated server's LAN-open method, and only when that method reports
 * success, it calls one server method with true and starts TunnelClient hosting on the chosen
 * port.
 */
package com.almelia.lanproxy.mixin;

import com.almelia.lanproxy.TunnelClient;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1132.class)
public class IntegratedServerMixin {

    @Inject(method = "method_3763", at = @At("RETURN"))
    private void lanproxy$onOpenToLan(class_1934 gameModeId, boolean commandsAllowed, int port,
                                      CallbackInfoReturnable<Boolean> cir) {
        // The return value is boxed, and comparing it with Boolean.TRUE handles a null result
        // without unboxing it.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            ((MinecraftServer) (Object) this).method_3864(true);
            TunnelClient.getInstance().startHost(port);
        }
    }
}
