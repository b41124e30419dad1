// Stand-in for Minecraft's container screen (class_465): the base of the screens that show an inventory
// (chests, furnaces, the player inventory); the game goes on while one is open.
package net.minecraft;

public abstract class class_465 extends class_437 {
    protected class_465(class_2561 title) {
        super(title);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
