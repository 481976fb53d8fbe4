/*
 * Hooks the start of class_310's method_1514 so ServerSync.synchronize runs with the client
 * instance; repeat calls are ignored by its once-per-process flag.
 */
package space.cosmo.servers.mixin;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.cosmo.servers.ServerSync;

@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    @Inject(method = "method_1514", at = @At("HEAD"))
    private void cosmoServers$syncAtStartup(CallbackInfo ci) {
        ServerSync.synchronize((class_310) (Object) this);
    }
}
