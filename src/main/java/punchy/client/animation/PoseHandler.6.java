package punchy.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_3532;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {
    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private float expressionTime;
    private boolean isPlaying;

    private float blendRemaining;
    private float prevBlendRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = 1.7f;
    private boolean blendInFromActive;
    private net.minecraft.class_1306 activeArm;
    private net.minecraft.class_1306 clipArm;
    private boolean clipArmFilter;
    private net.minecraft.class_1306 blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = 0.28f;
    private float speedMultiplier = 1.0f;

    private punchy.client.animation.data.AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private net.minecraft.class_1306 overlapArm;
    private boolean overlapPaused;
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;
    private final java.util.Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private void beginOverlapBlendOut(net.minecraft.class_1306 arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        blendOutDuration = 0.28f;
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(entry.getKey());
                Sample origin = rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(entry.getKey(), from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(entry.getKey(), sample);
        }
    }
    private void preserveOverlapClip(net.minecraft.class_1306 arm, boolean suppressDualHanded) {
        if (currentClip == null || arm == null) {
            return;
        }
        overlapClip = currentClip;
        overlapTime = currentTime;
        overlapPrevTime = prevTime;
        overlapSpeedMultiplier = speedMultiplier;
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapArm = arm;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapDualHandedSuppressed = suppressDualHanded;
        overlapCustomFlags = null;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = 0.2f;
    }
    private void captureCurrentArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm) {
        if (target == null) {
            return;
        }

        if (arm == null) {
            return;
        }

        punchy.client.animation.data.AnimationClip sourceClip = currentClip;
        float sourceTime = currentTime;
        float sourceEvalTime = expressionTime;
        boolean sourceIsOverlap = false;

        if (sourceClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            sourceClip = overlapClip;
            sourceTime = overlapTime;
            sourceEvalTime = overlapTime;
            sourceIsOverlap = true;
        }

        if (sourceClip == null) {
            return;
        }

        for (Map.Entry<String, punchy.client.animation.data.BoneTrack> entry : sourceClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!isBoneForArm(boneName, arm)) {
                continue;
            }

            Sample sample = sampleTrack(entry.getValue(), sourceTime, sourceEvalTime, sourceClip);

            if (!sourceIsOverlap && rebaseActive) {
                Sample from = rebaseFrom.get(boneName);
                Sample origin = rebaseOrigin.get(boneName);

                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, expressionTime);
                }
            }

            target.put(boneName, sample);
        }
    }
    private void captureVisibleArmSamplesForBlendIn(net.minecraft.class_1306 arm, punchy.client.animation.data.AnimationClip incomingClip) {
        blendInFrom.clear();
        blendInFromActive = false;

        boolean incomingDual = incomingClip != null && isDualHandedActive(incomingClip, 0.0f);
        if (arm == null && incomingDual) {
            net.minecraft.class_1306 offArm = resolvePlayerOffhandArm();
            arm = offArm == null
                    ? net.minecraft.class_1306.field_6183
                    : offArm == net.minecraft.class_1306.field_6182
                    ? net.minecraft.class_1306.field_6183
                    : net.minecraft.class_1306.field_6182;
        }

        if (arm == null) {
            return;
        }

        captureVisibleArmSamplesInto(blendInFrom, arm, false);

        if (incomingDual) {
            net.minecraft.class_1306 otherArm = arm == net.minecraft.class_1306.field_6182
                    ? net.minecraft.class_1306.field_6183
                    : net.minecraft.class_1306.field_6182;

            captureVisibleArmSamplesInto(blendInFrom, otherArm, false);
            seedHiddenEmptyOffhandFromIncomingClip(blendInFrom, incomingClip);
        }

        blendInFromActive = !blendInFrom.isEmpty();
    }
    private void captureVisibleArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm) {
        captureVisibleArmSamplesInto(target, arm, true);
    }

    private void captureVisibleArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm, boolean clearTarget) {
        if (target == null) {
            return;
        }

        if (clearTarget) {
            target.clear();
        }

        if (arm == null) {
            return;
        }

        // An idle overlap clip that still holds this arm is what the player actually sees
        boolean overlapOwnsArm = overlapCompatIdle
                && overlapClip != null
                && overlapArm != null
                && (overlapArm == arm || isSecondaryDualHandedActive(overlapTime));

        if (overlapOwnsArm) {
            int initialSize = target.size();

            for (Map.Entry<String, punchy.client.animation.data.BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, arm)) {
                    continue;
                }

                target.put(boneName, sampleTrack(entry.getValue(), overlapTime, overlapTime, overlapClip));
            }

            if (target.size() > initialSize) {
                return;
            }
        }

        captureCurrentArmSamplesInto(target, arm);
    }

    private void seedHiddenEmptyOffhandFromIncomingClip(Map<String, Sample> target, punchy.client.animation.data.AnimationClip incomingClip) {
        if (target == null || incomingClip == null || !isRealOffhandEmpty()) {
            return;
        }

        net.minecraft.class_1306 offArm = resolvePlayerOffhandArm();
        if (offArm == null) {
            return;
        }

        float startTime = resolveConditionalDualStartTime(incomingClip);

        for (Map.Entry<String, punchy.client.animation.data.BoneTrack> entry : incomingClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!isBoneForArm(boneName, offArm)) {
                continue;
            }

            target.putIfAbsent(boneName, sampleTrack(entry.getValue(), startTime, startTime, incomingClip));
        }
    }
    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target,
                                                    net.minecraft.class_1306 arm,
                                                    punchy.client.animation.data.AnimationClip targetClip) {
        captureVisibleSamplesForTargetClip(target, arm, targetClip, false);
    }

    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target,
                                                    net.minecraft.class_1306 arm,
                                                    punchy.client.animation.data.AnimationClip targetClip,
                                                    boolean armPoseOnlyBlend) {
        if (target == null) {
            return;
        }

        target.clear();

        if (arm == null || targetClip == null) {
            return;
        }

        punchy.client.animation.data.AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousExpressionTime = expressionTime;

        Map<String, Sample> previousRebaseFrom = rebaseFrom;
        Map<String, Sample> previousRebaseOrigin = rebaseOrigin;
        boolean previousRebaseActive = rebaseActive;
        boolean previousRebaseReturnToOrigin = rebaseReturnToOrigin;
        float previousRebaseStartTime = rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = rebaseReturnSpeedMultiplier;

        if (previousClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            previousClip = overlapClip;
            previousTime = overlapTime;
            previousExpressionTime = overlapTime;

            previousRebaseFrom = java.util.Map.of();
            previousRebaseOrigin = java.util.Map.of();
            previousRebaseActive = false;
            previousRebaseReturnToOrigin = false;
            previousRebaseStartTime = 0.0f;
            previousRebaseReturnSpeedMultiplier = 1.7f;
        }

        boolean targetDual = isDualHandedActive(targetClip, 0.0f);

        for (Map.Entry<String, punchy.client.animation.data.BoneTrack> entry : targetClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (armPoseOnlyBlend && isItemGripOrHeldItemBone(boneName)) {
                continue;
            }

            net.minecraft.class_1306 boneArm = resolveBoneArm(boneName);

            if (boneArm != null && boneArm != arm && !targetDual) {
                continue;
            }

            Sample sample = sampleVisibleSourceForRebase(
                    boneName,
                    boneArm,
                    previousClip,
                    previousTime,
                    previousExpressionTime,
                    previousRebaseFrom,
                    previousRebaseOrigin,
                    previousRebaseActive,
                    previousRebaseReturnToOrigin,
                    previousRebaseStartTime,
                    previousRebaseReturnSpeedMultiplier
            );

            target.put(boneName, sample);
        }

        if (targetDual) {
            seedHiddenEmptyOffhandFromIncomingClip(target, targetClip);
        }
    }
    private boolean isItemGripOrHeldItemBone(String boneName) {
        if (boneName == null) {
            return false;
        }

        String normalized = boneName.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("item_")
                || normalized.endsWith("_item")
                || normalized.startsWith("itemgrip_")
                || normalized.endsWith("_itemgrip")
                || normalized.contains("itemgrip");
    }
    private boolean shouldForceBlendInFromVisibleSource() {
        return !isPlaying
                && blendRemaining <= 0.0f
                && overlapCompatIdle
                && overlapClip != null
                && overlapArm != null;
    }
    private void debugCompatIdle(String stage, String details) {
    }
    private boolean isDualIdleTraceRelevant() {
        return (currentClip != null && isDualHandedActive(currentClip, currentTime))
                || isSecondaryDualHandedActive(overlapTime);
    }
    private String clipName(punchy.client.animation.data.AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }
    private net.minecraft.class_1306 resolveVisibleSourceArm() {
        if (activeArm != null) {
            return activeArm;
        }

        if (clipArmFilter && clipArm != null) {
            return clipArm;
        }

        if (overlapCompatIdle && overlapArm != null) {
            return overlapArm;
        }

        return null;
    }

    private static class Sample {
        final org.joml.Vector3f pos;
        final org.joml.Quaternionf rot;
        final org.joml.Vector3f scl;
        final org.joml.Vector3f rotEulerV2;

        private Sample(org.joml.Vector3f pos, org.joml.Quaternionf rot, org.joml.Vector3f scl, org.joml.Vector3f rotEulerV2) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            this.rotEulerV2 = rotEulerV2 != null ? new org.joml.Vector3f(rotEulerV2) : null;
        }

        private static Sample identity() {
            return new Sample(
                    new org.joml.Vector3f(0.0f, 0.0f, 0.0f),
                    new org.joml.Quaternionf(),
                    new org.joml.Vector3f(1.0f, 1.0f, 1.0f),
                    null);
        }
    }

    private Matrix4f calculateMatrix(BoneTrack track, float time) {
        Sample sample = sampleTrack(track, time, time, currentClip);
        return matrixFromSample(sample,
                currentClip != null && currentClip.isEffectActive("use_keyframes_v2", time));
    }

    private Matrix4f matrixFromKeyframe(Keyframe kf) {
        Vector3f pos = kf.sampledPosition(expressionTime);
        Vector3f euler = kf.sampledRotationEuler(expressionTime);
        Vector3f scl = kf.sampledScale(expressionTime);
        Quaternionf rot = quatFromEuler(euler, currentClip, currentTime);
        Matrix4f mat = new Matrix4f()
                .translate(pos)
                .rotate(rot)
                .scale(scl);
        return mat;
    }

    private Sample sampleTrack(BoneTrack track, float time, AnimationClip clip) {
        return sampleTrack(track, time, time, clip);
    }

    private Sample sampleTrack(BoneTrack track, float time, float evalTime, AnimationClip clip) {
        TreeMap<Float, Keyframe> index = track.getTimeIndex();
        boolean useKeyframesV2 = clip != null
                && clip.isEffectActive("use_keyframes_v2", time);

        Keyframe prevPos = findPrevWithPosition(index, time);
        Keyframe nextPos = findNextWithPosition(index, time);
        Vector3f pos = sampleVectorChannel(prevPos, nextPos,
                prevPos == null ? null : findPrevWithPosition(index, prevPos.timeStamp() - 0.0001f),
                nextPos == null ? null : findNextWithPosition(index, nextPos.timeStamp() + 0.0001f),
                time, evalTime, new Vector3f(0.0f, 0.0f, 0.0f),
                useKeyframesV2
                        ? (kf, t) -> kf.sampledPositionV2(t)
                        : (kf, t) -> kf.sampledPosition(t));

        Keyframe prevRot = findPrevWithRotation(index, time);
        Keyframe nextRot = findNextWithRotation(index, time);
        Quaternionf rot = sampleRotationChannel(index, prevRot, nextRot, time, evalTime, clip);
        Vector3f rotEulerV2 = useKeyframesV2
                ? sampleRotationEulerChannelV2(index, prevRot, nextRot, time, evalTime)
                : null;

        Keyframe prevScale = findPrevWithScale(index, time);
        Keyframe nextScale = findNextWithScale(index, time);
        Vector3f scl = sampleVectorChannel(prevScale, nextScale,
                prevScale == null ? null : findPrevWithScale(index, prevScale.timeStamp() - 0.0001f),
                nextScale == null ? null : findNextWithScale(index, nextScale.timeStamp() + 0.0001f),
                time, evalTime, new Vector3f(1.0f, 1.0f, 1.0f),
                (kf, t) -> kf.sampledScale(t));

        return new Sample(pos, rot, scl, rotEulerV2);
    }

    private static String fmt(org.joml.Vector3f v) {
        if (v == null) {
            return "null";
        }

        return String.format(java.util.Locale.ROOT, "[%.3f, %.3f, %.3f]", v.x, v.y, v.z);
    }

    private static String fmt(org.joml.Quaternionf q) {
        if (q == null) {
            return "null";
        }

        return String.format(java.util.Locale.ROOT, "[%.5f, %.5f, %.5f, %.5f]", q.x, q.y, q.z, q.w);
    }

    private static String fmt(float value) {
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    private Keyframe findPrevWithPosition(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithPosition(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Keyframe findPrevWithRotation(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithRotation(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Keyframe findPrevWithScale(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithScale(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Vector3f sampleVectorChannel(Keyframe prev, Keyframe next,
                                         Keyframe beforePrev, Keyframe afterNext,
                                         float time, float evalTime,
                                         Vector3f fallback,
                                         java.util.function.BiFunction<Keyframe, Float, Vector3f> getter) {
        if (prev == null && next == null) {
            return new Vector3f(fallback);
        }
        if (prev == null) {
            Vector3f v = getter.apply(next, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }
        if (next == null) {
            Vector3f v = getter.apply(prev, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }

        Vector3f v1 = getter.apply(prev, evalTime);
        Vector3f v2 = getter.apply(next, evalTime);
        if (v1 == null && v2 == null) {
            return new Vector3f(fallback);
        }
        if (v1 == null) {
            return new Vector3f(v2);
        }
        if (v2 == null) {
            return new Vector3f(v1);
        }

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0.0f ? 0.0f : (time - t1) / delta;
        progress = class_3532.method_15363(progress, 0.0f, 1.0f);

        if (usesCatmullRom(prev, next)) {
            Vector3f p0 = getter.apply(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = getter.apply(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                return new Vector3f(
                        splineCurve(p0.x, v1.x, v2.x, p3.x, progress),
                        splineCurve(p0.y, v1.y, v2.y, p3.y, progress),
                        splineCurve(p0.z, v1.z, v2.z, p3.z, progress));
            }
        }

        return new Vector3f(v1).lerp(v2, progress);
    }

}
