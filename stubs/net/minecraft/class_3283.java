// Stand-in for Minecraft's resource pack repository (class_3283): the ids of the selected packs, bottom to top;
// the host fills the list with the packs it loads.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_3283 {
    public final List<String> selected = new ArrayList<>();

    public Collection<String> method_29210() {
        return new ArrayList<>(selected);
    }
}
