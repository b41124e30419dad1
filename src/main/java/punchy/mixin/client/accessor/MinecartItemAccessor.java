/*
 * Mixin accessor that reads the private field_8897 of class_1808 as a class_1688.class_1689 value.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_1688;
import net.minecraft.class_1808;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1808.class)
public interface MinecartItemAccessor {
    @Accessor("field_8897")
    class_1688.class_1689 punchy$getType();
}
