// Stand-in for Minecraft's sound manager (class_1144): plays and stops sound instances; it makes no noise and
// keeps the sounds that were played (and which still play) for the host to print.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    public final List<class_1113> played = new ArrayList<>();
    public final List<class_1113> playing = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        played.add(sound);
        playing.add(sound);
    }

    public void method_4870(class_1113 sound) {
        playing.remove(sound);
    }
}
