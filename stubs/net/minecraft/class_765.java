// Stand-in for Minecraft's light texture (class_765): the light map the level is drawn with; it holds nothing here.
package net.minecraft;

public class class_765 {
}
