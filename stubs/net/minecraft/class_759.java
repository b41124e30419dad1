// Stand-in for Minecraft's first-person item-in-hand renderer (class_759): each frame chooses the hands to draw and
// draws each one: the bare arm (empty main hand), a map, or the held item moved by the equip and swing progress.
package net.minecraft;

import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;
import org.joml.Quaternionf;

public class class_759 {
    private final class_898 dispatcher;
    private final class_918 itemRenderer;

    public class_759(class_898 dispatcher, class_918 itemRenderer) {
        this.dispatcher = dispatcher;
        this.itemRenderer = itemRenderer;
    }

    public void method_22976(float partialTicks, class_4587 poseStack, class_4597.class_4598 buffer, class_746 player, int light) {
        float swing = player.method_6055(partialTicks);
        class_1268 swingHand = player.swingHand;
        float pitch = player.method_36455();
        class_5773 hands = method_33303(player);
        // Unlike the game, which interpolates each hand's equip progress and sways the hands with
        // the player's look, both hands here get equip progress 0 and no sway.
        if (hands.mainHand) {
            method_3228(player, partialTicks, pitch, class_1268.field_5808, swingHand == class_1268.field_5808 ? swing : 0.0f,
                    player.method_6047(), 0.0f, poseStack, buffer, light);
        }
        if (hands.offHand) {
            method_3228(player, partialTicks, pitch, class_1268.field_5810, swingHand == class_1268.field_5810 ? swing : 0.0f,
                    player.method_6079(), 0.0f, poseStack, buffer, light);
        }
        buffer.method_22993();
    }

    // While a bow or crossbow is drawn only the hand using it is shown; otherwise both hands.
    private static class_5773 method_33303(class_746 player) {
        // Unlike the game, a charged crossbow in the main hand does not hide the off hand here
        // while nothing is in use.
        if (player.method_6115()) {
            class_1792 using = player.method_6030().method_7909();
            if (using instanceof class_1753 || using instanceof class_1764) {
                return player.method_6058() == class_1268.field_5808 ? class_5773.MAIN_HAND_ONLY : class_5773.OFF_HAND_ONLY;
            }
        }
        return class_5773.BOTH_HANDS;
    }

    private void method_3228(class_742 player, float partialTicks, float pitch, class_1268 hand, float swingProgress,
                             class_1799 stack, float equippedProgress, class_4587 poseStack, class_4597 buffer, int light) {
        boolean mainHand = hand == class_1268.field_5808;
        class_1306 mainArm = player.method_6068();
        class_1306 arm = mainHand == (mainArm == class_1306.field_6183) ? class_1306.field_6183 : class_1306.field_6182;
        poseStack.method_22903();
        if (stack.method_7960()) {
            // Unlike the game, the bare arm is drawn even for an invisible player.
            if (mainHand) {
                this.method_3219(poseStack, buffer, light, equippedProgress, swingProgress, arm);
            }
        } else if (stack.method_7909() instanceof class_1806) {
            this.method_3223(poseStack, buffer, light, stack);
        } else {
            // Unlike the game, which also places crossbows and items being eaten, drunk, blocked
            // or drawn per use action, every other item gets this placement.
            float side = arm == class_1306.field_6183 ? 1.0f : -1.0f;
            boolean using = player.method_6115() && player.method_6058() == hand;
            float swingSin = using ? 0.0f : (float) Math.sin(Math.sqrt(swingProgress) * Math.PI);
            poseStack.method_46416(side * (0.56f - 0.3f * swingSin), -0.52f - 0.6f * equippedProgress + 0.2f * swingSin, -0.72f - 0.2f * swingSin);
            poseStack.method_22907(new Quaternionf().rotationX((float) Math.toRadians(-60.0f * swingSin)));
            this.method_3233(player, stack, side > 0 ? class_811.field_4322 : class_811.field_4321, side < 0, poseStack, buffer, light);
        }
        poseStack.method_22909();
    }

    private void method_3219(class_4587 poseStack, class_4597 buffer, int light, float equippedProgress, float swingProgress, class_1306 arm) {
        float side = arm == class_1306.field_6183 ? 1.0f : -1.0f;
        float swingSin = (float) Math.sin(Math.sqrt(swingProgress) * Math.PI);
        poseStack.method_46416(side * (0.64f - 0.3f * swingSin), -0.6f - 0.6f * equippedProgress + 0.4f * swingSin, -0.72f - 0.4f * swingSin);
        poseStack.method_22907(new Quaternionf().rotationY((float) Math.toRadians(side * 45.0f)).rotateX((float) Math.toRadians(-60.0f * swingSin)));
        class_746 player = class_310.method_1551().field_1724;
        if (dispatcher.method_3953(player) instanceof class_1007 playerRenderer) {
            playerRenderer.renderHand(poseStack, buffer, light, player, arm);
        }
    }

    private void method_3223(class_4587 poseStack, class_4597 buffer, int light, class_1799 stack) {
        poseStack.method_46416(0.0f, -0.3f, -0.5f);
        buffer.getBuffer(class_1921.method_23580(class_2960.method_60655("minecraft", "textures/map/map_background.png")));
        DrawLog.record("map " + RenderPoseText.at(poseStack.method_23760().method_23761()));
    }

    public void method_3233(class_1309 entity, class_1799 stack, class_811 context, boolean leftHand, class_4587 poseStack,
                            class_4597 buffer, int light) {
        if (!stack.method_7960()) {
            itemRenderer.method_23179(stack, context, leftHand, poseStack, buffer, light, class_4608.field_21444,
                    itemRenderer.method_4019(stack, entity.method_37908(), entity, 0));
        }
    }

    // Which hands the frame draws.
    public enum class_5773 {
        BOTH_HANDS(true, true),
        MAIN_HAND_ONLY(true, false),
        OFF_HAND_ONLY(false, true);

        final boolean mainHand;
        final boolean offHand;

        class_5773(boolean mainHand, boolean offHand) {
            this.mainHand = mainHand;
            this.offHand = offHand;
        }
    }
}
