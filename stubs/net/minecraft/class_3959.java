// Stand-in for Minecraft's raycast context (class_3959): start/end points, which block shapes count (class_3960),
// how fluids count (class_242) and the entity casting the ray.
package net.minecraft;

public class class_3959 {
    public final class_243 start;
    public final class_243 end;
    public final class_3960 shapeType;
    public final class_242 fluidHandling;
    public final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.entity = entity;
    }

    public enum class_242 {
        field_1348
    }

    public enum class_3960 {
        field_17558
    }
}
