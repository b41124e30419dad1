// Stand-in for Minecraft's command source (class_2168): who runs a command; the feedback it is sent is kept for
// the host to print.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_2168 {
    public final List<class_2561> feedback = new ArrayList<>();

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        feedback.add(message.get());
    }
}
