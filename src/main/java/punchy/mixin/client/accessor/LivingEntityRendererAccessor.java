/*
 * Mixin accessor that returns the private field_4738 list of class_922, typed here as a List of
 * Object.
 */
package punchy.mixin.client.accessor;

import java.util.List;

import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_922.class)
public interface LivingEntityRendererAccessor {
    @Accessor("field_4738")
    List<Object> punchy$getLayers();
}
