/*
 * Mixin accessor that reads the private boolean field_3480 of class_591.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_591.class)
public interface PlayerModelAccessor {
    @Accessor("field_3480")
    boolean punchy$isSlim();
}
