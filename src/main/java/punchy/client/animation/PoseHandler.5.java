package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;

public class PoseHandler {
    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;

    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = 0.28f;
    private float blendInDuration = 0.2f;
    private float blendOutSlow = 1.8f;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean skipClearOnStop;
    private class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;
    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private class_1306 forcedSkipArm;
    private int tickCounter;
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private class_1306 overlapArm;
    private boolean overlapCompatIdle;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;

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
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1f, 1f, 1f), null);
        }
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

        private PartPoseSnapshot(float x, float y, float z, float xRot, float yRot, float zRot,
                                 float xScale, float yScale, float zScale) {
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
            return new PartPoseSnapshot(
                    part.field_3657,
                    part.field_3656,
                    part.field_3655,
                    part.field_3654,
                    part.field_3675,
                    part.field_3674,
                    part.field_37938,
                    part.field_37939,
                    part.field_37940
            );
        }
    }

    public void applyTransformations(Map<String, class_630> partsMap, float partialTicks, boolean clearUnused) {
        if (pendingClearArm != null && pendingClearArmTick != tickCounter) {
            pendingClearArm = null;
            pendingClearArmTick = -1;
        }
        if (pendingSkipArm != null && pendingSkipArmTick != tickCounter) {
            pendingSkipArm = null;
            pendingSkipArmTick = -1;
        }
        class_1306 clearArm = pendingClearArm;
        class_1306 skipArm = pendingSkipArm;
        class_1306 forcedArm = forcedSkipArm;
        if (currentClip == null && (!overlapCompatIdle || overlapClip == null)) {
            if (clearUnused) clearTransforms(partsMap);
            return;
        }
        if (currentClip != null && !isPlaying && blendRemaining <= 0f) {
            boolean hasOverlapClip = overlapCompatIdle && overlapClip != null && overlapArm != null;
            if (!skipClearOnStop && !hasOverlapClip) {
                if (clearUnused) {
                    clearTransforms(partsMap);
                } else {
                    clearTransformsForClipArm(partsMap);
                }
            }
            skipClearOnStop = false;
            currentClip = null;
            activeArm = null;
            clipArm = null;
            clipArmFilter = false;
            blendArm = null;
            blendArmFilter = false;
            if (!overlapCompatIdle || overlapClip == null) return;
        }
        if (clearArm != null) {
            clearTransformsForArm(partsMap, clearArm);
        }
        float renderTime = class_3532.method_16439(partialTicks, prevTime, currentTime);
        float renderEvalTime = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
        if (preBlendInActive) {
            renderTime = 0f;
        }
        forcedArm = resolveTimelineForcedSkipArm(renderTime, forcedArm);
        if (forcedArm != null && forcedArm != clearArm) {
            clearTransformsForArm(partsMap, forcedArm);
        }
        float blendT = 0f;
        if (blendRemaining > 0f) {
            float blendRem = class_3532.method_16439(partialTicks, prevBlendRemaining, blendRemaining);
            blendT = 1.0f - (blendRem / Math.max(0.0001f, blendOutDuration));
            blendT = Easing.easeOutBack(blendT);
        }
        float blendInT = 1f;
        if (isPlaying && blendInRemaining > 0f) {
            float blendInRem = class_3532.method_16439(partialTicks, prevBlendInRemaining, blendInRemaining);
            blendInT = 1.0f - (blendInRem / Math.max(0.0001f, blendInDuration));
            blendInT = applyBlendInEasing(blendInT);
        }
        float blendInRenderTime = class_3532.method_16439(partialTicks, blendInPrevTime, blendInTime);
        boolean dualHandedActive = isDualHandedActive(renderTime);
        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        float overlapBlendT = 0f;
        if (overlapBlendRemaining > 0f) {
            float overlapRem = class_3532.method_16439(partialTicks, overlapPrevBlendRemaining, overlapBlendRemaining);
            overlapBlendT = 1.0f - (overlapRem / Math.max(0.0001f, 0.28f));
            overlapBlendT = Easing.easeOutBack(overlapBlendT);
        }
        float overlapBlendInT = 1f;
        if (overlapBlendInRemaining > 0f) {
            float overlapBlendInRem =
                    class_3532.method_16439(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
            overlapBlendInT =
                    1.0f - (overlapBlendInRem / Math.max(0.0001f, overlapBlendInDuration));
            overlapBlendInT = applyBlendInEasing(overlapBlendInT);
        }
        Map<String, PartPoseSnapshot> baseSnapshots = capturePartSnapshots(partsMap);

        if (currentClip != null) {
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack track = entry.getValue();
            if (isArmTrackSuppressed(boneName)) continue;
            if (clearArm != null && isBoneForArm(boneName, clearArm)) continue;
            if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
            if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
            if (!isPlaying && blendRemaining > 0f && overlapCompatIdle && overlapClip != null
                    && overlapClip.getTracks().containsKey(boneName)) {
                continue;
            }
            boolean allowBlendArm = blendRemaining > 0f
                    && blendArmFilter
                    && isBoneForArm(boneName, blendArm)
                    && (activeArm == null || !isBoneForArm(boneName, activeArm));
            if (!dualHandedActive && isPlaying && activeArm != null
                    && !isBoneForArm(boneName, activeArm) && !allowBlendArm) continue;
            if (!dualHandedActive && !isPlaying && blendRemaining > 0f && blendArmFilter
                    && !isBoneForArm(boneName, blendArm)) continue;

            class_630 part = partsMap.get(boneName);
            if (part == null) continue;

            Sample sample;
            if (blendRemaining > 0f && (!isPlaying || allowBlendArm)) {
                Sample from = blendFrom.get(boneName);
                if (from == null) continue;
                sample = blendToIdentity(from, blendT);
            } else {
                sample = sampleTrack(track, renderTime, renderEvalTime, currentClip);
                if (rebaseActive) {
                    Sample from = rebaseFrom.get(boneName);
                    Sample origin = rebaseOrigin.get(boneName);
                    if (from != null && origin != null) {
                        sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, renderEvalTime);
                    }
                }
                float combinedBlendInT = blendInT;
                if (isPlaying) {
                    class_1306 boneArm = resolveBoneArm(boneName);
                    if (boneArm != null) {
                        float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                        combinedBlendInT *= armBlendT;
                    }
                }
                if (combinedBlendInT < 1f) {
                    if (blendInDynamic && blendInClip != null) {
                        BoneTrack fromTrack = blendInClip.getTracks().get(boneName);
                        Sample from = fromTrack != null
                                ? sampleTrack(fromTrack, blendInRenderTime, blendInRenderTime, blendInClip)
                                : null;
                        if (from != null) {
                            sample = blendBetweenSamples(from, sample, combinedBlendInT);
                        } else {
                            Sample capturedFrom = blendInFrom.get(boneName);
                            if (capturedFrom != null) {
                                sample = blendBetweenSamples(capturedFrom, sample, combinedBlendInT);
                            } else {
                                sample = blendFromIdentity(sample, combinedBlendInT);
                            }
                        }
                    } else {
                        Sample from = blendInFromActive ? blendInFrom.get(boneName) : null;
                        if (from != null) {
                            sample = blendBetweenSamples(from, sample, combinedBlendInT);
                        } else {
                            sample = blendFromIdentity(sample, combinedBlendInT);
                        }
                    }
                }
            }

            boolean useKeyframesV2 = currentClip.isEffectActive("use_keyframes_v2", renderTime);
            if (useKeyframesV2) {
                applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                continue;
            }
            if (part instanceof TransformablePart transformable) {
                Matrix4f transform = matrixFromSample(sample, false);
                Matrix4f base = new Matrix4f()
                        .translate(part.field_3657, part.field_3656, part.field_3655)
                        .rotateZ(part.field_3674)
                        .rotateY(part.field_3675)
                        .rotateX(part.field_3654)
                        .scale(part.field_37938, part.field_37939, part.field_37940);
                transform = base.mul(transform);
                transformable.punchy$setExplicitTransform(transform);
            }
        }
        }

        if (overlapClip != null && overlapArm != null) {
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!isSecondaryBoneActive(boneName, overlapRenderTime)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;

                class_630 part = partsMap.get(boneName);
                if (part == null) continue;

                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    boolean primaryCoversBone;
                    if (isPlaying) {
                        primaryCoversBone = dualHandedActive
                                || activeArm == null
                                || isBoneForArm(boneName, activeArm);
                    } else if (blendRemaining > 0f) {
                        primaryCoversBone = !overlapCompatIdle
                                && !isEquipClip(currentClip)
                                && (!blendArmFilter || blendArm == null || isBoneForArm(boneName, blendArm));
                    } else {
                        primaryCoversBone = !isEquipClip(currentClip);
                    }
                    if (primaryCoversBone) continue;
                }

                Sample sample = sampleTrack(entry.getValue(), overlapRenderTime, overlapRenderTime, overlapClip);
                Sample overlapFrom = overlapBlendFrom.get(boneName);
                if (overlapFrom != null && overlapBlendInT < 1.0f) {
                    sample = blendBetweenSamples(overlapFrom, sample, overlapBlendInT);
                }
                float overlapArmBlendT = resolveSecondaryArmBlendInT(boneName, partialTicks, overlapRenderTime);
                if (overlapArmBlendT < 1.0f) {
                    sample = blendFromIdentity(sample, overlapArmBlendT);
                }
                if (overlapBlendRemaining > 0f) {
                    sample = blendToIdentity(sample, overlapBlendT);
                }

                boolean useKeyframesV2 = overlapClip != null
                        && overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime);
                if (useKeyframesV2) {
                    applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                    continue;
                }
                if (part instanceof TransformablePart transformable) {
                    Matrix4f transform = matrixFromSample(sample, false);
                    Matrix4f base = new Matrix4f()
                            .translate(part.field_3657, part.field_3656, part.field_3655)
                            .rotateZ(part.field_3674)
                            .rotateY(part.field_3675)
                            .rotateX(part.field_3654)
                            .scale(part.field_37938, part.field_37939, part.field_37940);
                    transform = base.mul(transform);
                    transformable.punchy$setExplicitTransform(transform);
                }
            }
        }

        if (isPlaying && blendRemaining > 0f && blendArmFilter && blendArm != null) {
            for (Map.Entry<String, Sample> entry : blendFrom.entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, blendArm)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
                if (currentClip.getTracks().containsKey(boneName)) continue;
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                Sample sample = blendToIdentity(entry.getValue(), blendT);
                boolean useKeyframesV2 = currentClip != null
                        && currentClip.isEffectActive("use_keyframes_v2", renderTime);
                if (useKeyframesV2) {
                    applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                    continue;
                }
                if (part instanceof TransformablePart transformable) {
                    Matrix4f transform = matrixFromSample(sample, false);
                    Matrix4f base = new Matrix4f()
                            .translate(part.field_3657, part.field_3656, part.field_3655)
                            .rotateZ(part.field_3674)
                            .rotateY(part.field_3675)
                            .rotateX(part.field_3654)
                            .scale(part.field_37938, part.field_37939, part.field_37940);
                    transform = base.mul(transform);
                    transformable.punchy$setExplicitTransform(transform);
                }
            }
        }

        if (isPlaying) {
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (isSecondaryBoneActive(boneName, overlapRenderTime)) continue;
                if (clearArm != null && isBoneForArm(boneName, clearArm)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
                if (blendRemaining > 0f && blendArmFilter && isBoneForArm(boneName, blendArm)) continue;
                if (!dualHandedActive && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!currentClip.getTracks().containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (blendRemaining > 0f) {
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (isSecondaryBoneActive(boneName, overlapRenderTime)) continue;
                if (clearArm != null && isBoneForArm(boneName, clearArm)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
                if (!dualHandedActive && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!blendFrom.containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (overlapCompatIdle && overlapClip != null && overlapArm != null) {
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (clearArm != null && isBoneForArm(boneName, clearArm)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
                if (isSecondaryBoneActive(boneName, overlapRenderTime) && overlapClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                clearPartTransform(entry.getValue());
            }
        }
    }

    private void beginBlendOut() {
        if (currentClip == null) return;
        isPlaying = false;
        blendInRemaining = 0f;
        prevBlendInRemaining = 0f;
        if (nextBlendOutDuration != null) {
            blendOutDuration = nextBlendOutDuration;
            nextBlendOutDuration = null;
        } else {
            blendOutDuration = 0.28f;
        }
        if (nextBlendOutSlow != null) {
            blendOutSlow = nextBlendOutSlow;
            nextBlendOutSlow = null;
        } else {
            blendOutSlow = 1.8f;
        }
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        class_1306 arm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) continue;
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
        speedMultiplier = 1.0f;
        timelineSpeedScale = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        clearArmBlend();
    }

    private boolean isSecondaryBoneActive(String boneName, float time) {
        if (overlapClip == null) return false;
        if (isDualHandedActive(overlapClip, time)) return true;
        return overlapArm != null && isBoneForArm(boneName, overlapArm);
    }

    private float resolveSecondaryArmBlendInT(String boneName, float partialTicks, float time) {
        if (overlapArm == null) return 1f;
        if (!isDualHandedActive(overlapClip, time)) {
            return resolveArmBlendInT(overlapArm, partialTicks);
        }
        class_1306 boneArm = resolveBoneArm(boneName);
        if (boneArm == null) return 1f;
        return resolveArmBlendInT(boneArm, partialTicks);
    }
}
