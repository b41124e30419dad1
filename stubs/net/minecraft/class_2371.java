// Stand-in for Minecraft's defaulted list (class_2371): a list of slots, e.g. an inventory's item stacks.
package net.minecraft;

import java.util.ArrayList;

public class class_2371<E> extends ArrayList<E> {
}
