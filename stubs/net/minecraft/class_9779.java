// Stand-in for Minecraft's frame delta tracker (class_9779): the partial tick of the frame being drawn (set by the host each frame).
package net.minecraft;

public class class_9779 {
    public float tickDelta = 1.0F;

    /**
     * The argument is ignored in this stub, which always gives the host's value; in the game the
     * result depends on it while ticking is frozen.
     */
    public float method_60637(boolean ignoreFreeze) {
        return tickDelta;
    }
}
