// Stand-in for Minecraft's part definition (class_5610): the cubes, pose and named child definitions of one
// model part before baking; bakes into a class_630 tree.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5610 {
    private final class_5606 cubes;
    private final class_5603 pose;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(class_5606 cubes, class_5603 pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public class_5610 method_32117(String name, class_5606 childCubes, class_5603 childPose) {
        class_5610 child = new class_5610(childCubes, childPose);
        children.put(name, child);
        return child;
    }

    class_630 bake(int textureWidth, int textureHeight) {
        Map<String, class_630> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        class_630 part = new class_630(cubes.build(), baked);
        part.setInitialPose(pose);
        return part;
    }
}
