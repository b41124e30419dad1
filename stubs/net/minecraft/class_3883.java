// Stand-in for Minecraft's feature renderer context (class_3883): what a render layer is attached to; gives the model.
package net.minecraft;

public interface class_3883<T extends class_1297, M> {
    M method_4038();
}
