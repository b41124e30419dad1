// Stand-in for Minecraft's item (class_1792): a kind of item with its registry id, default components,
// use animation and use time.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1792 {
    public final Map<class_9331<?>, Object> components = new LinkedHashMap<>();
    public final class_1839 useAction;
    public final int useTicks;

    public class_1792() {
        this(class_1839.field_8952, 0);
    }

    public class_1792(class_1839 useAction, int useTicks) {
        this.useAction = useAction;
        this.useTicks = useTicks;
    }

    public class_1799 method_7854() {
        return new class_1799(this);
    }

    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return (this instanceof class_1747 ? "block." : "item.") + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    public class_6880.class_6883<class_1792> method_40131() {
        return class_7923.field_41178.holder(this);
    }

    // Stand-in only: the use animation and use time of a stack of this item.
    public class_1839 useAction(class_1799 stack) {
        return useAction;
    }

    public int useTicks(class_1799 stack, class_1309 user) {
        return useTicks;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "unregistered item" : id.method_12832();
    }
}
