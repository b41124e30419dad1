/*
 * Connects the hamster mod, reached entirely through reflection, to the first-person pose
 * animations of PunchyAnimationManager.POSE_HANDLER. Each client tick, tickClient compares the
 * player's right, left and head hamster tags with the previous tick's and reads the mod's
 * throw-queue and petting statics. From these it plays mount, throw-phase, release, dismount or
 * petting clips, chosen from per-item ToolTuning entries with built-in default names. At render
 * time tryRenderHamsterInGrip reads the change_to_hamster effects of the playing clips to decide
 * whether an arm shows a hamster instead of its item, then fills a per-slot dummy entity from a
 * stored hamster tag, pushes state tokens and timeline-triggered animations into it, and draws it.
 * Both paths share static fields: the transit hamster and its slot, the off-hand proxy snapshot,
 * several countdowns that only tickClient advances, and the last triggered animation; failed
 * reflective calls read as empty, null or false.
 */
package punchy.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1262;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_3883;
import net.minecraft.class_3966;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

// Integration layer for Adorable Hamster Pets (AHP).
public final class AdorableHamsterPetsCompat {
    private static final boolean DEBUG_THROW_LOGS = true;
    /**
     * Used three ways: in the platform's isModLoaded check, as the namespace of HAMSTER_ID and
     * HAMSTER_PROJECTILE_ID, and as a substring hint when scanning key mappings for the pet key.
     */
    private static final String MOD_ID = "adorablehamsterpets";
    /**
     * Exact effect name for a plain hamster grip on the clip's own arm with no state token; it is
     * checked through isEffectActive rather than by prefix.
     */
    private static final String CHANGE_TO_HAMSTER = "change_to_hamster";
    /**
     * CHANGE_TO_HAMSTER_PREFIX is itself a prefix of CHANGE_TO_HAMSTER_OFF_PREFIX, so checks that
     * want only normal-arm tokens test the off prefix first and skip it; otherwise
     * "change_to_hamster_off_sitting" would also read as the normal token "off_sitting".
     */
    private static final String CHANGE_TO_HAMSTER_PREFIX = "change_to_hamster_";
    private static final String CHANGE_TO_HAMSTER_OFF_PREFIX = "change_to_hamster_off_";
    /**
     * When this effect is active for an arm, isGripEffectActive reports no grip for that arm, and
     * tickClient stops holding the transit hamster open on that arm's account.
     */
    private static final String CHANGE_TO_ITEM = "change_to_item";
    /**
     * Fallback clip names used when no per-item configuration supplies a mount or release clip.
     */
    private static final String SHOULDER_MOUNT_ANIMATION = "adorable_cute_feat";
    private static final String SHOULDER_YEET_ANIMATION = "adorable_cute_feat2";
    /**
     * Type strings compared with CustomAnimationEntry.type through matchesType, which ignores
     * case, underscores, hyphens and spaces, so a configured type "Hamster R Shoulder" matches
     * TYPE_HAMSTER_RIGHT_SHOULDER.
     */
    private static final String TYPE_HAMSTER_RIGHT_SHOULDER = "hamster_r_shoulder";
    private static final String TYPE_HAMSTER_LEFT_SHOULDER = "hamster_l_shoulder";
    private static final String TYPE_HAMSTER_HEAD = "hamster_head";
    private static final String TYPE_HAMSTER_YEET = "hamster_yeet";
    private static final String TYPE_HAMSTER_THROW_RIGHT_SOULDER = "hamster_throw_right_soulder";
    private static final String TYPE_HAMSTER_THROW_LEFT_SOULDER = "hamster_throw_left_soulder";
    private static final String TYPE_HAMSTER_THROW_HEAD = "hamster_throw_head";
    private static final String TYPE_HAMSTER_PET = "hamster_pet";
    private static final String TYPE_HAMSTER_DISMOUNT = "hamster_dismount";
    private static final String TYPE_USE_ITEM = "useitem";
    /**
     * Registry id compared against entity type ids by isHamsterEntity, and used to look up the
     * entity type when a grip dummy is created.
     */
    private static final class_2960 HAMSTER_ID =
            class_2960.method_60655(MOD_ID, "hamster");
    /**
     * Only entities of this type count in isHamsterProjectileNearby, which decides whether a
     * dismount is shown as a throw.
     */
    private static final class_2960 HAMSTER_PROJECTILE_ID =
            class_2960.method_60655(MOD_ID, "hamster_projectile");
    /**
     * Uniform scale applied to the pose stack just before the grip dummy is drawn.
     */
    private static final float HAMSTER_SCALE = 0.55f;
    /**
     * Default horizontal movement set on the dummy each frame by updateTransitState; a motion
     * token can replace it, and any other non-empty token sets it to zero.
     */
    private static final double WALK_SPEED = 0.03d;
    /**
     * Ticks after a mount or throw charge during which tickClient keeps activeTransitHamster. It
     * counts down one per tick; once it reaches zero the transit tag is cleared unless a grip
     * effect is still holding it.
     */
    private static final int TRANSIT_HOLD_TICKS = 30;

    /**
     * Latches the first isModLoaded answer, so the platform is asked only once per run.
     */
    private static boolean availabilityChecked;
    private static boolean available;

    /**
     * One-shot reflection outcome: once reflectionFailed is set, ensureReflectionReady returns
     * false on every later call and nothing is retried.
     */
    private static boolean reflectionReady;
    private static boolean reflectionFailed;

    /**
     * Enum constants of the mod's shoulder location type. They are compared by identity
     * throughout, serve as keys of gripRenderDummies, and are passed straight to
     * getShoulderHamster.
     */
    private static Object rightShoulderSlot;
    private static Object leftShoulderSlot;
    private static Object headSlot;

    /**
     * Reflective handles filled by ensureReflectionReady. Any of them may stay null when not
     * found, except getShoulderHamsterMethod, hamsterStateFromNbtMethod and
     * applyHamsterStateMethod, whose absence fails setup; optional handles are null-checked or
     * called inside a catch.
     */
    private static Method getShoulderHamsterMethod;
    private static Method getMountOrderQueueMethod;
    private static Method getNextHamsterToDismountDataMethod;
    private static Method getClientHamsterStateMethod;
    private static Method hamsterStateFromNbtMethod;
    private static Method hamsterStateToNbtMethod;
    private static Method saveToHamsterStateMethod;
    private static Method applyHamsterStateMethod;
    private static Method updateDummyStateMethod;
    private static Method setShoulderPetMethod;
    private static Method setSittingMethod;
    private static Method setBeggingMethod;
    private static Method setSleepingMethod;
    private static Method setKnockedOutMethod;
    private static Method setSulkingMethod;
    private static Method setTauntingMethod;
    private static Method setPresentingItemMethod;
    private static Method setOreTargetAboveMethod;
    private static Method setCelebratingDiamondMethod;
    private static Method setActiveCustomGoalDebugNameMethod;
    private static Method setCurrentDeepSleepAnimIdMethod;
    private static Method setDozingPhaseMethod;
    private static Method setHamsterFlagMethod;
    private static Method triggerAnimMethod;
    private static Method stopTriggeredAnimMethod;
    private static Method isLureItemMethod;
    private static Method getAnimatableInstanceCacheMethod;
    private static Method hamsterGetItemsMethod;
    private static Method getManagerForIdMethod;
    private static Method updatedAtMethod;
    /**
     * Double field on the hamster that applyShaderMultipassAnimationFix reads and writes to detect
     * a repeated render at the same tick time.
     */
    private static Field lastRenderTimeField;
    private static Field cleaningFlagField;
    private static Field beggingFlagField;

    /**
     * Static fields of the mod's client class, read every tick by updateThrowQueueAnimations:
     * whether a throw is being queued, how many ticks it has been held, and how many ticks are
     * required.
     */
    private static Field throwIsQueuingField;
    private static Field throwQueueTicksField;
    private static Field throwQueueRequiredTicksField;

    /**
     * The mod's static petting countdown. isClientPettingActive treats a value above zero as
     * petting, and forceClearClientPettingFeedback writes zero into it to end petting at once.
     */
    private static Field clientPettingTicksField;
    /**
     * Static key binding field on the mod's key binding holder, found by its exact name or else by
     * a name hint in ensureReflectionReady.
     */
    private static Field petHamsterKeyBindingField;
    /**
     * Per-player fields that ensurePlayerPettingFields looks up lazily on the player's runtime
     * class hierarchy.
     */
    private static Field playerPettingHamsterField;
    private static Field playerPettingTimerField;
    /**
     * Key binding accessors cached across calls; each is looked up again whenever its declaring
     * class differs from the class of the binding being read.
     */
    private static Method keyBindingIsDownMethod;
    private static Method keyBindingConsumeClickMethod;
    private static Method keyBindingGetKeyMethod;
    /**
     * Previous-tick physical state of the pet key, used for rising-edge detection in
     * isPetHamsterKeyJustPressed.
     */
    private static boolean lastPetHamsterPhysicalDown;

    /**
     * Renderer instance built with a null parent; it is used only as the receiver for the
     * applyHamsterState and updateDummyState calls.
     */
    private static Object shoulderRendererInstance;

    /**
     * Player whose slots are being tracked. When it changes, tickClient re-seeds the three
     * previous tags and returns without comparing, so hamsters already seated on a player who has
     * just appeared are not treated as new mounts.
     */
    private static UUID trackedPlayerUuid;
    /**
     * Each slot's tag from the last tick, taken through copyTag; tickClient compares the current
     * tags against these to spot a slot going from empty to occupied or back.
     */
    private static class_2487 previousRightShoulder = new class_2487();
    private static class_2487 previousLeftShoulder = new class_2487();
    private static class_2487 previousHead = new class_2487();
    /**
     * Tag of the hamster shown in the grip, set when a slot is mounted or a throw charge starts;
     * an empty tag makes resolveRenderEntity fall back to the live slot hamsters.
     */
    private static class_2487 activeTransitHamster = new class_2487();
    /**
     * Slot the transit hamster belongs to. It is also the gripRenderDummies key the hamster
     * renders through, and the location used for the dismount clip when petting is cancelled.
     */
    private static Object activeTransitLocation;
    private static int activeTransitTicks;
    /**
     * Hand found by resolveLureHand at the last mount. Release, throw-phase and petting clips
     * prefer this hand, with class_1268.field_5808 as the default.
     */
    private static class_1268 lastLureHand = class_1268.field_5808;
    /**
     * Set after a plain dismount. For THROW_OUTCOME_TIMEOUT_TICKS ticks, a hamster projectile
     * appearing near the player upgrades the dismount into the release clip for this location.
     */
    private static Object pendingYeetLocation;
    private static int pendingYeetTicks;
    /**
     * Queue values from the previous tick; updateThrowQueueAnimations compares against them to
     * detect when a throw queue starts and ends.
     */
    private static boolean lastThrowQueued;
    private static int lastThrowQueueTicks;
    /**
     * Slot of the throw being charged; after the queue ends it is kept only while
     * throwChargeActive waits for an outcome.
     */
    private static Object activeThrowLocation;
    /**
     * True from the charge clip until a mount, a dismount or yeet classification, or the abort
     * once throwOutcomeWaitTicks runs out.
     */
    private static boolean throwChargeActive;
    /**
     * Petting state seen on the previous tick, plus the name of the petting clip that was started,
     * which is used to recognise that clip while it plays.
     */
    private static boolean lastPettingActive;
    private static String lastPettingClipName = "";
    /**
     * Previous-tick states of the two cancel key bindings and of the pet key's logical state, used
     * for rising-edge detection.
     */
    private static boolean lastAttackKeyDown;
    private static boolean lastUseKeyDown;
    private static boolean lastPetHamsterKeyDown;
    /**
     * Ticks left after a pet-key cancel during which updatePettingAnimation ignores all petting
     * input.
     */
    private static int pettingCancelSuppressTicks;
    private static final int PETTING_CANCEL_SUPPRESS_TICKS = 8;
    /**
     * Progress fraction below which petting that ends mid-clip counts as a cancel. With a clip of
     * length 2.0, petting that stops at time 1.5 gives 0.75 and plays the dismount clip; stopping
     * at 1.9 gives 0.95 and lets the clip finish.
     */
    private static final float PETTING_NATURAL_END_PROGRESS_THRESHOLD = 0.90f;
    /**
     * Grace ticks after a fully charged throw is released, spent waiting for a dismount or
     * projectile before the abort clip plays; the same value sets the length of the pending yeet
     * window.
     */
    private static int throwOutcomeWaitTicks;
    private static final int THROW_OUTCOME_TIMEOUT_TICKS = 8;
    /**
     * Countdown after a release or abort. When it reaches exactly zero, tickClient stops the last
     * triggered hamster animation on all dummies, clears trigger state and discards every dummy.
     */
    private static int postReleaseCleanupTicks;
    private static final int POST_RELEASE_CLEANUP_DELAY_TICKS = 6;
    /**
     * While above zero, tryRenderHamsterInGrip discards the requested state token, which clears
     * forced states and trigger state on the dummy.
     */
    private static int suppressTimelineStateTicks;
    private static final int SUPPRESS_TIMELINE_AFTER_RELEASE_TICKS = 12;
    /**
     * While above zero, triggerTimelineHamsterAnimation treats a repeat of the current animation
     * name as already applied, and refreshTimelineTriggerLifecycle skips its stop calls, so the
     * triggered animation carries across the switch to a release clip.
     */
    private static int preserveTriggeredAnimTicks;
    private static final int PRESERVE_TRIGGERED_ANIM_TRANSITION_TICKS = 14;
    /**
     * Snapshot of the hamster the player is aiming at or petting, drawn on the off side when only
     * off-prefixed effects are active. Each refresh resets its TTL to OFFHAND_PROXY_STATE_TTL, and
     * tickClient counts the TTL down only while no off-prefixed effect plays.
     */
    private static class_2487 offhandProxyHamsterState = new class_2487();
    private static int offhandProxyHamsterStateTicks;
    private static final int OFFHAND_PROXY_STATE_TTL = 40;
    /**
     * Entity id the snapshot came from. The value -1 means none is known, which includes snapshots
     * taken from the player's own petting field; those are not refreshed by id.
     */
    private static int offhandProxyHamsterEntityId = -1;
    /**
     * Set when petting starts. While true, refreshOffhandProxyHamsterState only refreshes the
     * already chosen entity and ignores the crosshair.
     */
    private static boolean lockOffhandProxyDuringPetting;

    /**
     * State resolved from the playing clip for one arm: the normalized token, an optional trigger
     * key stamping where on the timeline it came from, and the clip, arm and time it was read at,
     * which applyReachedTimelineHamsterTrigger reuses.
     */
    private static final class RequestedHamsterState {
        final String token;
        final String triggerKey;
        final AnimationClip clip;
        final class_1306 clipArm;
        final float clipTime;

        /**
         * Carries no clip data; resolveLatestTimelineStateToken returns this form, and
         * resolveRequestedHamsterStateFromClip rewraps it with the clip details.
         */
        private RequestedHamsterState(String token, String triggerKey) {
            this(token, triggerKey, null, null, 0.0f);
        }

        private RequestedHamsterState(String token, String triggerKey,
                                      AnimationClip clip, class_1306 clipArm, float clipTime) {
            // A null token becomes empty so that callers can test token.isEmpty() directly.
            this.token = token == null ? "" : token;
            this.triggerKey = triggerKey;
            this.clip = clip;
            this.clipArm = clipArm;
            this.clipTime = clipTime;
        }
    }

    // Tracks triggered animation assets from timeline tokens (anim_* / *_pose).
    private static String lastTimelineTriggerToken = "";
    /**
     * Clip and time seen on the previous render; refreshTimelineTriggerLifecycle compares against
     * them to spot a clip change or a rewind.
     */
    private static AnimationClip lastTimelineClipRef;
    private static float lastTimelineClipTime = -1.0f;
    /**
     * Name last passed to triggerAnim on the "mainController" controller. This is the animation
     * stopped before the next trigger and during cleanups.
     */
    private static String lastTimelineTriggeredAnimName = "";

    /**
     * One dummy hamster entity per slot key, kept between frames so its animation state persists.
     * An entry is replaced when the player's level object changes, and the whole map is cleared by
     * resetTracking and by the post-release cleanup.
     */
    private static final Map<Object, class_1297> gripRenderDummies = new HashMap<>();

    private AdorableHamsterPetsCompat() {
    }

    // Called once per client tick.
    public static void tickClient(class_310 client) {
        // The tick runs in a fixed order: reset when unavailable, re-seed on player change, throw
        // queue edges, petting, slot transitions, pending yeet, charge timeout, cleanup countdowns
        // and finally the off-hand proxy. With the mod absent or reflection failed, all tick
        // tracking is cleared on every call so nothing stale survives.
        if (!isAvailable() || !ensureReflectionReady()) {
            resetTracking();
            return;
        }
        // A missing local player or level also resets tracking; the UUID check below then re-seeds
        // once a player returns.
        if (client == null || !((Object) client.field_1724 instanceof class_746 player) || client.field_1687 == null) {
            resetTracking();
            return;
        }

        // getShoulderHamster returns an empty tag for an empty slot or any failure, so the
        // comparisons below never see null.
        UUID playerUuid = player.method_5667();
        class_2487 currentRight = getShoulderHamster(player, rightShoulderSlot);
        class_2487 currentLeft = getShoulderHamster(player, leftShoulderSlot);
        class_2487 currentHead = getShoulderHamster(player, headSlot);

        // Seeding returns early, so no transition is detected on the first tick for a player.
        if (trackedPlayerUuid == null || !trackedPlayerUuid.equals(playerUuid)) {
            trackedPlayerUuid = playerUuid;
            previousRightShoulder = copyTag(currentRight);
            previousLeftShoulder = copyTag(currentLeft);
            previousHead = copyTag(currentHead);
            activeTransitHamster = new class_2487();
            activeTransitTicks = 0;
            lastThrowQueued = false;
            lastThrowQueueTicks = 0;
            activeThrowLocation = null;
            throwChargeActive = false;
            throwOutcomeWaitTicks = 0;
            postReleaseCleanupTicks = 0;
            return;
        }

        // Queue lifecycle: update charge/release/abort animations from AHP queue state.
        updateThrowQueueAnimations(client, player, currentRight, currentLeft, currentHead);
        // Petting is updated before the slot comparisons so that the dismount branch below sees
        // this tick's petting status through isPettingAnimationActive.
        updatePettingAnimation(client, player);

        class_2487 mountedHamster = null;
        Object mountedLocation = null;
        Object dismountedLocation = null;

        // Slots are checked right, then left, then head, and at most one mount and one dismount
        // are recorded per tick. A mount wins: if the right slot empties while the left fills in
        // the same tick, the mount clip plays for the left slot and the dismount is dropped.
        mountedHamster = newlyOccupied(currentRight, previousRightShoulder);
        if (mountedHamster != null) {
            mountedLocation = rightShoulderSlot;
        } else if (becameEmpty(currentRight, previousRightShoulder)) {
            dismountedLocation = rightShoulderSlot;
        }

        if (mountedHamster == null) {
            mountedHamster = newlyOccupied(currentLeft, previousLeftShoulder);
            if (mountedHamster != null) {
                mountedLocation = leftShoulderSlot;
            } else if (dismountedLocation == null && becameEmpty(currentLeft, previousLeftShoulder)) {
                dismountedLocation = leftShoulderSlot;
            }
        }

        if (mountedHamster == null) {
            mountedHamster = newlyOccupied(currentHead, previousHead);
            if (mountedHamster != null) {
                mountedLocation = headSlot;
            } else if (dismountedLocation == null && becameEmpty(currentHead, previousHead)) {
                dismountedLocation = headSlot;
            }
        }

        // The previous tags are refreshed every tick after the comparisons, so each transition is
        // reported exactly once.
        previousRightShoulder = copyTag(currentRight);
        previousLeftShoulder = copyTag(currentLeft);
        previousHead = copyTag(currentHead);

        // A mount restarts the transit hold at TRANSIT_HOLD_TICKS and cancels any pending yeet or
        // charge outcome, since the hamster is seated again.
        if (mountedHamster != null) {
            activeTransitHamster = mountedHamster;
            activeTransitLocation = mountedLocation;
            activeTransitTicks = TRANSIT_HOLD_TICKS;
            playShoulderMountAnimation(client, player, mountedLocation);
            pendingYeetLocation = null;
            pendingYeetTicks = 0;
            throwChargeActive = false;
            throwOutcomeWaitTicks = 0;
        } else if (dismountedLocation != null) {
            if (isPettingAnimationActive()) {
                // Petting owns hand/offhand animation while hamster is dismounted for interaction.
                pendingYeetLocation = null;
                pendingYeetTicks = 0;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
            } else if (isHamsterProjectileNearby(player)) {
                // Dismount left a projectile nearby -> throw/yeet feedback.
                playShoulderYeetAnimation(client, player, dismountedLocation);
                pendingYeetLocation = null;
                pendingYeetTicks = 0;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
            } else {
                // Normal dismount.
                playShoulderThrowPhaseAnimation(client, player, dismountedLocation, "dismount");
                // The dismount clip plays now, and pendingYeetTicks keeps checking for a
                // projectile over the next ticks in case the throw entity appears later.
                pendingYeetLocation = dismountedLocation;
                pendingYeetTicks = THROW_OUTCOME_TIMEOUT_TICKS;
            }
        } else if (activeTransitTicks > 0) {
            activeTransitTicks--;
        } else if (!isItemEffectActive(class_1306.field_6183)
                && !isItemEffectActive(class_1306.field_6182)
                && (isGripEffectActive(class_1306.field_6183) || isGripEffectActive(class_1306.field_6182))) {
            // Grip persists until timeline emits change_to_item.
        } else {
            // Transit ends once the hold has run out and no grip effect is active without an item
            // effect; resolveRenderEntity then falls back to the slot hamsters.
            activeTransitHamster = new class_2487();
            activeTransitLocation = null;
            activeTransitTicks = 0;
        }

        // Example: a dismount sets 8 ticks. If a projectile owned by the player shows up on the
        // third following tick, the release clip replaces the dismount clip; otherwise the
        // location is forgotten after the eighth tick.
        if (pendingYeetTicks > 0) {
            if (isHamsterProjectileNearby(player)) {
                // Delayed yeet detection: projectile appears shortly after dismount.
                playShoulderYeetAnimation(client, player, pendingYeetLocation);
                pendingYeetLocation = null;
                pendingYeetTicks = 0;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
            } else {
                pendingYeetTicks--;
                if (pendingYeetTicks <= 0) {
                    pendingYeetLocation = null;
                }
            }
        }

        // This counts down only after a fully charged release has set throwOutcomeWaitTicks; a
        // mount, a dismount classification or a yeet zeroes it first.
        if (throwChargeActive && throwOutcomeWaitTicks > 0) {
            throwOutcomeWaitTicks--;
            if (throwOutcomeWaitTicks <= 0) {
                // Charged but no throw followed; abort charge pose.
                if (activeThrowLocation != null) {
                    playShoulderThrowAbortAnimation(client, player, activeThrowLocation);
                }
                throwChargeActive = false;
                activeThrowLocation = null;
            }
        }

        // Fires on the tick the counter reaches exactly zero. With
        // POST_RELEASE_CLEANUP_DELAY_TICKS at 6, that is six ticks after a release or abort,
        // inside the 12-tick suppression window and before the 14-tick preservation window ends.
        if (postReleaseCleanupTicks > 0) {
            postReleaseCleanupTicks--;
            if (postReleaseCleanupTicks == 0) {
                // Hold/grip can be reclaimed by timeline state; clear release hold tokens/assets.
                stopLastTimelineTriggeredAnimationOnAllDummies();
                clearTimelineTriggerState();
                resetAllGripDummies();
            }
        }

        // Both windows are decremented only here, once per tick; the render path only reads them.
        if (suppressTimelineStateTicks > 0) {
            suppressTimelineStateTicks--;
        }
        if (preserveTriggeredAnimTicks > 0) {
            preserveTriggeredAnimTicks--;
        }

        // Keep short-lived snapshot of hamster being petted so off-<arm> can still render after hand data ends.
        refreshOffhandProxyHamsterState(player);
        // refreshOffhandProxyHamsterState above resets the TTL on most ticks while a hamster is
        // targeted or its cached entity is still loaded, so this countdown mainly progresses once
        // neither holds. Even then it pauses while any off-prefixed effect plays.
        boolean offOnlyActiveNow = hasAnyOffPrefixedEffectActive();
        if (!offOnlyActiveNow && offhandProxyHamsterStateTicks > 0) {
            offhandProxyHamsterStateTicks--;
            if (offhandProxyHamsterStateTicks <= 0) {
                offhandProxyHamsterState = new class_2487();
                offhandProxyHamsterEntityId = -1;
            }
        }
    }

    /**
     * Reports only the mod's own petting countdown; the result is false when the mod is absent,
     * reflection failed or the client is null.
     */
    public static boolean isPettingFeedbackActive(class_310 client) {
        if (!isAvailable() || !ensureReflectionReady() || client == null) {
            return false;
        }
        return isClientPettingActive();
    }

    /**
     * Decides for one arm whether a hamster replaces the held item this frame and, if so, draws
     * it; whenever a precondition fails it returns false without drawing. The dummy is chosen, its
     * motion and forced state are set from the playing clip's tokens, timeline animations are
     * triggered, and it is rendered inside a pushed pose.
     */
    public static boolean tryRenderHamsterInGrip(class_742 player, class_1306 arm, class_4587 poseStack,
                                                 class_4597 buffer, int combinedLight, float partialTicks) {
        if (!isAvailable() || !ensureReflectionReady()) {
            return false;
        }

        if (player == null || arm == null || poseStack == null || buffer == null) {
            return false;
        }

        // Off-only mode means every active hamster grip effect is off-prefixed; the mode changes
        // both which arm may draw and which hamster is drawn.
        boolean offOnlyActive = isOffOnlyGripActiveNow();

        // isGripEffectActive also returns true for any arm when an off-prefixed effect exists
        // anywhere, so the next check limits off-only drawing to the player's off arm.
        if (!isGripEffectActive(arm)) {
            return false;
        }
        if (offOnlyActive && !isPlayerOffhandArm(player, arm)) {
            return false;
        }
        if (!offOnlyActive && isItemEffectActive(arm)) {
            return false;
        }

        // Runs before tokens are resolved, so a clip change or rewind clears the last trigger key
        // and lets the first keyframe of the new pass trigger again.
        refreshTimelineTriggerLifecycle();

        class_1297 entity = null;
        // The proxy renders through the dummy keyed by the off arm's shoulder slot. This is the
        // same entity used when that shoulder's hamster is drawn, with the proxy state written
        // over it.
        if (offOnlyActive) {
            // Off-only mode: render proxy hamster on offhand only.
            if (offhandProxyHamsterState == null || offhandProxyHamsterState.method_33133()) {
                return false;
            }
            Object offhandSlot = resolvePlayerOffhandSlot();
            if (offhandSlot != null) {
                entity = getTransitDummy(player, offhandProxyHamsterState, offhandSlot);
            }
            if (entity == null) {
                return false;
            }
        }
        if (!offOnlyActive && entity == null) {
            // Normal mode: transit/shoulder source.
            entity = resolveRenderEntity(player);
        }
        if (entity == null) {
            return false;
        }

        // A null request during the post-release suppression makes applyRequestedHamsterState
        // clear forced states and timeline trigger state, and updateTransitState leaves the dummy
        // at WALK_SPEED.
        RequestedHamsterState requestedState = resolveRequestedHamsterState(arm);
        if (suppressTimelineStateTicks > 0) {
            requestedState = null;
        }
        // The order matters. Motion is set first, then applyRequestedHamsterState resets and sets
        // forced flags, and then the latest trigger reached so far on the same clip is applied; a
        // trigger keyframe earlier than the current state token can therefore still fire.
        updateTransitState(entity, player, requestedState == null ? null : requestedState.token);
        applyRequestedHamsterState(entity, requestedState);
        applyReachedTimelineHamsterTrigger(entity,
                requestedState == null ? null : requestedState.clip,
                requestedState == null ? null : requestedState.clipArm,
                requestedState == null ? 0.0f : requestedState.clipTime,
                arm);
        // Applied right before drawing, so the animation manager sees a distinct update time even
        // when the same frame is rendered more than once.
        applyShaderMultipassAnimationFix(entity, partialTicks);

        // Each drawing path pushes and pops exactly once, leaving the caller's pose stack as it
        // was.
        poseStack.method_22903();
        // Grip render faces opposite by convention; flip Y to match local camera forward.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        // Scale is applied after the rotation, and both act around the current origin.
        poseStack.method_22905(HAMSTER_SCALE, HAMSTER_SCALE, HAMSTER_SCALE);
        // The entity is drawn at the pose stack origin with zero yaw, using the caller's light
        // value and partial tick.
        class_310.method_1551().method_1561().method_3954(entity, 0.0D, 0.0D, 0.0D, 0.0f, partialTicks,
                poseStack, buffer, combinedLight);
        poseStack.method_22909();
        return true;
    }

    /**
     * Picks the hand whose item the mod treats as a lure and resolves a configured or default clip
     * for it. The clip plays on the pose handler with its own speed multiplier and hold-last-frame
     * setting; nothing plays when no clip resolves.
     */
    private static void playShoulderMountAnimation(class_310 client, class_746 player, Object mountedLocation) {
        class_1268 hand = resolveLureHand(player);
        // Recorded even if no clip resolves, so later release, throw and petting clips still
        // prefer this hand.
        lastLureHand = hand == null ? class_1268.field_5808 : hand;
        String animationName = resolveShoulderMountAnimationName(player, hand, mountedLocation);
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(animationName, client, hand);
        // The default mount clip is tried only when a different configured name failed, which
        // avoids repeating the same lookup.
        if (clip == null && !SHOULDER_MOUNT_ANIMATION.equals(animationName)) {
            clip = PunchyAnimationManager.resolveNamedClip(SHOULDER_MOUNT_ANIMATION, client, hand);
        }
        if (clip == null) {
            return;
        }

        // The source hand is set before the use arm is requested, and that arm becomes the pose
        // handler's active arm; the arm-dependent effect checks later compare against it.
        PunchyAnimationManager.setSourceHand(client, hand);
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, clip.isHoldOnLastFrame());
    }

    /**
     * Plays the release clip for a throw out of the given slot. Lookup tries the resolved name on
     * the preferred hand, then on class_1268.field_5810, then the default yeet name on both, and
     * whichever hand succeeded becomes the source hand.
     */
    private static void playShoulderYeetAnimation(class_310 client, class_746 player, Object dismountedLocation) {
        class_1268 preferredHand = lastLureHand == null ? class_1268.field_5808 : lastLureHand;
        String animationName = resolveShoulderYeetAnimationName(player, preferredHand, dismountedLocation, "release");
        if (animationName == null || animationName.isBlank()) {
            return;
        }
        // Release transition: suppress timeline token re-apply and bridge into configured clip.
        preserveTriggeredAnimTicks = PRESERVE_TRIGGERED_ANIM_TRANSITION_TICKS;
        postReleaseCleanupTicks = POST_RELEASE_CLEANUP_DELAY_TICKS;
        suppressTimelineStateTicks = SUPPRESS_TIMELINE_AFTER_RELEASE_TICKS;
        // The three windows above are armed before any clip is resolved, so a release still
        // suppresses tokens and schedules cleanup even if no clip plays.
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(animationName, client, preferredHand);
        class_1268 sourceHand = preferredHand;
        if (clip == null && preferredHand != class_1268.field_5810) {
            clip = PunchyAnimationManager.resolveNamedClip(animationName, client, class_1268.field_5810);
            if (clip != null) {
                sourceHand = class_1268.field_5810;
            }
        }
        if (clip == null && !SHOULDER_YEET_ANIMATION.equals(animationName)) {
            clip = PunchyAnimationManager.resolveNamedClip(SHOULDER_YEET_ANIMATION, client, preferredHand);
            if (clip == null && preferredHand != class_1268.field_5810) {
                clip = PunchyAnimationManager.resolveNamedClip(SHOULDER_YEET_ANIMATION, client, class_1268.field_5810);
                if (clip != null) {
                    sourceHand = class_1268.field_5810;
                }
            }
        }
        if (clip == null) {
            return;
        }

        PunchyAnimationManager.setSourceHand(client, sourceHand);
        class_1306 arm = PunchyAnimationManager.getUseArm(client, sourceHand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, clip.isHoldOnLastFrame());
    }
    /**
     * Charging is the "charge" phase played through the shared phase player.
     */
    private static void playShoulderThrowChargeAnimation(class_310 client, class_746 player, Object throwLocation) {
        playShoulderThrowPhaseAnimation(client, player, throwLocation, "charge");
    }

    /**
     * Plays the abort phase, then zeroes preservation and stops the last triggered hamster
     * animation on every dummy at once instead of waiting for cleanup. Cleanup and token
     * suppression are still scheduled.
     */
    private static void playShoulderThrowAbortAnimation(class_310 client, class_746 player, Object throwLocation) {
        playShoulderThrowPhaseAnimation(client, player, throwLocation, "abbort");
        // Immediately clear stale timeline grip state.
        preserveTriggeredAnimTicks = 0;
        postReleaseCleanupTicks = POST_RELEASE_CLEANUP_DELAY_TICKS;
        suppressTimelineStateTicks = SUPPRESS_TIMELINE_AFTER_RELEASE_TICKS;
        stopLastTimelineTriggeredAnimationOnAllDummies();
        clearTimelineTriggerState();
    }

    /**
     * Shared player for the phases "charge", "release", "abbort" and "dismount". It resolves a
     * per-item name for the slot and phase, tries it on the preferred hand and then on
     * class_1268.field_5810, and plays whatever resolves; the only default name is whatever the
     * resolver returns.
     */
    private static void playShoulderThrowPhaseAnimation(class_310 client, class_746 player,
                                                        Object throwLocation, String phase) {
        // Throw phase (charge/release/abort) - prefer slot/phase specific configured mapping.
        if (client == null || player == null || phase == null || phase.isBlank()) {
            return;
        }
        class_1268 preferredHand = lastLureHand == null ? class_1268.field_5808 : lastLureHand;
        String animationName = resolveShoulderYeetAnimationName(player, preferredHand, throwLocation, phase);
        if (animationName == null || animationName.isBlank()) {
            return;
        }

        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(animationName, client, preferredHand);
        class_1268 sourceHand = preferredHand;
        if (clip == null && preferredHand != class_1268.field_5810) {
            clip = PunchyAnimationManager.resolveNamedClip(animationName, client, class_1268.field_5810);
            if (clip != null) {
                sourceHand = class_1268.field_5810;
            }
        }
        if (clip == null) {
            return;
        }

        PunchyAnimationManager.setSourceHand(client, sourceHand);
        class_1306 arm = PunchyAnimationManager.getUseArm(client, sourceHand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, clip.isHoldOnLastFrame());
    }

    /**
     * Returns a clip name for a mount into the given slot, based on the item in the lure hand: a
     * slot-specific entry first, then a "useitem" entry, then SHOULDER_MOUNT_ANIMATION. A missing
     * player, hand, item or configuration yields the default.
     */
    private static String resolveShoulderMountAnimationName(class_746 player, class_1268 hand, Object mountedLocation) {
        if (player == null || hand == null) {
            return SHOULDER_MOUNT_ANIMATION;
        }
        // class_1268.field_5810 reads the stack from method_6079; any other hand reads the stack
        // from method_6047.
        class_1799 stack = hand == class_1268.field_5810 ? player.method_6079() : player.method_6047();
        if (stack == null || stack.method_7960()) {
            return SHOULDER_MOUNT_ANIMATION;
        }

        // Entries come from ToolTuning for this exact stack, so mount clips can differ per held
        // item.
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return SHOULDER_MOUNT_ANIMATION;
        }

        // Mount priority: mount-location specific -> useitem(all slots) -> default fallback.
        String preferredSlotType = resolveShoulderSlotType(mountedLocation);
        if (!preferredSlotType.isEmpty()) {
            String specific = resolveAnimationNameByType(entries, preferredSlotType);
            if (specific != null && !specific.isBlank()) {
                return specific;
            }
        }
        String legacyUseItem = resolveAnimationNameByType(entries, TYPE_USE_ITEM);
        if (legacyUseItem != null && !legacyUseItem.isBlank()) {
            return legacyUseItem;
        }
        return SHOULDER_MOUNT_ANIMATION;
    }

    /**
     * Example for phase "release" from leftShoulderSlot: the preferred stack's first entry of type
     * "hamster_throw_left_soulder" supplies its release clip or its generic name. Failing that
     * comes a "hamster_yeet" entry on the same stack, then the same two lookups on the other
     * hand's stack, then SHOULDER_YEET_ANIMATION. A "dismount" phase first checks each stack for a
     * "hamster_dismount" entry.
     */
    private static String resolveShoulderYeetAnimationName(class_746 player, class_1268 preferredHand,
                                                           Object dismountedLocation, String phase) {
        if (player == null) {
            return SHOULDER_YEET_ANIMATION;
        }
        // Only this comparison ignores case; resolveThrowAnimationName lower-cases the phase on
        // its own.
        boolean dismountPhase = "dismount".equalsIgnoreCase(phase);
        // Dismount/release priority: dismount type -> slot-phase mapping -> slot base type -> yeet -> defaults.
        String slotThrowType = resolveThrowSlotType(dismountedLocation);
        class_1799 preferredStack = preferredHand == class_1268.field_5810
                ? player.method_6079()
                : player.method_6047();
        String resolved = null;
        if (dismountPhase) {
            resolved = resolveAnimationNameForStackType(preferredStack, TYPE_HAMSTER_DISMOUNT);
            if (resolved != null && !resolved.isBlank()) {
                return resolved;
            }
        }
        resolved = resolveThrowAnimationName(preferredStack, slotThrowType, phase);
        if (resolved == null || resolved.isBlank()) {
            resolved = resolveAnimationNameForStackType(preferredStack, TYPE_HAMSTER_YEET);
        }
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }

        // The other hand is the opposite of preferredHand, so both stacks are searched before any
        // default is used.
        class_1268 otherHand = preferredHand == class_1268.field_5810
                ? class_1268.field_5808
                : class_1268.field_5810;
        class_1799 otherStack = otherHand == class_1268.field_5810
                ? player.method_6079()
                : player.method_6047();
        if (dismountPhase) {
            resolved = resolveAnimationNameForStackType(otherStack, TYPE_HAMSTER_DISMOUNT);
            if (resolved != null && !resolved.isBlank()) {
                return resolved;
            }
        }
        resolved = resolveThrowAnimationName(otherStack, slotThrowType, phase);
        if (resolved == null || resolved.isBlank()) {
            resolved = resolveAnimationNameForStackType(otherStack, TYPE_HAMSTER_YEET);
        }
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }
        // When nothing is configured, a dismount returns the type name itself, which callers then
        // resolve as a clip name.
        if (dismountPhase) {
            return TYPE_HAMSTER_DISMOUNT;
        }
        return SHOULDER_YEET_ANIMATION;
    }

    /**
     * Maps a slot constant to its throw type string by identity. Null or any other object, such as
     * an unrecognised queue element, maps to "", which makes resolveThrowAnimationName return
     * null.
     */
    private static String resolveThrowSlotType(Object location) {
        if (location == null) {
            return "";
        }
        if (location == rightShoulderSlot) {
            return TYPE_HAMSTER_THROW_RIGHT_SOULDER;
        }
        if (location == leftShoulderSlot) {
            return TYPE_HAMSTER_THROW_LEFT_SOULDER;
        }
        if (location == headSlot) {
            return TYPE_HAMSTER_THROW_HEAD;
        }
        return "";
    }

    /**
     * Only the first entry whose type matches is consulted. It returns its phase-specific clip if
     * one is set, otherwise its generic name, even when that is null, and later entries of the
     * same type are not reached. An unrecognised phase falls straight to the generic name.
     */
    private static String resolveThrowAnimationName(class_1799 stack, String throwType, String phase) {
        if (stack == null || throwType == null || throwType.isBlank() || phase == null || phase.isBlank()) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (!matchesType(entry.type, throwType)) {
                continue;
            }
            String clipName;
            // Prefer charge/release/abort phase clips before generic fallback.
            clipName = switch (phase.toLowerCase(Locale.ROOT)) {
                case "charge" -> trimToNull(entry.charge);
                case "release" -> trimToNull(entry.release);
                case "abort", "abbort" -> trimToNull(entry.abbort != null ? entry.abbort : entry.abort);
                default -> null;
            };
            if (clipName != null) {
                return clipName;
            }
            return resolveAnimationName(entry);
        }
        return null;
    }

    /**
     * Null or blank input gives null, so a whitespace-only phase clip falls through to the generic
     * name.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Both sides are normalized the same way: " Hamster-Pet " and "hamster_pet" both become
     * "hamsterpet". A null on either side does not match.
     */
    private static boolean matchesType(String actualType, String targetType) {
        if (actualType == null || targetType == null) {
            return false;
        }
        String normalizedType = actualType.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        String normalizedTarget = targetType.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        return normalizedType.equals(normalizedTarget);
    }

    /**
     * Mount counterpart of resolveThrowSlotType, using the mount type strings.
     */
    private static String resolveShoulderSlotType(Object mountedLocation) {
        if (mountedLocation == null) {
            return "";
        }
        if (mountedLocation == rightShoulderSlot) {
            return TYPE_HAMSTER_RIGHT_SHOULDER;
        }
        if (mountedLocation == leftShoulderSlot) {
            return TYPE_HAMSTER_LEFT_SHOULDER;
        }
        if (mountedLocation == headSlot) {
            return TYPE_HAMSTER_HEAD;
        }
        return "";
    }

    /**
     * Unlike resolveThrowAnimationName, a matching entry with no usable name is skipped and the
     * search continues, so the first matching entry that names a clip wins.
     */
    private static String resolveAnimationNameByType(List<PunchyTuningConfig.CustomAnimationEntry> entries, String targetType) {
        if (entries == null || entries.isEmpty() || targetType == null || targetType.isBlank()) {
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!matchesType(entry.type, targetType)) {
                continue;
            }
            String resolved = resolveAnimationName(entry);
            if (resolved != null && !resolved.isBlank()) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Null or empty configuration for the stack gives null, which callers treat as not configured.
     */
    private static String resolveAnimationNameForStackType(class_1799 stack, String targetType) {
        if (stack == null || targetType == null || targetType.isBlank()) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return resolveAnimationNameByType(entries, targetType);
    }

    /**
     * Returns the first non-blank of animation, name, alternateName, secondaryName and
     * tertiaryName, trimmed, or null when all are blank.
     */
    private static String resolveAnimationName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name.trim();
        }
        if (entry.alternateName != null && !entry.alternateName.isBlank()) {
            return entry.alternateName.trim();
        }
        if (entry.secondaryName != null && !entry.secondaryName.isBlank()) {
            return entry.secondaryName.trim();
        }
        if (entry.tertiaryName != null && !entry.tertiaryName.isBlank()) {
            return entry.tertiaryName.trim();
        }
        return null;
    }

    /**
     * Asks the mod's isLureItem about the method_6047 stack first, then about the method_6079
     * stack; if both match, class_1268.field_5808 wins. A missing handle, a non-Boolean result or
     * any failure also yields class_1268.field_5808.
     */
    private static class_1268 resolveLureHand(class_746 player) {
        if (player == null) {
            return class_1268.field_5808;
        }
        try {
            if (isLureItemMethod != null) {
                Object mainMatch = isLureItemMethod.invoke(null, player.method_6047());
                if (mainMatch instanceof Boolean b && b) {
                    return class_1268.field_5808;
                }
                Object offMatch = isLureItemMethod.invoke(null, player.method_6079());
                if (offMatch instanceof Boolean b && b) {
                    return class_1268.field_5810;
                }
            }
        } catch (Throwable ignored) {
        }
        return class_1268.field_5808;
    }

    /**
     * Reports a mount only when the slot goes from empty to occupied, returning the current tag
     * through copyTag; a slot whose hamster is swapped for another within one tick is not
     * reported.
     */
    private static class_2487 newlyOccupied(class_2487 current, class_2487 previous) {
        if (current == null || current.method_33133()) {
            return null;
        }
        if (previous != null && !previous.method_33133()) {
            return null;
        }
        return copyTag(current);
    }

    /**
     * Mirror of newlyOccupied: the slot was occupied last tick and is empty now, with null counted
     * as empty.
     */
    private static boolean becameEmpty(class_2487 current, class_2487 previous) {
        boolean currentEmpty = current == null || current.method_33133();
        boolean previousOccupied = previous != null && !previous.method_33133();
        return previousOccupied && currentEmpty;
    }

    /**
     * Looks for HAMSTER_PROJECTILE_ID entities other than the player within the area given by
     * method_1014 with 5.0 on the player's method_5829 box. A match that is a class_1676 counts
     * only if its method_24921 returns this player; any other entity of that type counts
     * regardless.
     */
    private static boolean isHamsterProjectileNearby(class_742 player) {
        if (player == null || player.method_37908() == null) {
            return false;
        }
        class_238 searchBox = player.method_5829().method_1014(5.0d);
        List<class_1297> matches = player.method_37908().method_8333(player, searchBox, entity -> {
            if (entity == null) {
                return false;
            }
            class_2960 typeId = class_7923.field_41177.method_10221(entity.method_5864());
            if (!HAMSTER_PROJECTILE_ID.equals(typeId)) {
                return false;
            }
            if (entity instanceof class_1676 projectile) {
                return projectile.method_24921() == player;
            }
            return true;
        });
        return !matches.isEmpty();
    }

    /**
     * Turns the mod's throw-queue flags into clips: a rising edge starts a charge, and a falling
     * edge either aborts (held too briefly) or opens the outcome window. Example with
     * requiredTicks of 15: a release after 10 queued ticks plays the abort clip, while after 20
     * ticks tickClient waits up to 8 ticks for a dismount or projectile before aborting.
     */
    private static void updateThrowQueueAnimations(class_310 client, class_746 player, class_2487 currentRight,
                                                   class_2487 currentLeft, class_2487 currentHead) {
        // Missing fields read as not queued, zero ticks and 15 required ticks, and the required
        // count is floored at 1.
        boolean isQueued = readStaticBoolean(throwIsQueuingField, false);
        int queueTicks = readStaticInt(throwQueueTicksField, 0);
        int requiredTicks = Math.max(1, readStaticInt(throwQueueRequiredTicksField, 15));
        // Queue edge handling: false->true charge, true->false release, release with short hold -> abort.

        if (isQueued && !lastThrowQueued) {
            // On a rising edge, the hamster the mod will dismount next decides whether to charge.
            // Both early returns still record the queue state, so the same edge is not handled
            // again on the next tick.
            class_2487 queuedThrowHamster = getNextQueuedThrowHamsterData(player);
            if (queuedThrowHamster == null || queuedThrowHamster.method_33133()) {
                activeThrowLocation = null;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
                lastThrowQueued = isQueued;
                lastThrowQueueTicks = queueTicks;
                return;
            }
            // A hamster still cooling down gets no charge clip.
            if (isThrowCooldownActive(player, queuedThrowHamster)) {
                activeThrowLocation = null;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
                lastThrowQueued = isQueued;
                lastThrowQueueTicks = queueTicks;
                return;
            }
            // The queued hamster becomes the transit hamster even when no slot matches it, so it
            // renders in the grip during the charge.
            activeTransitHamster = queuedThrowHamster;
            // Resolve slot from the queued payload.
            activeTransitLocation = resolveThrowLocationFromNbt(queuedThrowHamster, currentRight, currentLeft, currentHead);
            activeTransitTicks = TRANSIT_HOLD_TICKS;
            // The slot comes from an exact tag match first, then from the mod's mount order queue,
            // then from the first occupied slot.
            activeThrowLocation = activeTransitLocation != null
                    ? activeTransitLocation
                    : predictThrowLocation(player, currentRight, currentLeft, currentHead);
            // Keep transit location aligned with mapped charge location to avoid mismatched hold state.
            if (activeTransitLocation == null) {
                activeTransitLocation = activeThrowLocation;
            }
            // When no location could be found, no charge clip plays and no charge state is set.
            if (activeThrowLocation != null) {
                playShoulderThrowChargeAnimation(client, player, activeThrowLocation);
                throwChargeActive = true;
                throwOutcomeWaitTicks = 0;
            }
        }

        if (!isQueued && lastThrowQueued) {
            if (activeThrowLocation != null) {
                // lastThrowQueueTicks holds the count read on the last tick the queue was still
                // active, which is the hold length of this release.
                if (lastThrowQueueTicks < requiredTicks) {
                    playShoulderThrowAbortAnimation(client, player, activeThrowLocation);
                    throwChargeActive = false;
                    throwOutcomeWaitTicks = 0;
                } else if (throwChargeActive) {
                    // Short grace window lets dismount/projectile detection finish classifying throw vs dismount.
                    throwOutcomeWaitTicks = THROW_OUTCOME_TIMEOUT_TICKS;
                }
            }
            // A fully charged throw keeps its location through the outcome window; every other
            // release forgets it.
            if (!throwChargeActive) {
                activeThrowLocation = null;
            }
        }

        lastThrowQueued = isQueued;
        lastThrowQueueTicks = queueTicks;
    }

    /**
     * A cooldown applies only when the tag carries throwCooldownEndTick and that value is greater
     * than the level's method_8510 value; a missing key, player or level means no cooldown.
     */
    private static boolean isThrowCooldownActive(class_746 player, class_2487 queuedThrowHamster) {
        if (player == null || player.method_37908() == null || queuedThrowHamster == null) {
            return false;
        }
        if (!queuedThrowHamster.method_10545("throwCooldownEndTick")) {
            return false;
        }
        return queuedThrowHamster.method_10537("throwCooldownEndTick") > player.method_37908().method_8510();
    }

    /**
     * Drives the petting clip from the mod's petting countdown and from three inputs: attack or
     * use clicks and the pet key. Cases are tried in order and most return early: the suppression
     * window, petting start, click cancel, pet-key cancel, then end-of-petting handling and idle
     * cleanup.
     */
    private static void updatePettingAnimation(class_310 client, class_746 player) {
        if (client == null || player == null) {
            if (lastPettingActive) {
                clearOffhandHamsterPetState();
            }
            lastPettingActive = false;
            lastPettingClipName = "";
            lastAttackKeyDown = false;
            lastUseKeyDown = false;
            lastPetHamsterKeyDown = false;
            return;
        }

        boolean pettingActive = isClientPettingActive();
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean petClipPlaying = isCurrentPettingClip(currentClip)
                && PunchyAnimationManager.POSE_HANDLER.isPlaying();
        // Both edge detectors run every tick before any branch, so their previous-state fields
        // stay current even when a branch returns early.
        boolean cancelClickJustPressed = isPettingCancelClickJustPressed(client);
        boolean petKeyJustPressed = isPetHamsterKeyJustPressed(client);

        // During the window after a pet-key cancel nothing starts or cancels. lastPettingActive is
        // still updated here, so petting that begins inside the window does not trigger the start
        // clip afterwards.
        if (pettingCancelSuppressTicks > 0) {
            pettingCancelSuppressTicks--;
            if (!pettingActive && (!isCurrentPettingClip(PunchyAnimationManager.POSE_HANDLER.getCurrentClip())
                    || !PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
                clearOffhandHamsterPetState();
            }
            lastPettingActive = pettingActive;
            return;
        }

        // When petting starts, the petting clip plays and the proxy target is locked.
        if (pettingActive && !lastPettingActive) {
            playPetHamsterAnimation(client, player);
            lastPettingActive = true;
            return;
        }

        // A fresh attack or use press while petting, or while the petting clip plays, cancels it:
        // the clip is stopped, the mod's countdown is zeroed and a dismount clip plays.
        if (cancelClickJustPressed && (lastPettingActive || petClipPlaying)) {
            forceStopPettingAnimation(client);
            forceClearClientPettingFeedback();
            playPettingCancelDismountAnimation(client, player);
            clearOffhandHamsterPetState();
            lastPettingActive = false;
            return;
        }

        // A fresh pet-key press performs the same cancel as a click and also opens the
        // PETTING_CANCEL_SUPPRESS_TICKS window.
        if (petKeyJustPressed && (pettingActive || lastPettingActive || petClipPlaying)) {
            forceStopPettingAnimation(client);
            forceClearClientPettingFeedback();
            playPettingCancelDismountAnimation(client, player);
            clearOffhandHamsterPetState();
            lastPettingActive = false;
            pettingCancelSuppressTicks = PETTING_CANCEL_SUPPRESS_TICKS;
            return;
        }

        if (!pettingActive && lastPettingActive && petKeyJustPressed) {
            // Pet key pressed in the same tick petting ended.
            forceStopPettingAnimation(client);
            forceClearClientPettingFeedback();
            playPettingCancelDismountAnimation(client, player);
            clearOffhandHamsterPetState();
        } else if (!pettingActive && lastPettingActive) {
            AnimationClip active = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            boolean playingPetClip = isCurrentPettingClip(active)
                    && PunchyAnimationManager.POSE_HANDLER.isPlaying();
            if (playingPetClip && shouldTreatPettingDropAsExplicitCancel(active)) {
                // Explicit cancel only if petting drops before normal-finish threshold.
                forceStopPettingAnimation(client);
                forceClearClientPettingFeedback();
                playPettingCancelDismountAnimation(client, player);
                clearOffhandHamsterPetState();
            } else if (!playingPetClip) {
                clearOffhandHamsterPetState();
            }
        }
        // On idle ticks, with no petting and no petting clip playing, clearOffhandHamsterPetState
        // runs every time; refreshOffhandProxyHamsterState later in tickClient may then take a new
        // snapshot.
        if (!pettingActive && !lastPettingActive
                && !(isCurrentPettingClip(PunchyAnimationManager.POSE_HANDLER.getCurrentClip())
                && PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
            clearOffhandHamsterPetState();
        }
        lastPettingActive = pettingActive;
    }

    /**
     * Finds the pet key binding: the mod's static field if it holds a class_304, otherwise a scan
     * of the options' keyMappings array. In the scan, a binding whose hint mentions the mod id or
     * "hamster" and also "pet" wins at once; otherwise the first binding mentioning the mod id or
     * "hamster" is returned. Nothing is cached, so the scan repeats on each call while the field
     * yields nothing.
     */
    private static class_304 resolvePetHamsterKeyMapping() {
        try {
            if (petHamsterKeyBindingField != null) {
                Object value = petHamsterKeyBindingField.get(null);
                if (value instanceof class_304 mapping) {
                    return mapping;
                }
            }
        } catch (Throwable ignored) {
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690 == null) {
            return null;
        }

        try {
            // keyMappings is looked up by that exact name on the options object's class; if it is
            // not found, there is no binding.
            Field mappingsField = findField(client.field_1690.getClass(), "keyMappings");
            if (mappingsField == null) {
                return null;
            }
            Object raw = mappingsField.get(client.field_1690);
            if (!(raw instanceof class_304[] mappings) || mappings.length == 0) {
                return null;
            }

            class_304 firstCandidate = null;
            for (class_304 mapping : mappings) {
                if (mapping == null) {
                    continue;
                }
                String hint = buildKeyMappingHint(mapping);
                if (hint.isBlank()) {
                    continue;
                }
                String normalized = hint.toLowerCase(Locale.ROOT);
                boolean looksAhp = normalized.contains(MOD_ID) || normalized.contains("hamster");
                boolean looksPet = normalized.contains("pet");
                if (looksAhp && looksPet) {
                    return mapping;
                }
                if (looksAhp && firstCandidate == null) {
                    firstCandidate = mapping;
                }
            }
            return firstCandidate;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Joins the results of the binding's zero-argument getName and getCategory, when those methods
     * exist, with its toString, separated by spaces; the caller lower-cases the result before
     * matching.
     */
    private static String buildKeyMappingHint(class_304 mapping) {
        if (mapping == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            Method getName = findMethod(mapping.getClass(), "getName", 0);
            if (getName != null) {
                Object name = getName.invoke(mapping);
                if (name != null) {
                    sb.append(name).append(' ');
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Method getCategory = findMethod(mapping.getClass(), "getCategory", 0);
            if (getCategory != null) {
                Object category = getCategory.invoke(mapping);
                if (category != null) {
                    sb.append(category).append(' ');
                }
            }
        } catch (Throwable ignored) {
        }
        sb.append(mapping.toString());
        return sb.toString();
    }

    /**
     * Compares the pose handler's current time against the clip length. A length that is zero,
     * negative or NaN fails the > test and counts as a cancel.
     */
    private static boolean shouldTreatPettingDropAsExplicitCancel(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        float len = clip.getLength();
        if (!(len > 0.0f)) {
            // Unknown/invalid length: fail-safe to hard cancel.
            return true;
        }
        float t = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        float progress = t / len;
        return progress < PETTING_NATURAL_END_PROGRESS_THRESHOLD;
    }

    /**
     * Looks up getKey, or else key, on the binding's class and caches it; a result of any type
     * other than class_3675.class_306 gives null.
     */
    private static class_3675.class_306 resolveBoundInputKey(class_304 keyMapping) {
        if (keyMapping == null) {
            return null;
        }
        try {
            Object keyBindingObj = keyMapping;
            if (keyBindingGetKeyMethod == null || keyBindingGetKeyMethod.getDeclaringClass() != keyBindingObj.getClass()) {
                keyBindingGetKeyMethod = findMethod(keyBindingObj.getClass(), "getKey", 0);
                if (keyBindingGetKeyMethod == null) {
                    keyBindingGetKeyMethod = findMethod(keyBindingObj.getClass(), "key", 0);
                }
            }
            if (keyBindingGetKeyMethod == null) {
                return null;
            }
            Object value = keyBindingGetKeyMethod.invoke(keyBindingObj);
            return value instanceof class_3675.class_306 bound ? bound : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A press is reported when any of three signals fires: a click consumed from the binding
     * (consumeClick or wasPressed), a rising edge of its logical down state (isDown or isPressed),
     * or a rising edge of the bound key's physical state polled from the window. Previous states
     * are stored on every call, including after a failure.
     */
    private static boolean isPetHamsterKeyJustPressed(class_310 client) {
        boolean down = false;
        boolean clickConsumed = false;
        boolean physicalDown = false;
        try {
            class_304 keyBinding = resolvePetHamsterKeyMapping();
            if (keyBinding != null) {
                Object keyBindingObj = keyBinding;
                if (keyBindingConsumeClickMethod == null
                        || keyBindingConsumeClickMethod.getDeclaringClass() != keyBindingObj.getClass()) {
                    keyBindingConsumeClickMethod = findMethod(keyBindingObj.getClass(), "consumeClick", 0);
                    if (keyBindingConsumeClickMethod == null) {
                        keyBindingConsumeClickMethod = findMethod(keyBindingObj.getClass(), "wasPressed", 0);
                    }
                }
                if (keyBindingConsumeClickMethod != null) {
                    Object consumed = keyBindingConsumeClickMethod.invoke(keyBindingObj);
                    clickConsumed = consumed instanceof Boolean b && b;
                }

                if (keyBindingIsDownMethod == null
                        || keyBindingIsDownMethod.getDeclaringClass() != keyBindingObj.getClass()) {
                    keyBindingIsDownMethod = findMethod(keyBindingObj.getClass(), "isDown", 0);
                    if (keyBindingIsDownMethod == null) {
                        keyBindingIsDownMethod = findMethod(keyBindingObj.getClass(), "isPressed", 0);
                    }
                }
                if (keyBindingIsDownMethod != null) {
                    Object value = keyBindingIsDownMethod.invoke(keyBindingObj);
                    down = value instanceof Boolean b && b;
                }

                class_3675.class_306 boundKey = resolveBoundInputKey(keyBinding);
                if (client != null && client.method_22683() != null && boundKey != null) {
                    int code = boundKey.method_1444();
                    // Physical polling depends on the bound key's method_1442 type. field_1668 and
                    // field_1671 codes are polled through method_15987, skipping the field_16237
                    // code, and field_1671 also requires glfwGetKeyScancode not to return -1;
                    // field_1672 codes of zero or more are polled with glfwGetMouseButton. Any
                    // other type leaves physicalDown false.
                    switch (boundKey.method_1442()) {
                        case field_1668 -> {
                            if (code != class_3675.field_16237.method_1444()) {
                                physicalDown = class_3675.method_15987(client.method_22683().method_4490(), code);
                            }
                        }
                        case field_1671 -> {
                            if (code != class_3675.field_16237.method_1444()) {
                                physicalDown = GLFW.glfwGetKeyScancode(code) != -1
                                        && class_3675.method_15987(client.method_22683().method_4490(), code);
                            }
                        }
                        case field_1672 -> {
                            if (code >= 0) {
                                physicalDown = GLFW.glfwGetMouseButton(client.method_22683().method_4490(), code) == GLFW.GLFW_PRESS;
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // A failure anywhere reads as nothing pressed, which also stores up-states for the
            // next edge test.
            down = false;
            clickConsumed = false;
            physicalDown = false;
        }

        // Example: a key held physically for three ticks reports true only on the first tick, but
        // a click consumed on the second tick would report true again.
        boolean physicalJustPressed = physicalDown && !lastPetHamsterPhysicalDown;
        boolean logicalJustPressed = down && !lastPetHamsterKeyDown;
        boolean justPressed = clickConsumed || physicalJustPressed || logicalJustPressed;
        lastPetHamsterPhysicalDown = physicalDown;
        lastPetHamsterKeyDown = down;
        return justPressed;
    }

    /**
     * Writes zero into the mod's static countdown so isClientPettingActive reads false from then
     * on; a missing field or a failed write is ignored.
     */
    private static void forceClearClientPettingFeedback() {
        if (clientPettingTicksField == null) {
            return;
        }
        try {
            clientPettingTicksField.setInt(null, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops the pose handler only when its current clip is a petting clip, so a different clip
     * that has taken over is left alone.
     */
    private static void forceStopPettingAnimation(class_310 client) {
        if (client == null) {
            return;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!isCurrentPettingClip(current)) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.stop();
        PunchyAnimationManager.clearSourceHand();
        lastPettingClipName = "";
    }

    /**
     * A clip counts as a petting clip if its trimmed lower-case name contains "hamster_pet" or
     * equals the name of the clip playPetHamsterAnimation last started. Example:
     * "my_hamster_pet_loop" matches, while a configured "stroke" matches only while it is
     * lastPettingClipName.
     */
    private static boolean isCurrentPettingClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        if (TYPE_HAMSTER_PET.equals(normalized) || normalized.contains(TYPE_HAMSTER_PET)) {
            return true;
        }
        return !lastPettingClipName.isBlank() && normalized.equals(lastPettingClipName.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean isClientPettingActive() {
        return getClientPettingTicks() > 0;
    }

    /**
     * Wider than isClientPettingActive: a petting clip still playing after the mod's countdown has
     * ended also counts.
     */
    private static boolean isPettingAnimationActive() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return isClientPettingActive()
                || (isCurrentPettingClip(current) && PunchyAnimationManager.POSE_HANDLER.isPlaying());
    }

    /**
     * A missing field or a failed read gives 0, which means not petting.
     */
    private static int getClientPettingTicks() {
        if (clientPettingTicksField == null) {
            return 0;
        }
        try {
            return clientPettingTicksField.getInt(null);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Locks the proxy target first, then tries the configured or default petting clip on the
     * preferred hand and on class_1268.field_5810, in the same four-step order as the release
     * clip. The resolved clip's name is remembered so that isCurrentPettingClip recognises it.
     */
    private static void playPetHamsterAnimation(class_310 client, class_746 player) {
        // Lock proxy render to pre-petting source.
        lockCurrentOffhandProxyTarget(player);
        class_1268 preferredHand = lastLureHand == null ? class_1268.field_5808 : lastLureHand;
        String animationName = resolvePetAnimationName(player, preferredHand);
        String clipName = (animationName == null || animationName.isBlank()) ? TYPE_HAMSTER_PET : animationName;
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(clipName, client, preferredHand);
        class_1268 sourceHand = preferredHand;
        if (clip == null && preferredHand != class_1268.field_5810) {
            clip = PunchyAnimationManager.resolveNamedClip(clipName, client, class_1268.field_5810);
            if (clip != null) {
                sourceHand = class_1268.field_5810;
            }
        }
        if (clip == null && !TYPE_HAMSTER_PET.equals(clipName)) {
            clip = PunchyAnimationManager.resolveNamedClip(TYPE_HAMSTER_PET, client, preferredHand);
            if (clip == null && preferredHand != class_1268.field_5810) {
                clip = PunchyAnimationManager.resolveNamedClip(TYPE_HAMSTER_PET, client, class_1268.field_5810);
                if (clip != null) {
                    sourceHand = class_1268.field_5810;
                }
            }
        }
        if (clip == null) {
            return;
        }

        lastPettingClipName = clip.getName() == null ? "" : clip.getName();
        PunchyAnimationManager.setSourceHand(client, sourceHand);
        class_1306 arm = PunchyAnimationManager.getUseArm(client, sourceHand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, clip.isHoldOnLastFrame());
    }

    /**
     * A petting cancel reuses the dismount phase, aimed at the transit slot or, when there is
     * none, at the slot mapped from the player's off arm.
     */
    private static void playPettingCancelDismountAnimation(class_310 client, class_746 player) {
        Object location = activeTransitLocation != null ? activeTransitLocation : resolvePlayerOffhandSlot();
        playShoulderThrowPhaseAnimation(client, player, location, "dismount");
    }

    /**
     * Looks for a "hamster_pet" entry on the preferred hand's stack, then on the other hand's
     * stack; null lets the caller use TYPE_HAMSTER_PET as the clip name.
     */
    private static String resolvePetAnimationName(class_746 player, class_1268 preferredHand) {
        if (player == null) {
            return null;
        }
        class_1799 preferredStack = preferredHand == class_1268.field_5810
                ? player.method_6079()
                : player.method_6047();
        String resolved = resolveAnimationNameForStackType(preferredStack, TYPE_HAMSTER_PET);
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }
        class_1268 otherHand = preferredHand == class_1268.field_5810
                ? class_1268.field_5808
                : class_1268.field_5810;
        class_1799 otherStack = otherHand == class_1268.field_5810
                ? player.method_6079()
                : player.method_6047();
        resolved = resolveAnimationNameForStackType(otherStack, TYPE_HAMSTER_PET);
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }
        return null;
    }

    /**
     * Detects a rising edge of either the field_1886 or the field_1904 option binding through
     * method_1434, and updates both previous states on every call.
     */
    private static boolean isPettingCancelClickJustPressed(class_310 client) {
        if (client == null || client.field_1690 == null) {
            return false;
        }
        boolean attackDown = client.field_1690.field_1886.method_1434();
        boolean useDown = client.field_1690.field_1904.method_1434();

        boolean justPressed = (attackDown && !lastAttackKeyDown) || (useDown && !lastUseKeyDown);

        lastAttackKeyDown = attackDown;
        lastUseKeyDown = useDown;
        return justPressed;
    }

    /**
     * The receiving-pets animation is stopped on the proxy before the proxy state is emptied,
     * because stopTimelineAnimationOnPetOffhandProxy rebuilds the proxy dummy from that state. The
     * lock, snapshot, petting clip name, edge states and suppression window are then all reset.
     */
    private static void clearOffhandHamsterPetState() {
        if ("anim_hamster_receiving_pets".equals(lastTimelineTriggeredAnimName)) {
            stopTimelineAnimationOnPetOffhandProxy();
            clearTimelineTriggerState();
        }
        lockOffhandProxyDuringPetting = false;
        offhandProxyHamsterState = new class_2487();
        offhandProxyHamsterStateTicks = 0;
        offhandProxyHamsterEntityId = -1;
        lastPettingClipName = "";
        lastAttackKeyDown = false;
        lastUseKeyDown = false;
        lastPetHamsterKeyDown = false;
        lastPetHamsterPhysicalDown = false;
        pettingCancelSuppressTicks = 0;
    }

    /**
     * Rebuilds the proxy dummy for the off arm's slot from the current snapshot and stops the last
     * triggered animation on its "mainController"; if any piece is missing, the call ends
     * silently.
     */
    private static void stopTimelineAnimationOnPetOffhandProxy() {
        if (stopTriggeredAnimMethod == null) {
            return;
        }
        if (lastTimelineTriggeredAnimName == null || lastTimelineTriggeredAnimName.isBlank()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || !((Object) client.field_1724 instanceof class_746 player)) {
            return;
        }
        if (offhandProxyHamsterState == null || offhandProxyHamsterState.method_33133()) {
            return;
        }
        Object offhandSlot = resolvePlayerOffhandSlot();
        if (offhandSlot == null) {
            return;
        }
        class_1297 proxy = getTransitDummy(player, offhandProxyHamsterState, offhandSlot);
        if (proxy == null) {
            return;
        }
        try {
            stopTriggeredAnimMethod.invoke(proxy, "mainController", lastTimelineTriggeredAnimName);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the last element of the mod's mount order deque, or else its first, as the throw
     * location. Otherwise it returns the first occupied slot in right, left, head order, or null
     * when all are empty.
     */
    private static Object predictThrowLocation(class_746 player, class_2487 currentRight,
                                               class_2487 currentLeft, class_2487 currentHead) {
        // Prefer AHP queue order for fallback prediction when explicit NBT payload is unavailable.
        if (player != null && getMountOrderQueueMethod != null) {
            try {
                Object queueObj = getMountOrderQueueMethod.invoke(player);
                if (queueObj instanceof ArrayDeque<?> queue && !queue.isEmpty()) {
                    Object candidate = queue.peekLast();
                    if (candidate != null) {
                        return candidate;
                    }
                    candidate = queue.peekFirst();
                    if (candidate != null) {
                        return candidate;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (currentRight != null && !currentRight.method_33133()) {
            return rightShoulderSlot;
        }
        if (currentLeft != null && !currentLeft.method_33133()) {
            return leftShoulderSlot;
        }
        if (currentHead != null && !currentHead.method_33133()) {
            return headSlot;
        }
        return null;
    }

    /**
     * The mod's next-dismount tag for the player, passed through method_10553; an empty tag when
     * the handle is missing, the result is not a class_2487, or the call fails.
     */
    private static class_2487 getNextQueuedThrowHamsterData(class_746 player) {
        if (player == null || getNextHamsterToDismountDataMethod == null) {
            return new class_2487();
        }
        try {
            Object result = getNextHamsterToDismountDataMethod.invoke(null, player);
            return result instanceof class_2487 tag ? tag.method_10553() : new class_2487();
        } catch (Throwable ignored) {
            return new class_2487();
        }
    }

    /**
     * Matches by full tag equality against the current slot tags, checking right, then left, then
     * head; if two slots hold equal tags, the first in that order wins. Non-empty input with no
     * match gives null.
     */
    private static Object resolveThrowLocationFromNbt(class_2487 hamsterNbt,
                                                      class_2487 currentRight,
                                                      class_2487 currentLeft,
                                                      class_2487 currentHead) {
        if (hamsterNbt == null || hamsterNbt.method_33133()) {
            return null;
        }
        if (!currentRight.method_33133() && currentRight.equals(hamsterNbt)) {
            return rightShoulderSlot;
        }
        if (!currentLeft.method_33133() && currentLeft.equals(hamsterNbt)) {
            return leftShoulderSlot;
        }
        if (!currentHead.method_33133() && currentHead.equals(hamsterNbt)) {
            return headSlot;
        }
        return null;
    }

    /**
     * Reads a static boolean, returning the fallback for a null field or a failed read;
     * readStaticInt below works the same way for ints.
     */
    private static boolean readStaticBoolean(Field field, boolean fallback) {
        if (field == null) {
            return fallback;
        }
        try {
            return field.getBoolean(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int readStaticInt(Field field, int fallback) {
        if (field == null) {
            return fallback;
        }
        try {
            return field.getInt(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Null becomes a new tag; any other tag is passed through method_10553.
     */
    private static class_2487 copyTag(class_2487 tag) {
        return tag == null ? new class_2487() : tag.method_10553();
    }

    /**
     * Without a token, the dummy moves at WALK_SPEED.
     */
    private static void updateTransitState(class_1297 entity, class_742 player) {
        updateTransitState(entity, player, null);
    }

    /**
     * Token to speed: an empty token gives WALK_SPEED, "walk" or "walking" 0.03, "run" or
     * "running" 0.06, "sprint" or "sprinting" 0.10, and any other token 0. Example: "Run!"
     * normalizes to "run" and gives 0.06, while "sitting" gives 0.
     */
    private static void updateTransitState(class_1297 entity, class_742 player, String requestedState) {
        // Drive dummy motion from requested state token.
        String normalizedState = normalizeRequestedStateToken(requestedState);
        double horizontalSpeed = WALK_SPEED;
        if (!normalizedState.isEmpty()) {
            horizontalSpeed = 0.0d;
            if ("walk".equals(normalizedState) || "walking".equals(normalizedState)) {
                horizontalSpeed = WALK_SPEED;
            } else if ("run".equals(normalizedState) || "running".equals(normalizedState)) {
                horizontalSpeed = 0.06d;
            } else if ("sprint".equals(normalizedState) || "sprinting".equals(normalizedState)) {
                horizontalSpeed = 0.10d;
            }
        }
        // The dummy takes the player's field_6012 every frame, and
        // applyShaderMultipassAnimationFix derives its tick time from this value.
        entity.field_6012 = player.field_6012;
        entity.method_18799(new class_243(horizontalSpeed, 0.0d, 0.0d));
        // For class_1309 dummies, three setters are called with 0 and three fields are set to 0 on
        // every call.
        if (entity instanceof class_1309 living) {
            living.method_36456(0.0f);
            living.method_5847(0.0f);
            living.method_5636(0.0f);
            living.field_5982 = 0.0f;
            living.field_6259 = 0.0f;
            living.field_6220 = 0.0f;
        }
    }

    /**
     * Priority: the transit hamster's dummy, then the live hamster in the transit slot, then the
     * right, left and head slots. Each returned dummy goes through applyTransitOverrides, which
     * resets its motion to WALK_SPEED; tryRenderHamsterInGrip then applies the requested token on
     * top.
     */
    private static class_1297 resolveRenderEntity(class_742 player) {
        // Grip render source priority: transit dummy -> player shoulder dummy.
        if (player != null && activeTransitHamster != null && !activeTransitHamster.method_33133()) {
            class_1297 transitEntity = getTransitDummy(player, activeTransitHamster, activeTransitLocation);
            if (transitEntity != null) {
                applyTransitOverrides(transitEntity, player);
                return transitEntity;
            }
        }

        class_1297 entity = getShoulderDummy(player, activeTransitLocation);
        if (entity != null) {
            applyTransitOverrides(entity, player);
            return entity;
        }

        entity = getShoulderDummy(player, rightShoulderSlot);
        if (entity != null) {
            applyTransitOverrides(entity, player);
            return entity;
        }

        entity = getShoulderDummy(player, leftShoulderSlot);
        if (entity != null) {
            applyTransitOverrides(entity, player);
            return entity;
        }

        entity = getShoulderDummy(player, headSlot);
        if (entity != null) {
            applyTransitOverrides(entity, player);
            return entity;
        }

        return null;
    }

    /**
     * Slot key precedence: the given slot, then the first occupied slot, then rightShoulderSlot,
     * or leftShoulderSlot if that is null. Because dummies are keyed by slot, a transit hamster
     * and the live hamster of the same slot share one entity.
     */
    private static class_1297 getTransitDummy(class_742 player, class_2487 hamsterNbt, Object preferredSlot) {
        if (player == null || hamsterNbt == null || hamsterNbt.method_33133()) {
            return null;
        }
        Object slot = preferredSlot;
        if (slot == null) {
            slot = resolveAnyOccupiedSlot(player);
        }
        if (slot == null) {
            slot = rightShoulderSlot != null ? rightShoulderSlot : leftShoulderSlot;
        }
        if (slot == null) {
            return null;
        }
        try {
            class_1297 entity = getOrCreateGripRenderDummy(player, slot);
            if (entity == null) {
                return null;
            }

            // fromNbt's result is cast to Optional; an empty result or a failed call gives null.
            Optional<?> hamsterState = (Optional<?>) hamsterStateFromNbtMethod.invoke(null, hamsterNbt);
            if (hamsterState == null || hamsterState.isEmpty()) {
                return null;
            }

            // Prefer update path used by shoulder renderer so idle/sleep logic keeps animating.
            Object clientData = getClientHamsterStateMethod != null ? getClientHamsterStateMethod.invoke(player) : null;
            // updateDummyState is used when both it and the player's client state exist; otherwise
            // the three-argument applyHamsterState is used.
            if (updateDummyStateMethod != null && clientData != null) {
                updateDummyStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), clientData, slot, player);
            } else {
                applyHamsterStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), player);
            }
            return entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first slot holding a hamster in right, left, head order, or null.
     */
    private static Object resolveAnyOccupiedSlot(class_742 player) {
        if (player == null) {
            return null;
        }
        class_2487 right = getShoulderHamster(player, rightShoulderSlot);
        if (!right.method_33133()) {
            return rightShoulderSlot;
        }
        class_2487 left = getShoulderHamster(player, leftShoulderSlot);
        if (!left.method_33133()) {
            return leftShoulderSlot;
        }
        class_2487 head = getShoulderHamster(player, headSlot);
        if (!head.method_33133()) {
            return headSlot;
        }
        return null;
    }

    /**
     * Precedence for one arm: an item effect for the arm disables the grip; otherwise the exact
     * CHANGE_TO_HAMSTER effect, a suffixed normal effect, or an off effect aimed at this arm
     * enables it. The final term enables the grip for any arm whenever an off-prefixed effect
     * plays at all.
     */
    private static boolean isGripEffectActive(class_1306 arm) {
        if (isItemEffectActive(arm)) {
            return false;
        }
        if (isEffectActive(CHANGE_TO_HAMSTER, arm)) {
            return true;
        }
        if (isNormalHamsterPrefixedEffectActive(arm)) {
            return true;
        }
        return isOffPrefixedEffectActive(arm) || hasAnyOffPrefixedEffectActive();
    }

    /**
     * An off-prefixed effect targets the arm opposite the clip's active arm, or the player's off
     * arm when the clip has no arm. The primary clip counts while playing and the secondary clip
     * while isSecondaryCompatIdle, each at its own time.
     */
    private static boolean isOffPrefixedEffectActive(class_1306 requestedArm) {
        if (requestedArm == null) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        class_1306 clipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        class_1306 expectedArm = clipArm != null ? oppositeArm(clipArm) : resolvePlayerOffhandArm();
        if (clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && expectedArm != null && requestedArm == expectedArm) {
            for (String effect : clip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
                if (effect == null) {
                    continue;
                }
                // A bare "change_to_hamster_off_" with nothing after it does not count.
                if (effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX) && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
                    return true;
                }
            }
        }
        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        class_1306 secondaryArm = PunchyAnimationManager.POSE_HANDLER.getSecondaryArm();
        class_1306 secondaryExpectedArm = secondaryArm != null ? oppositeArm(secondaryArm) : resolvePlayerOffhandArm();
        if (secondaryClip != null && PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle()
                && secondaryExpectedArm != null && requestedArm == secondaryExpectedArm) {
            for (String effect : secondaryClip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getSecondaryTime())) {
                if (effect == null) {
                    continue;
                }
                if (effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX) && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when some off-prefixed effect plays and neither arm has an exact or suffixed
     * normal hamster effect.
     */
    private static boolean isOffOnlyGripActiveNow() {
        if (!hasAnyOffPrefixedEffectActive()) {
            return false;
        }
        // off-only mode means no right/left normal grip effect is active.
        boolean normalRight = isEffectActive(CHANGE_TO_HAMSTER, class_1306.field_6183)
                || isNormalHamsterPrefixedEffectActive(class_1306.field_6183);
        boolean normalLeft = isEffectActive(CHANGE_TO_HAMSTER, class_1306.field_6182)
                || isNormalHamsterPrefixedEffectActive(class_1306.field_6182);
        return !normalRight && !normalLeft;
    }

    /**
     * Checks, for any arm, whether a suffixed off-prefixed effect is active on the playing primary
     * clip or on the compat-idle secondary clip.
     */
    private static boolean hasAnyOffPrefixedEffectActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            for (String effect : clip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
                if (effect == null) {
                    continue;
                }
                if (effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX) && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
                    return true;
                }
            }
        }
        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondaryClip != null && PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle()) {
            for (String effect : secondaryClip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getSecondaryTime())) {
                if (effect == null) {
                    continue;
                }
                if (effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX) && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the primary clip with its active arm and time, then the secondary clip with its own
     * arm and time.
     */
    private static boolean isNormalHamsterPrefixedEffectActive(class_1306 requestedArm) {
        return hasNormalHamsterPrefixedEffectInClip(
                PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying(),
                PunchyAnimationManager.POSE_HANDLER.getActiveArm(),
                PunchyAnimationManager.POSE_HANDLER.getCurrentTime(),
                requestedArm
        ) || hasNormalHamsterPrefixedEffectInClip(
                PunchyAnimationManager.POSE_HANDLER.getSecondaryClip(),
                PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryArm(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryTime(),
                requestedArm
        );
    }

    /**
     * False unless the clip is active and its arm fits; otherwise true as soon as a suffixed
     * normal effect is active at the given time.
     */
    private static boolean hasNormalHamsterPrefixedEffectInClip(AnimationClip clip, boolean clipActive,
                                                                class_1306 clipArm, float time,
                                                                class_1306 requestedArm) {
        if (clip == null || !clipActive || !isArmCompatible(requestedArm, clipArm)) {
            return false;
        }
        for (String effect : clip.getActiveEffects(time)) {
            if (effect == null) {
                continue;
            }
            // Off-prefixed effects are skipped here because they would also match the normal
            // prefix.
            if (effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX)) {
                continue;
            }
            if (effect.startsWith(CHANGE_TO_HAMSTER_PREFIX) && effect.length() > CHANGE_TO_HAMSTER_PREFIX.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The off arm is the opposite of method_6068's value: field_6183 maps to field_6182, and
     * anything else maps to field_6183.
     */
    private static boolean isPlayerOffhandArm(class_742 player, class_1306 arm) {
        if (player == null || arm == null) {
            return false;
        }
        class_1306 main = player.method_6068();
        class_1306 off = (main == class_1306.field_6183) ? class_1306.field_6182 : class_1306.field_6183;
        return arm == off;
    }

    private static boolean isItemEffectActive(class_1306 arm) {
        return isEffectActive(CHANGE_TO_ITEM, arm);
    }

    /**
     * The primary clip counts while playing and the secondary clip while compat-idle; a null arm
     * on either side matches any arm.
     */
    private static boolean isEffectActive(String effect, class_1306 requestedArm) {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && isArmCompatible(requestedArm, PunchyAnimationManager.POSE_HANDLER.getActiveArm())
                && clip.isEffectActive(effect, PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
            return true;
        }
        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondaryClip != null && PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle()
                && isArmCompatible(requestedArm, PunchyAnimationManager.POSE_HANDLER.getSecondaryArm())
                && secondaryClip.isEffectActive(effect, PunchyAnimationManager.POSE_HANDLER.getSecondaryTime())) {
            return true;
        }
        return false;
    }

    /**
     * Same two-clip scan as isEffectActive, but it matches any effect that has characters after
     * the prefix.
     */
    private static boolean isPrefixedEffectActive(String prefix, class_1306 requestedArm) {
        if (prefix == null || prefix.isEmpty()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && isArmCompatible(requestedArm, PunchyAnimationManager.POSE_HANDLER.getActiveArm())) {
            for (String effect : clip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
                if (effect != null && effect.startsWith(prefix) && effect.length() > prefix.length()) {
                    return true;
                }
            }
        }
        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondaryClip != null && PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle()
                && isArmCompatible(requestedArm, PunchyAnimationManager.POSE_HANDLER.getSecondaryArm())) {
            for (String effect : secondaryClip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getSecondaryTime())) {
                if (effect != null && effect.startsWith(prefix) && effect.length() > prefix.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The secondary clip is consulted only when the primary clip yields no token.
     */
    private static RequestedHamsterState resolveRequestedHamsterState(class_1306 requestedArm) {
        RequestedHamsterState primary = resolveRequestedHamsterStateFromClip(
                PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying(),
                PunchyAnimationManager.POSE_HANDLER.getActiveArm(),
                PunchyAnimationManager.POSE_HANDLER.getCurrentTime(),
                requestedArm
        );
        if (primary != null) {
            return primary;
        }
        return resolveRequestedHamsterStateFromClip(
                PunchyAnimationManager.POSE_HANDLER.getSecondaryClip(),
                PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryArm(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryTime(),
                requestedArm
        );
    }

    /**
     * A token read from timeline keyframes up to the current time wins and keeps its trigger key.
     * Otherwise the currently active effects are collected and sorted, and the alphabetically
     * first token is used with no key. Example: active "change_to_hamster_sitting" and
     * "change_to_hamster_begging" give "begging".
     */
    private static RequestedHamsterState resolveRequestedHamsterStateFromClip(AnimationClip clip, boolean clipActive,
                                                                              class_1306 clipArm, float time,
                                                                              class_1306 requestedArm) {
        if (clip == null || !clipActive) {
            return null;
        }
        RequestedHamsterState latestFromTimeline = resolveLatestTimelineStateToken(clip, time, requestedArm, clipArm);
        if (latestFromTimeline != null && !latestFromTimeline.token.isEmpty()) {
            return new RequestedHamsterState(latestFromTimeline.token, latestFromTimeline.triggerKey, clip, clipArm, time);
        }

        List<String> matches = new ArrayList<>();
        for (String effect : clip.getActiveEffects(time)) {
            String token = resolveHamsterStateTokenForArm(effect, requestedArm, clipArm);
            if (!token.isEmpty()) {
                matches.add(token);
            }
        }
        if (matches.isEmpty()) {
            return null;
        }
        Collections.sort(matches);
        return new RequestedHamsterState(matches.get(0), null, clip, clipArm, time);
    }

    /**
     * Scans keyframes up to and including the current time for the latest animation trigger token
     * for this arm, and fires it. The key joins the clip's identity hash, the keyframe time and
     * the token, so the same token at a later keyframe or in another clip fires again, while a
     * repeat of the same keyframe does not.
     */
    private static void applyReachedTimelineHamsterTrigger(class_1297 entity, AnimationClip clip,
                                                           class_1306 clipArm, float time,
                                                           class_1306 requestedArm) {
        if (entity == null || clip == null || requestedArm == null) {
            return;
        }
        String latestTrigger = "";
        Float latestTriggerTime = null;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().headMap(time, true).entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                String token = resolveHamsterStateTokenForArm(effect, requestedArm, clipArm);
                if (!isTimelineHamsterAnimationTrigger(token)) {
                    continue;
                }
                latestTrigger = token;
                latestTriggerTime = entry.getKey();
            }
        }
        if (latestTriggerTime == null) {
            return;
        }
        String triggerKey = System.identityHashCode(clip) + ":" + latestTriggerTime + ":" + latestTrigger;
        tryApplyTimelineAnimationToken(entity, latestTrigger, triggerKey);
    }

    /**
     * Callers pass "" for effects that do not match, and "" fails all three tests.
     */
    private static boolean isTimelineHamsterAnimationTrigger(String token) {
        return "assume_throw_pose".equals(token)
                || token.startsWith("anim_")
                || token.endsWith("_pose");
    }

    /**
     * Returns the token from the latest keyframe at or before the time, including a keyframe
     * exactly at the time. Example: with keyframes 0.0 holding change_to_hamster_sitting and 0.5
     * holding change_to_hamster_anim_wave, time 0.7 gives "anim_wave" keyed
     * "<hash>:0.5:anim_wave", and time 0.3 gives "sitting". Within one keyframe, the last matching
     * effect in set order wins.
     */
    private static RequestedHamsterState resolveLatestTimelineStateToken(AnimationClip clip, float time,
                                                                        class_1306 requestedArm, class_1306 clipArm) {
        if (clip == null) {
            return null;
        }
        NavigableMap<Float, Set<String>> timeline = clip.getTimelineEffects();
        if (timeline == null || timeline.isEmpty()) {
            return null;
        }

        String latest = "";
        Float latestKeyTime = null;
        for (Map.Entry<Float, Set<String>> entry : timeline.headMap(time, true).entrySet()) {
            if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            for (String effect : entry.getValue()) {
                String token = resolveHamsterStateTokenForArm(effect, requestedArm, clipArm);
                if (!token.isEmpty()) {
                    latest = token;
                    latestKeyTime = entry.getKey();
                }
            }
        }
        if (latest.isEmpty()) {
            return null;
        }
        // Unique stamp lets us re-trigger the same asset when keys alternate A/B over time.
        String triggerKey = null;
        if (latestKeyTime != null) {
            triggerKey = System.identityHashCode(clip) + ":" + latestKeyTime + ":" + latest;
        }
        return new RequestedHamsterState(latest, triggerKey);
    }

    /**
     * Strips the prefix and normalizes the rest when the arm fits. Off-prefixed effects must
     * target the arm opposite clipArm (or the player's off arm), and normal ones must target
     * clipArm itself. Example: "change_to_hamster_off_Sleep_Pose2" read for the off arm gives
     * "sleep_pose2", and read for the clip's own arm gives "".
     */
    private static String resolveHamsterStateTokenForArm(String effect, class_1306 requestedArm, class_1306 clipArm) {
        if (effect == null) {
            return "";
        }
        if (effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX)
                && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
            class_1306 offArm = clipArm != null ? oppositeArm(clipArm) : resolvePlayerOffhandArm();
            if (!isArmCompatible(requestedArm, offArm)) {
                return "";
            }
            return normalizeRequestedStateToken(effect.substring(CHANGE_TO_HAMSTER_OFF_PREFIX.length()));
        }
        if (effect.startsWith(CHANGE_TO_HAMSTER_PREFIX)
                && effect.length() > CHANGE_TO_HAMSTER_PREFIX.length()) {
            if (!isArmCompatible(requestedArm, clipArm)) {
                return "";
            }
            return normalizeRequestedStateToken(effect.substring(CHANGE_TO_HAMSTER_PREFIX.length()));
        }
        return "";
    }

    /**
     * Every call first clears all forced flags, so a state lasts only while its token keeps being
     * requested. An empty token also clears the timeline trigger record, animation tokens go to
     * the timeline trigger and set no flags, and the remaining tokens map to the setters below.
     */
    private static void applyRequestedHamsterState(class_1297 entity, RequestedHamsterState requestedState) {
        if (entity == null) {
            return;
        }
        String normalizedState = normalizeRequestedStateToken(requestedState == null ? null : requestedState.token);
        String triggerKey = requestedState == null ? null : requestedState.triggerKey;
        clearForcedHamsterState(entity);
        if (normalizedState.isEmpty()) {
            clearTimelineTriggerState();
            return;
        }
        if (tryApplyTimelineAnimationToken(entity, normalizedState, triggerKey)) {
            return;
        }

        switch (normalizedState) {
            case "begging" -> setBegging(entity, true);
            case "sitting" -> invokeSitting(entity, true);
            case "cleaning" -> {
                invokeSitting(entity, true);
                setCleaning(entity, true);
            }
            // Every sleep token sets sleeping, a deep sleep animation id and the DEEP_SLEEP dozing
            // phase; the plain forms use pose 1.
            case "sleep", "sleeping", "deep_sleep" -> {
                invokeBoolean(setSleepingMethod, entity, true);
                invokeString(setCurrentDeepSleepAnimIdMethod, entity, "anim_hamster_sleep_pose1");
                setDozingPhase(entity, "DEEP_SLEEP");
            }
            case "sleep_pose1" -> {
                invokeBoolean(setSleepingMethod, entity, true);
                invokeString(setCurrentDeepSleepAnimIdMethod, entity, "anim_hamster_sleep_pose1");
                setDozingPhase(entity, "DEEP_SLEEP");
            }
            case "sleep_pose2" -> {
                invokeBoolean(setSleepingMethod, entity, true);
                invokeString(setCurrentDeepSleepAnimIdMethod, entity, "anim_hamster_sleep_pose2");
                setDozingPhase(entity, "DEEP_SLEEP");
            }
            case "sleep_pose3" -> {
                invokeBoolean(setSleepingMethod, entity, true);
                invokeString(setCurrentDeepSleepAnimIdMethod, entity, "anim_hamster_sleep_pose3");
                setDozingPhase(entity, "DEEP_SLEEP");
            }
            // The drifting-off variants all set only the DRIFTING_OFF phase.
            case "drifting_off", "drifting_off_pose1", "drifting_off_pose2", "drifting_off_pose3" ->
                    setDozingPhase(entity, "DRIFTING_OFF");
            case "knocked_out", "ko" -> invokeBoolean(setKnockedOutMethod, entity, true);
            case "sulk", "sulking" -> invokeBoolean(setSulkingMethod, entity, true);
            case "taunt", "taunting" -> invokeBoolean(setTauntingMethod, entity, true);
            case "presenting", "presenting_item" -> invokeBoolean(setPresentingItemMethod, entity, true);
            case "seeking_ore" -> {
                // Keep a stable low forward pose instead of relying on goal resets each frame.
                invokeString(setActiveCustomGoalDebugNameMethod, entity, "HamsterSniffForOreGoal");
                invokeBoolean(setOreTargetAboveMethod, entity, false);
                // A small forward movement replaces the movement set by updateTransitState.
                entity.method_18799(new class_243(0.05d, 0.0d, 0.0d));
            }
            case "wants_to_seek_ore_above" -> {
                // Stable "looking up" style without forcing seek-goal reset each frame.
                invokeString(setActiveCustomGoalDebugNameMethod, entity, "HamsterSniffForOreGoal");
                invokeBoolean(setOreTargetAboveMethod, entity, true);
                entity.method_18799(class_243.field_1353);
            }
            case "wants_to_seek_ore_below" -> {
                // Stable "looking down" style while still being "ore hunt" posture.
                invokeString(setActiveCustomGoalDebugNameMethod, entity, "HamsterSniffForOreGoal");
                invokeBoolean(setOreTargetAboveMethod, entity, false);
                entity.method_18799(class_243.field_1353);
            }
            case "idle_looking_up", "idle_looking_up1", "idle_looking_up2", "idle_looking_up3" ->
                    invokeString(setActiveCustomGoalDebugNameMethod, entity, "HamsterLookAtEntityGoal");
            // Downward movement with no horizontal part.
            case "flying" -> entity.method_18799(new class_243(0, -0.05, 0));
            case "walk", "walking", "run", "running", "sprint", "sprinting", "idle", "idle1", "idle2" -> {
                // Motion/grounded posture tokens: base movement is already driven by updateTransitState.
            }
            default -> {
                // Unknown states intentionally ignored.
            }
        }
    }

    /**
     * Maps animation tokens to the mod's animation names: "assume_throw_pose" to
     * "anim_hamster_assume_throw_pose", "anim_*" unchanged, and "*_pose" to "anim_hamster_" plus
     * the token. Example: "sit_pose" becomes "anim_hamster_sit_pose", while "sleep_pose1" does not
     * end in "_pose" and goes on to the state switch. Other tokens return false.
     */
    private static boolean tryApplyTimelineAnimationToken(class_1297 entity, String normalizedState, String triggerKey) {
        if (entity == null || normalizedState == null || normalizedState.isBlank()) {
            return false;
        }
        if ("assume_throw_pose".equals(normalizedState)) {
            return triggerTimelineHamsterAnimation(
                    entity,
                    normalizedState,
                    "anim_hamster_assume_throw_pose",
                    triggerKey
            );
        }
        if (normalizedState.startsWith("anim_")) {
            return triggerTimelineHamsterAnimation(entity, normalizedState, normalizedState, triggerKey);
        }
        if (normalizedState.endsWith("_pose")) {
            return triggerTimelineHamsterAnimation(
                    entity,
                    normalizedState,
                    "anim_hamster_" + normalizedState,
                    triggerKey
            );
        }
        return false;
    }

    /**
     * Returns true when the animation already counts as applied: during the preservation window
     * with the same name, or when the key equals the last one. Otherwise the previous animation is
     * stopped and the new one triggered, and key and name are recorded only if the trigger
     * succeeds. Without a trigger key, the token itself serves as the key.
     */
    private static boolean triggerTimelineHamsterAnimation(class_1297 entity, String token, String animName, String triggerKey) {
        if (token == null || token.isBlank()) {
            return false;
        }
        String key = triggerKey != null && !triggerKey.isBlank() ? triggerKey : token;
        if (preserveTriggeredAnimTicks > 0
                && lastTimelineTriggeredAnimName != null
                && !lastTimelineTriggeredAnimName.isBlank()
                && lastTimelineTriggeredAnimName.equals(animName)) {
            return true;
        }
        if (key.equals(lastTimelineTriggerToken)) {
            return true;
        }
        // Replace previous timeline anim before firing next token.
        stopLastTimelineTriggeredAnimation(entity);
        if (!triggerHamsterAnimation(entity, animName)) {
            return false;
        }
        lastTimelineTriggerToken = key;
        lastTimelineTriggeredAnimName = animName;
        return true;
    }

    /**
     * Triggers on the controller named "mainController"; returns false when the handle is missing
     * or the call fails.
     */
    private static boolean triggerHamsterAnimation(class_1297 entity, String animName) {
        if (entity == null || animName == null || animName.isBlank() || triggerAnimMethod == null) {
            return false;
        }
        try {
            triggerAnimMethod.invoke(entity, "mainController", animName);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Forgets the trigger key, clip, time and animation name; it does not stop anything on the
     * dummies.
     */
    private static void clearTimelineTriggerState() {
        lastTimelineTriggerToken = "";
        lastTimelineClipRef = null;
        lastTimelineClipTime = -1.0f;
        lastTimelineTriggeredAnimName = "";
    }

    /**
     * Picks the clip to follow the same way the token resolver does: the compat-idle secondary
     * clip when the primary is not playing or has no hamster timeline tokens. If nothing is
     * playing, it stops and clears everything; a different clip object, or time moving back by
     * more than 0.0001 (a loop from 1.8 to 0.1, say), stops the animation and forgets the key. The
     * preservation window skips these stops.
     */
    private static void refreshTimelineTriggerLifecycle() {
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean currentPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        float currentTime = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        boolean secondaryPlaying = PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle();
        float secondaryTime = PunchyAnimationManager.POSE_HANDLER.getSecondaryTime();
        // Mirror resolver behavior: if grip came from the secondary clip, track that clip for trigger lifecycle.
        AnimationClip timelineClip = currentClip;
        boolean timelinePlaying = currentPlaying;
        float timelineTime = currentTime;
        if (secondaryPlaying && secondaryClip != null
                && (!currentPlaying || currentClip == null || !hasHamsterTimelineToken(currentClip))) {
            timelineClip = secondaryClip;
            timelinePlaying = true;
            timelineTime = secondaryTime;
        }
        if (!timelinePlaying || timelineClip == null) {
            if (preserveTriggeredAnimTicks > 0) {
                return;
            }
            // The stop targets whatever dummy resolveRenderEntity returns for the local player,
            // and that call may build or update a dummy.
            class_1297 entity = resolveRenderEntity(class_310.method_1551().field_1724);
            stopLastTimelineTriggeredAnimation(entity);
            clearTimelineTriggerState();
            return;
        }
        // Animation identity changed.
        if (lastTimelineClipRef != timelineClip) {
            if (preserveTriggeredAnimTicks > 0) {
                lastTimelineClipRef = timelineClip;
                lastTimelineClipTime = timelineTime;
                return;
            }
            class_1297 entity = resolveRenderEntity(class_310.method_1551().field_1724);
            stopLastTimelineTriggeredAnimation(entity);
            lastTimelineTriggerToken = "";
            lastTimelineClipRef = timelineClip;
            lastTimelineClipTime = timelineTime;
            return;
        }
        if (timelineTime + 0.0001f < lastTimelineClipTime) {
            if (preserveTriggeredAnimTicks > 0) {
                lastTimelineClipTime = timelineTime;
                return;
            }
            class_1297 entity = resolveRenderEntity(class_310.method_1551().field_1724);
            stopLastTimelineTriggeredAnimation(entity);
            lastTimelineTriggerToken = "";
        }
        lastTimelineClipTime = timelineTime;
    }

    /**
     * True if any keyframe of the clip, not only the current one, has an effect starting with the
     * normal or off hamster prefix; the bare CHANGE_TO_HAMSTER name does not count.
     */
    private static boolean hasHamsterTimelineToken(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        for (Set<String> effects : clip.getTimelineEffects().values()) {
            if (effects == null) {
                continue;
            }
            for (String effect : effects) {
                if (effect != null
                        && (effect.startsWith(CHANGE_TO_HAMSTER_PREFIX)
                        || effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops the recorded animation name on one entity; there is nothing to stop when no name is
     * recorded.
     */
    private static void stopLastTimelineTriggeredAnimation(class_1297 entity) {
        if (entity == null || stopTriggeredAnimMethod == null) {
            return;
        }
        if (lastTimelineTriggeredAnimName == null || lastTimelineTriggeredAnimName.isBlank()) {
            return;
        }
        try {
            stopTriggeredAnimMethod.invoke(entity, "mainController", lastTimelineTriggeredAnimName);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Performs the same stop on every cached dummy, for use when the affected entity is not known.
     */
    private static void stopLastTimelineTriggeredAnimationOnAllDummies() {
        if (stopTriggeredAnimMethod == null) {
            return;
        }
        if (lastTimelineTriggeredAnimName == null || lastTimelineTriggeredAnimName.isBlank()) {
            return;
        }
        for (class_1297 entity : gripRenderDummies.values()) {
            if (entity == null) {
                continue;
            }
            try {
                stopTriggeredAnimMethod.invoke(entity, "mainController", lastTimelineTriggeredAnimName);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void resetGripDummyForLocation(Object location) {
        if (location == null) {
            return;
        }
        gripRenderDummies.remove(location);
    }

    private static void resetAllGripDummies() {
        gripRenderDummies.clear();
    }

    /**
     * Trims and lower-cases the text, then strips trailing characters outside a-z, 0-9 and
     * underscore, trimming again after each. Example: "  Sitting!! " becomes "sitting" and "walk
     * ." becomes "walk"; inner characters are kept.
     */
    private static String normalizeRequestedStateToken(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        while (!normalized.isEmpty()) {
            char last = normalized.charAt(normalized.length() - 1);
            if ((last >= 'a' && last <= 'z') || (last >= '0' && last <= '9') || last == '_') {
                break;
            }
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /**
     * Resets every flag that applyRequestedHamsterState can set, using "None" as the goal name and
     * NONE as the dozing phase; each setter is skipped if its handle is missing.
     */
    private static void clearForcedHamsterState(class_1297 entity) {
        invokeSitting(entity, false);
        setBegging(entity, false);
        invokeBoolean(setSleepingMethod, entity, false);
        invokeBoolean(setKnockedOutMethod, entity, false);
        invokeBoolean(setSulkingMethod, entity, false);
        invokeBoolean(setTauntingMethod, entity, false);
        invokeBoolean(setPresentingItemMethod, entity, false);
        invokeBoolean(setOreTargetAboveMethod, entity, false);
        invokeBoolean(setCelebratingDiamondMethod, entity, false);
        invokeString(setCurrentDeepSleepAnimIdMethod, entity, "");
        invokeString(setActiveCustomGoalDebugNameMethod, entity, "None");
        setDozingPhase(entity, "NONE");
        setCleaning(entity, false);
    }

    /**
     * Reads the mod's static int flag constant and passes it, with the value, to setHamsterFlag.
     */
    private static void setCleaning(class_1297 entity, boolean value) {
        if (entity == null || setHamsterFlagMethod == null || cleaningFlagField == null) {
            return;
        }
        try {
            int cleaningFlag = cleaningFlagField.getInt(null);
            setHamsterFlagMethod.invoke(entity, cleaningFlag, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Begging is set both through its setter and through the begging flag bit.
     */
    private static void setBegging(class_1297 entity, boolean value) {
        invokeBoolean(setBeggingMethod, entity, value);
        setBooleanFlag(entity, beggingFlagField, value);
    }

    private static void setBooleanFlag(class_1297 entity, Field flagField, boolean value) {
        if (entity == null || setHamsterFlagMethod == null || flagField == null) {
            return;
        }
        try {
            int flag = flagField.getInt(null);
            setHamsterFlagMethod.invoke(entity, flag, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Finds the enum constant by name from the setter's parameter type. A non-enum parameter is
     * skipped, and an unknown name makes Enum.valueOf fail, which is swallowed.
     */
    private static void setDozingPhase(class_1297 entity, String phaseName) {
        if (entity == null || setDozingPhaseMethod == null || phaseName == null || phaseName.isBlank()) {
            return;
        }
        try {
            Class<?> phaseClass = setDozingPhaseMethod.getParameterTypes()[0];
            if (!phaseClass.isEnum()) {
                return;
            }
            Object enumValue = Enum.valueOf(phaseClass.asSubclass(Enum.class), phaseName);
            setDozingPhaseMethod.invoke(entity, enumValue);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The setter takes two booleans, and the second is passed as true here.
     */
    private static void invokeSitting(class_1297 entity, boolean sitting) {
        if (entity == null || setSittingMethod == null) {
            return;
        }
        try {
            setSittingMethod.invoke(entity, sitting, true);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeBoolean(Method method, class_1297 entity, boolean value) {
        if (method == null || entity == null) {
            return;
        }
        try {
            method.invoke(entity, value);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeString(Method method, class_1297 entity, String value) {
        if (method == null || entity == null) {
            return;
        }
        try {
            method.invoke(entity, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null on either side matches any arm.
     */
    private static boolean isArmCompatible(class_1306 requestedArm, class_1306 clipArm) {
        return requestedArm == null || clipArm == null || requestedArm == clipArm;
    }

    private static class_1306 oppositeArm(class_1306 arm) {
        if (arm == null) {
            return null;
        }
        return arm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
    }

    /**
     * Returns the player's off arm, derived from method_6068, or null when there is no local
     * player.
     */
    private static class_1306 resolvePlayerOffhandArm() {
        class_310 client = class_310.method_1551();
        if (client == null || !((Object) client.field_1724 instanceof class_746 player)) {
            return null;
        }
        class_1306 main = player.method_6068();
        return main == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
    }

    /**
     * Maps the off arm to a slot: field_6182 goes to leftShoulderSlot, anything else to
     * rightShoulderSlot. This slot keys the proxy's dummy.
     */
    private static Object resolvePlayerOffhandSlot() {
        class_1306 offhandArm = resolvePlayerOffhandArm();
        if (offhandArm == null) {
            return null;
        }
        return offhandArm == class_1306.field_6182 ? leftShoulderSlot : rightShoulderSlot;
    }

    /**
     * When locked, only the locked entity is refreshed. Otherwise, if the crosshair hit is a
     * class_3966, a hamster target replaces the snapshot and id, and any other entity leaves them
     * untouched; any other hit refreshes from the cached id while that entity is still loaded.
     */
    private static void refreshOffhandProxyHamsterState(class_742 player) {
        if (player == null || player.method_37908() == null) {
            return;
        }

        if (lockOffhandProxyDuringPetting) {
            refreshLockedOffhandProxyFromEntityId(player);
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        class_239 hit = client.field_1765;
        if (hit instanceof class_3966 entityHit) {
            class_1297 target = entityHit.method_17782();
            if (!isHamsterEntity(target)) {
                return;
            }
            class_2487 snapshot = snapshotHamsterEntityToStateNbt(target);
            if (snapshot == null || snapshot.method_33133()) {
                return;
            }
            offhandProxyHamsterState = snapshot;
            offhandProxyHamsterStateTicks = OFFHAND_PROXY_STATE_TTL;
            offhandProxyHamsterEntityId = target.method_5628();
            return;
        }

        // Keep last petted state only for a short grace window so effect handoff does not pop.
        if (offhandProxyHamsterEntityId > 0) {
            class_1297 cached = player.method_37908().method_8469(offhandProxyHamsterEntityId);
            if (isHamsterEntity(cached)) {
                class_2487 snapshot = snapshotHamsterEntityToStateNbt(cached);
                if (snapshot != null && !snapshot.method_33133()) {
                    offhandProxyHamsterState = snapshot;
                    offhandProxyHamsterStateTicks = OFFHAND_PROXY_STATE_TTL;
                }
            }
        }
    }

    /**
     * The lock is set first, even when the player or level is missing. The target then comes from
     * the mod's per-player petting snapshot, else the cached id, else one refresh by id.
     */
    private static void lockCurrentOffhandProxyTarget(class_742 player) {
        lockOffhandProxyDuringPetting = true;
        if (player == null || player.method_37908() == null) {
            return;
        }
        if (lockActivePettingHamsterState(player)) {
            return;
        }
        if (lockCachedOffhandProxyTarget(player)) {
            return;
        }
        // No cached snapshot yet: try one explicit refresh while hover target still exists.
        refreshLockedOffhandProxyFromEntityId(player);
    }

    /**
     * With a cached id and snapshot, a fresh snapshot of that entity is preferred. If the entity
     * is gone, the cached snapshot is kept and its TTL re-armed instead; the method returns false
     * only when nothing is cached.
     */
    private static boolean lockCachedOffhandProxyTarget(class_742 player) {
        if (offhandProxyHamsterEntityId <= 0 || offhandProxyHamsterState == null || offhandProxyHamsterState.method_33133()) {
            return false;
        }
        class_1297 target = player.method_37908().method_8469(offhandProxyHamsterEntityId);
        if (isHamsterEntity(target)) {
            class_2487 snapshot = snapshotHamsterEntityToStateNbt(target);
            setOffhandProxyHamsterTarget(target.method_5628(), snapshot != null && !snapshot.method_33133()
                    ? snapshot
                    : offhandProxyHamsterState);
            return true;
        }
        // Entity removed/unloaded: keep already-good cached state as fallback.
        setOffhandProxyHamsterTarget(offhandProxyHamsterEntityId, offhandProxyHamsterState);
        return true;
    }

    private static boolean lockActivePettingHamsterState(class_742 player) {
        // The snapshot is stored with id -1, so refreshLockedOffhandProxyFromEntityId, which needs
        // an id above zero, does not replace it.
        class_2487 pettingState = getActivePettingHamsterNbt(player);
        if (pettingState == null || pettingState.method_33133()) {
            return false;
        }
        // AHP keeps a per-player active petting snapshot.
        setOffhandProxyHamsterTarget(-1, pettingState);
        return true;
    }

    /**
     * Reads the player's petting tag only while the timer field is above zero; a missing timer
     * field or a failed timer read does not block the read. Returns the tag through method_10553,
     * or an empty tag.
     */
    private static class_2487 getActivePettingHamsterNbt(class_742 player) {
        if (player == null) {
            return new class_2487();
        }
        ensurePlayerPettingFields(player.getClass());
        if (playerPettingHamsterField == null) {
            return new class_2487();
        }
        try {
            if (playerPettingTimerField != null && playerPettingTimerField.getInt(player) <= 0) {
                return new class_2487();
            }
        } catch (Throwable ignored) {
        }
        try {
            Object value = playerPettingHamsterField.get(player);
            if (!(value instanceof class_2487 tag) || tag.method_33133()) {
                return new class_2487();
            }
            return tag.method_10553();
        } catch (Throwable ignored) {
            return new class_2487();
        }
    }

    /**
     * Cached once the hamster field is found; until then the lookup repeats on each call.
     */
    private static void ensurePlayerPettingFields(Class<?> playerClass) {
        if (playerPettingHamsterField != null) {
            return;
        }
        playerPettingHamsterField = findFieldInHierarchy(playerClass, "ahp$pettingHamster");
        playerPettingTimerField = findFieldInHierarchy(playerClass, "ahp$pettingTimer");
    }

    /**
     * An empty snapshot is ignored; otherwise its method_10553 result is stored and the TTL reset
     * to OFFHAND_PROXY_STATE_TTL.
     */
    private static void setOffhandProxyHamsterTarget(int entityId, class_2487 snapshot) {
        if (snapshot == null || snapshot.method_33133()) {
            return;
        }
        offhandProxyHamsterState = snapshot.method_10553();
        offhandProxyHamsterStateTicks = OFFHAND_PROXY_STATE_TTL;
        offhandProxyHamsterEntityId = entityId;
    }

    /**
     * Re-snapshots the entity with the stored id if it is still a loaded hamster; otherwise the
     * current snapshot is kept.
     */
    private static void refreshLockedOffhandProxyFromEntityId(class_742 player) {
        if (player == null || player.method_37908() == null || offhandProxyHamsterEntityId <= 0) {
            return;
        }
        class_1297 locked = player.method_37908().method_8469(offhandProxyHamsterEntityId);
        if (!isHamsterEntity(locked)) {
            return;
        }
        class_2487 snapshot = snapshotHamsterEntityToStateNbt(locked);
        if (snapshot == null || snapshot.method_33133()) {
            return;
        }
        setOffhandProxyHamsterTarget(locked.method_5628(), snapshot);
    }

    /**
     * Compares the entity's registry type id with HAMSTER_ID.
     */
    private static boolean isHamsterEntity(class_1297 entity) {
        if (entity == null) {
            return false;
        }
        class_2960 typeId = class_7923.field_41177.method_10221(entity.method_5864());
        return HAMSTER_ID.equals(typeId);
    }

    /**
     * Builds the mod's state tag for this hamster through saveToHamsterState and toNbt. When
     * getItems returns a class_2371, an "inventoryNbt" tag written with the level's method_30349
     * is added. Any failure yields an empty tag.
     */
    private static class_2487 snapshotHamsterEntityToStateNbt(class_1297 entity) {
        if (entity == null || saveToHamsterStateMethod == null || hamsterStateToNbtMethod == null) {
            return new class_2487();
        }
        try {
            Object hamsterState = saveToHamsterStateMethod.invoke(null, entity);
            if (hamsterState == null) {
                return new class_2487();
            }
            Object nbtObj = hamsterStateToNbtMethod.invoke(hamsterState);
            if (!(nbtObj instanceof class_2487 nbt)) {
                return new class_2487();
            }
            // Include explicit inventory payload for offhand-only render.
            class_2487 snapshot = nbt.method_10553();
            // getItems is looked up on the entity's own class and cached when setup did not find
            // it.
            if (hamsterGetItemsMethod == null) {
                hamsterGetItemsMethod = findMethod(entity.getClass(), "getItems", 0);
            }
            if (hamsterGetItemsMethod != null) {
                Object itemsObj = hamsterGetItemsMethod.invoke(entity);
                if (itemsObj instanceof class_2371<?> items) {
                    class_2487 inventoryNbt = new class_2487();
                    class_1262.method_5426(inventoryNbt, (class_2371<class_1799>) items, entity.method_37908().method_30349());
                    snapshot.method_10566("inventoryNbt", inventoryNbt);
                }
            }
            return snapshot;
        } catch (Throwable ignored) {
            return new class_2487();
        }
    }

    /**
     * The mod's tag for the slot, passed through method_10553, or an empty tag for a null player
     * or slot, a non-tag result, or a failure.
     */
    private static class_2487 getShoulderHamster(class_742 player, Object slot) {
        if (player == null || slot == null) {
            return new class_2487();
        }
        try {
            Object result = getShoulderHamsterMethod.invoke(player, slot);
            return result instanceof class_2487 tag ? tag.method_10553() : new class_2487();
        } catch (Throwable ignored) {
            return new class_2487();
        }
    }

    private static class_1297 createHamsterEntity(class_742 player, class_2487 shoulderNbt) {
        class_1299<?> entityType = class_7923.field_41177.method_17966(HAMSTER_ID).orElse(null);
        if (entityType == null) {
            return null;
        }

        class_1297 entity = entityType.method_5883(player.method_37908());
        if (entity == null) {
            return null;
        }

        try {
            Optional<?> hamsterState = (Optional<?>) hamsterStateFromNbtMethod.invoke(null, shoulderNbt);
            if (hamsterState == null || hamsterState.isEmpty()) {
                return null;
            }

            applyHamsterStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), player);
            if (setShoulderPetMethod != null) {
                setShoulderPetMethod.invoke(entity, false);
            }
            if (setSittingMethod != null) {
                setSittingMethod.invoke(entity, false, true);
            }
            return entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Works like getTransitDummy but takes its state from the slot's live tag; an empty slot gives
     * null.
     */
    private static class_1297 getShoulderDummy(class_742 player, Object slot) {
        if (player == null || slot == null) {
            return null;
        }

        class_2487 shoulderNbt = getShoulderHamster(player, slot);
        if (shoulderNbt.method_33133()) {
            return null;
        }

        try {
            class_1297 entity = getOrCreateGripRenderDummy(player, slot);
            if (entity == null) {
                return null;
            }

            Optional<?> hamsterState = (Optional<?>) hamsterStateFromNbtMethod.invoke(null, shoulderNbt);
            if (hamsterState == null || hamsterState.isEmpty()) {
                return null;
            }

            Object clientData = getClientHamsterStateMethod != null ? getClientHamsterStateMethod.invoke(player) : null;
            if (updateDummyStateMethod != null && clientData != null) {
                updateDummyStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), clientData, slot, player);
            } else {
                applyHamsterStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), player);
            }
            return entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reuses the slot's dummy only while it belongs to the same level object as the player;
     * otherwise a new hamster is created and replaces it in the map.
     */
    private static class_1297 getOrCreateGripRenderDummy(class_742 player, Object slot) {
        if (player == null || slot == null) {
            return null;
        }

        // Keep one dummy per slot to preserve animation state frame-to-frame.
        class_1297 existing = gripRenderDummies.get(slot);
        if (existing != null && existing.method_37908() == player.method_37908()) {
            return existing;
        }

        class_1299<?> entityType = class_7923.field_41177.method_17966(HAMSTER_ID).orElse(null);
        if (entityType == null) {
            return null;
        }
        class_1297 created = entityType.method_5883(player.method_37908());
        if (created == null) {
            return null;
        }
        gripRenderDummies.put(slot, created);
        return created;
    }

    /**
     * Resets motion to WALK_SPEED and calls setShoulderPet(false) and setSitting(false, true),
     * ignoring any failures.
     */
    private static void applyTransitOverrides(class_1297 entity, class_742 player) {
        if (entity == null || player == null) {
            return;
        }
        updateTransitState(entity, player);

        if (setShoulderPetMethod != null) {
            try {
                setShoulderPetMethod.invoke(entity, false);
            } catch (Throwable ignored) {
            }
        }
        if (setSittingMethod != null) {
            try {
                setSittingMethod.invoke(entity, false, true);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Keys GeckoLib's animatable manager by the entity id as a long. The tick time is field_6012
     * plus partial ticks, and if it equals the value stored by the previous call, updatedAt is set
     * 1e-7 earlier before the new time is stored. Example: tick 120 with partial 0.25 gives
     * 120.25, and a second pass at 120.25 calls updatedAt(120.2499999).
     */
    private static void applyShaderMultipassAnimationFix(class_1297 entity, float partialTicks) {
        if (entity == null || getAnimatableInstanceCacheMethod == null
                || getManagerForIdMethod == null || updatedAtMethod == null || lastRenderTimeField == null) {
            return;
        }
        try {
            Object cache = getAnimatableInstanceCacheMethod.invoke(entity);
            if (cache == null) {
                return;
            }
            Class<?>[] managerKeyTypes = getManagerForIdMethod.getParameterTypes();
            Object key = managerKeyTypes.length > 0
                    && (managerKeyTypes[0] == long.class || managerKeyTypes[0] == Long.class)
                    ? (long) entity.method_5628()
                    : (Object) (long) entity.method_5628();
            Object manager = getManagerForIdMethod.invoke(cache, key);
            if (manager == null) {
                return;
            }
            double currentTick = entity.field_6012 + (double) partialTicks;
            double lastRenderTime = lastRenderTimeField.getDouble(entity);
            if (currentTick == lastRenderTime) {
                updatedAtMethod.invoke(manager, currentTick - 1.0E-7d);
            }
            lastRenderTimeField.setDouble(entity, currentTick);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears tick tracking, all countdowns, trigger state and every dummy; it leaves the off-hand
     * proxy snapshot, its lock, lastLureHand and the reflection caches untouched.
     */
    private static void resetTracking() {
        trackedPlayerUuid = null;
        previousRightShoulder = new class_2487();
        previousLeftShoulder = new class_2487();
        previousHead = new class_2487();
        activeTransitHamster = new class_2487();
        activeTransitLocation = null;
        activeTransitTicks = 0;
        pendingYeetLocation = null;
        pendingYeetTicks = 0;
        lastThrowQueued = false;
        lastThrowQueueTicks = 0;
        activeThrowLocation = null;
        throwChargeActive = false;
        lastPettingActive = false;
        lastPettingClipName = "";
        lastAttackKeyDown = false;
        lastUseKeyDown = false;
        lastPetHamsterKeyDown = false;
        lastPetHamsterPhysicalDown = false;
        pettingCancelSuppressTicks = 0;
        throwOutcomeWaitTicks = 0;
        postReleaseCleanupTicks = 0;
        suppressTimelineStateTicks = 0;
        preserveTriggeredAnimTicks = 0;
        clearTimelineTriggerState();
        gripRenderDummies.clear();
    }

    private static boolean isAvailable() {
        if (!availabilityChecked) {
            availabilityChecked = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    /**
     * Resolves the reflective handles once. A missing mod class, enum constant or renderer
     * constructor, or a missing required handle, marks reflection failed for good; other handles
     * may stay null.
     */
    private static boolean ensureReflectionReady() {
        if (reflectionReady) {
            return true;
        }
        if (reflectionFailed || !isAvailable()) {
            return false;
        }

        try {
            Class<?> shoulderLocationClass = Class.forName("net.dawson.adorablehamsterpets.entity.ShoulderLocation");
            Class<?> hamsterStateClass = Class.forName("net.dawson.adorablehamsterpets.util.HamsterState");
            Class<?> shoulderRendererClass = Class.forName("net.dawson.adorablehamsterpets.entity.client.feature.HamsterShoulderFeatureRenderer");
            Class<?> hamsterClass = Class.forName("net.dawson.adorablehamsterpets.entity.custom.HamsterEntity");
            Class<?> configDataCacheClass = Class.forName("net.dawson.adorablehamsterpets.config.ConfigDataCache");
            Class<?> hamsterInteractionUtilClass = Class.forName("net.dawson.adorablehamsterpets.util.HamsterInteractionUtil");
            Class<?> hamsterNbtUtilClass = Class.forName("net.dawson.adorablehamsterpets.util.HamsterNbtUtil");
            Class<?> modKeyBindingsClass = Class.forName("net.dawson.adorablehamsterpets.client.option.ModKeyBindings");

            rightShoulderSlot = Enum.valueOf(shoulderLocationClass.asSubclass(Enum.class), "RIGHT_SHOULDER");
            leftShoulderSlot = Enum.valueOf(shoulderLocationClass.asSubclass(Enum.class), "LEFT_SHOULDER");
            headSlot = Enum.valueOf(shoulderLocationClass.asSubclass(Enum.class), "HEAD");

            // Player methods are searched on class_742 first, then on class_746.
            getShoulderHamsterMethod = findMethod(class_742.class, "getShoulderHamster", 1);
            if (getShoulderHamsterMethod == null) {
                getShoulderHamsterMethod = findMethod(class_746.class, "getShoulderHamster", 1);
            }
            getMountOrderQueueMethod = findMethod(class_742.class, "adorablehamsterpets$getMountOrderQueue", 0);
            if (getMountOrderQueueMethod == null) {
                getMountOrderQueueMethod = findMethod(class_746.class, "adorablehamsterpets$getMountOrderQueue", 0);
            }
            getNextHamsterToDismountDataMethod = findMethod(hamsterInteractionUtilClass, "getNextHamsterToDismountData", 1);
            getClientHamsterStateMethod = findMethod(class_742.class, "adorablehamsterpets$getClientHamsterState", 0);
            if (getClientHamsterStateMethod == null) {
                getClientHamsterStateMethod = findMethod(class_746.class, "adorablehamsterpets$getClientHamsterState", 0);
            }
            hamsterStateFromNbtMethod = findMethod(hamsterStateClass, "fromNbt", 1);
            hamsterStateToNbtMethod = findMethod(hamsterStateClass, "toNbt", 0);
            saveToHamsterStateMethod = findMethod(hamsterNbtUtilClass, "saveToHamsterState", 1);
            isLureItemMethod = findMethod(configDataCacheClass, "isLureItem", 1);
            // The renderer needs a constructor taking class_3883, and it is called with null.
            Constructor<?> ctor = shoulderRendererClass.getConstructor(class_3883.class);
            shoulderRendererInstance = ctor.newInstance((Object) null);
            applyHamsterStateMethod = findMethod(shoulderRendererClass, "applyHamsterState", 3);
            updateDummyStateMethod = findMethod(shoulderRendererClass, "updateDummyState", 5);
            setShoulderPetMethod = findMethod(hamsterClass, "setShoulderPet", 1);
            setSittingMethod = findMethod(hamsterClass, "setSitting", 2);
            setBeggingMethod = findMethod(hamsterClass, "setBegging", 1);
            setSleepingMethod = findMethod(hamsterClass, "setSleeping", 1);
            setKnockedOutMethod = findMethod(hamsterClass, "setKnockedOut", 1);
            setSulkingMethod = findMethod(hamsterClass, "setSulking", 1);
            setTauntingMethod = findMethod(hamsterClass, "setTaunting", 1);
            setPresentingItemMethod = findMethod(hamsterClass, "setPresentingItem", 1);
            setOreTargetAboveMethod = findMethod(hamsterClass, "setOreTargetAbove", 1);
            setCelebratingDiamondMethod = findMethod(hamsterClass, "setCelebratingDiamond", 1);
            setActiveCustomGoalDebugNameMethod = findMethod(hamsterClass, "setActiveCustomGoalDebugName", 1);
            setCurrentDeepSleepAnimIdMethod = findMethod(hamsterClass, "setCurrentDeepSleepAnimId", 1);
            setDozingPhaseMethod = findMethod(hamsterClass, "setDozingPhase", 1);
            setHamsterFlagMethod = findMethod(hamsterClass, "setHamsterFlag", 2);
            triggerAnimMethod = findMethod(hamsterClass, "triggerAnim", 2);
            stopTriggeredAnimMethod = findMethod(hamsterClass, "stopTriggeredAnim", 2);
            hamsterGetItemsMethod = findMethod(hamsterClass, "getItems", 0);
            getAnimatableInstanceCacheMethod = findMethod(hamsterClass, "getAnimatableInstanceCache", 0);
            lastRenderTimeField = findField(hamsterClass, "lastRenderTime");
            cleaningFlagField = findField(hamsterClass, "CLEANING_FLAG");
            beggingFlagField = findField(hamsterClass, "BEGGING_FLAG");

            Class<?> ahpClientClass = Class.forName("net.dawson.adorablehamsterpets.AdorableHamsterPetsClient");
            throwIsQueuingField = findField(ahpClientClass, "isQueuingThrow");
            throwQueueTicksField = findField(ahpClientClass, "throwQueueTicks");
            throwQueueRequiredTicksField = findField(ahpClientClass, "THROW_QUEUE_REQUIRED_TICKS");
            clientPettingTicksField = findField(ahpClientClass, "clientPettingTicks");
            petHamsterKeyBindingField = findField(modKeyBindingsClass, "PET_HAMSTER_KEY");
            if (petHamsterKeyBindingField == null) {
                petHamsterKeyBindingField = findKeyMappingFieldByHint(modKeyBindingsClass, "pet", "hamster");
            }

            // These lookups have their own try, so if GeckoLib's classes are absent only
            // applyShaderMultipassAnimationFix is disabled.
            try {
                Class<?> animatableCacheClass = Class.forName("software.bernie.geckolib.animatable.instance.AnimatableInstanceCache");
                Class<?> animatableManagerClass = Class.forName("software.bernie.geckolib.animation.AnimatableManager");
                getManagerForIdMethod = findMethod(animatableCacheClass, "getManagerForId", 1);
                updatedAtMethod = findMethod(animatableManagerClass, "updatedAt", 1);
            } catch (Throwable ignored) {
                getManagerForIdMethod = null;
                updatedAtMethod = null;
            }

            // Only these three handles are required before anything can be rendered.
            if (getShoulderHamsterMethod == null || hamsterStateFromNbtMethod == null || applyHamsterStateMethod == null) {
                throw new IllegalStateException("Required AHP reflection methods were not found");
            }

            reflectionReady = true;
            return true;
        } catch (Throwable ignored) {
            reflectionFailed = true;
            return false;
        }
    }

    /**
     * Public methods, including inherited ones, are searched before declared ones, and the first
     * with the right name and parameter count wins; overloads of equal arity are separated only by
     * reflection order.
     */
    private static Method findMethod(Class<?> owner, String name, int parameterCount) {
        if (owner == null || name == null) {
            return null;
        }
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Tries public fields, including inherited ones, then fields declared on this class only;
     * returns null when neither has the name.
     */
    private static Field findField(Class<?> owner, String name) {
        if (owner == null || name == null) {
            return null;
        }
        try {
            Field field = owner.getField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Walks the superclasses up to Object and returns the first declaration found.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name) {
        Class<?> type = owner;
        while (type != null && type != Object.class) {
            Field field = findField(type, name);
            if (field != null) {
                return field;
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Returns the first class_304 field whose lower-cased name contains any one hint (not all of
     * them), or the first such field when no hints are given. If no field matches, the first
     * class_304 field is returned anyway; the result is null only when there is none.
     */
    private static Field findKeyMappingFieldByHint(Class<?> owner, String... hints) {
        if (owner == null) {
            return null;
        }
        String[] safeHints = hints == null ? new String[0] : hints;
        for (Field field : owner.getDeclaredFields()) {
            if (field == null || !class_304.class.isAssignableFrom(field.getType())) {
                continue;
            }
            String name = field.getName() == null ? "" : field.getName().toLowerCase(Locale.ROOT);
            boolean matches = safeHints.length == 0;
            for (String hint : safeHints) {
                if (hint == null || hint.isBlank()) {
                    continue;
                }
                if (name.contains(hint.toLowerCase(Locale.ROOT))) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                try {
                    field.setAccessible(true);
                } catch (Throwable ignored) {
                }
                return field;
            }
        }
        // Fallback: first KeyMapping field on AHP keybinding holder.
        for (Field field : owner.getDeclaredFields()) {
            if (field == null || !class_304.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
            } catch (Throwable ignored) {
            }
            return field;
        }
        return null;
    }
}
