/*
 * Holds per-thread state for an in-hand minecart render: a nesting depth, vertical velocity, TNT
 * offset and minecart type. Callers push, set values, then pop; values clear only when the
 * outermost pop returns depth to zero.
 */
package punchy.client.render;

import net.minecraft.class_1688;

/**
 * Thread-local context to coordinate Minecart layer logic within the in-hand
 * renderer.
 */
public final class MinecartInHandContext {

  private MinecartInHandContext() {}

  /* -------------------- Thread-local state -------------------- */

  private static final class State {

    int depth;
    double vy;
    float tntOffset;
    class_1688.class_1689 type;
  }

  /**
   * Each thread lazily gets its own State, so renders on different threads never share values.
   */
  private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(
    State::new
  );

  /* -------------------- Lifecycle -------------------- */

  public static void push() {
    STATE.get().depth++;
  }

  public static void pop() {
    State s = STATE.get();
    // Clamping at zero keeps an extra pop from leaving depth at -1, which would make the next push
    // still read as inactive.
    s.depth = Math.max(0, s.depth - 1);

    // Inner pops, such as depth 2 to 1, keep the outer render's values.
    if (s.depth == 0) {
      s.vy = 0.0;
      s.tntOffset = 0.0F;
      s.type = null;
    }
  }

  public static boolean isActive() {
    return STATE.get().depth > 0;
  }

  /* -------------------- Vertical velocity -------------------- */

  public static void setVy(double vy) {
    STATE.get().vy = vy;
  }

  public static double getVy() {
    return STATE.get().vy;
  }

  /* -------------------- TNT offset and minecart type -------------------- */

  public static void setTntOffset(float offset) {
    STATE.get().tntOffset = offset;
  }

  public static float getTntOffset() {
    return STATE.get().tntOffset;
  }

  public static void setType(net.minecraft.class_1688.class_1689 type) {
    STATE.get().type = type;
  }

  public static net.minecraft.class_1688.class_1689 getType() {
    return STATE.get().type;
  }
}
