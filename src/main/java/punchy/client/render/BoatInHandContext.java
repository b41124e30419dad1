package punchy.client.render;

/**
 * Thread-local context marking that a boat model is being drawn held in
 * hand (by {@link BoatInHandRenderer}), so the mixins that render boat
 * models can tell an in-hand draw from a draw in the world. Pushes nest.
 */
public final class BoatInHandContext {

  private BoatInHandContext() {}

  /* -------------------- Thread-local state -------------------- */

  private static final class State {

    int depth;
  }

  private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(
    State::new
  );

  /* -------------------- Lifecycle -------------------- */

  public static void push() {
    STATE.get().depth++;
  }

  public static void pop() {
    State s = STATE.get();
    s.depth = Math.max(0, s.depth - 1);
  }

  public static boolean isActive() {
    return STATE.get().depth > 0;
  }
}
