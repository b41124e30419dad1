package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1688;
import net.minecraft.class_1799;
import net.minecraft.class_1808;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_824;
import net.minecraft.class_827;
import net.minecraft.class_898;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.MinecartItemAccessor;

/**
 * Client-side renderer for Minecart items when held in hand.
 *
 * <p>
 * This renderer delegates to the vanilla EntityRenderer of the corresponding
 * minecart entity. It is responsible for driving animation inputs such as
 * vertical velocity and fall state.
 *
 */
@SuppressWarnings("null")
public final class MinecartInHandRenderer {

  private MinecartInHandRenderer() {}

  /**
   * Cached state for a single hand.
   *
   * <p>
   * This avoids per-frame allocations of entities; the entity is recreated
   * when the held item changes.
   */

  private static final class MinecartCache {

    /**
     * Only the item is compared, not count or other stack data, so stacks of the same item keep
     * the same proxy.
     */
    private class_1799 lastStack;
    private class_1688 minecart;

    class_1688 resolve(
      class_1808 item,
      class_1799 stack,
      class_310 client
    ) {
      // If createMinecart returns null, the minecart stays null and creation is retried on the
      // next call.
      if (
        this.minecart == null ||
        this.lastStack == null ||
        this.lastStack.method_7909() != stack.method_7909()
      ) {
        this.lastStack = stack;
        this.minecart = createMinecart(item, client);
      }
      return this.minecart;
    }
  }

  /**
   * Each hand has its own cache, so main and off hand can hold different minecart proxies.
   */
  private static final EnumMap<class_1268, MinecartCache> CACHE =
    new EnumMap<>(class_1268.class);

  /**
   * Chest lid tracks the player fall state rather than elapsed time. The shared
   * InHandLidPhysics helper owns the two-speed rise/fall motion.
   */
  private static final EnumMap<class_1268, Float> CHEST_LID_OPEN =
    new EnumMap<>(class_1268.class);
  private static final EnumMap<class_1268, Long> CHEST_LID_LAST_UPDATE =
    new EnumMap<>(class_1268.class);

  /* -------------------- Public API -------------------- */

  /** Uniform scale applied to minecarts in hand. */
  private static final float SCALE = 0.65f;
  /** Fixed yaw rotation (180 degrees) to correct facing orientation. */
  private static final float ROT_Y = (float) Math.PI;

  public static boolean isMinecartStack(class_1799 stack) {
    if (
      stack == null ||
      stack.method_7960() || !(stack.method_7909() instanceof class_1808)
    ) return false;

    class_2960 id = class_7923.field_41178.method_10221(
      stack.method_7909()
    );
    // Only items in the minecraft namespace qualify. Minecart items from other namespaces fall
    // back to normal item rendering.
    return id != null && "minecraft".equals(id.method_12836());
  }

  /**
   * Attempts to render a Minecart ItemStack in the given hand.
   *
   * <p>
   * If this method returns {@code false}, the caller is expected to fall back to
   * standard item rendering.
   *
   * @param stack
   *            the minecart ItemStack
   * @param hand
   *            the hand holding the item
   * @param matrices
   *            the render matrix stack
   * @param vanillaIds
   *            vertex buffer sources
   * @param light
   *            packed lighting value
   * @return {@code true} if rendering was handled, {@code false} otherwise
   */
  public static boolean tryRender(
    class_1799 stack,
    class_1268 hand,
    class_4587 matrices,
    class_4597 vanillaIds,
    int light
  ) {
    // The stack must be non-null, because it is dereferenced before any check.
    if (!(stack.method_7909() instanceof class_1808 item)) return false;
    class_2960 id = class_7923.field_41178.method_10221(item);
    if (
      id == null || !"minecraft".equals(id.method_12836())
    ) return false;

    class_310 client =
      class_310.method_1551();
    if (client == null || client.field_1687 == null) return false;

    MinecartItemAccessor acc = (MinecartItemAccessor) (Object) item;
    net.minecraft.class_1688.class_1689 type = acc.punchy$getType();

    MinecartCache cache = CACHE.computeIfAbsent(hand, h ->
      new MinecartCache()
    );
    class_1688 minecart = cache.resolve(item, stack, client);
    if (minecart == null) return false;

    /* ---------- Update animation inputs ---------- */

    // Mirror the player's vertical velocity onto the proxy and publish it via the context.
    double vy = 0.0;
    if (client.field_1724 != null) {
      vy = client.field_1724.method_18798().field_1351;
      // Only vertical velocity is mirrored onto the proxy, and its horizontal motion is set to
      // zero.
      minecart.method_18800(0, vy, 0);
    }

    /* ---------- Entity render dispatcher ---------- */
    class_898 dispatcher =
      client.method_1561();
    if (dispatcher == null) return false;
    float pt = client.method_60646().method_60637(true);
    /* ---------- Fall offset (raised further for TNT minecarts) ---------- */
    float handOffset =
      InHandFallPhysics.update(client.field_1724, hand) * 0.3f;
    // The TNT offset is raised by a fixed 0.0625 even when handOffset is 0. For example, a
    // handOffset of 0.1 gives 0.17 + 0.0625 = 0.2325.
    float tntOffset = isTntMinecart(item)
    ? handOffset * 1.7f + 0.0625f
    : 0.0f;

    /* ---------- Coordinate wrapper ---------- */
    MinecartInHandContext.push();
    // The context push happens before the try block, so the finally block always pops exactly
    // once.
    try {
      MinecartInHandContext.setVy(vy);
      MinecartInHandContext.setTntOffset(tntOffset);
      MinecartInHandContext.setType(type);

      // World: stack.push/pop to prevent state leakage
      matrices.method_22903();
      {
        // The translation comes before the scale, so the offset is in unscaled units.
        if (handOffset != 0.0f) {
          matrices.method_46416(0.0f, handOffset, 0.0f);
        }

        matrices.method_22905(SCALE, SCALE, SCALE);
        matrices.method_22907(
          class_7833.field_40716.rotation(ROT_Y)
        );

        // Anchor at origin
        dispatcher.method_3954(
          minecart,
          0.0,
          0.0,
          0.0,
          minecart.method_36454(),
          pt,
          matrices,
          vanillaIds,
          light
        );

        // Render chest proxy for minecarts of chest type
        if (type == net.minecraft.class_1688.class_1689.field_7678) {
          // The chest renders inside the same matrix scope, so it inherits the fall offset, scale
          // and yaw flip.
          renderChestInMinecart(
            hand,
            matrices,
            vanillaIds,
            client,
            light
          );
        }
      }
      matrices.method_22909();
    } finally {
      MinecartInHandContext.pop();
    }

    return true;
  }

  /**
   * Creates a Minecart entity instance for rendering.
   *
   * <p>
   * The returned entity is never ticked and exists purely as a render delegate.
   */
  private static class_1688 createMinecart(
    class_1808 item,
    class_310 client
  ) {
    // A null result here makes tryRender return false for this frame.
    if (item == null || client == null || client.field_1687 == null) return null;

    MinecartItemAccessor acc = (MinecartItemAccessor) (Object) item;

    net.minecraft.class_1688.class_1689 type = acc.punchy$getType();
    class_1299<? extends class_1688> entityType = resolveEntityType(
      type
    );
    if (entityType == null) return null;

    class_1688 minecart = entityType.method_5883(client.field_1687);
    if (minecart != null) {
      // The entity sits at the origin. Its on-screen placement comes only from the matrices.
      minecart.method_5814(0, 0, 0);
      // Turn the proxy around by 180 degrees of yaw.
      minecart.method_36456(180.0F);
    }
    return minecart;
  }

  private static boolean isTntMinecart(class_1808 item) {
    if (item == null) return false;

    MinecartItemAccessor acc =
      (MinecartItemAccessor) (Object) item;

    return acc.punchy$getType() ==
      net.minecraft.class_1688.class_1689.field_7675;
  }

  /**
   * Maps a Minecart item type to the corresponding entity type.
   */
  private static class_1299<? extends class_1688> resolveEntityType(
    net.minecraft.class_1688.class_1689 type
  ) {
    // A null type falls back to the plain minecart entity, which is the same result as the
    // field_7674 case.
    if (type == null) return class_1299.field_6096;

    // The switch has no default branch, so adding an enum constant without a case stops
    // compilation.
    return (
      switch (
        type // ensure exhaustiveness
      ) {
        case field_7674 -> class_1299.field_6096;
        case field_7675 -> class_1299.field_6053;
        case field_7677 -> class_1299.field_6058;
        case field_7678 -> class_1299.field_6126;
        case field_7679 -> class_1299.field_6080;
        case field_7680 -> class_1299.field_6142;
        case field_7681 -> class_1299.field_6136;
      }
    );
  }

  /**
   * Minimal {@link class_2595} subclass that exposes the open amount
   * via an override so the live renderer can render it independently of
   * the world.
   */
  private static final class PunchyChestBlockEntity extends class_2595 {

    /**
     * This is set before every render. The override returns it regardless of the partial tick.
     */
    private float punchy$open;

    private PunchyChestBlockEntity(class_2338 pos, class_2680 state) {
      super(pos, state);
    }

    private void punchy$setOpen(float open) {
      this.punchy$open = open;
    }

    @Override
    public float method_11274(float partialTick) {
      return this.punchy$open;
    }
  }

  /**
   * Renders the chest proxy inside anchored minecart proxies, using the
   * MINECART chest tuning profile.
   */
  private static void renderChestInMinecart(
    class_1268 hand,
    class_4587 matrices,
    class_4597 vanillaIds,
    class_310 client,
    int light
  ) {
    if (client == null || client.field_1687 == null) return;
    class_824 dispatcher = client
      .method_31975();
    if (dispatcher == null) return;

    // Synthesize a chest block entity to render through the block entity renderer.
    class_2680 state = class_2246.field_10034.method_9564();
    // A fresh block entity is built on every call, at the origin position, and given the client
    // world.
    PunchyChestBlockEntity chest = new PunchyChestBlockEntity(
      class_2338.field_10980,
      state
    );
    chest.method_31662(client.field_1687);

    class_827<PunchyChestBlockEntity> renderer =
      dispatcher.method_3550(chest);
    if (renderer == null) return;

    ChestProxyTuning.Profile profile = ChestProxyTuning.get(
      ChestProxyTuning.Kind.MINECART
    );
    if (profile == null) return;

    // Drive lid open state from the fall state, unless the compat guard
    // disables proxy physics for chests, in which case the lid stays shut.
    boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(
      EmfEtfCemCompat.ProxyPhysicsTarget.CHEST
    );
    float open;
    // When physics is disabled, the stored lid state is left untouched. Re-enabling it resumes
    // from the last value, with dt capped at 0.1 s.
    if (disablePhysics) {
      open = 0.0F;
    } else {
      float target = InHandLidPhysics.computeFallTarget(client.field_1724);
      open = InHandLidPhysics.updateLid(CHEST_LID_OPEN, CHEST_LID_LAST_UPDATE, hand, target);
    }
    chest.punchy$setOpen(open);

    matrices.method_22903();
    // Position the proxy in the minecart box.
    matrices.method_46416(profile.offX, profile.offY, profile.offZ);
    matrices.method_22907(class_7833.field_40714.rotationDegrees(profile.rotX));
    matrices.method_22907(class_7833.field_40716.rotationDegrees(profile.rotY));
    matrices.method_22907(class_7833.field_40718.rotationDegrees(profile.rotZ));
    matrices.method_22905(profile.scale, profile.scale, profile.scale);

    // The partial tick is passed as 0 because the overridden open amount ignores it.
    renderer.method_3569(
      chest,
      0.0F,
      matrices,
      vanillaIds,
      light,
      class_4608.field_21444
    );
    matrices.method_22909();
  }
}
