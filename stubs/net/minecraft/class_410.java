// Stand-in for Minecraft's yes/no confirmation screen (class_410): shows a title and message and two buttons that
// hand true or false to the callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    protected final Consumer<Boolean> callback;
    private final class_2561 message;
    private final class_2561 yesText;
    private final class_2561 noText;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 6 + 96;
        method_37063(class_4185.method_46430(yesText, b -> callback.accept(true))
                .method_46433(field_22789 / 2 - 155, y).method_46437(150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, b -> callback.accept(false))
                .method_46433(field_22789 / 2 + 5, y).method_46437(150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Both lines start at the screen's centre and are not wrapped, where the game centres the
        // title and wraps the message.
        context.method_27535(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFFFF);
        context.method_27535(field_22793, message, field_22789 / 2, 90, 0xFFFFFFFF);
    }

    @Override
    public void method_25419() {
        callback.accept(false);
    }
}
