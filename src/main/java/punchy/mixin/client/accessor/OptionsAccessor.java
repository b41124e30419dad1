/*
 * Mixin getter and setter for the same field_1839 class_304 array of class_315. The setter
 * replaces the array reference rather than changing its elements.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_304;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_315.class)
public interface OptionsAccessor {
    @Accessor("field_1839")
    class_304[] punchy$getKeyMappings();

    @Accessor("field_1839")
    void punchy$setKeyMappings(class_304[] keyMappings);
}
