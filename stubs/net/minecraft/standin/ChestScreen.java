// Stand-in for the game's container screen of a chest: a concrete class_465 (the mod names no class of its own for it).
package net.minecraft.standin;

import net.minecraft.class_2561;
import net.minecraft.class_465;

public class ChestScreen extends class_465 {
    public ChestScreen(class_2561 title) {
        super(title);
    }
}
