// Stand-in for Minecraft's client interaction manager (class_636): breaking blocks (start, continue, stop) and using
// items on air, blocks (a chest opens) and entities (a boat, minecart or horse is mounted) for the local player, with the plain
// outcome of each.
package net.minecraft;

import net.minecraft.standin.ChestScreen;

public class class_636 {
    private final class_310 client;
    public class_2338 breakingPos;
    public int breakingTicks;

    public class_636(class_310 client) {
        this.client = client;
    }

    public boolean method_2910(class_2338 pos, class_2350 side) {
        class_2680 state = client.field_1687 == null ? null : client.field_1687.method_8320(pos);
        if (state == null || state.method_26215()) {
            return false;
        }
        breakingPos = pos;
        breakingTicks = 0;
        return true;
    }

    public boolean method_2902(class_2338 pos, class_2350 side) {
        if (breakingPos == null || !breakingPos.equals(pos)) {
            return method_2910(pos, side);
        }
        breakingTicks++;
        return true;
    }

    public void method_2925() {
        breakingPos = null;
        breakingTicks = 0;
    }

    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (stack.method_7960()) {
            return class_1269.PASS;
        }
        if (player.method_7357().method_7904(stack.method_7909())) {
            return class_1269.FAIL;
        }
        if (stack.method_7909() instanceof class_1787 rod) {
            return rod.standinUse(player);
        }
        if (stack.method_7909() instanceof class_1764 crossbow) {
            return crossbow.standinUse(player, hand);
        }
        if (stack.method_7935(player) > 0) {
            player.startUsingItem(hand);
            return class_1269.CONSUME;
        }
        return class_1269.PASS;
    }

    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        // As the game: a chest opens unless the player sneaks with something in hand; the server answers with its
        // container screen, which the client opens with its next tick.
        class_2680 state = client.field_1687 == null ? null : client.field_1687.method_8320(hit.method_17777());
        boolean handsEmpty = player.method_6047().method_7960() && player.method_6079().method_7960();
        if (state != null && state.method_26204() instanceof class_4739 && (!player.method_5715() || handsEmpty)) {
            client.screenFromServer = new ChestScreen(class_2561.method_43471(state.method_26204() instanceof class_2336 ? "container.enderchest" : "container.chest"));
            return class_1269.SUCCESS;
        }
        return player.method_5998(hand).method_7909() instanceof class_1747 ? class_1269.SUCCESS : class_1269.PASS;
    }

    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        if ((entity instanceof class_1690 || entity instanceof class_1688 || entity instanceof class_1496) && player.vehicle == null) {
            player.vehicle = entity;
            return class_1269.SUCCESS;
        }
        return class_1269.PASS;
    }

    public class_1269 method_2917(class_1657 player, class_1297 entity, class_3966 hit, class_1268 hand) {
        return class_1269.PASS;
    }
}
