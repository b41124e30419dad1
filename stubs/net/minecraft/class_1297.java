// Stand-in for Minecraft's entity (class_1297): something in a world with a position, velocity, rotation, pose and
// state flags. All state is plain fields the host (or the tick) sets; the getters the mod calls read them.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum Pose { STANDING, CROUCHING, SWIMMING, CRAWLING, SLEEPING, FALL_FLYING }

    private final class_1299<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private final class_5819 random = class_5819.method_43047();
    public class_1937 level;
    public double x, y, z;
    public double prevX, prevY, prevZ;
    public class_243 velocity = new class_243(0.0, 0.0, 0.0);
    public float yaw, pitch;
    public float field_5982;
    public float field_6004;
    public float eyeHeight;
    public int field_6012;
    public float field_6017;
    public float field_5973;
    public float field_6039;
    public boolean onGround = true;
    public boolean touchingWater, inLava, swimming, sneaking, sprinting, onFire, noGravity, removed;
    public final Set<class_6862<?>> submergedIn = new HashSet<>();
    public Pose pose = Pose.STANDING;
    public class_1297 vehicle;
    public int frozenTicks;

    protected class_1297(class_1299<?> type, class_1937 level) {
        this.type = type;
        this.level = level;
        this.eyeHeight = type.height * 0.85F;
    }

    /**
     * Adds the velocity straight to the position, with no collision, gravity or drag; the game's
     * base entity tick moves nothing and leaves movement to subclasses that call move.
     */
    public void method_5773() {
        prevX = x;
        prevY = y;
        prevZ = z;
        field_5982 = yaw;
        field_6004 = pitch;
        field_6039 = field_5973;
        field_6012++;
        x += velocity.field_1352;
        y += velocity.field_1351;
        z += velocity.field_1350;
        field_5973 += (float) Math.sqrt((x - prevX) * (x - prevX) + (z - prevZ) * (z - prevZ)) * 0.6F;
        // onGround starts true and nothing here clears it, so fall distance stays 0 until the host
        // sets it false; the game updates it from collisions during move.
        if (onGround || touchingWater) {
            field_6017 = 0.0F;
        } else if (y < prevY) {
            field_6017 += (float) (prevY - y);
        }
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_1937 method_37908() {
        return level;
    }

    public class_5819 method_59922() {
        return random;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_243 method_33571() {
        return new class_243(x, y + eyeHeight, z);
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    public class_238 method_5829() {
        double hw = type.width / 2.0;
        return new class_238(x - hw, y, z - hw, x + hw, y + type.height, z + hw);
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_18800(double x, double y, double z) {
        this.velocity = new class_243(x, y, z);
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public float method_5705(float tickDelta) {
        return tickDelta == 1.0F ? yaw : field_5982 + (yaw - field_5982) * tickDelta;
    }

    public float method_5695(float tickDelta) {
        return tickDelta == 1.0F ? pitch : field_6004 + (pitch - field_6004) * tickDelta;
    }

    public class_243 method_5828(float tickDelta) {
        float p = method_5695(tickDelta) * ((float) Math.PI / 180F);
        float w = -method_5705(tickDelta) * ((float) Math.PI / 180F);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5799() {
        return touchingWater;
    }

    public boolean method_5771() {
        return inLava;
    }

    public boolean method_5777(class_6862<?> fluidTag) {
        return submergedIn.contains(fluidTag);
    }

    public boolean method_5869() {
        return method_5777(class_3486.field_15517);
    }

    public boolean method_5681() {
        return swimming;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public boolean method_18276() {
        return pose == Pose.CROUCHING;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public boolean method_5809() {
        return onFire;
    }

    public boolean method_5740() {
        return noGravity;
    }

    public boolean method_5805() {
        return !removed;
    }

    public Pose method_18376() {
        return pose;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public int method_32312() {
        return frozenTicks;
    }

    public int method_32315() {
        return 140;
    }
}
