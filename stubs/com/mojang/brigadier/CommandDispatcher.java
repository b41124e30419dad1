// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs a typed line, word by word, against it.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns the builder that was passed in, whereas Brigadier returns the built literal node.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        // Input is trimmed and split on runs of whitespace, so extra spaces are accepted here,
        // whereas Brigadier expects exactly one space between arguments.
        String[] words = input.trim().isEmpty() ? new String[0] : input.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException argumentError = null;
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (child.getType() == null && child.getName().equals(word)) {
                    next = child;
                    break;
                }
            }
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (next != null) break;
                if (child.getType() == null) continue;
                try {
                    arguments.put(child.getName(), child.getType().parse(word));
                    next = child;
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                }
            }
            if (next == null) {
                String at = " at word " + (i + 1) + ": " + String.join(" ", java.util.Arrays.copyOf(words, i + 1)) + "<--[HERE]";
                throw new CommandSyntaxException((argumentError != null ? argumentError.getMessage() : "Unknown or incomplete command") + at);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at end: " + input.trim() + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
