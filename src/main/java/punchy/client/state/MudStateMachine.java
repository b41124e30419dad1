/*
 * Raises a static mud amount toward 1 while the player mines a mud block, unless method_7325 is
 * true, and resets it to 0 when inWater is true. getStageForArm turns the amount into stages 0 to
 * 3, but only for the arm that was the main arm during the last mud mining.
 */
package punchy.client.state;

import net.minecraft.class_1306;
import net.minecraft.class_310;

import punchy.config.PunchyConfig;

public final class MudStateMachine {
    /**
     * At 0.02 per tick the amount reaches 1 after about 50 ticks of mud mining.
     */
    private static final float MUD_GAIN_PER_TICK = 0.02f;

    private static float mudAmount = 0f;
    private static class_1306 mudArm = class_1306.field_6183;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        if (!PunchyConfig.enableMud()) {
            return;
        }

        boolean inWater = client.field_1724.method_5799() || client.field_1724.method_5869();
        boolean miningMud = MiningActionTracker.isMiningActive()
            && MiningActionTracker.isMiningMud()
            && !client.field_1724.method_7325();

        if (miningMud) {
            mudArm = client.field_1724.method_6068();
            mudAmount = Math.min(1f, mudAmount + MUD_GAIN_PER_TICK);
        } else if (mudAmount > 0f && inWater) {
            mudAmount = 0f;
        }
    }

    public static int getStageForArm(class_1306 arm) {
        // Any other arm gets stage 0, so mud shows on only one arm at a time.
        if (arm == null || arm != mudArm) {
            return 0;
        }
        if (mudAmount <= 0f) {
            return 0;
        }
        // For example, 0.30 is stage 1, 0.50 is stage 2 and 0.70 is stage 3.
        if (mudAmount < 0.34f) {
            return 1;
        }
        if (mudAmount < 0.67f) {
            return 2;
        }
        return 3;
    }

    public static boolean hasMud() {
        return mudAmount > 0f;
    }

    public static float getMudAmount() {
        return mudAmount;
    }
}
