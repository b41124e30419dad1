// Stand-in for Minecraft's world/level (class_1937): holds what the host or a test puts in it (block and fluid states
// by position, entities, biome, time, weather, registries) and answers lookups from that; unset places are air/empty. A sound it
// plays goes to the client's sound manager, as on the client.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class class_1937 implements class_1922 {
    public final Map<class_2338, class_2680> blocks = new HashMap<>();
    public final Map<class_2338, class_3610> fluids = new HashMap<>();
    public final List<class_1297> entities = new ArrayList<>();
    public class_6880<class_1959> biome = new class_6880.class_6883<>(
            class_5321.method_29179(class_7924.field_41236, class_2960.method_60655("minecraft", "plains")), new class_1959());
    public class_7225.class_7874 registries = class_7923.LOOKUP;
    public long time;
    public long timeOfDay;
    public boolean raining;
    public boolean thundering;

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return fluids.getOrDefault(pos, class_3610.EMPTY);
    }

    public boolean method_22347(class_2338 pos) {
        return method_8320(pos).method_26215();
    }

    /**
     * One biome serves every position, whereas the game looks it up per position.
     */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biome;
    }

    public class_7225.class_7874 method_30349() {
        return registries;
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public boolean method_8419() {
        return raining;
    }

    public boolean method_8546() {
        return thundering;
    }

    /**
     * Rain reaches a position when no non-air block stands above it in its column, and unlike the
     * game the biome's precipitation is not checked, so any biome reports rain.
     */
    public boolean method_8520(class_2338 pos) {
        if (!raining) {
            return false;
        }
        for (Map.Entry<class_2338, class_2680> e : blocks.entrySet()) {
            class_2338 p = e.getKey();
            if (p.method_10263() == pos.method_10263() && p.method_10260() == pos.method_10260()
                    && p.method_10264() > pos.method_10264() && !e.getValue().method_26215()) {
                return false;
            }
        }
        return true;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) {
            if (e.method_5628() == id) {
                return e;
            }
        }
        return null;
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 e : entities) {
            class_238 b = e.method_5829();
            if (e != except && b.field_1323 < box.field_1320 && b.field_1320 > box.field_1323 && b.field_1322 < box.field_1325
                    && b.field_1325 > box.field_1322 && b.field_1321 < box.field_1324 && b.field_1324 > box.field_1321 && filter.test(e)) {
                found.add(e);
            }
        }
        return found;
    }

    /**
     * Category, volume and the distance flag are dropped, whereas the game uses the volume and
     * delays far sounds when the flag is set.
     */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {
        class_310.method_1551().soundManager.method_4873(new class_1109(sound, pitch, x, y, z));
    }

    /**
     * A block counts as hit by its solid flag alone, at the point where the ray enters its cell,
     * and the context's shape and fluid modes are ignored, whereas the game tests each block's
     * shape.
     */
    public class_3965 method_17742(class_3959 ctx) {
        class_243 a = ctx.start;
        double dx = ctx.end.field_1352 - a.field_1352, dy = ctx.end.field_1351 - a.field_1351, dz = ctx.end.field_1350 - a.field_1350;
        int x = (int) Math.floor(a.field_1352), y = (int) Math.floor(a.field_1351), z = (int) Math.floor(a.field_1350);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double stepX = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double stepY = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double stepZ = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - a.field_1352 : a.field_1352 - x) * stepX;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - a.field_1351 : a.field_1351 - y) * stepY;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - a.field_1350 : a.field_1350 - z) * stepZ;
        double t = 0.0;
        class_2350 side = class_2350.field_11036;
        while (t <= 1.0) {
            class_2338 pos = new class_2338(x, y, z);
            if (method_8320(pos).method_51366()) {
                return new class_3965(a.method_1031(dx * t, dy * t, dz * t), side, pos, false);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += stepX;
                x += sx;
                side = sx > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (ty <= tz) {
                t = ty;
                ty += stepY;
                y += sy;
                side = sy > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                t = tz;
                tz += stepZ;
                z += sz;
                side = sz > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
        }
        return new class_3965(ctx.end, side, class_2338.method_49637(ctx.end.field_1352, ctx.end.field_1351, ctx.end.field_1350), true);
    }
}
