/*
 * Draws a flat, green-accented widget look from solid rectangle fills and text calls on the passed
 * class_332 context: window frames, sections, list wells, buttons, sliders, toggle rows,
 * scrollbars and tooltips. The methods keep no state of their own, so callers pass coordinates,
 * mouse position and flags on each frame, and later calls paint over earlier ones. Most controls
 * are built from raised, which stacks a dark border, a shadow band, a face and highlight edges,
 * and from outline, which draws hover and focus frames. Labels are cut to a pixel width with
 * method_27523 before they are drawn, so text never runs past its box.
 */
package punchy.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;

/**
 * Holds only static helpers and colour constants; the private constructor keeps it from being
 * instantiated.
 */
public final class BedrockUiStyle {
    /**
     * Colours are ARGB ints with an opaque 0xFF top byte; GREEN_LIGHT and GREEN_DARK match the
     * highlight and shadow that raised uses for highlighted faces.
     */
    public static final int GREEN = 0xFF3C8527;
    public static final int GREEN_LIGHT = 0xFF6BC349;
    public static final int GREEN_DARK = 0xFF1D4D13;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int INK = 0xFF202020;
    public static final int MUTED = 0xFFC6C6C6;
    public static final int WINDOW = 0xFF101010;
    public static final int SIDEBAR = 0xFF48494A;
    public static final int CONTENT = 0xFF313233;
    public static final int DIVIDER = 0xFF5D5E60;

    private BedrockUiStyle() {
    }

    public static void drawBackdrop(class_332 context, int width, int height) {
        // The alpha byte 0x85 leaves the screen behind visible through the dark layer.
        context.method_25294(0, 0, width, height, 0x85000000);
    }

    public static void drawWindow(class_332 context, class_327 textRenderer, String title, int x1, int y1, int x2, int y2) {
        // Drop shadow behind the window.
        context.method_25294(x1 + 3, y1 + 3, x2 + 3, y2 + 3, 0x99000000);
        // The window is painted in layers, each over the last: shadow, black frame, content panel
        // from y1+33, and then a raised title bar from y1+1 to y1+32 that covers the frame's top.
        context.method_25294(x1, y1, x2, y2, WINDOW);
        context.method_25294(x1 + 2, y1 + 33, x2 - 2, y2 - 2, CONTENT);
        raised(context, x1 + 1, y1 + 1, x2 - 1, y1 + 32, false, false);
        String title1 = title == null ? "" : title;
        // A null title is drawn as empty text; the trim width keeps 12 px clear on each side and
        // never drops below 8.
        String trimmed = textRenderer.method_27523(title1, Math.max(8, x2 - x1 - 24));
        // Centres the trimmed title: for x1=100, x2=300 and a 60 px title, it starts at
        // 100+(200-60)/2=170, with y1+11 placing it inside the 32 px bar.
        context.method_51433(textRenderer, trimmed, x1 + (x2 - x1 - textRenderer.method_1727(trimmed)) / 2, y1 + 11, INK, false);
    }

    public static void drawSection(class_332 context, int x1, int y1, int x2, int y2, boolean sidebar) {
        // Skips empty or inverted rectangles, so zero-size sections draw nothing.
        if (x2 <= x1 || y2 <= y1) return;
        context.method_25294(x1, y1, x2, y2, sidebar ? SIDEBAR : CONTENT);
    }

    public static void drawListWell(class_332 context, int x1, int y1, int x2, int y2) {
        context.method_25294(x1, y1, x2, y2, 0xFF151515);
        outline(context, x1, y1, x2, y2, 0xFF656565);
    }

    public static void drawButton(class_332 context, class_327 textRenderer, class_4185 button, int mouseX, int mouseY, boolean primary, boolean success, boolean danger, boolean alignLeft) {
        // A null button, or one whose field_22764 is false, draws nothing.
        if (button == null || !button.field_22764) return;
        int x1 = button.method_46426();
        int y1 = button.method_46427();
        int x2 = x1 + button.method_25368();
        int y2 = y1 + button.method_25364();
        // hovered is only ever true when field_22763 is set, so inactive buttons never get the
        // hover face or the white outline.
        boolean hovered = button.field_22763 && (button.method_25405(mouseX, mouseY) || button.method_25370());
        // The primary check comes first, so a primary button stays green even when field_22763 is
        // false; the other styles only apply to non-primary buttons.
        if (primary) {
            raised(context, x1, y1, x2, y2, true, hovered);
        } else if (!button.field_22763) {
            raisedDisabled(context, x1, y1, x2, y2);
        } else if (danger) {
            raisedDestructive(context, x1, y1, x2, y2, hovered);
        } else {
            // primary is always false here, so only success decides whether the face is green.
            raised(context, x1, y1, x2, y2, primary || success, hovered);
        }

        String label = button.method_25369() == null ? "" : button.method_25369().getString();
        // Trimming to width-16 is the same rule drawTooltips uses, so a label that was cut short
        // here is the one that gets a tooltip.
        label = textRenderer.method_27523(label, Math.max(8, button.method_25368() - 16));
        // White text for primary buttons, or for active buttons that are success, danger or
        // hovered; otherwise INK. The next line then turns inactive non-primary labels MUTED.
        int color = primary || button.field_22763 && (success || danger || hovered) ? WHITE : INK;
        if (!button.field_22763 && !primary) color = MUTED;
        int tx = alignLeft ? x1 + 8 : x1 + (button.method_25368() - textRenderer.method_1727(label)) / 2;
        // With a 20 px button the text sits at y1+(20-9)/2-1 = y1+4, which centres a 9 px line
        // just above the shadow band.
        context.method_51433(textRenderer, label, tx, y1 + (button.method_25364() - 9) / 2 - 1, color, false);
    }

    public static void drawSlider(class_332 context, class_327 textRenderer, int x, int y, int width, int height, String label, String value, double progress, boolean focused, boolean enabled) {
        int x2 = x + width;
        int innerLeft = x + 8;
        int innerRight = x2 - 8;
        // The backing panel reaches 3 px past the left, right and top of the slider and 1 px below
        // it, covering the focus outline and the bottom divider.
        context.method_25294(x - 3, y - 3, x2 + 3, y + height + 1, CONTENT);
        // White when enabled, grey when locked.
        int text = enabled ? WHITE : 0xFF777777;
        String titleText = label == null ? "" : label;
        // Rows shorter than 28 px use a single-line layout: label on the left, value on the right
        // and the track between them.
        if (height < 28) {
            int compactLabelLeft = x + 8;
            int compactValueRight = x2 - 8;
            int compactValueLeft = compactValueRight - textRenderer.method_1727(value);
            // The label gives up 30 px beyond the gap to the value, so the track always keeps some
            // room.
            titleText = textRenderer.method_27523(titleText, Math.max(8, compactValueLeft - compactLabelLeft - 30));
            int compactSliderLeft = compactLabelLeft + textRenderer.method_1727(titleText) + 8;
            int compactSliderRight = compactValueLeft - 8;
            // If the gap between label and value is 10 px or less, the track moves to the right
            // half of the row, from x+width/2 to x2-28, even if it then overlaps the text.
            if (compactSliderRight <= compactSliderLeft + 10) {
                compactSliderLeft = x + width / 2;
                compactSliderRight = x2 - 28;
            }
            int compactTrackTop = y + height / 2 - 2;
            int compactTrackBottom = compactTrackTop + 4;
            context.method_25294(compactSliderLeft, compactTrackTop, compactSliderRight, compactTrackBottom, 0xFF111111);
            context.method_25294(compactSliderLeft + 1, compactTrackTop + 1, compactSliderRight - 1, compactTrackBottom - 1, 0xFF666666);
            int compactKnobWidth = 8;
            // progress is clamped to 0..1 and scaled over the track width minus the knob, so the
            // knob never leaves the track; the green fill ends at the knob's centre.
            int compactKnobLeft = compactSliderLeft + (int) Math.round(Math.max(0.0, Math.min(1.0, progress)) * Math.max(0, compactSliderRight - compactSliderLeft - compactKnobWidth));
            context.method_25294(compactSliderLeft + 1, compactTrackTop + 1, compactKnobLeft + compactKnobWidth / 2, compactTrackBottom - 1, enabled ? GREEN : 0xFF555555);
            raised(context, compactKnobLeft, y + 2, compactKnobLeft + compactKnobWidth, y + height - 2, false, false);
            if (focused && enabled) outline(context, compactKnobLeft - 1, y + 1, compactKnobLeft + compactKnobWidth + 1, y + height - 1, 0xFFFFFFFF);
            int compactTextY = y + (height - 8) / 2;
            context.method_51433(textRenderer, titleText, compactLabelLeft, compactTextY, text, false);
            context.method_51433(textRenderer, value, compactValueLeft, compactTextY, text, false);
            return;
        }

        // Tall layout: the label and value share the top line at y+1, and the label is trimmed to
        // leave 2 px before the value.
        titleText = textRenderer.method_27523(titleText, Math.max(8, innerRight - innerLeft - textRenderer.method_1727(value) - 2));
        context.method_51433(textRenderer, titleText, innerLeft, y + 1, text, false);
        context.method_51433(textRenderer, value, innerRight - textRenderer.method_1727(value), y + 1, text, false);
        // For height 32 the track runs from y+16 to y+26 and the knob from y+15 to y+31; the max
        // and min keep the track below the text when the height is small.
        int trackTop = y + Math.max(16, height - 18);
        int trackBottom = y + height - 6;
        int knobTop = y + Math.min(15, height - 13);
        int knobBottom = y + height - 1;
        context.method_25294(innerLeft, trackTop, innerRight, trackBottom, 0xFF111111);
        context.method_25294(innerLeft + 1, trackTop + 1, innerRight - 1, trackBottom - 1, 0xFF666666);
        // The knob is 16 px wide: on a 200 px track, progress 0.5 gives innerLeft + round(0.5*184)
        // = innerLeft+92, and the fill stops at the knob's centre, knobLeft+8.
        int knobLeft = innerLeft + (int) Math.round(Math.max(0.0, Math.min(1.0, progress)) * Math.max(0, innerRight - innerLeft - 16));
        context.method_25294(innerLeft + 1, trackTop + 1, knobLeft + 8, trackBottom - 1, enabled ? GREEN : 0xFF555555);
        if (enabled) context.method_25294(innerLeft + 1, trackTop + 1, knobLeft + 8, trackTop + 2, GREEN_LIGHT);
        raised(context, knobLeft, knobTop, knobLeft + 16, knobBottom, false, false);
        if (focused && enabled) outline(context, knobLeft - 1, knobTop - 1, knobLeft + 17, knobBottom + 1, 0xFFFFFFFF);
        context.method_25294(x, y + height - 1, x2, y + height, DIVIDER);
    }

    public static void drawTooltips(class_332 context, class_327 textRenderer, Iterable<? extends class_364> children, int mouseX, int mouseY) {
        for (class_364 child : children) {
            // Only the first visible widget under the mouse is considered; the method returns
            // after it whether or not it drew a tooltip.
            if (child instanceof class_339 widget && widget.field_22764 && widget.method_25405(mouseX, mouseY)) {
                // A tooltip is shown only when the full message is wider than the widget minus 16
                // px, which is when drawButton would have cut it short.
                if (textRenderer.method_27525(widget.method_25369()) > widget.method_25368() - 16) {
                    drawTooltip(context, textRenderer, widget.method_25369(), mouseX, mouseY);
                }
                return;
            }
        }
    }

    public static void drawTooltip(class_332 context, class_327 textRenderer, class_2561 text, int mouseX, int mouseY) {
        context.method_51438(textRenderer, text, mouseX, mouseY);
    }

    public static void drawScrollbar(class_332 context, int x, int top, int bottom, int width, int thumbTop, int thumbBottom, boolean dragging) {
        int right = x + width;
        context.method_25294(x, top, right, bottom, 0xFF151515);
        outline(context, x, top, right, bottom, 0xFF656565);
        // The thumb is clamped inside the track's 1 px outline, so out-of-range thumb values
        // cannot draw past the track.
        raised(context, x + 1, Math.max(top + 1, thumbTop), right - 1, Math.min(bottom - 1, thumbBottom), false, false);
    }

    // For custom rows that are not Minecraft button widgets.
    public static void drawRawButton(class_332 context, class_327 textRenderer, String label, int x1, int y1, int x2, int y2, boolean hovered, boolean primary, boolean danger, boolean disabled) {
        // Same priority as drawButton: primary beats disabled, disabled beats danger, and danger
        // beats the plain face.
        if (primary) raised(context, x1, y1, x2, y2, true, hovered);
        else if (disabled) raisedDisabled(context, x1, y1, x2, y2);
        else if (danger) raisedDestructive(context, x1, y1, x2, y2, hovered);
        else raised(context, x1, y1, x2, y2, false, hovered);
        String text = textRenderer.method_27523(label == null ? "" : label, Math.max(8, x2 - x1 - 12));
        // Disabled text is grey even when hovered; primary, danger or hovered labels are white,
        // all others INK.
        int color = disabled ? 0xFF777777 : primary || danger || hovered ? WHITE : INK;
        context.method_51433(textRenderer, text, x1 + (x2 - x1 - textRenderer.method_1727(text)) / 2, y1 + (y2 - y1 - 9) / 2 - 1, color, false);
    }

    public static void drawToggleRow(class_332 context, class_327 textRenderer, String title, String subtitle, String status, int x1, int y1, int x2, int y2, int rightReservePx, boolean enabled, boolean hovered) {
        context.method_25294(x1, y1, x2, y2, CONTENT);
        // The hover frame is drawn 1 px outside the row, and the 1 px line at y2-1 marks off the
        // next row.
        if (hovered) outline(context, x1 - 1, y1 - 1, x2 + 1, y2 + 1, WHITE);
        context.method_25294(x1, y2 - 1, x2, y2, 0xFF555658);
        int height = y2 - y1;
        // Rows at least 38 px tall stack title, subtitle and a switch at the left; shorter rows
        // put the title left and the switch at the right edge.
        if (height >= 38) {
            String titleText = title == null ? "" : title;
            String descriptionText = subtitle == null ? "" : subtitle;
            // rightReservePx is taken off the text width so the title and subtitle stay clear of
            // whatever the caller draws at the right.
            int titleMax = Math.max(8, x2 - x1 - 16 - rightReservePx);
            titleText = textRenderer.method_27523(titleText, titleMax);
            descriptionText = textRenderer.method_27523(descriptionText, Math.max(8, x2 - x1 - 16 - rightReservePx));
            context.method_51433(textRenderer, titleText, x1 + 8, y1 + 3, WHITE, false);
            context.method_51433(textRenderer, descriptionText, x1 + 8, y1 + 14, MUTED, false);
            int toggleLeft = x1 + 8;
            int toggleTop = y1 + 24;
            int toggleRight = toggleLeft + 44;
            int toggleBottom = toggleTop + 14;
            context.method_25294(toggleLeft, toggleTop, toggleRight, toggleBottom, 0xFF151515);
            context.method_25294(toggleLeft + 2, toggleTop + 2, toggleRight - 2, toggleBottom - 2, enabled ? GREEN : 0xFF666666);
            int knobWidth = 18;
            // The 18 px knob sits at the right end when enabled (toggleLeft+24 for the 44 px
            // switch) and at the left end when not, 2 px in from each edge.
            int knobLeft = enabled ? toggleLeft + 44 - knobWidth - 2 : toggleLeft + 2;
            raised(context, knobLeft, toggleTop - 2, knobLeft + knobWidth, toggleBottom + 2, false, hovered);
            context.method_51433(textRenderer, status == null ? "" : status, toggleLeft + 54, toggleTop + 3, MUTED, false);
            return;
        }
        int toggleWidth = 44;
        // The switch height is kept between 10 and 14: a 30 px row gives 14, a 12 px row gives 10,
        // so in very short rows the switch spills past the row.
        int toggleHeight = Math.min(14, Math.max(10, y2 - y1 - 4));
        int toggleLeft = x2 - toggleWidth - 4;
        int toggleTop = y1 + (y2 - y1 - toggleHeight) / 2;
        context.method_25294(toggleLeft, toggleTop, toggleLeft + toggleWidth, toggleTop + toggleHeight, 0xFF151515);
        context.method_25294(toggleLeft + 2, toggleTop + 2, toggleLeft + toggleWidth - 2, toggleTop + toggleHeight - 2, enabled ? GREEN : 0xFF666666);
        int knobWidth = 18;
        int knobLeft = enabled ? toggleLeft + toggleWidth - knobWidth - 2 : toggleLeft + 2;
        raised(context, knobLeft, toggleTop - 2, knobLeft + knobWidth, toggleTop + toggleHeight + 2, false, hovered);
        String titleOnly = title == null ? "" : title;
        // The title is trimmed to end 12 px before the switch's left edge.
        String titleOnly2 = textRenderer.method_27523(titleOnly, Math.max(8, toggleLeft - x1 - 12));
        context.method_51433(textRenderer, titleOnly2, x1 + 6, y1 + (y2 - y1 - 9) / 2 - 1, WHITE, false);
    }

    public static void raised(class_332 context, int x1, int y1, int x2, int y2, boolean primary, boolean hovered) {
        boolean highlighted = primary || hovered;
        // Primary or hovered gives a green face, and hover a lighter green; anything else gets the
        // grey face with a white highlight and a grey shadow.
        int face = highlighted ? (hovered ? 0xFF459A2C : GREEN) : 0xFFC6C6C6;
        int light = highlighted ? 0xFF6BC349 : 0xFFF4F4F4;
        int dark = highlighted ? 0xFF1D4D13 : 0xFF656565;
        // Layers: black border, shadow colour inside it, then the face over all but the bottom 3
        // px, then 1 px highlights along the top and left edges.
        context.method_25294(x1, y1, x2, y2, 0xFF161616);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, y2 - 1, dark);
        // Math.max keeps the face at least 1 px tall, so very short boxes still show it.
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, Math.max(y1 + 2, y2 - 4), face);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, y1 + 2, light);
        context.method_25294(x1 + 1, y1 + 1, x1 + 2, Math.max(y1 + 2, y2 - 4), light);
        // The hover frame goes 1 px outside the box, so it does not cover the border.
        if (hovered) outline(context, x1 - 1, y1 - 1, x2 + 1, y2 + 1, WHITE);
    }

    /**
     * Same layer order as raised, but with no highlights and no hover frame.
     */
    private static void raisedDisabled(class_332 context, int x1, int y1, int x2, int y2) {
        context.method_25294(x1, y1, x2, y2, 0xFF161616);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, y2 - 1, 0xFF343434);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, Math.max(y1 + 2, y2 - 4), 0xFF777777);
    }

    private static void raisedDestructive(class_332 context, int x1, int y1, int x2, int y2, boolean hovered) {
        context.method_25294(x1, y1, x2, y2, 0xFF161616);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, y2 - 1, 0xFF5A1818);
        // The red face gets lighter on hover, and a pink top line stands in for the highlight.
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, Math.max(y1 + 2, y2 - 4), hovered ? 0xFFB43C3C : 0xFF8E2E2E);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, y1 + 2, 0xFFD17D7D);
        if (hovered) outline(context, x1 - 1, y1 - 1, x2 + 1, y2 + 1, WHITE);
    }

    /**
     * Draws four 1 px strips on the inside edges of the given box; callers pass bounds widened by
     * 1 when the frame must sit outside a control.
     */
    public static void outline(class_332 context, int x1, int y1, int x2, int y2, int color) {
        context.method_25294(x1, y1, x2, y1 + 1, color);
        context.method_25294(x1, y2 - 1, x2, y2, color);
        context.method_25294(x1, y1, x1 + 1, y2, color);
        context.method_25294(x2 - 1, y1, x2, y2, color);
    }
}
