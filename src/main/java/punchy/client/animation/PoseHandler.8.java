package punchy.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_746;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public class PoseHandler {
    private AnimationClip currentClip;
    private float currentTime;
    private boolean isPlaying;
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    private boolean ignoreDualHanded;
    private boolean suppressArmTracks;
    private AnimationClip overlapClip;
    private float overlapTime;
    private class_1306 overlapArm;
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    private boolean latchedKeepTriggerArmTuning;
    private class_1306 latchedTriggerArm;

    private void clearTransforms(Map<String, class_630> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) return;
        if (currentClip == null) {
            for (class_630 part : partsMap.values()) {
                clearPartTransform(part);
            }
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private void clearTransformsForClipArm(Map<String, class_630> partsMap) {
        if (currentClip == null) return;
        for (String boneName : currentClip.getTracks().keySet()) {
            if (clipArmFilter && !isBoneForArm(boneName, clipArm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private void clearTransformsForArm(Map<String, class_630> partsMap, class_1306 arm) {
        if (currentClip == null || arm == null) return;
        for (String boneName : currentClip.getTracks().keySet()) {
            if (!isBoneForArm(boneName, arm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private Map<String, PartPoseSnapshot> capturePartSnapshots(Map<String, class_630> partsMap) {
        Map<String, PartPoseSnapshot> snapshots = new HashMap<>();
        if (partsMap == null || partsMap.isEmpty()) return snapshots;
        for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            snapshots.put(entry.getKey(), PartPoseSnapshot.of(entry.getValue()));
        }
        return snapshots;
    }

    private void applyV2ToPart(class_630 part, PartPoseSnapshot base, Sample sample) {
        if (part == null || sample == null) return;
        PartPoseSnapshot snapshot = base != null ? base : PartPoseSnapshot.of(part);
        Vector3f pos = sample.pos != null ? sample.pos : new Vector3f();
        Vector3f rotEuler = sample.rotEulerV2 != null ? sample.rotEulerV2 : new Vector3f();
        part.field_3657 = snapshot.x + pos.x;
        part.field_3656 = snapshot.y + pos.y;
        part.field_3655 = snapshot.z + pos.z;
        part.field_3654 = snapshot.xRot + (float)Math.toRadians(rotEuler.x);
        part.field_3675 = snapshot.yRot + (float)Math.toRadians(rotEuler.y);
        part.field_3674 = snapshot.zRot + (float)Math.toRadians(rotEuler.z);
        part.field_37938 = snapshot.xScale * sample.scl.x;
        part.field_37939 = snapshot.yScale * sample.scl.y;
        part.field_37940 = snapshot.zScale * sample.scl.z;
        clearPartTransform(part);
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setDirectPoseBase(snapshot.x, snapshot.y, snapshot.z, snapshot.xRot, snapshot.yRot, snapshot.zRot, snapshot.xScale, snapshot.yScale, snapshot.zScale);
        }
    }

    public class_1306 getActiveArm() {
        return this.activeArm;
    }

    private void clearPartTransform(class_630 part) {
        if (part == null) return;
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
            transformable.punchy$clearDirectPoseBase();
        }
    }

    private void clearArmBlend() {
        leftArmBlendRemaining = 0.0F;
        leftArmBlendPrevRemaining = 0.0F;
        rightArmBlendRemaining = 0.0F;
        rightArmBlendPrevRemaining = 0.0F;
    }

    private void tickArmBlend(float animDelta) {
        if (!isPlaying || currentClip == null) return;
        if (leftArmBlendRemaining > 0.0F) {
            leftArmBlendPrevRemaining = leftArmBlendRemaining;
            leftArmBlendRemaining = Math.max(0.0F, leftArmBlendRemaining - animDelta / 1.0F);
        }
        if (rightArmBlendRemaining > 0.0F) {
            rightArmBlendPrevRemaining = rightArmBlendRemaining;
            rightArmBlendRemaining = Math.max(0.0F, rightArmBlendRemaining - animDelta / 1.0F);
        }
    }

    private float resolveArmBlendInT(class_1306 arm, float partialTicks) {
        float remaining = getArmBlendRemaining(arm);
        if (remaining <= 0.0F) return 1.0F;
        float prevRemaining = getArmBlendPrevRemaining(arm);
        float blendRem = class_3532.method_16439(partialTicks, prevRemaining, remaining);
        float t = 1.0F - blendRem / Math.max(0.0001F, 0.2F);
        return this.applyBlendInEasing(t);
    }

    private float applyBlendInEasing(float t) {
        return switch (this.blendInEasing) {
            case SMOOTH -> Easing.smoothStep(t);
            case STRONG_OUT_BACK -> Easing.easeOutBackStrong(t);
            case BACK -> Easing.easeInBack(t);
        };
    }

    private void tickArmTuningSuppression(float deltaSeconds) {
        this.prevArmTuningSuppressAlpha = this.armTuningSuppressAlpha;
        boolean equipClip = this.isPlaying && this.isEquipClip(this.currentClip);
        boolean disableArmTuning = this.isPlaying && this.currentClip != null && this.currentClip.hasEffectAny("disable_arm_tuning") && this.currentClip.isEffectActive("disable_arm_tuning", this.currentTime);
        if (this.isWalkOnWaterClip(this.currentClip)) {
            disableArmTuning = false;
        }
        if (equipClip) {
            String name = this.currentClip != null ? this.currentClip.getName() : "";
            String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (key.equals("hand_in") || key.startsWith("hand_in_")) {
                if (disableArmTuning) {
                    this.armTuningSuppressAlpha = 1.0f;
                    this.prevArmTuningSuppressAlpha = 1.0f;
                } else {
                    this.clearArmTuningSuppression();
                }
                return;
            }
        }
        boolean overlapDisableArmTuning = this.overlapCompatIdle && this.overlapClip != null && this.overlapClip.hasEffectAny("disable_arm_tuning") && this.overlapClip.isEffectActive("disable_arm_tuning", this.overlapTime);
        if (this.isWalkOnWaterClip(this.overlapClip)) {
            overlapDisableArmTuning = false;
        }
        disableArmTuning = disableArmTuning || overlapDisableArmTuning;
        boolean keepArmTuning = this.isArmTuningKeepActive(this.currentTime);
        if (keepArmTuning && !disableArmTuning) {
            this.clearArmTuningSuppression();
            return;
        }
        boolean shouldSuppress = this.isPlaying && this.currentClip != null && (!equipClip || disableArmTuning) || overlapDisableArmTuning;
        float target = shouldSuppress ? 1.0F : 0.0F;
        float duration = shouldSuppress ? 0.27F : 0.48F;
        float step = duration <= 0.0F ? 1.0F : deltaSeconds / duration;
        step = class_3532.method_15363(step, 0.0F, 1.0F);
        this.armTuningSuppressAlpha = class_3532.method_16439(step, this.armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        this.armTuningSuppressAlpha = 0.0F;
        this.prevArmTuningSuppressAlpha = 0.0F;
    }

    private boolean isArmTuningKeepActive(float time) {
        if (this.isPlaying && this.currentClip != null) {
            boolean timelineKeep = this.currentClip.hasEffectAny("keep_arm_tuning") && this.currentClip.isEffectActive("keep_arm_tuning", time);
            if (timelineKeep) {
                return true;
            }
            if (this.overlapCompatIdle && this.overlapClip != null && this.overlapClip.hasEffectAny("keep_arm_tuning") && this.overlapClip.isEffectActive("keep_arm_tuning", this.overlapTime)) {
                return true;
            }
            return this.isCompatKeepArmTuningActive(time);
        }
        return this.overlapCompatIdle && this.overlapClip != null && this.overlapClip.hasEffectAny("keep_arm_tuning") && this.overlapClip.isEffectActive("keep_arm_tuning", this.overlapTime);
    }

    private boolean isCompatKeepArmTuningActive(float time) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        class_746 player = mc.field_1724;
        if (this.activeArm == null) {
            return this.hasCompatKeepArmTuning(player, class_1306.field_6182) || this.hasCompatKeepArmTuning(player, class_1306.field_6183);
        }
        if (this.hasCompatKeepArmTuning(player, this.activeArm)) {
            return true;
        }
        if (this.isDualHandedActive(time)) {
            class_1306 other = this.activeArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
            if (this.hasCompatKeepArmTuning(player, other)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCompatKeepArmTuning(class_746 player, class_1306 arm) {
        ToolTuning.Profile profile = this.resolveCompatProfileForArm(player, arm);
        return profile != null && Boolean.TRUE.equals(profile.keepArmTuning);
    }

    private boolean isCompatKeepTriggerArmTuningActive(float time, class_1306 arm) {
        if (!this.isPlaying || this.currentClip == null || arm == null) {
            return false;
        }
        if (this.latchedKeepTriggerArmTuning && this.latchedTriggerArm != null) {
            return arm == this.latchedTriggerArm;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        class_746 player = mc.field_1724;
        ToolTuning.Profile profile = this.resolveCompatProfileForArm(player, arm);
        class_1306 triggerArm = this.activeArm != null ? this.activeArm : PunchyAnimationManager.getSourceArm();
        return profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning) && triggerArm != null && arm == triggerArm;
    }

    private void latchCompatKeepTriggerArmState() {
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        if (!this.isPlaying || this.currentClip == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        class_1306 triggerArm = this.activeArm != null ? this.activeArm : PunchyAnimationManager.getSourceArm();
        if (triggerArm == null) return;
        ToolTuning.Profile profile = this.resolveCompatProfileForArm(mc.field_1724, triggerArm);
        if (profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning)) {
            this.latchedKeepTriggerArmTuning = true;
            this.latchedTriggerArm = triggerArm;
        }
    }

    private ToolTuning.Profile resolveCompatProfileForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) {
            return null;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1799 baseStack = arm == class_1306.field_6183 ? (mainRight ? player.method_6047() : player.method_6079()) : (mainRight ? player.method_6079() : player.method_6047());
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        if (stack == null || stack.method_7960()) {
            return null;
        }
        boolean left = arm == class_1306.field_6182;
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return ToolTuning.resolveProfile(stack, kind, left);
    }

    private float getArmBlendRemaining(class_1306 arm) {
        return arm == class_1306.field_6182 ? this.leftArmBlendRemaining : this.rightArmBlendRemaining;
    }

    private float getArmBlendPrevRemaining(class_1306 arm) {
        return arm == class_1306.field_6182 ? this.leftArmBlendPrevRemaining : this.rightArmBlendPrevRemaining;
    }

    private void setArmBlendRemaining(class_1306 arm, float value) {
        if (arm == class_1306.field_6182) {
            this.leftArmBlendRemaining = value;
        } else {
            this.rightArmBlendRemaining = value;
        }
    }

    private void setArmBlendPrevRemaining(class_1306 arm, float value) {
        if (arm == class_1306.field_6182) {
            this.leftArmBlendPrevRemaining = value;
        } else {
            this.rightArmBlendPrevRemaining = value;
        }
    }

    private boolean isBoneForArm(String boneName, class_1306 arm) {
        if (boneName == null) return true;
        boolean isLeft = this.isLeftBone(boneName);
        boolean isRight = this.isRightBone(boneName);
        if (!isLeft && !isRight) return true;
        return arm == class_1306.field_6182 ? isLeft : isRight;
    }

    private boolean isArmTrackSuppressed(String boneName) {
        return this.suppressArmTracks && (this.isLeftBone(boneName) || this.isRightBone(boneName));
    }

    private class_1306 resolveBoneArm(String boneName) {
        if (boneName == null) return null;
        boolean isLeft = this.isLeftBone(boneName);
        boolean isRight = this.isRightBone(boneName);
        if (isLeft && !isRight) {
            return class_1306.field_6182;
        }
        if (isRight && !isLeft) {
            return class_1306.field_6183;
        }
        return null;
    }

    private boolean isLeftBone(String name) {
        return name.startsWith("left_") || name.endsWith("_left");
    }

    private boolean isRightBone(String name) {
        return name.startsWith("right_") || name.endsWith("_right");
    }

    private String oppositeBoneName(String name) {
        if (name.startsWith("left_")) {
            return "right_" + name.substring("left_".length());
        }
        if (name.startsWith("right_")) {
            return "left_" + name.substring("right_".length());
        }
        if (name.endsWith("_left")) {
            return name.substring(0, name.length() - "_left".length()) + "_right";
        }
        if (name.endsWith("_right")) {
            return name.substring(0, name.length() - "_right".length()) + "_left";
        }
        return name;
    }

    private boolean isSecondaryDualHandedActive(float time) {
        return this.overlapClip != null && this.overlapArm != null && !this.overlapDualHandedSuppressed && this.isDualHandedActive(this.overlapClip, time);
    }

    private boolean isDualHandedActive(float time) {
        return this.isDualHandedActive(this.currentClip, time);
    }

    private boolean isDualHandedActive(AnimationClip clip, float time) {
        if (this.ignoreDualHanded || clip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) {
            return false;
        }
        return this.isConditionalOffhandWindowActive(clip, time);
    }

    private boolean isConditionalOffhandWindowActive(AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (this.isRealOffhandEmpty()) {
            float lastStart = this.resolveLastOffhandNoItemStartTime(clip, time);
            float lastEnd = this.resolveLastOffhandNoItemEndTime(clip, time);
            return this.isConditionalWindowActive(lastStart, lastEnd);
        }
        float lastStart = this.resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime("stop_if_offhand_item", time);
        return this.isConditionalWindowActive(lastStart, lastStop);
    }

    private boolean isConditionalWindowActive(float lastStart, float lastEnd) {
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasEnd = !Float.isNaN(lastEnd);
        if (!hasStart && !hasEnd) {
            return true;
        }
        if (!hasStart) {
            return !hasEnd;
        }
        return !hasEnd || lastStart > lastEnd;
    }

    private float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime("start_here_if_off_hand_item", time);
        float alias = clip.getLastEffectTime("start_if_offhand_item", time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    private float resolveLastOffhandNoItemStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime("start_here_if_no_off_hand_item", time);
        float alias = clip.getLastEffectTime("start_if_no_offhand_item", time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    private float resolveLastOffhandNoItemEndTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime("end_here_if_no_off_hand_item", time);
        float alias = clip.getLastEffectTime("end_if_no_offhand_item", time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    private float resolveFirstConditionalOffhandStartTime(AnimationClip clip, boolean offhandEmpty) {
        if (clip == null) {
            return Float.NaN;
        }
        float first = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            for (String effect : entry.getValue()) {
                if (effect == null) continue;
                String normalized = effect.trim().toLowerCase(Locale.ROOT);
                boolean matchesWithOffhand = "start_here_if_off_hand_item".equals(normalized) || "start_if_offhand_item".equals(normalized);
                boolean matchesWithoutOffhand = "start_here_if_no_off_hand_item".equals(normalized) || "start_if_no_offhand_item".equals(normalized);
                if ((offhandEmpty || !matchesWithOffhand) && (!offhandEmpty || !matchesWithoutOffhand)) continue;
                return entry.getKey().floatValue();
            }
        }
        return first;
    }

    private float resolveConditionalDualStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0F;
        }
        if (!PunchyAnimationManager.hasAnyDualHandedEffect(clip)) {
            return 0.0F;
        }
        boolean offhandEmpty = this.isRealOffhandEmpty();
        float start = this.resolveFirstConditionalOffhandStartTime(clip, offhandEmpty);
        if (Float.isNaN(start) || start <= 0.0F) {
            return 0.0F;
        }
        float length = clip.getLength();
        if (length <= 0.0F) {
            return 0.0F;
        }
        if (clip.isLoop()) {
            return start % length;
        }
        return Math.min(start, length);
    }

    private static class PartPoseSnapshot {
        final float x;
        final float y;
        final float z;
        final float xRot;
        final float yRot;
        final float zRot;
        final float xScale;
        final float yScale;
        final float zScale;

        private PartPoseSnapshot(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.xScale = xScale;
            this.yScale = yScale;
            this.zScale = zScale;
        }

        private static PartPoseSnapshot of(class_630 part) {
            return new PartPoseSnapshot(part.field_3657, part.field_3656, part.field_3655, part.field_3654, part.field_3675, part.field_3674, part.field_37938, part.field_37939, part.field_37940);
        }
    }

    private static class Sample {
        final Vector3f pos;
        final Quaternionf rot;
        final Vector3f scl;
        final Vector3f rotEulerV2;

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            this.rotEulerV2 = rotEulerV2 != null ? new Vector3f(rotEulerV2) : null;
        }

        private static Sample identity() {
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1.0f, 1.0f, 1.0f), null);
        }
    }
}
