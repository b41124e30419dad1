/*
 * Computes the state of a staged visual effect on each client tick and exposes it through static
 * getters: a stage from 1 to 4 that advances every five ticks, the progress within that stage, and
 * a fade alpha. Desert biomes fade the effect in over 40 ticks and leaving one fades it out;
 * startWet and stopWet force a separate wet mode that ignores the biome. All state is static, so
 * every instance's tick and the static entry points share it. reset clears it when the config
 * disables the effect, when a fade-out finishes, or when wet mode stops.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import punchy.config.PunchyConfig;

public final class SweatStateMachine {
    private static final class_6862<class_1959> DESERT_BIOME_TAG = class_6862.method_40092(class_7924.field_41236, class_2960.method_60655("minecraft", "is_desert"));
    private static final int STAGE_COUNT = 4;
    private static final int STAGE_TICKS = 5;
    private static final int FADE_TICKS = 40;

    /**
     * Stage 0 means nothing to show; stages 1 to 4 are set only once the effect is active.
     */
    private static int stage = 0;
    private static float stageProgress = 0.0F;
    private static float fadeAlpha = 0.0F;
    private static boolean active = false;
    private static boolean fadingOut = false;
    private static boolean wetActive = false;
    private static boolean wetAnimate = false;
    private static int fadeTicks = 0;
    private static int fadeOutTicks = 0;
    private static int ticks = 0;
    /**
     * Recomputed on each tick; while the player is submerged in water it forces getFadeAlpha to 0
     * without touching the stored alpha, so the effect reappears at its old strength.
     */
    private static boolean suppressInWater = false;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        if (!PunchyConfig.enableSweat()) {
            reset();
            return;
        }

        suppressInWater = client.field_1724.method_5777(class_3486.field_15517);

        // Wet mode takes precedence over the biome check: it fades in over 40 ticks holding stage
        // 1, then either cycles the stages or stays on stage 1, depending on wetAnimate.
        if (wetActive) {
            if (fadeTicks < FADE_TICKS) {
                fadeTicks++;
                fadeAlpha = class_3532.method_15363(fadeTicks / 40.0f, 0.0f, 1.0f);
                stage = 1;
                stageProgress = 0.0F;
                return;
            }

            fadeAlpha = 1.0F;
            if (wetAnimate) {
                ticks++;
                // For example, ticks 7 gives frame (7/5)%4 = 1, so stage 2 with progress 2/5 =
                // 0.4; ticks 20 wraps back to stage 1.
                int frame = (ticks / STAGE_TICKS) % STAGE_COUNT;
                stage = frame + 1;
                stageProgress = (ticks % STAGE_TICKS) / 5.0f;
            } else {
                stage = 1;
                stageProgress = 0.0F;
            }
            return;
        }

        boolean inDesert = isInDesert(client);
        // Outside a desert an inactive effect stays idle; an active one counts fadeOutTicks down
        // from 40, lowering alpha by 1/40 per tick with stage and progress frozen, and resets once
        // it reaches zero.
        if (!inDesert) {
            if (!active) {
                return;
            }

            if (!fadingOut) {
                fadingOut = true;
                fadeOutTicks = 40;
            }

            if (fadeOutTicks > 0) {
                fadeOutTicks--;
                fadeAlpha = class_3532.method_15363(fadeOutTicks / 40.0f, 0.0f, 1.0f);
            } else {
                reset();
            }
            return;
        }

        // Re-entering a desert during a fade-out resumes the fade-in from the current alpha; for
        // example, alpha 0.25 gives fadeTicks 10, so 30 more ticks reach full alpha.
        if (fadingOut) {
            fadingOut = false;
            fadeTicks = class_3532.method_15340((int) (fadeAlpha * FADE_TICKS), 0, FADE_TICKS);
        }

        // active stays true through a fade-out, so fadeTicks is zeroed here only on a fresh start.
        if (!active) {
            active = true;
            fadeTicks = 0;
        }

        if (fadeTicks < FADE_TICKS) {
            fadeTicks++;
            fadeAlpha = class_3532.method_15363(fadeTicks / 40.0f, 0.0f, 1.0f);
            stage = 1;
            stageProgress = 0.0F;
            return;
        }

        ticks++;
        fadeAlpha = 1.0F;
        int frame = (ticks / STAGE_TICKS) % STAGE_COUNT;
        stage = frame + 1;
        stageProgress = (ticks % STAGE_TICKS) / 5.0f;
    }

    public static int getStage() {
        return stage;
    }

    public static float getStageProgress() {
        return stageProgress;
    }

    public static float getFadeAlpha() {
        return suppressInWater ? 0.0F : fadeAlpha;
    }

    /**
     * A second call while already wet only updates whether to animate, without restarting the
     * fade.
     */
    public static void startWet(boolean animateAfterFade) {
        if (wetActive) {
            wetAnimate = animateAfterFade;
            return;
        }

        wetActive = true;
        wetAnimate = animateAfterFade;
        active = true;
        fadingOut = false;
        fadeTicks = 0;
        fadeOutTicks = 0;
        fadeAlpha = 0.0F;
        ticks = 0;
        stage = 1;
        stageProgress = 0.0F;
    }

    public static void startWet() {
        startWet(true);
    }

    /**
     * Leaving wet mode clears everything at once with no fade-out, even inside a desert; the next
     * tick then fades in from zero if the biome still matches.
     */
    public static void stopWet() {
        if (!wetActive) {
            return;
        }

        wetActive = false;
        wetAnimate = false;
        reset();
    }

    private static void reset() {
        ticks = 0;
        stage = 0;
        stageProgress = 0.0F;
        fadeAlpha = 0.0F;
        active = false;
        fadeTicks = 0;
        fadingOut = false;
        fadeOutTicks = 0;
        wetActive = false;
        wetAnimate = false;
        suppressInWater = false;
    }

    /**
     * Matches the desert biome tag first, else falls back to any biome whose string form contains
     * "desert".
     */
    private static boolean isInDesert(class_310 client) {
        class_1937 level = client.field_1724.method_37908();
        if (level == null) {
            return false;
        }

        class_2338 pos = client.field_1724.method_24515();
        class_6880<class_1959> holder = level.method_23753(pos);
        if (holder.method_40220(DESERT_BIOME_TAG)) {
            return true;
        }

        String biomeName = String.valueOf(holder).toLowerCase(Locale.ROOT);
        return biomeName.contains("desert");
    }
}
