/*
 * Sets up the client side of the animation system and drives it each tick. init registers
 * keybinds, loads config, starts compat layers, and hooks both a resource reload listener and an
 * end-of-tick callback. The reload path loads animations, tuning and model data. When its inputs
 * are missing it retries with a doubling delay, and after each successful load it runs one extra
 * settled pass 20 ticks later. Each tick resets per-world trackers when the level object changes,
 * then runs the state machines in a fixed order between AnimationIntentCoordinator.beginTick and
 * flush.
 */
package punchy.client;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_746;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.input.AnimationKeybinds;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.render.CreatureBucketAnimator;
import punchy.client.render.MacePhysics;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.AttackStateMachine;
import punchy.client.state.BowStateMachine;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.ContainerCloseAnimationState;
import punchy.client.state.CrawlStateMachine;
import punchy.client.state.CrossbowStateMachine;
import punchy.client.state.DryOutStateMachine;
import punchy.client.state.FallingStateMachine;
import punchy.client.state.FireStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.HorseRidingStateMachine;
import punchy.client.state.IdlePoseStateMachine;
import punchy.client.state.InspectActionTracker;
import punchy.client.state.InspectStateMachine;
import punchy.client.state.InterfaceDelayState;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MiningStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.ShieldStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.SwimmingStateMachine;
import punchy.client.state.TridentStateMachine;
import punchy.client.state.TriggerableActionTracker;
import punchy.client.state.TriggerableKeybinds;
import punchy.client.state.TriggerableStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.client.state.WakeUpStateMachine;
import punchy.client.state.WalkOnWaterStateMachine;
import punchy.client.tuning.MixPackKeybinds;
import punchy.client.tuning.MixProfileManager;
import punchy.client.tuning.TuningEditorKeybinds;
import punchy.client.tuning.TuningKeybinds;
import punchy.compat.AdorableHamsterPetsCompat;
import punchy.compat.BetterCombatCompat;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SpellEngineCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

public final class PunchyClient {
    /**
     * Lowest speed at which the offhand stays visible during elytra flight, compared with the
     * float length of the method_18798 vector in shouldKeepOffhandVisibleForFastFlight.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;
    /**
     * One instance of each state machine lives for the whole client session and is shared across
     * worlds. Per-world cleanup goes through resetTransientWorldState rather than recreating these
     * objects.
     */
    private static final MiningStateMachine MINING_STATE = new MiningStateMachine();
    public static final MudStateMachine MUD_STATE = new MudStateMachine();
    private static final SweatStateMachine SWEAT_STATE = new SweatStateMachine();
    private static final UseItemStateMachine USE_STATE = new UseItemStateMachine();
    private static final AttackStateMachine ATTACK_STATE = new AttackStateMachine();
    private static final BowStateMachine BOW_STATE = new BowStateMachine();
    private static final CrossbowStateMachine CROSSBOW_STATE = new CrossbowStateMachine();
    private static final SpearStateMachine SPEAR_STATE = new SpearStateMachine();
    private static final ShieldStateMachine SHIELD_STATE = new ShieldStateMachine();
    private static final TridentStateMachine TRIDENT_STATE = new TridentStateMachine();
    private static final ConsumeStateMachine CONSUME_STATE = new ConsumeStateMachine();
    private static final SwimmingStateMachine SWIM_STATE = new SwimmingStateMachine();
    private static final WalkOnWaterStateMachine WALK_ON_WATER_STATE = new WalkOnWaterStateMachine();
    private static final DryOutStateMachine DRY_OUT_STATE = new DryOutStateMachine();
    private static final HorseRidingStateMachine HORSE_RIDING_STATE = new HorseRidingStateMachine();
    private static final KeyframeLocomotionStateMachine KEYFRAME_LOCOMOTION_STATE = new KeyframeLocomotionStateMachine();
    private static final CrawlStateMachine CRAWL_STATE = new CrawlStateMachine();
    private static final ClimbStateMachine CLIMB_STATE = new ClimbStateMachine();
    private static final FireStateMachine FIRE_STATE = new FireStateMachine();
    /**
     * Obtained through MovementStateMachine.get() rather than constructed here, so this field
     * shares its instance with any other caller of get().
     */
    private static final MovementStateMachine MOVEMENT_STATE = MovementStateMachine.get();
    private static final HandEquipStateMachine HAND_EQUIP_STATE = new HandEquipStateMachine();
    private static final FallingStateMachine FALLING_STATE = new FallingStateMachine();
    private static final InspectStateMachine INSPECT_STATE = new InspectStateMachine();
    private static final IdlePoseStateMachine IDLE_POSE_STATE = new IdlePoseStateMachine();
    private static final TriggerableStateMachine TRIGGERABLE_STATE = new TriggerableStateMachine();
    private static final WakeUpStateMachine WAKE_UP_STATE = new WakeUpStateMachine();
    /**
     * Set true only when onResourceReload reaches its end. While false and a resource manager
     * exists, the tick callback keeps counting down RESOURCE_RELOAD_RETRY_TICKS and re-invokes the
     * reload when it reaches zero.
     */
    private static boolean RESOURCES_READY = false;
    /**
     * Countdown to the settled second reload pass; zero means no pass is pending.
     */
    private static int RESOURCE_RELOAD_SETTLE_TICKS = 0;
    /**
     * True only while the settled pass runs, which stops that pass from arming another settle
     * countdown and looping forever.
     */
    private static boolean RESOURCE_RELOAD_IS_SETTLED_PASS = false;
    private static final int RESOURCE_RELOAD_SETTLE_DELAY_TICKS = 20;
    private static final int RESOURCE_RELOAD_RETRY_INITIAL_TICKS = 20;
    private static final int RESOURCE_RELOAD_RETRY_MAX_TICKS = 200;
    private static int RESOURCE_RELOAD_RETRY_TICKS = 0;
    /**
     * Current backoff step. scheduleResourceReloadRetry doubles it up to
     * RESOURCE_RELOAD_RETRY_MAX_TICKS, and a successful reload puts it back to the initial 20.
     */
    private static int RESOURCE_RELOAD_RETRY_DELAY_TICKS = RESOURCE_RELOAD_RETRY_INITIAL_TICKS;
    /**
     * Held as a plain Object and compared by identity, so only a different level instance triggers
     * a reset, not a change inside the same level.
     */
    private static Object LAST_RESOURCE_REFRESH_LEVEL = null;

    private PunchyClient() {
    }

    public static WalkOnWaterStateMachine getWalkOnWaterStateMachine() {
        return WALK_ON_WATER_STATE;
    }

    public static HorseRidingStateMachine getHorseRidingStateMachine() {
        return HORSE_RIDING_STATE;
    }

    public static KeyframeLocomotionStateMachine getKeyframeLocomotionStateMachine() {
        return KEYFRAME_LOCOMOTION_STATE;
    }

    public static CrawlStateMachine getCrawlStateMachine() {
        return CRAWL_STATE;
    }

    /**
     * Checks are ordered by priority. Attack suppression wins first, then fast-flight visibility,
     * then force-shown items, then the hand-equip suppression flag. Anything that falls through
     * leaves the offhand visible.
     */
    public static boolean shouldSuppressOffhandRender(class_1657 player) {
        if (HAND_EQUIP_STATE == null || player == null) {
            return false;
        }

        if (PunchyAnimationManager.shouldSuppressOffhandForAttack()) {
            return true;
        }
        boolean keepVisibleForFlightPose = shouldKeepOffhandVisibleForFastFlight(player);
        // Fast-flight visibility is dropped for a class_746 player whose hand-equip state is
        // already suppressing or lowering the offhand, so an equip transition keeps control of the
        // arm.
        if (keepVisibleForFlightPose && player instanceof class_746 localPlayer) {
            if (HAND_EQUIP_STATE.isOffhandRenderSuppressed()
                    || HAND_EQUIP_STATE.shouldLowerOffhand(localPlayer)) {
                keepVisibleForFlightPose = false;
            }
        }
        if (keepVisibleForFlightPose) {
            return false;
        }
        // The off arm is the opposite of method_6068: field_6183 maps to field_6182, and any other
        // value maps to field_6183.
        class_1306 offArm = player.method_6068() == class_1306.field_6183
                ? class_1306.field_6182
                : class_1306.field_6183;
        if (PunchyAnimationManager.isItemForceShown(offArm)) {
            return false;
        }

        boolean suppressed = HAND_EQUIP_STATE.isOffhandRenderSuppressed();
        if (suppressed) {
            return true;
        }
        if (PunchyAnimationManager.isSwimDualHandedActive()) {
            return false;
        }

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            class_1306 swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == null) {
                return false;
            }
            if (swimArm == offArm) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns true only for a class_746 player with the elytra flight animation enabled, when
     * method_24828, method_5681 and method_5799 are all false and method_6128 is true. The float
     * length of method_18798 must also be at least 0.55, so a null vector counts as 0 and fails.
     */
    private static boolean shouldKeepOffhandVisibleForFastFlight(class_1657 player) {
        if (player instanceof class_746 localPlayer) {
            if (!PunchyConfig.enableElytraFlightAnimation()) {
                return false;
            }
            if (localPlayer.method_24828() || localPlayer.method_5681() || localPlayer.method_5799() || !localPlayer.method_6128()) {
                return false;
            }

            class_243 velocity = localPlayer.method_18798();
            float speed = velocity == null ? 0.0f : (float) velocity.method_1033();
            return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
        }

        return false;
    }

    /**
     * Null-guarded delegate, so mixin or render callers can pass a null player and get false.
     */
    public static boolean shouldLowerOffhand(class_746 player) {
        if (HAND_EQUIP_STATE == null || player == null) {
            return false;
        }
        return HAND_EQUIP_STATE.shouldLowerOffhand(player);
    }

    /**
     * Must run once during client setup. PunchyConfig.load comes before setAnimationSpeed because
     * the speed is read from the freshly loaded config.
     */
    public static void init() {
        TuningEditorKeybinds.register();
        TuningKeybinds.register();
        MixPackKeybinds.register();
        AnimationKeybinds.register();
        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        BetterCombatCompat.initialize();
        SpellEngineCompat.initialize();
        SwordBlockingMechanicsCompat.initialize();

        // Registered under the id punchy:animation_loader. The same onResourceReload is also
        // called directly from the tick callback for retries and the settled pass.
        Services.CLIENT.registerReloadListener(
                class_2960.method_60655("punchy", "animation_loader"),
                PunchyClient::onResourceReload
        );

        Services.CLIENT.registerClientTickEnd((client) -> {
            TriggerableKeybinds.tick();
            // Retry loop. Example: the first failure waits 20 ticks, then 40, 80, 160, then 200
            // for each later failure, because every failed call to onResourceReload schedules the
            // next delay.
            if (!RESOURCES_READY && client.method_1478() != null) {
                if (RESOURCE_RELOAD_RETRY_TICKS > 0) {
                    RESOURCE_RELOAD_RETRY_TICKS--;
                } else {
                    onResourceReload(client.method_1478());
                }
            }
            // After a successful non-settled reload this reaches zero 20 ticks later and reloads
            // once more with RESOURCE_RELOAD_IS_SETTLED_PASS set. The flag is cleared right after,
            // so later reloads arm a new settle pass.
            if (RESOURCE_RELOAD_SETTLE_TICKS > 0 && client.method_1478() != null) {
                RESOURCE_RELOAD_SETTLE_TICKS--;
                if (RESOURCE_RELOAD_SETTLE_TICKS == 0) {
                    RESOURCE_RELOAD_IS_SETTLED_PASS = true;
                    onResourceReload(client.method_1478());
                    RESOURCE_RELOAD_IS_SETTLED_PASS = false;
                }
            }
            // World change detection runs before the early returns below, so trackers are cleared
            // even while paused or with the mod disabled. When there is no level at all, the reset
            // repeats every tick.
            if (client.field_1724 != null && client.field_1687 != null && client.method_1478() != null) {
                Object currentLevel = client.field_1687;
                if (LAST_RESOURCE_REFRESH_LEVEL != currentLevel) {
                    resetTransientWorldState();
                    LAST_RESOURCE_REFRESH_LEVEL = currentLevel;
                }
            } else if (client.field_1687 == null) {
                resetTransientWorldState();
                LAST_RESOURCE_REFRESH_LEVEL = null;
            }
            // From here on, the state work is skipped when there is no player, when method_1493
            // returns true, or when the mod is disabled.
            if (client.field_1724 == null) {
                return;
            }
            if (client.method_1493()) {
                return;
            }
            if (!PunchyConfig.isModEnabled()) {
                return;
            }
            // Intents queued by the state machines ticked from here until flush are gathered per
            // tick. beginTick must come before any of them runs.
            AnimationIntentCoordinator.beginTick();
            EntityCullingCompat.tick();

            class_746 player = client.field_1724;
            if (BetterCombatCompat.isAvailable()) {
                boolean firstPerson = client.field_1690.method_31044().method_31034();
                boolean hasBlacklistedHand = PunchyConfig.isHandBlacklisted(player, class_1268.field_5808)
                        || PunchyConfig.isHandBlacklisted(player, class_1268.field_5810);
                boolean firstPersonModelActive = FirstPersonModelCompat.isRenderingPlayer()
                        || FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client);
                // Better Combat compat only takes over when the config allows it, the camera check
                // stored as firstPerson passes, neither hand is blacklisted, and the first-person
                // model compat is not drawing the player.
                boolean compatActive = PunchyConfig.isBetterCombatCompatEnabled()
                        && firstPerson
                        && !hasBlacklistedHand
                        && !firstPersonModelActive;
                BetterCombatCompat.applyVanillaItemDisplay(compatActive);
                if (compatActive) {
                    BetterCombatCompat.forceStopAttackAnimation(player);
                    if (!PunchyAnimationManager.isAnyHandBlacklisted()) {
                        BetterCombatCompat.suppressItemPoses(player);
                    }
                }
            }
            if (SpellEngineCompat.isAvailable()) {
                boolean firstPerson = client.field_1690.method_31044().method_31034();
                boolean hasBlacklistedHand = PunchyConfig.isHandBlacklisted(player, class_1268.field_5808)
                        || PunchyConfig.isHandBlacklisted(player, class_1268.field_5810);
                // Spell Engine reuses the Better Combat config switch but, unlike the block above,
                // ignores the first-person model compat.
                boolean compatActive = PunchyConfig.isBetterCombatCompatEnabled()
                        && firstPerson
                        && !hasBlacklistedHand;
                SpellEngineCompat.applyFirstPersonAnimations(compatActive);
            }
            FirstPersonModelCompat.tick(client);
            PunchyAnimationManager.enforceBlacklist(client);

            // Speed is captured once before the state machines run, so the pose and swim handlers
            // below step with the value that held at the start of this tick.
            float speed = PunchyAnimationManager.ANIMATION_SPEED;
            PunchyThirdPersonAnimationManager.tick(client);
            MINING_STATE.tick(client);
            MUD_STATE.tick(client);
            ContainerCloseAnimationState.tick(client);
            SweatStateMachine.stopWet();
            CONSUME_STATE.tick(client);
            USE_STATE.tick(client);
            AdorableHamsterPetsCompat.tickClient(client);
            BOW_STATE.tick(client);
            CROSSBOW_STATE.tick(client);
            SPEAR_STATE.tick(client);
            SHIELD_STATE.tick(client);
            TRIDENT_STATE.tick(client);
            FIRE_STATE.tick(client);
            ATTACK_STATE.tick(client);
            FALLING_STATE.tick(client);
            INSPECT_STATE.tick(client);
            TRIGGERABLE_STATE.tick(client);
            BedrockItemSystem.get().tick(client);
            SWIM_STATE.tick(client);
            DRY_OUT_STATE.tick(client);
            CRAWL_STATE.tick(client);
            CLIMB_STATE.tick(client);
            if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
            }
            WAKE_UP_STATE.tick(client);
            HAND_EQUIP_STATE.tick(client);
            WALK_ON_WATER_STATE.tick(client);
            // When an equip transition is running that is neither detached for a main-hand action
            // nor a shield opposite-hand equip, queued intents are discarded before flush so they
            // cannot play over the equip.
            if (HandEquipStateMachine.isEquipInProgress()
                    && !HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()
                    && !HandEquipStateMachine.isShieldOppositeEquipInProgress()) {
                AnimationIntentCoordinator.discardPendingForEquipTransition();
            }
            if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
            }
            AnimationIntentCoordinator.flush();
            // Ticked after flush, so intents these machines queue are not flushed until the next
            // tick.
            HORSE_RIDING_STATE.tick(client);
            KEYFRAME_LOCOMOTION_STATE.tick(client);
            // Both handlers advance by a fixed 0.05 per tick scaled by speed.
            // syncSourceHandToActiveClip sits between them so the swim handler sees the hand
            // chosen by the current pose clip.
            PunchyAnimationManager.POSE_HANDLER.tick(0.05f, speed);
            PunchyAnimationManager.syncSourceHandToActiveClip();
            PunchyAnimationManager.SWIM_HANDLER.tick(0.05f, speed);
            ModelPartsSystem.get().tick(client);
            IDLE_POSE_STATE.tick(client);
            MOVEMENT_STATE.tick(client);
            if (!PunchyConfig.disableNativeItemPhysics()) {
                MacePhysics.get().tick(player);
            }
            InterfaceDelayState.tick(client);
            
            // These updates run last so they see the final animation state of this tick.
            PunchyAnimationManager.updateUseMeshSuppression(client);
            PunchyAnimationManager.updateItemOverrides(client);
            PunchyAnimationManager.updateSoundEffects(client);
        });
    }

    /**
     * Called both by the platform reload hook and by the tick callback. Any early return leaves
     * RESOURCES_READY false and schedules a retry; a success marks resources ready, restores the
     * initial backoff delay and, except on the settled pass, arms a 20-tick settle pass.
     */
    private static void onResourceReload(class_3300 resourceManager) {
        // Clearing the countdown first means a direct reload cancels any retry already waiting.
        RESOURCE_RELOAD_RETRY_TICKS = 0;
        if (resourceManager == null) {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }
        // A missing client or client.field_1697 is treated like a missing resource manager: not
        // ready, with a backed-off retry.
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1697 == null) {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }
        CreatureBucketAnimator.onResourceReload(resourceManager);
        PunchyConfig.load();
        MixProfileManager.restoreActiveProfileForStartup();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        PunchyAnimationManager.loadAnimations(resourceManager);
        PunchyThirdPersonAnimationManager.loadAnimations(resourceManager);
        // Animations are already loaded by this point. A false result from tuning still marks
        // everything not ready, so a retry repeats the whole sequence, including those earlier
        // loads.
        if (!PunchyTuningConfig.loadAndApply(resourceManager)) {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }
        TriggerableKeybinds.reload();
        ModelPartsParticleSystem.resetAll();
        ModelPartsSystem.get().onResourceReload(resourceManager);
        BedrockItemSystem.get().onResourceReload(resourceManager);
        EmfEtfCemCompat.onResourceReload(resourceManager);
        // Ready is set only after every loader above has run, which stops the tick callback from
        // re-triggering reloads.
        RESOURCES_READY = true;
        RESOURCE_RELOAD_RETRY_TICKS = 0;
        RESOURCE_RELOAD_RETRY_DELAY_TICKS = RESOURCE_RELOAD_RETRY_INITIAL_TICKS;
        if (!RESOURCE_RELOAD_IS_SETTLED_PASS) {
            RESOURCE_RELOAD_SETTLE_TICKS = RESOURCE_RELOAD_SETTLE_DELAY_TICKS;
        }
    }

    /**
     * Sets the countdown to the current delay, then doubles the delay up to the cap. For example,
     * a delay of 160 schedules 160 ticks and stores min(200, 320) = 200 for the next failure.
     */
    private static void scheduleResourceReloadRetry() {
        RESOURCE_RELOAD_RETRY_TICKS = RESOURCE_RELOAD_RETRY_DELAY_TICKS;
        RESOURCE_RELOAD_RETRY_DELAY_TICKS = Math.min(
                RESOURCE_RELOAD_RETRY_MAX_TICKS,
                RESOURCE_RELOAD_RETRY_DELAY_TICKS * 2
        );
    }

    /**
     * Clears per-session trackers and attack session state when the level instance changes or goes
     * away, so actions from one world do not carry into the next.
     */
    private static void resetTransientWorldState() {
        ContainerCloseAnimationState.reset();
        ATTACK_STATE.resetSessionState();
        AttackActionTracker.clear();
        UseActionTracker.clear();
        InspectActionTracker.clear();
        TriggerableActionTracker.clear();

    }
}
