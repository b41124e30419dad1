/*
 * plays a short recoil on one arm after a shield impact. One shared instance stores when the last
 * impact started, which arm it hit and a random jitter phase; trigger records that state from the
 * world time, and applyTo, called with the arm being rendered, turns elapsed time into translation
 * and rotation on the pose stack for IMPACT_TICKS ticks.
 */
package punchy.client.render;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1819;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;

/**
 * shield impact recoil and jitter.
 */
public class ShieldImpactPhysics {
    private static final ShieldImpactPhysics INSTANCE = new ShieldImpactPhysics();
    /**
     * length of the recoil in world ticks; the four values below are the offsets, rotations in
     * degrees, reached at strength 1.
     */
    private static final int IMPACT_TICKS = 5;
    private static final float IMPACT_ROT_X = -18.0F;
    private static final float IMPACT_ROT_Z = 4.0F;
    private static final float IMPACT_OFF_Z = -0.12F;
    private static final float IMPACT_OFF_Y = -0.02F;

    /**
     * -1 until the first trigger, which keeps applyTo inactive.
     */
    private long startTick = -1L;
    private class_1306 impactArm = class_1306.field_6183;
    private float jitterPhase = 0.0F;

    public static ShieldImpactPhysics get() {
        return INSTANCE;
    }

    public void trigger(class_746 player) {
        class_1306 arm = resolveImpactArm(player);
        if (arm == null) {
            return;
        }
        trigger(arm);
    }

    public void trigger(class_1306 arm) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        startTick = mc.field_1687.method_8510();
        impactArm = arm;
        // random start in [0, 2π) so repeated impacts do not wobble identically.
        jitterPhase = (float) (Math.random() * Math.PI * 2.0D);
    }

    /**
     * returns null when no class_1819 item is held or in use. The off-hand check runs first and
     * gives the arm opposite method_6068; during use, a hand other than field_5808 likewise maps
     * to the opposite arm.
     */
    public static class_1306 resolveImpactArm(class_746 player) {
        if (player == null) {
            return null;
        }
        // offhand shield uses the off arm; mainhand shield uses the main arm.
        class_1306 arm = player.method_6068();
        if (player.method_6079().method_7909() instanceof class_1819) {
            arm = arm == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
        } else if (player.method_6047().method_7909() instanceof class_1819) {
            arm = player.method_6068();
        } else if (player.method_6115() && player.method_6030().method_7909() instanceof class_1819) {
            class_1268 hand = player.method_6058();
            boolean right = player.method_6068() == class_1306.field_6183;
            if (hand == class_1268.field_5808) {
                arm = right ? class_1306.field_6183 : class_1306.field_6182;
            } else {
                arm = right ? class_1306.field_6182 : class_1306.field_6183;
            }
        } else {
            return null;
        }
        return arm;
    }

    public void applyTo(class_4587 poseStack, class_1306 arm, float partialTicks) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || startTick < 0) {
            return;
        }
        if (arm != impactArm) {
            return;
        }
        long now = mc.field_1687.method_8510();
        long elapsed = now - startTick;
        // clamps to zero if world time went backwards since the trigger.
        if (elapsed < 0) {
            elapsed = 0;
        }
        if (elapsed >= IMPACT_TICKS) {
            return;
        }
        float t = (elapsed + partialTicks) / (float) IMPACT_TICKS;
        if (t > 1.0F) {
            t = 1.0F;
        }
        // rises linearly to a peak at t = 0.4, falls back to zero at t = 1, then is smoothstepped.
        // Example: elapsed 1 with partialTicks 0 gives t = 0.2 and impact 0.5; elapsed 2 gives t =
        // 0.4, impact 1 and a rotX of about -18 degrees.
        float impact;
        if (t < 0.4F) {
            impact = t / 0.4F;
        } else {
            impact = 1.0F - (t - 0.4F) / 0.6F;
        }
        impact = impact * impact * (3.0F - 2.0F * impact);

        // varies strength by up to 5% over one full sine cycle across the recoil, shifted by the
        // random phase.
        float wobble = 1.0F + 0.05F * (float) Math.sin(jitterPhase + t * (float) Math.PI * 2.0F);
        float strength = impact * wobble;
        // mirrors the Z roll for the field_6182 arm.
        float sign = (arm == class_1306.field_6182) ? -1.0F : 1.0F;

        float rotX = IMPACT_ROT_X * strength;
        float rotZ = IMPACT_ROT_Z * strength * sign;
        float offZ = IMPACT_OFF_Z * strength;
        float offY = IMPACT_OFF_Y * strength;

        poseStack.method_46416(0.0F, offY, offZ);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotX));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotZ));
    }
}
