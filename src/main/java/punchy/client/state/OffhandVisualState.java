package punchy.client.state;

/**
 * Decides, for one first-person frame, whether the off-hand arm and the item
 * in it are drawn. {@code PunchyArmRenderer} gathers the inputs (held item,
 * animation ownership of the off arm, hand-equip and flight states) and applies
 * the answer to the off arm, except while a spyglass is in use or while the
 * vanilla off-hand hand-out window is open.
 *
 * <p>The rule, first match wins:
 * <ol>
 *   <li>an explicit hide hides both: the landing after flight with an empty
 *       off hand, a clip's {@code hide_offhand_if_empty} effect, or a
 *       suppressed off-hand render (attack suppression, an item still being
 *       lowered or revealed; the caller clears it while dual-handed);</li>
 *   <li>an incoming off-hand item whose hand-in has not started is not drawn,
 *       and neither is the arm unless something below keeps it;</li>
 *   <li>the arm is kept when an animation owns the off arm, when a dual-handed
 *       pose is active, or when the flight pose keeps an empty off arm visible;</li>
 *   <li>otherwise arm and item are drawn exactly when there is something to
 *       hold: an off-hand item or a renderable equip/animation item override.</li>
 * </ol>
 * The item is never drawn without the arm.
 */
public final class OffhandVisualState {

    private static final Snapshot HIDDEN = new Snapshot(false, false);

    private OffhandVisualState() {
    }

    /** What the renderer knows about the off hand this frame. */
    public record Inputs(
            boolean hasOffhandItem,
            boolean offhandOverrideRenderable,
            boolean poseOwnsOffhand,
            boolean dualHanded,
            boolean preserveFlightArmForVisibleEmptyOffhand,
            boolean suppressOffhand,
            boolean hideIncomingOffhandBeforeHandIn,
            boolean hideOffhandIfEmpty,
            boolean hideEmptyOffhandForFlightLanding) {
    }

    /** Whether the off arm and the off-hand item are drawn. */
    public record Snapshot(boolean renderArm, boolean renderItem) {
    }

    public static Snapshot resolve(Inputs in) {
        if (in == null) {
            return HIDDEN;
        }
        if (in.hideEmptyOffhandForFlightLanding() || in.hideOffhandIfEmpty() || in.suppressOffhand()) {
            return HIDDEN;
        }
        boolean keepArm = in.poseOwnsOffhand()
                || in.dualHanded()
                || in.preserveFlightArmForVisibleEmptyOffhand();
        boolean hasVisual = in.hasOffhandItem() || in.offhandOverrideRenderable();
        boolean renderItem = hasVisual && !in.hideIncomingOffhandBeforeHandIn();
        boolean renderArm = renderItem || keepArm;
        return renderArm ? new Snapshot(true, renderItem) : HIDDEN;
    }
}
