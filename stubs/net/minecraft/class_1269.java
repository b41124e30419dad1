// Stand-in for Minecraft's action result (class_1269): what an interaction did; "accepted" when it succeeded or was consumed.
package net.minecraft;

public enum class_1269 {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public boolean method_23665() {
        return this == SUCCESS || this == CONSUME;
    }
}
