// Stand-in for Brigadier's FloatArgumentType: a float argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg() {
        return new FloatArgumentType(-Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String word) throws CommandSyntaxException {
        float value;
        try {
            // Float.parseFloat also accepts exponents, hex and a trailing f or d; Brigadier's
            // reader accepts only digits, '.' and '-'.
            value = Float.parseFloat(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid float '" + word + "'");
        }
        if (Float.isNaN(value) || Float.isInfinite(value)) throw new CommandSyntaxException("Invalid float '" + word + "'");
        if (value < min) throw new CommandSyntaxException("Float must not be less than " + min + ", found " + value);
        if (value > max) throw new CommandSyntaxException("Float must not be more than " + max + ", found " + value);
        return value;
    }
}
