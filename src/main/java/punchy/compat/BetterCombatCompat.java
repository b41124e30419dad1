/*
 * Connects to the Better Combat mod purely through reflection, so this class works whether or not
 * that mod is installed. initialize() checks for Better Combat's event class, applies the vanilla
 * item display setting and registers proxy listeners. The start-event callback stamps a time,
 * records a critical candidate in AttackActionTracker and stops Better Combat's attack animation.
 * The other public methods return early unless available is true. Reflective lookups run lazily
 * and are cached in static fields or per-class maps, and reflective failures are caught and
 * ignored so a changed API only switches the affected feature off; the previous* fields hold
 * Better Combat's client settings for restoring.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.state.AttackActionTracker;
import punchy.config.PunchyConfig;

public final class BetterCombatCompat {
    /**
     * Only this class's presence decides availability; the other names are resolved later, each on
     * its own.
     */
    private static final String EVENTS_CLASS = "net.bettercombat.api.client.BetterCombatClientEvents";
    private static final String ATTACK_START_LISTENER = "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackStart";
    private static final String ATTACK_HIT_LISTENER = "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackHit";
    private static final String CLIENT_MOD_CLASS = "net.bettercombat.client.BetterCombatClientMod";
    private static final String CLIENT_API_CLASS = "net.bettercombat.api.MinecraftClient_BetterCombat";
    private static final String PLAYER_ANIM_ACCESS = "com.zigythebird.playeranim.api.PlayerAnimationAccess";
    private static final String WEAPON_REGISTRY_CLASS = "net.bettercombat.logic.WeaponRegistry";

    /**
     * Stays false until initialize finds the events class, and is reset to false if finding a
     * register method or any later reflective step fails.
     */
    private static boolean available;
    /**
     * Set before any work is done, so a failed initialization is never retried.
     */
    private static boolean initialized;
    /**
     * A non-null value means the vanilla display is applied and a restore is pending;
     * applyVanillaItemDisplay uses it as that marker.
     */
    private static Object previousFirstPersonMode;
    private static Boolean previousShowArms;
    private static Boolean previousShowOtherHand;
    /**
     * Tri-state: null means applyVanillaItemDisplay has not yet run far enough to record a state,
     * so the first call is never skipped as redundant.
     */
    private static Boolean vanillaItemDisplayApplied;

    /**
     * Once set, the config lookup never runs again, so a failed or null lookup leaves the display
     * feature off for the rest of the session.
     */
    private static boolean clientConfigLookupDone;
    private static Object clientConfigObject;
    private static Field firstPersonAnimationsField;
    private static Field showArmsField;
    private static Field showOtherHandField;
    /**
     * The enum constant named NO, found by findEnumValue; stays null if the enum has no such
     * constant.
     */
    private static Object noFirstPersonAnimationsValue;
    private static Method weaponAttributesMethod;
    private static Method clientApiSwingProgressMethod;
    private static Method clientApiWeaponSwingInProgressMethod;

    /**
     * Same run-once rule as clientConfigLookupDone, for the player-animation API lookup in
     * ensurePlayerAnimLookup.
     */
    private static boolean playerAnimLookupDone;
    private static Class<?> playerAnimAccessClass;
    private static Method playerAnimGetLayerMethod;
    private static Method playerAnimGetLayersMapMethod;
    /**
     * Keyed by layer runtime class; when findMethod returns null, computeIfAbsent stores nothing,
     * so a class lacking the method is searched again on each call.
     */
    private static final Map<Class<?>, Method> STOP_LAYER_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> SET_POSE_METHODS = new ConcurrentHashMap<>();
    /**
     * 120_000_000 ns is 120 ms: the time after the last attack event during which
     * isAttackVisualActive still reports true when no other signal answers.
     */
    private static final long ATTACK_VISUAL_BRIDGE_NANOS = 120_000_000L;
    /**
     * Volatile, so a stamp written from a listener callback is seen by later reads in
     * isAttackVisualActive without locking; 0 means never stamped.
     */
    private static volatile long lastAttackVisualNanos;

    private BetterCombatCompat() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        // Flag is set before the presence check, so calling initialize again after Better Combat
        // was missing does not look again.
        initialized = true;
        available = isClassPresent(EVENTS_CLASS);
        if (!available) {
            return;
        }

        // Runs before listener registration; it does nothing itself if the client config cannot be
        // resolved.
        applyVanillaItemDisplay(PunchyConfig.isBetterCombatCompatEnabled());
        try {
            Class<?> events = Class.forName(EVENTS_CLASS);
            Field attackStartField = events.getField("ATTACK_START");
            Object startPublisher = attackStartField.get(null);
            Class<?> startListenerType = Class.forName(ATTACK_START_LISTENER);
            // The publisher's register method is unknown at compile time, so it is matched by its
            // single parameter type; null here means no usable method and the compat stays off.
            Method startRegister = findRegisterMethod(startPublisher, startListenerType);
            if (startRegister == null) {
                available = false;
                return;
            }

            // A dynamic proxy implements the listener interface, which this code knows only by
            // name, and forwards the call to handleAttackStart.
            Object startListener = Proxy.newProxyInstance(
                startListenerType.getClassLoader(),
                new Class<?>[] { startListenerType },
                (proxy, method, args) -> {
                    // Only reacts to the named callback with at least two arguments: player first,
                    // attack hand second; any other call on the proxy returns null.
                    if ("onPlayerAttackStart".equals(method.getName()) && args != null && args.length >= 2) {
                        handleAttackStart(args[0], args[1]);
                    }
                    return null;
                }
            );
            startRegister.invoke(startPublisher, startListener);

            Field attackHitField = events.getField("ATTACK_HIT");
            Object hitPublisher = attackHitField.get(null);
            Class<?> hitListenerType = Class.forName(ATTACK_HIT_LISTENER);
            Method hitRegister = findRegisterMethod(hitPublisher, hitListenerType);
            if (hitRegister == null) {
                available = false;
                return;
            }
            Object hitListener = Proxy.newProxyInstance(
                hitListenerType.getClassLoader(),
                new Class<?>[] { hitListenerType },
                (proxy, method, args) -> {
                    if ("onPlayerAttackStart".equals(method.getName()) && args != null && args.length >= 2) {
                        handleAttackHit(args[0], args[1]);
                    }
                    return null;
                }
            );
            hitRegister.invoke(hitPublisher, hitListener);
        } catch (Exception ignored) {
            available = false;
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * True when WeaponRegistry.getAttributes returns non-null for the stack; an unavailable
     * compat, a null stack or a stack for which method_7960() is true gives false without
     * reflection.
     */
    public static boolean isWeaponStack(class_1799 stack) {
        if (!available || stack == null || stack.method_7960()) {
            return false;
        }
        try {
            // Cached after the first successful lookup; if the lookup throws, the field stays null
            // and the lookup is retried on the next call.
            if (weaponAttributesMethod == null) {
                Class<?> registry = Class.forName(WEAPON_REGISTRY_CLASS);
                weaponAttributesMethod = registry.getMethod("getAttributes", class_1799.class);
            }
            Object attrs = weaponAttributesMethod.invoke(null, stack);
            return attrs != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Asks three sources in order: the client swing API, then the player-animation attack layer,
     * then the 120 ms window after the last attack event.
     */
    public static boolean isAttackVisualActive(class_746 player) {
        if (!available || player == null) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client != null) {
            // Null means the client API could not answer and the next source is tried; a definite
            // false returns here without consulting the layer or the timer.
            Boolean inProgress = queryClientAttackInProgress(client);
            if (inProgress != null) {
                return inProgress;
            }
        }

        try {
            Method getLayer = resolvePlayerAnimGetLayerMethod();
            if (getLayer != null) {
                Object attackLayer = getLayer.invoke(null, player, createIdentifier("bettercombat", "attack", getLayer));
                if (isLayerPlaying(attackLayer)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        // Worked example: an event stamped at t and a query at t+100 ms gives 100_000_000 ≤
        // 120_000_000, so true; at t+150 ms it is false. A stamp of 0 means no event yet and gives
        // false.
        long stamp = lastAttackVisualNanos;
        return stamp > 0L && (System.nanoTime() - stamp) <= ATTACK_VISUAL_BRIDGE_NANOS;
    }

    /**
     * Uses the same guards as suppressItemPoses: the compat setting, FirstPersonModelCompat
     * rendering the player or asking for third-person animations, and a blacklist on either hand.
     */
    public static void forceStopAttackAnimation(class_746 player) {
        if (!available || player == null) {
            return;
        }
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(class_310.method_1551())) {
            return;
        }
        if (isPlayerBlacklisted(player)) {
            return;
        }
        stopBetterCombatAnimation(player);
    }

    // Keeps Better Combat attack and pose layers neutral.
    public static void suppressItemPoses(class_746 player) {
        // The guard order matches forceStopAttackAnimation, so both methods skip the same players
        // in the same situations.
        if (!available || player == null) {
            return;
        }
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(class_310.method_1551())) {
            return;
        }
        if (isPlayerBlacklisted(player)) {
            return;
        }
        try {
            // The full layer map is preferred; when it can be read, every matching layer in it is
            // handled and the fixed id list below is skipped.
            Map<?, ?> layers = getPlayerAnimationLayers(player);
            if (layers != null) {
                // The leftHanded flag is true when method_6068() equals class_1306.field_6182, and
                // is passed on to each setPose call.
                suppressLayerMap(layers, player.method_6068() == class_1306.field_6182);
                return;
            }

            Method getLayer = resolvePlayerAnimGetLayerMethod();
            if (getLayer == null) {
                return;
            }

            // Fallback when no map method exists: each layer is fetched by a fixed id in the
            // bettercombat namespace.
            Object attackLayer = getLayer.invoke(null, player, createIdentifier("bettercombat", "attack", getLayer));
            stopLayerAnimation(attackLayer);

            Object mainBody = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_main_hand_body", getLayer));
            Object mainItem = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_main_hand_item", getLayer));
            Object offBody = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_off_hand_body", getLayer));
            Object offItem = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_off_hand_item", getLayer));

            boolean leftHanded = player.method_6068() == class_1306.field_6182;
            // Pose layers are cleared with a null pose rather than stopped, keeping them neutral
            // instead of showing a held-item pose.
            clearPoseLayer(mainBody, leftHanded);
            clearPoseLayer(mainItem, leftHanded);
            clearPoseLayer(offBody, leftHanded);
            clearPoseLayer(offItem, leftHanded);
            // Also clear the "use" pose layers.
            String[] extraLayers = new String[] {
                "use",
                "use_item",
                "item_use",
                "pose_use",
                "pose_use_item",
                "pose_use_main_hand",
                "pose_use_off_hand",
                "pose_main_hand_use",
                "pose_off_hand_use",
                "pose_main_hand_item_use",
                "pose_off_hand_item_use"
            };
            // Each extra id is both stopped and cleared; a layer that comes back null is skipped
            // inside both helpers.
            for (String layerId : extraLayers) {
                Object layer = getLayer.invoke(null, player, createIdentifier("bettercombat", layerId, getLayer));
                stopLayerAnimation(layer);
                clearPoseLayer(layer, leftHanded);
            }
        } catch (Exception ignored) {
        }
    }

    // When enabled, turns off Better Combat's first-person animations and arms in its client config; restores the previous values when disabled.
    public static void applyVanillaItemDisplay(boolean enabled) {
        if (!available) {
            return;
        }
        // Repeated calls with the same state do nothing; because the field starts null, the first
        // call always proceeds.
        if (vanillaItemDisplayApplied != null && vanillaItemDisplayApplied == enabled) {
            return;
        }
        try {
            Object config = resolveClientConfig();
            if (config == null) {
                return;
            }

            if (enabled) {
                // Values are saved only when none are pending, so the saved originals are not
                // overwritten by this method's own settings.
                if (previousFirstPersonMode == null) {
                    previousFirstPersonMode = firstPersonAnimationsField.get(config);
                }
                if (previousShowArms == null) {
                    Object current = showArmsField.get(config);
                    // A non-Boolean value is saved as null, and a null saved value is not written
                    // back on restore.
                    previousShowArms = current instanceof Boolean value ? value : null;
                }
                if (previousShowOtherHand == null) {
                    Object current = showOtherHandField.get(config);
                    previousShowOtherHand = current instanceof Boolean value ? value : null;
                }

                // Without a NO constant the animation mode is left as it is, though the two arm
                // flags below are still changed.
                if (noFirstPersonAnimationsValue != null) {
                    firstPersonAnimationsField.set(config, noFirstPersonAnimationsValue);
                }
                showArmsField.set(config, false);
                showOtherHandField.set(config, true);
                vanillaItemDisplayApplied = true;
            } else if (previousFirstPersonMode != null) {
                firstPersonAnimationsField.set(config, previousFirstPersonMode);
                previousFirstPersonMode = null;
                if (previousShowArms != null) {
                    showArmsField.set(config, previousShowArms);
                }
                if (previousShowOtherHand != null) {
                    showOtherHandField.set(config, previousShowOtherHand);
                }
                previousShowArms = null;
                previousShowOtherHand = null;
                vanillaItemDisplayApplied = false;
            } else {
                // Nothing was saved, so only the state is recorded; config fields are left
                // untouched.
                vanillaItemDisplayApplied = false;
            }
        } catch (Exception ignored) {
        }
    }

    private static Object resolveClientConfig() {
        if (clientConfigLookupDone) {
            return clientConfigObject;
        }
        // Marked done before the attempt, so a failure or a null config is never retried.
        clientConfigLookupDone = true;

        try {
            Class<?> clientMod = Class.forName(CLIENT_MOD_CLASS);
            Field configField = clientMod.getField("config");
            Object config = configField.get(null);
            if (config == null) {
                return null;
            }

            firstPersonAnimationsField = config.getClass().getField("firstPersonAnimations");
            showArmsField = config.getClass().getField("isShowingArmsInFirstPerson");
            showOtherHandField = config.getClass().getField("isShowingOtherHandFirstPerson");
            // Resolved once here and reused by applyVanillaItemDisplay on each apply.
            noFirstPersonAnimationsValue = findEnumValue(firstPersonAnimationsField.getType(), "NO");

            clientConfigObject = config;
            return config;
        } catch (Throwable ignored) {
            clientConfigObject = null;
            firstPersonAnimationsField = null;
            showArmsField = null;
            showOtherHandField = null;
            noFirstPersonAnimationsValue = null;
            return null;
        }
    }

    /**
     * Both arguments are ignored; the local player from class_310.method_1551() is used instead.
     */
    private static void handleAttackStart(Object playerObj, Object attackHandObj) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }
        // The timestamp is taken before the config and blacklist checks, so the 120 ms window in
        // isAttackVisualActive applies even when the compat setting is off.
        markAttackVisualNow();
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (isPlayerBlacklisted(client.field_1724)) {
            return;
        }
        if (!client.field_1690.method_31044().method_31034()) {
            return;
        }
        // Recorded before the rendering checks, so the candidate is noted even when the animation
        // stop below is skipped.
        AttackActionTracker.recordCriticalCandidate(client);
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client)) {
            return;
        }
        stopBetterCombatAnimation(client.field_1724);
    }

    /**
     * Same checks as handleAttackStart, but records the attack with its hand instead of a critical
     * candidate.
     */
    private static void handleAttackHit(Object playerObj, Object attackHandObj) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }
        markAttackVisualNow();
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (isPlayerBlacklisted(client.field_1724)) {
            return;
        }
        if (!client.field_1690.method_31044().method_31034()) {
            return;
        }
        // field_5810 when readIsOffHand returns true, otherwise field_5808; a missing or failing
        // isOffHand method falls back to field_5808.
        class_1268 hand = readIsOffHand(attackHandObj) ? class_1268.field_5810 : class_1268.field_5808;
        AttackActionTracker.recordAttack(hand);
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client)) {
            return;
        }
        stopBetterCombatAnimation(client.field_1724);
    }

    /**
     * Returns true if either of the player's hands is blacklisted for animation controls.
     */
    private static boolean isPlayerBlacklisted(class_1657 player) {
        // A null player counts as not blacklisted.
        if (player == null) {
            return false;
        }
        return PunchyConfig.isHandBlacklisted(player, class_1268.field_5808)
            || PunchyConfig.isHandBlacklisted(player, class_1268.field_5810);
    }

    /**
     * Looks up isOffHand by name on the runtime class of the hand object; a null object, an
     * exception or a non-Boolean result gives false.
     */
    private static boolean readIsOffHand(Object attackHandObj) {
        if (attackHandObj == null) {
            return false;
        }
        try {
            Method isOffHand = attackHandObj.getClass().getMethod("isOffHand");
            Object result = isOffHand.invoke(attackHandObj);
            return result instanceof Boolean value && value;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void markAttackVisualNow() {
        lastAttackVisualNanos = System.nanoTime();
    }

    /**
     * Returns a tri-state Boolean: true or false when the API answers, null when it cannot,
     * letting isAttackVisualActive fall through to other checks.
     */
    private static Boolean queryClientAttackInProgress(class_310 client) {
        try {
            // Both methods are cached together; if either lookup throws, the next call repeats
            // both lookups.
            if (clientApiWeaponSwingInProgressMethod == null || clientApiSwingProgressMethod == null) {
                Class<?> api = Class.forName(CLIENT_API_CLASS);
                clientApiWeaponSwingInProgressMethod = api.getMethod("isWeaponSwingInProgress");
                clientApiSwingProgressMethod = api.getMethod("getSwingProgress");
            }

            // Invoked on the client instance; a Boolean answer is used directly, and swing
            // progress is only consulted when it is not a Boolean.
            Object state = clientApiWeaponSwingInProgressMethod.invoke(client);
            if (state instanceof Boolean b) {
                return b;
            }

            Object progressObj = clientApiSwingProgressMethod.invoke(client);
            if (!(progressObj instanceof Number n)) {
                return null;
            }
            // Progress at or above 0.999 counts as finished: 0.5 returns true and 1.0 returns
            // false.
            return n.floatValue() < 0.999f;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Heuristic check on a layer of unknown type, in two passes over its public no-arg methods.
     */
    private static boolean isLayerPlaying(Object layer) {
        if (layer == null) {
            return false;
        }

        try {
            for (Method method : layer.getClass().getMethods()) {
                // First pass: boolean getters whose lowercase name contains active, playing,
                // running or animat; any returning true means playing.
                if (method.getParameterCount() != 0 || method.getReturnType() != boolean.class) {
                    continue;
                }
                String n = method.getName().toLowerCase(Locale.ROOT);
                if (!(n.contains("active") || n.contains("playing") || n.contains("running") || n.contains("animat"))) {
                    continue;
                }
                Object result = method.invoke(layer);
                if (result instanceof Boolean state && state) {
                    return true;
                }
            }

            // Second pass: any getter whose name contains anim or current; a non-null result is
            // treated as a playing layer.
            for (Method method : layer.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String n = method.getName().toLowerCase(Locale.ROOT);
                if (!(n.contains("animation") || n.contains("anim") || n.contains("current"))) {
                    continue;
                }
                Object result = method.invoke(layer);
                if (result != null) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Calls stopAttackAnimation(float) on the player's runtime class with 0.0f; if that method
     * does not exist, nothing happens.
     */
    private static void stopBetterCombatAnimation(class_746 player) {
        try {
            Method stop = player.getClass().getMethod("stopAttackAnimation", float.class);
            stop.invoke(player, 0.0f);
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("unused")
    private static void suppressAllBetterCombatLayers(class_746 player) {
        if (player == null) {
            return;
        }
        try {
            Map<?, ?> map = getPlayerAnimationLayers(player);
            suppressLayerMap(map, player.method_6068() == class_1306.field_6182);
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("unused")
    private static void suppressExternalUseLayers(class_746 player) {
        if (player == null) {
            return;
        }
        try {
            Map<?, ?> map = getPlayerAnimationLayers(player);
            suppressLayerMap(map, player.method_6068() == class_1306.field_6182);
        } catch (Exception ignored) {
        }
    }

    /**
     * Suppresses every bettercombat: layer plus any layer whose id contains use, cast, spell,
     * magic, ability, skill or hotkey, except punchy: layers; e.g. bettercombat:attack and
     * othermod:spell_cast are suppressed, punchy:use and minecraft:walk are kept.
     */
    private static void suppressLayerMap(Map<?, ?> map, boolean leftHanded) {
        if (map == null || map.isEmpty()) {
            return;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            Object layer = entry.getValue();
            if (key == null || layer == null) {
                continue;
            }
            // The key's toString is used as the id, so matching depends on keys rendering as
            // namespace:path.
            String id = key.toString();
            String lower = id.toLowerCase(Locale.ROOT);
            boolean suppress = id.startsWith("bettercombat:")
                || (!id.startsWith("punchy:") && (lower.contains("use")
                || lower.contains("cast")
                || lower.contains("spell")
                || lower.contains("magic")
                || lower.contains("ability")
                || lower.contains("skill")
                || lower.contains("hotkey")));
            if (!suppress) {
                continue;
            }
            stopLayerAnimation(layer);
            clearPoseLayer(layer, leftHanded);
        }
    }

    /**
     * Returns null when no map method was found or the result is not a Map; callers then fall back
     * to per-id lookups.
     */
    private static Map<?, ?> getPlayerAnimationLayers(class_746 player) {
        Method method = resolvePlayerAnimLayersMapMethod();
        if (method == null || player == null) {
            return null;
        }
        try {
            Object result = method.invoke(null, player);
            return result instanceof Map<?, ?> map ? map : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Method resolvePlayerAnimGetLayerMethod() {
        ensurePlayerAnimLookup();
        return playerAnimGetLayerMethod;
    }

    private static Method resolvePlayerAnimLayersMapMethod() {
        ensurePlayerAnimLookup();
        return playerAnimGetLayersMapMethod;
    }

    /**
     * Run-once lookup; the map method is the first public one-argument method taking class_1657 or
     * a subtype, returning a Map and containing layer in its name, and getMethods gives no fixed
     * order.
     */
    private static void ensurePlayerAnimLookup() {
        if (playerAnimLookupDone) {
            return;
        }
        playerAnimLookupDone = true;

        try {
            playerAnimAccessClass = Class.forName(PLAYER_ANIM_ACCESS);
            playerAnimGetLayerMethod = findMethod(playerAnimAccessClass, "getPlayerAnimationLayer", 2);
            for (Method method : playerAnimAccessClass.getMethods()) {
                if (method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                if (!class_1657.class.isAssignableFrom(param)) {
                    continue;
                }
                if (!Map.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (name.contains("layer")) {
                    playerAnimGetLayersMapMethod = method;
                    break;
                }
            }
        } catch (Throwable ignored) {
            // On any failure all three fields are cleared, so callers see no player-animation
            // support at all.
            playerAnimAccessClass = null;
            playerAnimGetLayerMethod = null;
            playerAnimGetLayersMapMethod = null;
        }
    }

    /**
     * Returns the first public one-argument method whose parameter type is related to the listener
     * type in either direction; getMethods gives no fixed order, so with several matches the
     * choice is not defined.
     */
    private static Method findRegisterMethod(Object publisher, Class<?> listenerType) {
        if (publisher == null || listenerType == null) {
            return null;
        }
        for (Method method : publisher.getClass().getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> param = method.getParameterTypes()[0];
            if (param.isAssignableFrom(listenerType) || listenerType.isAssignableFrom(param)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Only ClassNotFoundException is caught here.
     */
    private static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * The identifier type is read from getLayer's second parameter; only the two class names below
     * are handled, any other type yields null.
     */
    private static Object createIdentifier(String namespace, String path, Method getLayer) {
        if (getLayer == null) {
            return null;
        }
        Class<?> idType = getLayer.getParameterTypes()[1];
        try {
            if ("net.minecraft.resources.ResourceLocation".equals(idType.getName())) {
                // For the ResourceLocation name, class_2960.method_60655 builds the value
                // directly.
                return class_2960.method_60655(namespace, path);
            }
        } catch (Exception ignored) {
        }
        try {
            // For the Identifier name, its static of(String, String) factory is called
            // reflectively.
            if ("net.minecraft.util.Identifier".equals(idType.getName())) {
                Method of = idType.getMethod("of", String.class, String.class);
                return of.invoke(null, namespace, path);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Calls setPose(null, leftHanded) on the layer; a layer class without a two-argument setPose
     * is left unchanged.
     */
    private static void clearPoseLayer(Object layer, boolean leftHanded) {
        if (layer == null) {
            return;
        }
        try {
            // The setPose method is cached per layer class; the first two-argument setPose found
            // is used, whatever its parameter types.
            Method setPose = SET_POSE_METHODS.computeIfAbsent(layer.getClass(), type -> findMethod(type, "setPose", 2));
            if (setPose != null) {
                setPose.invoke(layer, null, leftHanded);
            }
        } catch (Exception ignored) {
        }
    }

    private static void stopLayerAnimation(Object layer) {
        if (layer == null) {
            return;
        }
        try {
            // Cached like setPose; stopTriggeredAnimation must take no arguments.
            Method stop = STOP_LAYER_METHODS.computeIfAbsent(layer.getClass(), type -> findMethod(type, "stopTriggeredAnimation", 0));
            if (stop != null) {
                stop.invoke(layer);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches only by name and parameter count among public methods, inherited ones included,
     * ignoring parameter types.
     */
    private static Method findMethod(Class<?> type, String name, int paramCount) {
        if (type == null || name == null) {
            return null;
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == paramCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * Matches a constant by toString, ignoring case: "no" finds a constant whose toString is NO; a
     * non-enum type or blank name gives null.
     */
    private static Object findEnumValue(Class<?> type, String name) {
        if (type == null || name == null || name.isEmpty() || !type.isEnum()) {
            return null;
        }
        Object[] constants = type.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            if (constant != null && name.equalsIgnoreCase(constant.toString())) {
                return constant;
            }
        }
        return null;
    }
}
