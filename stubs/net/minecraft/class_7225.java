// Stand-in for Minecraft's registry entry lookup (class_7225): resolves resource keys to holders.
// class_7226 is a registry's lookup; class_7874 hands out the lookup of each registry by its key.
package net.minecraft;

public interface class_7225<T> {
    class_6880.class_6883<T> method_46747(class_5321<T> key);

    interface class_7226<T> extends class_7225<T> {
    }

    interface class_7874 {
        <T> class_7226<T> method_46762(class_5321<class_7923.Registry<T>> registryKey);
    }
}
