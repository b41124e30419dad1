/*
 * Mixin accessor interface that reads the private fields field_7902 and field_38211 of class_1749
 * when an instance is cast to it.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_1690;
import net.minecraft.class_1749;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1749.class)
public interface BoatItemAccessor {
    @Accessor("field_7902")
    class_1690.class_1692 punchy$getType();

    @Accessor("field_38211")
    boolean punchy$hasChest();
}
