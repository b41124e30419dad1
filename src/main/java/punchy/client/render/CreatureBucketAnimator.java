package punchy.client.render;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.class_1087;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix4f;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemRendererInvoker;

/**
 * Animates the creature inside a held creature bucket (fish, axolotl,
 * tadpole): the item model is drawn once, its quads split at the band of
 * texture rows that hold the creature; the band sways with the camera's turn
 * and lifts while the player falls ({@link AxolotlPhysics}), the rest of the
 * bucket stays put.
 *
 * <p>The band is found by comparing the bucket's texture with the plain water
 * bucket's: the rows where they differ hold the creature. Textures are read
 * lazily from the resources of the last reload; without them a default band
 * (the upper middle of the sprite) is used.
 */
public final class CreatureBucketAnimator {
    private static final class_2960 WATER_BUCKET_TEXTURE =
            class_2960.method_60655("minecraft", "textures/item/water_bucket.png");
    /** Default creature band in model units (0 = bottom of the sprite, 1 = top). */
    private static final float[] DEFAULT_BAND = {7.0f / 16.0f, 14.0f / 16.0f};
    /** Lift (model units) per unit of {@link AxolotlPhysics#getLift()}. */
    private static final float LIFT_SCALE = 0.5f;
    private static final float EPSILON = 1.0e-5f;

    private static final Map<class_1792, float[]> BANDS = new HashMap<>();
    private static final AxolotlPhysics RIGHT_PHYSICS = new AxolotlPhysics();
    private static final AxolotlPhysics LEFT_PHYSICS = new AxolotlPhysics();
    private static class_3300 resourceManager;

    private CreatureBucketAnimator() {}

    /** Forgets the creature bands found in the previous resources. */
    public static void onResourceReload(class_3300 manager) {
        resourceManager = manager;
        BANDS.clear();
    }

    /** True for a creature bucket drawn in a hand, unless native item physics are off. */
    public static boolean shouldAnimate(class_1799 stack, class_811 context) {
        if (stack == null || stack.method_7960() || context == null) {
            return false;
        }
        if (context != class_811.field_4321 && context != class_811.field_4322
                && context != class_811.field_4320 && context != class_811.field_4323) {
            return false;
        }
        if (PunchyConfig.disableNativeItemPhysics()) {
            return false;
        }
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT)
                == VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET;
    }

    /**
     * Draws the model lists of {@code model} with the creature band moved by
     * the physics of the holding hand.
     */
    public static void renderSplit(ItemRendererInvoker renderer, class_1087 model, class_1799 stack,
                                   int light, int overlay, class_4587 poseStack, class_4588 consumer,
                                   boolean leftHand) {
        AxolotlPhysics physics = leftHand ? LEFT_PHYSICS : RIGHT_PHYSICS;
        class_310 mc = class_310.method_1551();
        physics.update(mc != null ? mc.field_1724 : null);

        float[] band = bandFor(stack);
        float roll = leftHand ? -physics.getRoll() : physics.getRoll();
        float lift = physics.getLift() * LIFT_SCALE;
        // Sway around the bottom centre of the band, then lift.
        Matrix4f creature = new Matrix4f()
                .translate(0.5f, band[0] + lift, 0.5f)
                .rotateZ(roll)
                .translate(-0.5f, -band[0], -0.5f);

        SplittingConsumer splitter = new SplittingConsumer(consumer, band[0], band[1], creature);
        renderer.punchy$renderModelLists(model, stack, light, overlay, poseStack, splitter);
        splitter.flush();
    }

    /* -------------------- Creature band -------------------- */

    private static float[] bandFor(class_1799 stack) {
        class_1792 item = stack.method_7909();
        return BANDS.computeIfAbsent(item, CreatureBucketAnimator::findBand);
    }

    private static float[] findBand(class_1792 item) {
        class_2960 id = class_7923.field_41178.method_10221(item);
        if (id == null || resourceManager == null) {
            return DEFAULT_BAND;
        }
        BufferedImage bucket = readImage(class_2960.method_60655(id.method_12836(), "textures/item/" + id.method_12832() + ".png"));
        BufferedImage water = readImage(WATER_BUCKET_TEXTURE);
        if (bucket == null || water == null
                || bucket.getWidth() != water.getWidth() || bucket.getHeight() != water.getHeight()) {
            return DEFAULT_BAND;
        }
        int height = bucket.getHeight();
        int top = -1;
        int bottom = -1;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < bucket.getWidth(); col++) {
                if (visibleArgb(bucket.getRGB(col, row)) != visibleArgb(water.getRGB(col, row))) {
                    if (top < 0) {
                        top = row;
                    }
                    bottom = row;
                    break;
                }
            }
        }
        if (top < 0) {
            return DEFAULT_BAND;
        }
        // Image rows count from the top; model Y from the bottom.
        return new float[]{(height - 1 - bottom) / (float) height, (height - top) / (float) height};
    }

    private static int visibleArgb(int argb) {
        return (argb >>> 24) == 0 ? 0 : argb;
    }

    private static BufferedImage readImage(class_2960 id) {
        try {
            Optional<class_3298> resource = resourceManager.method_14486(id);
            if (resource.isEmpty()) {
                return null;
            }
            try (InputStream in = resource.get().method_14482()) {
                return ImageIO.read(in);
            }
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /* -------------------- Quad splitting -------------------- */

    /** One vertex as the model emitted it, in the model's local coordinates. */
    private static final class Vertex {
        Matrix4f pose;
        float x, y, z;
        int red = 255, green = 255, blue = 255, alpha = 255;
        float u, v;
        int overlay;
        int light;
        class_4587.class_4665 normalPose;
        float nx, ny, nz;
        boolean hasNormal;

        Vertex copy() {
            Vertex c = new Vertex();
            c.pose = pose; c.x = x; c.y = y; c.z = z;
            c.red = red; c.green = green; c.blue = blue; c.alpha = alpha;
            c.u = u; c.v = v; c.overlay = overlay; c.light = light;
            c.normalPose = normalPose; c.nx = nx; c.ny = ny; c.nz = nz; c.hasNormal = hasNormal;
            return c;
        }

        /** The point on the edge from {@code a} to {@code b} at height {@code y}; other attributes from {@code a}. */
        static Vertex atY(Vertex a, Vertex b, float y) {
            float t = Math.abs(b.y - a.y) < EPSILON ? 0.0f : (y - a.y) / (b.y - a.y);
            Vertex c = a.copy();
            c.x = a.x + (b.x - a.x) * t;
            c.y = y;
            c.z = a.z + (b.z - a.z) * t;
            c.u = a.u + (b.u - a.u) * t;
            c.v = a.v + (b.v - a.v) * t;
            return c;
        }
    }

    /**
     * Collects the quads a model emits and passes them on, cut at the
     * creature band: the part inside the band is drawn with the creature
     * transform applied to the model's pose.
     */
    private static final class SplittingConsumer implements class_4588 {
        private final class_4588 target;
        private final float bandMin;
        private final float bandMax;
        private final Matrix4f creature;
        private final List<Vertex> quad = new ArrayList<>(4);
        private Vertex current;

        SplittingConsumer(class_4588 target, float bandMin, float bandMax, Matrix4f creature) {
            this.target = target;
            this.bandMin = bandMin;
            this.bandMax = bandMax;
            this.creature = creature;
        }

        @Override
        public class_4588 method_22918(Matrix4f pose, float x, float y, float z) {
            finishVertex();
            current = new Vertex();
            current.pose = pose;
            current.x = x;
            current.y = y;
            current.z = z;
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            if (current != null) {
                current.red = red;
                current.green = green;
                current.blue = blue;
                current.alpha = alpha;
            }
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            if (current != null) {
                current.u = u;
                current.v = v;
            }
            return this;
        }

        @Override
        public class_4588 method_22922(int overlay) {
            if (current != null) {
                current.overlay = overlay;
            }
            return this;
        }

        @Override
        public class_4588 method_60803(int light) {
            if (current != null) {
                current.light = light;
            }
            return this;
        }

        @Override
        public class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
            if (current != null) {
                current.normalPose = pose;
                current.nx = x;
                current.ny = y;
                current.nz = z;
                current.hasNormal = true;
                finishVertex();
            }
            return this;
        }

        /** Emits whatever is still collected, unsplit. */
        void flush() {
            finishVertex();
            for (Vertex vertex : quad) {
                emit(vertex, null);
            }
            quad.clear();
        }

        private void finishVertex() {
            if (current == null) {
                return;
            }
            quad.add(current);
            current = null;
            if (quad.size() == 4) {
                emitSplit(new ArrayList<>(quad));
                quad.clear();
            }
        }

        private void emitSplit(List<Vertex> polygon) {
            float minY = Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            for (Vertex vertex : polygon) {
                minY = Math.min(minY, vertex.y);
                maxY = Math.max(maxY, vertex.y);
            }
            if (maxY <= bandMin + EPSILON || minY >= bandMax - EPSILON) {
                emitPolygon(polygon, null);
                return;
            }
            if (minY >= bandMin - EPSILON && maxY <= bandMax + EPSILON) {
                emitPolygon(polygon, creature);
                return;
            }
            List<Vertex> below = clip(polygon, bandMin, false);
            List<Vertex> rest = clip(polygon, bandMin, true);
            List<Vertex> inside = clip(rest, bandMax, false);
            List<Vertex> above = clip(rest, bandMax, true);
            emitPolygon(below, null);
            emitPolygon(inside, creature);
            emitPolygon(above, null);
        }

        /** Sutherland-Hodgman against the plane at height {@code y}: keeps the part above it, or below it. */
        private static List<Vertex> clip(List<Vertex> polygon, float y, boolean keepAbove) {
            List<Vertex> out = new ArrayList<>();
            int n = polygon.size();
            for (int i = 0; i < n; i++) {
                Vertex a = polygon.get(i);
                Vertex b = polygon.get((i + 1) % n);
                boolean aIn = keepAbove ? a.y >= y : a.y <= y;
                boolean bIn = keepAbove ? b.y >= y : b.y <= y;
                if (aIn) {
                    out.add(a);
                }
                if (aIn != bIn) {
                    out.add(Vertex.atY(a, b, y));
                }
            }
            return out;
        }

        /** Emits a clipped polygon as quads (a triangle repeats its last corner). */
        private void emitPolygon(List<Vertex> polygon, Matrix4f extra) {
            int n = polygon.size();
            if (n < 3) {
                return;
            }
            Vertex first = polygon.get(0);
            for (int start = 1; start + 1 < n; start += 2) {
                Vertex b = polygon.get(start);
                Vertex c = polygon.get(start + 1);
                Vertex d = start + 2 < n ? polygon.get(start + 2) : c;
                emit(first, extra);
                emit(b, extra);
                emit(c, extra);
                emit(d, extra);
            }
        }

        private void emit(Vertex vertex, Matrix4f extra) {
            Matrix4f pose = extra == null || vertex.pose == null
                    ? vertex.pose
                    : new Matrix4f(vertex.pose).mul(extra);
            class_4588 next = target.method_22918(pose, vertex.x, vertex.y, vertex.z)
                    .method_1336(vertex.red, vertex.green, vertex.blue, vertex.alpha)
                    .method_22913(vertex.u, vertex.v)
                    .method_22922(vertex.overlay)
                    .method_60803(vertex.light);
            if (vertex.hasNormal) {
                next.method_60831(vertex.normalPose, vertex.nx, vertex.ny, vertex.nz);
            }
        }
    }
}
