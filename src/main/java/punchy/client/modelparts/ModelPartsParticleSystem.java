package punchy.client.modelparts;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7924;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;
import punchy.client.state.MiningActionTracker;
import punchy.config.PunchyConfig;

/**
 * Particles that held items give off in first person.
 *
 * <p>A particle is described by a script, {@code particle(key=value, ...)}, as
 * item definitions ({@code "particles"}), the tuning's particle emitters and
 * animation timelines carry them. Vectors are written {@code x:y:z}, lists
 * {@code a|b}. The keys:
 * <ul>
 * <li>{@code type}: the particle id, drawn with {@code <ns>:textures/particle/<path>.png};
 * {@code texture} names another texture;</li>
 * <li>{@code bone}: the bone(s) it leaves from (the item's origin when none is
 * given or the model has none of them); {@code offset}: from there, in pixels;</li>
 * <li>{@code velocity} (pixels a second, in the bone's axes), {@code spread}
 * (random velocity, pixels a second), {@code gravity} (blocks a second²);</li>
 * <li>{@code lifetime} (seconds), {@code size} (pixels), {@code color}
 * ({@code #rrggbb} or {@code r:g:b}), {@code alpha}, {@code fade} (fades out
 * over its life, on by default), {@code emissive} (full bright);</li>
 * <li>{@code count} (particles a burst), {@code rate} (bursts a second for a
 * definition's emitter);</li>
 * <li>{@code release}: the particle leaves the hand at once and stays in the
 * world;</li>
 * <li>{@code trigger_jump}, {@code trigger_landing}, {@code trigger_walking},
 * {@code trigger_sprinting}, {@code trigger_swimming}, {@code trigger_attacking},
 * {@code trigger_mining}, {@code trigger_falling} (with
 * {@code trigger_falling_min_blocks}): a definition's emitter runs only while
 * one of them holds; {@code trigger_biomes}: and only in one of these biomes
 * (ids or {@code #tags});</li>
 * <li>{@code on_animation_name}: a definition's emitter runs only while that
 * clip plays on the arm; with {@code on_animation_timecode} it gives one burst
 * when the clip passes that time instead.</li>
 * </ul>
 *
 * <p>Sources: a definition's emitters run continuously while its item is drawn;
 * an animation's timeline particles give one burst when the clip passes their
 * time ({@link #onHandlerTick}) and wait for the item's next drawing to find
 * their bone. In-hand particles live in the space of the hand pass (view
 * space) and are drawn there; released ones (by {@code release}, or when the
 * item leaves the hand, {@link #resetArm}) live in the world and are drawn by
 * the level pass.
 */
public final class ModelPartsParticleSystem {
    private static final int MAX_PARTICLES_PER_ARM = 256;
    private static final int MAX_PENDING_PER_ARM = 64;
    private static final int MAX_RELEASED_PARTICLES = 1024;
    private static final int MAX_BURSTS_PER_FRAME = 8;
    /**
     * The longest single move step. Longer gaps are cut to this.
     */
    private static final float MAX_STEP_SECONDS = 0.25f;
    /**
     * How long a jump or landing trigger holds after the edge.
     */
    private static final float EDGE_TRIGGER_SECONDS = 0.25f;
    private static final int FULL_BRIGHT = 15728880;
    // Pixels in the units of a vanilla item's root, where the item fills [0, 1]
    private static final float ITEM_ROOT_UNIT = 1.0f / 16.0f;

    private static final EnumMap<class_1306, ArmState> ARMS = new EnumMap<>(class_1306.class);
    private static final List<Particle> RELEASED = new ArrayList<>();
    // What each animation handler played at its last tick; handlers live as long as their managers
    private static final Map<PoseHandler, HandlerTrack> TRACKS = new IdentityHashMap<>();
    private static final Map<String, ParticleSpec> SPECS = new HashMap<>();
    private static final Random RANDOM = new Random();
    /**
     * The last clock value read, kept when there is no player.
     */
    private static float clock;
    private static boolean wasOnGround = true;
    /**
     * Negative infinity keeps the edge triggers off until the first jump or landing.
     */
    private static float jumpedAt = Float.NEGATIVE_INFINITY;
    private static float landedAt = Float.NEGATIVE_INFINITY;
    private static float motionCheckedAt = Float.NaN;

    private ModelPartsParticleSystem() {
    }

    /** Forgets every particle, emitter and script (on resource reload). */
    public static void resetAll() {
        // The clock is not reset, so particle ages stay consistent with it.
        ARMS.clear();
        RELEASED.clear();
        TRACKS.clear();
        SPECS.clear();
        wasOnGround = true;
        jumpedAt = Float.NEGATIVE_INFINITY;
        landedAt = Float.NEGATIVE_INFINITY;
        motionCheckedAt = Float.NaN;
    }

    /**
     * The arm's item left the hand or changed: its emitters stop, and its
     * particles are released into the world to finish there. Animation
     * particles that never got drawn leave from where a vanilla item was last
     * seen in the hand.
     */
    public static void resetArm(class_1306 arm) {
        if (arm == null) return;
        // The state is removed first, so any later call for this arm starts from a fresh ArmState.
        ArmState state = ARMS.remove(arm);
        if (state == null) return;
        class_310 client = class_310.method_1551();
        // Waiting bursts are emitted before the release below, so they join the particles handed
        // to the world. Without a vanilla drawing to leave from, they are dropped with the state.
        if (state.ghostRoot != null && !state.pending.isEmpty()) {
            float now = now(client);
            for (Pending pending : state.pending) {
                emit(client, state, pending.spec, state.ghostRoot, ITEM_ROOT_UNIT, now);
            }
        }
        // Particles are converted from the current view, so they appear in the world where they
        // were last seen in the hand.
        release(client, state.particles);
    }

    /**
     * An animation of the arm stopped: the particles its clip triggered and
     * that were not drawn yet are dropped. Both item animation managers tick
     * the same arm, so a handler that still plays keeps its own.
     */
    public static void clearArmAnimationState(class_1306 arm) {
        ArmState state = arm == null ? null : ARMS.get(arm);
        if (state == null) return;
        state.pending.removeIf(pending -> pending.source == null || !pending.source.isPlaying());
        state.handlers.removeIf(handler -> !handler.isPlaying());
    }

    /**
     * Called after the arm's animation handler ticked: queues the particles of
     * the timeline entries the clip passed since the last call, and the bursts
     * of definition emitters waiting for that clip and time.
     */
    public static void onHandlerTick(class_310 client, class_1306 arm, PoseHandler handler) {
        if (arm == null || handler == null) return;
        ArmState state = ARMS.computeIfAbsent(arm, ignored -> new ArmState());
        HandlerTrack track = TRACKS.computeIfAbsent(handler, ignored -> new HandlerTrack());
        AnimationClip clip = handler.isPlaying() ? handler.getCurrentClip() : null;
        // Without a playing clip, the handler is dropped from the arm so isPlaying() no longer
        // matches its last clip.
        if (clip == null) {
            track.clip = null;
            track.window = null;
            state.handlers.remove(handler);
            return;
        }
        float time = handler.getCurrentTime();
        // Clips are compared by identity, so restarting the same clip object is treated as
        // wrapping rather than as a new clip.
        if (clip != track.clip) {
            // A new clip starts just below zero because contains() excludes the start of a window.
            // This way an entry at time 0 fires, since 0 > -0.0001.
            track.window = new AnimationWindow(clip.getName(), -1.0e-4f, time, false);
        } else {
            // The window runs from the time at the last tick to now. If the time went back, the
            // clip looped: with from 0.9 and to 0.1, entries at 0.95 and 0.05 both fire.
            track.window = new AnimationWindow(clip.getName(), track.time, time, time < track.time);
        }
        track.clip = clip;
        track.time = time;
        if (!state.handlers.contains(handler)) {
            state.handlers.add(handler);
        }
        // The track is updated even while particles are off. Turning them back on then only covers
        // the stretch played since the last tick.
        if (!PunchyConfig.enableParticles()) return;

        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (!track.window.contains(entry.getKey())) continue;
            for (String effect : entry.getValue()) {
                queue(state, spec(effect), handler);
            }
        }
        // Definitions come from the item's last drawing, so timecode bursts only fire for an item
        // drawn at least once.
        for (ParticleSpec spec : state.definitions) {
            if (spec.onAnimationTimecode != null && track.window.matches(spec.onAnimationName)
                    && track.window.contains(spec.onAnimationTimecode)) {
                queue(state, spec, handler);
            }
        }
    }

    /** The pose of the arm's item this frame (pixels for a Bedrock model, the unit item for a vanilla one). */
    public static void setRenderRoot(class_1306 arm, Matrix4f root) {
        if (arm == null || root == null) return;
        // The matrix is copied, so the caller may reuse its own.
        ARMS.computeIfAbsent(arm, ignored -> new ArmState()).renderRoot = new Matrix4f(root);
    }

    /** Where the vanilla item renderer drew the arm's item, exactly, this frame; kept until the arm resets. */
    public static void setExactInHandGhostRoot(class_1306 arm, Matrix4f root) {
        if (arm == null || root == null) return;
        ARMS.computeIfAbsent(arm, ignored -> new ArmState()).ghostRoot = new Matrix4f(root);
    }

    /**
     * Runs the emitters of an item drawn the vanilla way (no bones: everything
     * leaves from the item) and gives its waiting animation particles.
     *
     * @param root the item's pose, the item filling [0, 1]
     */
    public static void emitDefinitionForItemRender(class_310 client, class_1306 arm, Matrix4f root, List<String> scripts) {
        if (arm == null || root == null) return;
        ArmState state = ARMS.computeIfAbsent(arm, ignored -> new ArmState());
        // Definitions are stored before the config check so onHandlerTick still sees them. SPECS
        // returns the same object for the same script, which keeps the lastBurst keys stable from
        // frame to frame.
        state.definitions = specs(scripts);
        if (!PunchyConfig.enableParticles()) return;
        float now = now(client);
        for (ParticleSpec spec : state.definitions) {
            for (int i = dueBursts(client, state, spec, now); i > 0; i--) {
                emit(client, state, spec, root, ITEM_ROOT_UNIT, now);
            }
        }
        for (Pending pending : state.pending) {
            emit(client, state, pending.spec, root, ITEM_ROOT_UNIT, now);
        }
        // Waiting bursts are given once and then cleared. The next drawing starts without them.
        state.pending.clear();
    }

    /**
     * Runs the emitters of a Bedrock item model drawn this frame.
     *
     * @param bones each bone's pose, in pixels
     */
    public static void emitDefinitionForRenderBones(class_310 client, class_1306 arm, Map<String, Matrix4f> bones,
                                                    List<String> scripts) {
        if (arm == null) return;
        ArmState state = ARMS.computeIfAbsent(arm, ignored -> new ArmState());
        state.definitions = specs(scripts);
        if (!PunchyConfig.enableParticles()) return;
        float now = now(client);
        for (ParticleSpec spec : state.definitions) {
            for (int i = dueBursts(client, state, spec, now); i > 0; i--) {
                emitAtBones(client, state, spec, bones, now);
            }
        }
    }

    /** Gives the arm's waiting animation particles at the bones of the Bedrock item model drawn this frame. */
    public static void emitPendingForRenderBones(class_310 client, class_1306 arm, Map<String, Matrix4f> bones) {
        ArmState state = arm == null ? null : ARMS.get(arm);
        if (state == null) return;
        // The item has bones now: no vanilla drawing stands in for it
        state.ghostRoot = null;
        if (state.pending.isEmpty()) return;
        float now = now(client);
        for (Pending pending : state.pending) {
            emitAtBones(client, state, pending.spec, bones, now);
        }
        state.pending.clear();
    }

    /**
     * Moves and draws the arm's in-hand particles. They are kept in the hand
     * pass's own space, so they are drawn as they are, whatever entry the pose
     * stack stands at.
     */
    public static void renderForArm(class_310 client, class_1306 arm, class_4597 buffer, class_4587 poseStack, int packedLight) {
        ArmState state = arm == null ? null : ARMS.get(arm);
        if (state == null || state.particles.isEmpty()) return;
        float now = now(client);
        class_4184 camera = camera(client);
        // World down, seen from the camera
        Vector3f down = new Vector3f(0.0f, -1.0f, 0.0f);
        if (camera != null) {
            // In-hand particles live in view space. The conjugate of the camera rotation carries
            // world down into that space, so gravity still pulls toward the ground when the player
            // looks around.
            new Quaternionf(camera.method_23767()).conjugate().transform(down);
        }
        // Particles move and expire even when nothing is drawn, so turning particles back on shows
        // no stale ones.
        advance(state.particles, now, down);
        state.light = packedLight;
        if (buffer == null || !PunchyConfig.enableParticles()) return;
        // Positions are already in the hand pass's space, so they are drawn through an identity
        // pose.
        class_4587.class_4665 identity = new class_4587().method_23760();
        for (Particle particle : state.particles) {
            // Released later, a particle keeps the light it was last drawn with
            particle.light = packedLight;
            int light = particle.spec.emissive ? FULL_BRIGHT : packedLight;
            drawQuad(buffer, identity, particle, new Vector3f((float) particle.pos.x, (float) particle.pos.y, (float) particle.pos.z),
                new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 1.0f, 0.0f), now, light);
        }
    }

    /**
     * Moves and draws the released particles.
     *
     * @param worldBasePose the level pass's view rotation (no translation): world
     *                      positions are drawn relative to the camera
     */
    public static void renderReleasedParticlesInWorld(class_310 client, class_4597 buffer, class_4587 worldBasePose) {
        if (RELEASED.isEmpty()) return;
        float now = now(client);
        // Released particles are in world space, so down is plain -Y.
        advance(RELEASED, now, new Vector3f(0.0f, -1.0f, 0.0f));
        class_4184 camera = camera(client);
        if (camera == null || buffer == null || worldBasePose == null || !PunchyConfig.enableParticles()) return;
        class_243 eye = camera.method_19326();
        Quaternionf rotation = camera.method_23767();
        Vector3f right = rotation.transform(new Vector3f(1.0f, 0.0f, 0.0f));
        Vector3f up = rotation.transform(new Vector3f(0.0f, 1.0f, 0.0f));
        class_4587.class_4665 pose = worldBasePose.method_23760();
        for (Particle particle : RELEASED) {
            // The base pose has no translation, so each position is made relative to the eye.
            Vector3f center = new Vector3f(
                (float) (particle.pos.x - eye.field_1352),
                (float) (particle.pos.y - eye.field_1351),
                (float) (particle.pos.z - eye.field_1350));
            int light = particle.spec.emissive ? FULL_BRIGHT : particle.light;
            drawQuad(buffer, pose, particle, center, right, up, now, light);
        }
    }

    // ---- emission -------------------------------------------------------------------------------------------

    private static void queue(ArmState state, ParticleSpec spec, PoseHandler source) {
        if (spec == null) return;
        // When the queue is full, the oldest waiting burst gives way.
        if (state.pending.size() >= MAX_PENDING_PER_ARM) {
            state.pending.remove(0);
        }
        state.pending.add(new Pending(spec, source));
    }

    // How many bursts a definition emitter gives this frame: one when it starts, then by its rate.
    private static int dueBursts(class_310 client, ArmState state, ParticleSpec spec, float now) {
        // Timecode emitters never run continuously. Forgetting the last burst while inactive makes
        // the next activation give a burst at once.
        if (spec.onAnimationTimecode != null || !isActive(client, state, spec, now)) {
            state.lastBurst.remove(spec);
            return 0;
        }
        Float last = state.lastBurst.get(spec);
        // If the clock went back, for example with a new player, the emitter restarts as if it
        // just became active.
        if (last == null || now < last) {
            state.lastBurst.put(spec, now);
            return 1;
        }
        // With rate 5 the interval is 0.2 s. After 0.5 s this gives 2 bursts, and last moves by
        // 0.4 s, keeping the 0.1 s remainder. parse() keeps rate at 0.01 or more, so the interval
        // stays finite.
        float interval = 1.0f / spec.rate;
        int bursts = (int) ((now - last) / interval);
        if (bursts <= 0) return 0;
        // Beyond 8 bursts, the backlog is dropped by resetting last to now, and only 8 are given.
        state.lastBurst.put(spec, bursts > MAX_BURSTS_PER_FRAME ? now : last + bursts * interval);
        return Math.min(bursts, MAX_BURSTS_PER_FRAME);
    }

    private static void emitAtBones(class_310 client, ArmState state, ParticleSpec spec, Map<String, Matrix4f> bones, float now) {
        boolean emitted = false;
        if (bones != null) {
            // Each wanted bone gets its own burst at the first bone matching it, ignoring case.
            // The item root is used only when no wanted bone matched. Without a root, nothing is
            // emitted.
            for (String wanted : spec.bones) {
                for (Map.Entry<String, Matrix4f> bone : bones.entrySet()) {
                    if (bone.getKey() != null && bone.getValue() != null && bone.getKey().equalsIgnoreCase(wanted)) {
                        emit(client, state, spec, bone.getValue(), 1.0f, now);
                        emitted = true;
                        break;
                    }
                }
            }
        }
        if (!emitted && state.renderRoot != null) {
            emit(client, state, spec, state.renderRoot, 1.0f, now);
        }
    }

    /**
     * Emits one burst.
     *
     * @param source the pose it leaves from
     * @param unit   one pixel in the source's units
     */
    private static void emit(class_310 client, ArmState state, ParticleSpec spec, Matrix4f source, float unit, float now) {
        // The size follows the source's scale along its x axis. unit turns pixels into source
        // units: for a vanilla root, size 2 becomes 2/16 of the item before scaling.
        float size = spec.size * unit * source.transformDirection(new Vector3f(1.0f, 0.0f, 0.0f)).length();
        for (int i = 0; i < spec.count; i++) {
            Vector3f pos = source.transformPosition(new Vector3f(spec.offset).mul(unit));
            Vector3f velocity = new Vector3f(spec.velocity);
            // Spread adds an independent uniform value in [-spread, spread] on each axis.
            if (spec.spread > 0.0f) {
                velocity.add(
                    (RANDOM.nextFloat() * 2.0f - 1.0f) * spec.spread,
                    (RANDOM.nextFloat() * 2.0f - 1.0f) * spec.spread,
                    (RANDOM.nextFloat() * 2.0f - 1.0f) * spec.spread);
            }
            // The velocity is turned and scaled into the source's space. transformDirection
            // ignores the translation.
            source.transformDirection(velocity.mul(unit));
            Particle particle = new Particle(spec, new Vector3d(pos), new Vector3d(velocity), size, now, state.light);
            if (spec.release) {
                release(client, particle);
            } else {
                add(state.particles, particle, MAX_PARTICLES_PER_ARM);
            }
        }
    }

    private static void release(class_310 client, List<Particle> particles) {
        for (Particle particle : particles) {
            release(client, particle);
        }
    }

    // Hands an in-hand particle over to the world: from the hand pass's (view) space to world space.
    private static void release(class_310 client, Particle particle) {
        // Without a camera, the particle is added nowhere and is lost.
        class_4184 camera = camera(client);
        if (camera == null) return;
        class_243 eye = camera.method_19326();
        Quaternionf rotation = camera.method_23767();
        // View to world: rotate by the camera rotation, then add the eye position.
        Vector3f pos = rotation.transform(new Vector3f((float) particle.pos.x, (float) particle.pos.y, (float) particle.pos.z));
        Vector3f velocity = rotation.transform(new Vector3f((float) particle.velocity.x, (float) particle.velocity.y, (float) particle.velocity.z));
        particle.pos.set(eye.field_1352 + pos.x, eye.field_1351 + pos.y, eye.field_1350 + pos.z);
        particle.velocity.set(velocity);
        add(RELEASED, particle, MAX_RELEASED_PARTICLES);
    }

    private static void add(List<Particle> particles, Particle particle, int max) {
        // When full, the oldest particle gives way to the new one.
        if (particles.size() >= max) {
            particles.remove(0);
        }
        particles.add(particle);
    }

    // ---- triggers -------------------------------------------------------------------------------------------

    private static boolean isActive(class_310 client, ArmState state, ParticleSpec spec, float now) {
        if (spec.onAnimationName != null && !isPlaying(state, spec.onAnimationName)) {
            return false;
        }
        // Beyond the animation condition, a spec with no motion or biome triggers is always
        // active.
        if (spec.motionTriggers.isEmpty() && spec.biomes.isEmpty()) {
            return true;
        }
        class_746 player = client != null ? client.field_1724 : null;
        if (player == null) {
            return false;
        }
        if (!spec.motionTriggers.isEmpty()) {
            // Updated at most once per frame, however many specs ask.
            updateMotion(player, now);
            boolean any = false;
            for (String trigger : spec.motionTriggers) {
                if (motionTriggerHolds(trigger, spec, player, now)) {
                    any = true;
                    break;
                }
            }
            if (!any) return false;
        }
        return spec.biomes.isEmpty() || inBiome(player, spec.biomes);
    }

    private static boolean motionTriggerHolds(String trigger, ParticleSpec spec, class_746 player, float now) {
        class_243 velocity = player.method_18798();
        return switch (trigger) {
            // Edge triggers hold for 0.25 s after the jump or landing. The now >= check keeps them
            // off if the clock went back.
            case "trigger_jump" -> now >= jumpedAt && now - jumpedAt <= EDGE_TRIGGER_SECONDS;
            case "trigger_landing" -> now >= landedAt && now - landedAt <= EDGE_TRIGGER_SECONDS;
            case "trigger_walking" -> player.method_24828()
                && velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350 > 1.0e-4;
            case "trigger_sprinting" -> player.method_5624();
            case "trigger_swimming" -> player.method_5681() || player.method_5799();
            case "trigger_attacking" -> player.method_6055(0.0f) > 0.0f;
            case "trigger_mining" -> MiningActionTracker.isMiningActive();
            case "trigger_falling" -> !player.method_24828() && velocity.field_1351 < 0.0
                && player.field_6017 >= spec.fallingMinBlocks;
            default -> false;
        };
    }

    private static boolean isPlaying(ArmState state, String clipName) {
        for (PoseHandler handler : state.handlers) {
            HandlerTrack track = TRACKS.get(handler);
            if (track != null && track.window != null && track.window.matches(clipName)) {
                return true;
            }
        }
        return false;
    }

    // Jumps and landings are edges of the ground state, seen once a frame.
    private static void updateMotion(class_746 player, float now) {
        // motionCheckedAt starts as NaN, which equals nothing, so the first check always runs.
        if (now == motionCheckedAt) return;
        motionCheckedAt = now;
        boolean onGround = player.method_24828();
        // A jump needs upward velocity, so stepping off a ledge counts only as the later landing.
        if (wasOnGround && !onGround && player.method_18798().field_1351 > 0.0) {
            jumpedAt = now;
        } else if (!wasOnGround && onGround) {
            landedAt = now;
        }
        wasOnGround = onGround;
    }

    private static boolean inBiome(class_746 player, List<String> biomes) {
        class_1937 level = player.method_37908();
        if (level == null) return false;
        class_6880<class_1959> biome = level.method_23753(player.method_24515());
        for (String entry : biomes) {
            // Entries starting with # are biome tags, and the others are biome ids. Entries that
            // do not parse into an id are skipped.
            boolean tag = entry.startsWith("#");
            class_2960 id = class_2960.method_12829(tag ? entry.substring(1) : entry);
            if (id == null) continue;
            if (tag ? biome.method_40220(class_6862.method_40092(class_7924.field_41236, id))
                    : biome.method_40225(class_5321.method_29179(class_7924.field_41236, id))) {
                return true;
            }
        }
        return false;
    }

    // ---- motion and drawing ---------------------------------------------------------------------------------

    private static void advance(List<Particle> particles, float now, Vector3f down) {
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            // A particle goes when its lifetime is over, or when the clock is earlier than its
            // birth.
            if (now < particle.bornAt || now - particle.bornAt >= particle.spec.lifetime) {
                iterator.remove();
                continue;
            }
            // The step is clamped to [0, 0.25] s, so a pause or hitch does not throw particles
            // far. Gravity is applied before the move.
            float step = Math.max(0.0f, Math.min(MAX_STEP_SECONDS, now - particle.movedAt));
            particle.movedAt = now;
            if (step <= 0.0f) continue;
            if (particle.spec.gravity != 0.0f) {
                particle.velocity.add(down.x * particle.spec.gravity * step, down.y * particle.spec.gravity * step,
                    down.z * particle.spec.gravity * step);
            }
            particle.pos.fma(step, particle.velocity);
        }
    }

    // A square facing the camera: right and up span it, in the space the pose maps to the buffer.
    private static void drawQuad(class_4597 buffer, class_4587.class_4665 pose, Particle particle, Vector3f center,
                                 Vector3f right, Vector3f up, float now, int light) {
        ParticleSpec spec = particle.spec;
        float half = particle.size * 0.5f;
        // Fading example: with lifetime 0.8 and age 0.4, life is 0.5, so an alpha of 1 draws at
        // 128.
        float life = Math.max(0.0f, Math.min(1.0f, (now - particle.bornAt) / spec.lifetime));
        float alpha = spec.alpha * (spec.fade ? 1.0f - life : 1.0f);
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0f)));
        int r = Math.round(spec.red * 255.0f);
        int g = Math.round(spec.green * 255.0f);
        int b = Math.round(spec.blue * 255.0f);
        // The quad's normal faces along right × up.
        Vector3f normal = new Vector3f(right).cross(up).normalize();
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(spec.texture));
        // Each row holds the corner's x and y signs along right and up, then its u and v. v is 1
        // at the bottom edge.
        float[][] corners = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
        for (float[] corner : corners) {
            Vector3f vertex = new Vector3f(center)
                .fma(corner[0] * half, right)
                .fma(corner[1] * half, up);
            consumer.method_22918(pose.method_23761(), vertex.x, vertex.y, vertex.z)
                .method_1336(r, g, b, a)
                .method_22913(corner[2], corner[3])
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(pose, normal.x, normal.y, normal.z);
        }
    }

    // ---- state and clock ------------------------------------------------------------------------------------

    // Seconds on the local player's clock, with the frame's partial tick.
    private static float now(class_310 client) {
        if (client != null && client.field_1724 != null) {
            // Ticks plus the partial tick, in seconds: 40 ticks + 0.5 gives 2.025 s. Without a
            // player, the last value is kept.
            clock = (client.field_1724.field_6012 + client.method_60646().method_60637(true)) / 20.0f;
        }
        return clock;
    }

    private static class_4184 camera(class_310 client) {
        return client != null && client.field_1773 != null ? client.field_1773.method_19418() : null;
    }

    private static List<ParticleSpec> specs(List<String> scripts) {
        if (scripts == null || scripts.isEmpty()) return List.of();
        List<ParticleSpec> specs = new ArrayList<>(scripts.size());
        for (String script : scripts) {
            ParticleSpec spec = spec(script);
            if (spec != null) specs.add(spec);
        }
        return specs;
    }

    private static ParticleSpec spec(String script) {
        if (script == null) return null;
        // Scripts are cached by their exact text. A null parse result is not stored by
        // computeIfAbsent, so a script that fails is parsed again each time.
        return SPECS.computeIfAbsent(script, ParticleSpec::parse);
    }

    private static final class ArmState {
        final List<Particle> particles = new ArrayList<>();
        final List<Pending> pending = new ArrayList<>();
        // The handlers playing a clip on this arm
        final List<PoseHandler> handlers = new ArrayList<>();
        /**
         * When each continuous emitter last burst, in clock seconds.
         */
        final Map<ParticleSpec, Float> lastBurst = new HashMap<>();
        List<ParticleSpec> definitions = List.of();
        Matrix4f renderRoot;
        Matrix4f ghostRoot;
        /**
         * Full bright until the arm is first drawn with a real light value.
         */
        int light = FULL_BRIGHT;
    }

    private static final class HandlerTrack {
        AnimationClip clip;
        float time;
        AnimationWindow window;
    }

    /** A burst an animation triggered, waiting for the item's next drawing. */
    private record Pending(ParticleSpec spec, PoseHandler source) {
    }

    /** The stretch of a clip passed in one handler tick: after {@code from}, up to {@code to}, across the loop when wrapped. */
    private record AnimationWindow(String clipName, float from, float to, boolean wrapped) {
        boolean contains(float time) {
            // From is excluded and to is included, so a time on the boundary between two ticks
            // fires once. A wrapped window covers both ends of the loop.
            return wrapped ? time > from || time <= to : time > from && time <= to;
        }

        boolean matches(String name) {
            if (name == null || clipName == null) return false;
            String clip = clipName.toLowerCase(Locale.ROOT);
            String wanted = name.toLowerCase(Locale.ROOT);
            // A name matches the whole clip name, or its last dotted part: "swing" matches
            // "anim.swing".
            return clip.equals(wanted) || clip.endsWith("." + wanted);
        }
    }

    private static final class Particle {
        final ParticleSpec spec;
        final Vector3d pos;
        final Vector3d velocity;
        final float size;
        final float bornAt;
        /**
         * The clock time of the last move, so each step covers only the time since then.
         */
        float movedAt;
        int light;

        Particle(ParticleSpec spec, Vector3d pos, Vector3d velocity, float size, float bornAt, int light) {
            this.spec = spec;
            this.pos = pos;
            this.velocity = velocity;
            this.size = size;
            this.bornAt = bornAt;
            this.movedAt = bornAt;
            this.light = light;
        }
    }

    /** One parsed {@code particle(...)} script. */
    private static final class ParticleSpec {
        private static final Set<String> MOTION_TRIGGERS = Set.of("trigger_jump", "trigger_landing", "trigger_walking",
            "trigger_sprinting", "trigger_swimming", "trigger_attacking", "trigger_mining", "trigger_falling");

        class_2960 texture;
        List<String> bones = List.of();
        Vector3f offset = new Vector3f();
        Vector3f velocity = new Vector3f(0.0f, 2.0f, 0.0f);
        float spread;
        float gravity;
        float lifetime = 0.8f;
        float size = 2.0f;
        float rate = 5.0f;
        int count = 1;
        float red = 1.0f;
        float green = 1.0f;
        float blue = 1.0f;
        float alpha = 1.0f;
        boolean fade = true;
        boolean emissive;
        boolean release;
        final Set<String> motionTriggers = new HashSet<>();
        float fallingMinBlocks;
        List<String> biomes = List.of();
        String onAnimationName;
        Float onAnimationTimecode;

        /** The spec of a {@code particle(...)} script, or {@code null} when it is none or names nothing to draw. */
        static ParticleSpec parse(String script) {
            String text = script.trim();
            // The prefix is case-insensitive, and the text must end with the closing parenthesis.
            if (!text.toLowerCase(Locale.ROOT).startsWith("particle(") || !text.endsWith(")")) return null;
            ParticleSpec spec = new ParticleSpec();
            String type = null;
            String texture = null;
            // Pairs are split on commas, so no value can hold one. This is why vectors use ':' and
            // lists use '|'.
            for (String pair : text.substring("particle(".length(), text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                // A pair without a key before '=' is skipped.
                if (eq <= 0) continue;
                String key = pair.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = pair.substring(eq + 1).trim();
                switch (key) {
                    case "type" -> type = value;
                    case "texture" -> texture = value;
                    case "bone", "bones" -> spec.bones = list(value);
                    case "offset" -> spec.offset = vector(value, spec.offset);
                    case "velocity" -> spec.velocity = vector(value, spec.velocity);
                    case "spread" -> spec.spread = number(value, spec.spread);
                    case "gravity" -> spec.gravity = number(value, spec.gravity);
                    // A lifetime of at least 0.05 s keeps the age fraction in drawQuad finite.
                    case "lifetime" -> spec.lifetime = Math.max(0.05f, number(value, spec.lifetime));
                    case "size" -> spec.size = number(value, spec.size);
                    case "rate" -> spec.rate = Math.max(0.01f, number(value, spec.rate));
                    // Count is kept between 0 and 64. A count of 0 emits nothing.
                    case "count" -> spec.count = Math.max(0, Math.min(64, (int) number(value, spec.count)));
                    case "color" -> spec.color(value);
                    case "alpha" -> spec.alpha = number(value, spec.alpha);
                    case "fade" -> spec.fade = Boolean.parseBoolean(value);
                    case "emissive" -> spec.emissive = Boolean.parseBoolean(value);
                    case "release" -> spec.release = Boolean.parseBoolean(value);
                    case "trigger_falling_min_blocks" -> spec.fallingMinBlocks = number(value, 0.0f);
                    case "trigger_biomes" -> spec.biomes = list(value);
                    case "on_animation_name" -> spec.onAnimationName = value.isEmpty() ? null : value;
                    case "on_animation_timecode" -> spec.onAnimationTimecode = number(value, 0.0f);
                    default -> {
                        // A motion trigger counts only when its value is "true". Other keys are
                        // ignored.
                        if (MOTION_TRIGGERS.contains(key) && Boolean.parseBoolean(value)) {
                            spec.motionTriggers.add(key);
                        }
                    }
                }
            }
            // texture wins over type. With neither, or with an id that does not parse, there is no
            // spec.
            spec.texture = texture != null ? textureId(texture, false) : type != null ? textureId(type, true) : null;
            return spec.texture == null ? null : spec;
        }

        private void color(String value) {
            String hex = value.startsWith("#") ? value.substring(1) : value;
            // Exactly six hex digits read as rrggbb, with or without #.
            if (hex.length() == 6 && hex.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
                int rgb = Integer.parseInt(hex, 16);
                red = (rgb >> 16 & 255) / 255.0f;
                green = (rgb >> 8 & 255) / 255.0f;
                blue = (rgb & 255) / 255.0f;
                return;
            }
            Vector3f rgb = vector(value, null);
            if (rgb == null) return;
            // Any component above 1 makes all three read as 0–255: "255:128:0" gives 1, about 0.5
            // and 0. Anything unreadable leaves the colour as it was.
            if (rgb.x > 1.0f || rgb.y > 1.0f || rgb.z > 1.0f) {
                rgb.mul(1.0f / 255.0f);
            }
            red = rgb.x;
            green = rgb.y;
            blue = rgb.z;
        }

        // A particle id draws its own texture; a texture id may leave out the folder and the extension.
        private static class_2960 textureId(String value, boolean particleType) {
            class_2960 id = class_2960.method_12829(value.trim());
            if (id == null) return null;
            String path = id.method_12832();
            if (particleType) {
                // A particle id "ns:spark" draws "ns:textures/particle/spark.png". A texture
                // "ns:fx/spark" draws "ns:textures/fx/spark.png".
                path = "textures/particle/" + path;
            } else if (!path.startsWith("textures/")) {
                path = "textures/" + path;
            }
            if (!path.endsWith(".png")) {
                path = path + ".png";
            }
            return class_2960.method_60655(id.method_12836(), path);
        }

        private static List<String> list(String value) {
            List<String> out = new ArrayList<>();
            for (String part : value.split("\\|")) {
                if (!part.isBlank()) out.add(part.trim());
            }
            return out;
        }

        private static float number(String value, float fallback) {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        private static Vector3f vector(String value, Vector3f fallback) {
            String[] parts = value.split(":");
            // A vector needs exactly three parts, or the fallback is kept.
            if (parts.length != 3) return fallback;
            try {
                return new Vector3f(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()),
                    Float.parseFloat(parts[2].trim()));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }
}
