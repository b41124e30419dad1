package punchy.client.animation;

import java.util.Locale;
import java.util.TreeMap;
import net.minecraft.class_3532;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.Keyframe;

public class PoseHandler {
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
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1.0F, 1.0F, 1.0F), null);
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
    private AnimationClip currentClip;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = 1.7f;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;


    private Quaternionf sampleRotationChannel(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime, AnimationClip clip) {
        boolean useKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);
        if(useKeyframesV2) return sampleRotationChannelV2(index, prev, next, time, evalTime);
        if (prev == null && next == null) return new Quaternionf();
        if (prev == null) {
            Vector3f euler = next.sampledRotationEuler(evalTime);
            return euler == null ? new Quaternionf() : quatFromEuler(euler, clip, time);
        }
        if (next == null) {
            Vector3f euler = prev.sampledRotationEuler(evalTime);
            return euler == null ? new Quaternionf() : quatFromEuler(euler, clip, time);
        }
        Vector3f eulerPrev = prev.sampledRotationEuler(evalTime);
        Vector3f eulerNext = next.sampledRotationEuler(evalTime);
        if (eulerPrev == null && eulerNext == null) return new Quaternionf();
        if (eulerPrev == null) return quatFromEuler(eulerNext, clip, time);
        if (eulerNext == null) return quatFromEuler(eulerPrev, clip, time);

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0 ? 0 : (time - t1) / delta;
        progress = class_3532.method_15363(progress, 0, 1);

        if (usesCatmullRom(prev, next)) {
            Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
            Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
            Vector3f p0 = rotationValue(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = rotationValue(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                Vector3f out = new Vector3f(
                    splineCurve(p0.x, eulerPrev.x, eulerNext.x, p3.x, progress),
                    splineCurve(p0.y, eulerPrev.y, eulerNext.y, p3.y, progress),
                    splineCurve(p0.z, eulerPrev.z, eulerNext.z, p3.z, progress)
                );
                return quatFromEuler(out, clip, time);
            }
        }

        Vector3f out = new Vector3f(
            lerpAngleDegrees(eulerPrev.x, eulerNext.x, progress),
            lerpAngleDegrees(eulerPrev.y, eulerNext.y, progress),
            lerpAngleDegrees(eulerPrev.z, eulerNext.z, progress)
        );
        return quatFromEuler(out, clip, time);
    }

    private Quaternionf sampleRotationChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime) {
        Vector3f euler = sampleRotationEulerChannelV2(index, prev, next, time, evalTime);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    private Vector3f sampleRotationEulerChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime) {
        if (prev == null && next == null) return null;
        if (prev == null) return next.sampledRotationPreEulerV2(evalTime);
        if (next == null) return prev.sampledRotationPostEulerV2(evalTime);
        if (prev == next || Math.abs(prev.timeStamp() - next.timeStamp()) <= 0.0001f) return prev.sampledRotationPreEulerV2(evalTime);

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0 ? 0 : (time - t1) / delta;
        progress = class_3532.method_15363(progress, 0, 1);

        String fromInterpolation = normalizeInterpolation(prev.interpolation());
        String toInterpolation = normalizeInterpolation(next.interpolation());
        // Quaternion results are converted back from radians to degrees
        if ("spherical_squad".equals(fromInterpolation) || "spherical_squad".equals(toInterpolation)) {
            Quaternionf rot = sampleRotationSphericalSquadV2(index, prev, next, evalTime, progress);
            return rot.getEulerAnglesXYZ(new Vector3f()).mul(57.29578f);
        }
        if ("spherical_linear".equals(fromInterpolation) || "spherical_linear".equals(toInterpolation)) {
            Quaternionf from = quatFromEulerV2(prev.sampledRotationPostEulerV2(evalTime));
            Quaternionf to = quatFromEulerV2(next.sampledRotationPreEulerV2(evalTime));
            return from.slerp(to, progress).getEulerAnglesXYZ(new Vector3f()).mul(57.29578f);
        }

        if ("catmullrom".equals(fromInterpolation) || "catmullrom".equals(toInterpolation)) {
            return sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, progress);
        }
        Vector3f from = prev.sampledRotationPostEulerV2(evalTime);
        Vector3f to = next.sampledRotationPreEulerV2(evalTime);
        if (from == null && to == null) return null;
        if (from == null) return to;
        if (to == null) return from;
        return new Vector3f(from).lerp(to, progress);
    }

    private Quaternionf sampleRotationCatmullRomV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float progress) {
        Vector3f euler = sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, progress);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    private Vector3f sampleRotationCatmullRomEulerV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float progress) {
        Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Vector3f p0 = getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime);
        Vector3f p1 = getRotationValueForSpline(prev, false, evalTime);
        Vector3f p2 = getRotationValueForSpline(next, false, evalTime);
        Vector3f p3 = getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime);

        Vector3f euler = new Vector3f(
            splineCurve(p0.x, p1.x, p2.x, p3.x, progress),
            splineCurve(p0.y, p1.y, p2.y, p3.y, progress),
            splineCurve(p0.z, p1.z, p2.z, p3.z, progress)
        );
        return euler;
    }

    private Quaternionf sampleRotationSphericalSquadV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float progress) {
        Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Quaternionf q0 = quatFromEulerV2(getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime));
        Quaternionf q1 = quatFromEulerV2(getRotationValueForSpline(prev, false, evalTime));
        Quaternionf q2 = quatFromEulerV2(getRotationValueForSpline(next, false, evalTime));
        Quaternionf q3 = quatFromEulerV2(getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime));
        return squad(q0, q1, q2, q3, progress);
    }

    private Vector3f getRotationValueForSpline(Keyframe keyframe, boolean useOffset, float evalTime) {
        if (keyframe == null) return new Vector3f();
        Vector3f value = useOffset ? keyframe.sampledRotationPostEulerV2(evalTime) : keyframe.sampledRotationPreEulerV2(evalTime);
        return value == null ? new Vector3f() : value;
    }

    private static String normalizeInterpolation(String interpolation) {
        if (interpolation != null && !interpolation.isBlank()) {
            return interpolation.trim().toLowerCase(Locale.ROOT);
        }
        return "linear";
    }

    private static boolean usesCatmullRom(Keyframe prev, Keyframe next) {
        return "catmullrom".equals(normalizeInterpolation(prev.interpolation()))
            || "catmullrom".equals(normalizeInterpolation(next.interpolation()));
    }

    private static Vector3f rotationValue(Keyframe keyframe, float evalTime) {
        return keyframe == null ? null : keyframe.sampledRotationEuler(evalTime);
    }

    // Catmull-Rom spline evaluated through Hermite basis functions
    private static float splineCurve(float y0, float y1, float y2, float y3, float alpha) {
        float v0 = (y2 - y0) * 0.5f;
        float v1 = (y3 - y1) * 0.5f;
        float t2 = alpha * alpha;
        float t3 = alpha * t2;
        float h1 = 2.0f * t3 - 3.0f * t2 + 1.0f;
        float h2 = -2.0f * t3 + 3.0f * t2;
        float h3 = t3 - 2.0f * t2 + alpha;
        float h4 = t3 - t2;
        return h1 * y1 + h2 * y2 + h3 * v0 + h4 * v1;
    }

    private static float lerpAngleDegrees(float a, float b, float t) {
        float delta = b - a;
        float abs = Math.abs(delta);
        if (abs > 180.0f && abs < 359.9999f) {
            delta -= Math.signum(delta) * 360.0f;
        }
        return a + delta * t;
    }

    private Sample blendToIdentity(Sample from, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(new Vector3f(0.0f, 0.0f, 0.0f), t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(new Quaternionf(), t);
        Vector3f scl = new Vector3f(from.scl).lerp(new Vector3f(1.0f, 1.0f, 1.0f), t);
        Vector3f rotEulerV2 = from.rotEulerV2 == null ? null : new Vector3f(from.rotEulerV2).lerp(new Vector3f(), t);
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    private Quaternionf quatFromEuler(Vector3f eulerDeg, AnimationClip clip, float sampleTime) {
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);
        if (javaBlock) {
            float rawX = (float) Math.toRadians(-eulerDeg.x);
            float rawY = (float) Math.toRadians(-eulerDeg.z);
            float rawZ = (float) Math.toRadians(-eulerDeg.y);
            return new Quaternionf().rotationXYZ(rawX, rawY, rawZ);
        }
        boolean forceXYZ = clip != null && (clip.isEffectActive("rotation_xyz", sampleTime) || clip.isEffectActive("rot_xyz", sampleTime));
        boolean forceZYX = clip != null && (clip.isEffectActive("rotation_zyx", sampleTime) || clip.isEffectActive("rot_zyx", sampleTime));
        String clipName = (clip != null && clip.getName() != null) ? clip.getName() : "";
        boolean useXYZ = clip != null && (clipName.contains("mace") || clipName.contains("trident") || clipName.contains("crossbow"));
        if (forceZYX) {
            useXYZ = false;
        } else if (forceXYZ) {
            useXYZ = true;
        }
        if (useXYZ) {
            return new Quaternionf().rotationXYZ(rx, ry, rz);
        }
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    private static Quaternionf quatFromEulerV2(Vector3f eulerDeg) {
        if (eulerDeg == null) return new Quaternionf();
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);
        return new Quaternionf().rotationXYZ(rx, ry, rz);
    }

    // Spherical quadrangle interpolation between q1 and q2 using q0 and q3 as neighbours
    private static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        Quaternionf a = intermediate(q0, q1, q2);
        Quaternionf b = intermediate(q1, q2, q3);
        Quaternionf slerp1 = new Quaternionf(q1).slerp(q2, t);
        Quaternionf slerp2 = new Quaternionf(a).slerp(b, t);
        return slerp1.slerp(slerp2, 2.0f * t * (1.0f - t));
    }

    private static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        Quaternionf a = new Quaternionf(q0);
        Quaternionf b = new Quaternionf(q2);
        if (q1.dot(a) < 0.0f) {
            a.mul(-1.0f);
        }
        if (q1.dot(b) < 0.0f) {
            b.mul(-1.0f);
        }

        Quaternionf q0Conj = new Quaternionf(a).conjugate();
        Quaternionf q1Conj = new Quaternionf(q1).conjugate();
        Quaternionf m0 = q0Conj.mul(new Quaternionf(q1));
        Quaternionf m1 = q1Conj.mul(new Quaternionf(b));
        Quaternionf m0Log = quaternionLog(m0);
        Quaternionf m1Log = quaternionLog(m1);
        Quaternionf sum = new Quaternionf(
                m0Log.x - m1Log.x,
                m0Log.y - m1Log.y,
                m0Log.z - m1Log.z,
                m0Log.w - m1Log.w
        ).mul(0.25f);
        Quaternionf exp = quaternionExp(sum);
        return new Quaternionf(q1).mul(exp);
    }

    private static Quaternionf quaternionLog(Quaternionf q) {
        double sin = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        double theta = Math.atan2(sin, q.w);
        Quaternionf result = new Quaternionf(q);
        if (sin > 0.0005) {
            result.mul((float) (theta / sin));
        }
        result.w = 0.0f;
        return result;
    }

    private static Quaternionf quaternionExp(Quaternionf q) {
        double theta = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        double cos = Math.cos(theta);
        Quaternionf result = new Quaternionf(q);
        if (cos < 0.9995 && theta > 1.0e-7) {
            result.mul((float) (Math.sin(theta) / theta));
        }
        result.w = (float) cos;
        return result;
    }

    private Sample blendFromIdentity(Sample to, float t) {
        Vector3f pos = new Vector3f(0.0f, 0.0f, 0.0f).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf().slerp(to.rot, t);
        Vector3f scl = new Vector3f(1.0f, 1.0f, 1.0f).lerp(to.scl, t);
        Vector3f rotEulerV2 = to.rotEulerV2 == null ? null : new Vector3f(to.rotEulerV2).mul(t);
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    private Sample blendBetweenSamples(Sample from, Sample to, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(to.rot, t);
        Vector3f scl = new Vector3f(from.scl).lerp(to.scl, t);
        Vector3f rotEulerV2 = null;
        if (from.rotEulerV2 != null || to.rotEulerV2 != null) {
            Vector3f start = from.rotEulerV2 != null ? new Vector3f(from.rotEulerV2) : new Vector3f();
            Vector3f end = to.rotEulerV2 != null ? new Vector3f(to.rotEulerV2) : new Vector3f();
            rotEulerV2 = start.lerp(end, t);
        }
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    private Sample rebaseSample(Sample from, Sample origin, Sample target) {
        Vector3f posDelta = new Vector3f(target.pos).sub(origin.pos);
        Vector3f pos = new Vector3f(from.pos).add(posDelta);

        Quaternionf invOrigin = new Quaternionf(origin.rot).invert();
        Quaternionf rotDelta = invOrigin.mul(new Quaternionf(target.rot), new Quaternionf());
        Quaternionf rot = new Quaternionf(from.rot).mul(rotDelta).normalize();
        Vector3f scl = new Vector3f(target.scl);

        return new Sample(pos, rot, scl, target.rotEulerV2);
    }

    private Sample rebaseSampleForCurrentClip(String boneName, Sample from, Sample origin, Sample target, float evalTime) {
        if (shouldBypassRebaseForBone(boneName)) {
            return target;
        }
        Sample rebased = rebaseSample(from, origin, target);
        if (!rebaseReturnToOrigin || currentClip == null) {
            return rebased;
        }
        float progress = resolveRebaseReturnProgress(currentClip, evalTime);
        if (progress <= 0.0f) {
            return rebased;
        }
        if (progress >= 1.0f) {
            return target;
        }
        return blendBetweenSamples(rebased, target, progress);
    }

    private boolean shouldBypassRebaseForBone(String boneName) {
        if (boneName == null || boneName.isBlank()) {
            return false;
        }
        String normalized = boneName.toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("eyelid")
            || normalized.contains("pupil")
            || normalized.startsWith("eye_")
            || normalized.endsWith("_eye")
            || normalized.equals("eye")
            || normalized.contains("fin_")
            || normalized.endsWith("_fin");
    }

    private float resolveRebaseReturnProgress(AnimationClip clip, float evalTime) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 1.0f;
        }

        float start = Math.max(0.0f, Math.min(rebaseStartTime, length));
        if (evalTime <= start) {
            return 0.0f;
        }

        float duration = Math.max(0.0001f, length - start);
        float rawProgress = class_3532.method_15363(((evalTime - start) / duration) * rebaseReturnSpeedMultiplier, 0.0f, 1.0f);
        return easeOutCubic(rawProgress);
    }

    private float easeOutCubic(float value) {
        float t = class_3532.method_15363(value, 0.0f, 1.0f);
        float inv = 1.0f - t;
        return 1.0f - inv * inv * inv;
    }

    private Matrix4f matrixFromSample(Sample sample, boolean useKeyframesV2) {
        Vector3f pos = new Vector3f(sample.pos);
        if (!useKeyframesV2 && javaBlock) {
            pos.set(-pos.x, -pos.z, -pos.y);
        } else if (!useKeyframesV2 && swapTranslationYZ) {
            pos.set(pos.x, pos.z, pos.y);
        }
        pos.x += 0.0f;
        pos.z += 0.0f;

        Matrix4f transform = new Matrix4f().translate(pos);
        if (useKeyframesV2 && sample.rotEulerV2 != null) {
            float rx = (float) Math.toRadians(sample.rotEulerV2.x);
            float ry = (float) Math.toRadians(sample.rotEulerV2.y);
            float rz = (float) Math.toRadians(sample.rotEulerV2.z);
            transform.rotateXYZ(rx, ry, rz);
        } else {
            transform.rotate(sample.rot);
        }
        transform.scale(sample.scl);
        if (!useKeyframesV2 && mirrorX) {
            Matrix4f mirror = new Matrix4f().scale(-1.0f, 1.0f, 1.0f);
            transform = new Matrix4f(mirror).mul(transform).mul(mirror);
        }
        return transform;
    }

}
