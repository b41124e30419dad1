// Stand-in for Minecraft's open-link confirmation screen (class_407): asks whether to open a URL and hands the
// answer to the callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_407 extends class_410 {
    public class_407(Consumer<Boolean> callback, String url, boolean trusted) {
        super(callback, class_2561.method_43471("chat.link.confirm"), class_2561.method_43470(url),
                class_2561.method_43471("gui.yes"), class_2561.method_43471("gui.no"));
    }
}
