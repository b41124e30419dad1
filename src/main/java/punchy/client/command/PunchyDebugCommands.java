/*
 * Builds the same /punchy tree as PunchyCommands, with debugposition, pos, rot and scale, but on a
 * dispatcher supplied by the caller, whose source type is class_2168. Its nodes are built with
 * class_2170.method_9247 and method_9244. Nothing here hooks an event: the commands exist only in
 * whatever dispatcher register is given. All four commands write the shared static state in
 * PunchyDebug, and debugposition also rewrites PunchyConfig flags through snapshot and
 * applyAndSave. Feedback is passed to method_9226 as a lambda, so the message is only created if
 * that method invokes it.
 */
package punchy.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

public final class PunchyDebugCommands {

    /**
     * Private constructor, since the class only holds the static register method.
     */
    private PunchyDebugCommands() {}

    /**
     * Adds the punchy literal and all four subcommands to the given dispatcher in one register
     * call.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {

        dispatcher.register(
                class_2170.method_9247("punchy")

                        // -------------------------
                        // /punchy debugposition
                        // -------------------------
                        .then(class_2170.method_9247("debugposition")
                                .executes(ctx -> {

                                    // The returned flag is treated as the new state. It selects
                                    // both the config edit and the on/off key used in the message.
                                    boolean enabled = PunchyDebug.toggleDebugPosition();

                                    // Changes made to cfg only take effect once it is passed back
                                    // to applyAndSave.
                                    PunchyConfig.Data cfg = PunchyConfig.snapshot();

                                    if (enabled) {
                                        // à l'activation : mod + tuning activés
                                        cfg.enableTuning = true;
                                        cfg.enableMod = true;
                                        // The config is saved on every activation, even if both
                                        // flags were already true.
                                        PunchyConfig.applyAndSave(cfg);
                                    } else {
                                        // à la désactivation : tuning désactivé
                                        // mod reste comme avant
                                        if (cfg.enableTuning) {
                                            // Only a true enableTuning is flipped and saved. When
                                            // it is already false the config is left alone, and
                                            // enableMod is never changed on this path.
                                            cfg.enableTuning = false;
                                            PunchyConfig.applyAndSave(cfg);
                                        }
                                    }

                                    // The message is wrapped in a lambda, so it is built only if
                                    // method_9226 calls it.
                                    ctx.getSource().method_9226(
                                            () -> class_2561.method_43469("punchy.commands.debug_position",
                                                    enabled ? class_2561.method_43471("punchy.toggle.on") : class_2561.method_43471("punchy.toggle.off")
                                            ),
                                            false
                                    );
                                    // Returning 1 reports one successful run to Brigadier.
                                    return 1;
                                })
                        )

                        // -------------------------
                        // /punchy pos <x> <y> <z>
                        // -------------------------
                        .then(class_2170.method_9247("pos")
                                .then(class_2170.method_9244("x", FloatArgumentType.floatArg())
                                        .then(class_2170.method_9244("y", FloatArgumentType.floatArg())
                                                .then(class_2170.method_9244("z", FloatArgumentType.floatArg())
                                                        .executes(ctx -> {

                                                            // Each axis takes any float. /punchy pos with fewer
                                                            // than three numbers reaches no node with executes,
                                                            // so Brigadier rejects it as incomplete.
                                                            PunchyDebug.POS_X = FloatArgumentType.getFloat(ctx, "x");
                                                            PunchyDebug.POS_Y = FloatArgumentType.getFloat(ctx, "y");
                                                            PunchyDebug.POS_Z = FloatArgumentType.getFloat(ctx, "z");

                                                            // The lambda reads PunchyDebug.POS_* at the moment
                                                            // it is invoked, so it reports whatever those fields
                                                            // hold then, not the parsed arguments themselves.
                                                            ctx.getSource().method_9226(
                                                                    () -> class_2561.method_43469(
                                                                            "punchy.commands.pos_set",
                                                                            PunchyDebug.POS_X,
                                                                            PunchyDebug.POS_Y,
                                                                            PunchyDebug.POS_Z
                                                                    ),
                                                                    false
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )

                        // -------------------------
                        // /punchy rot <x> <y> <z>
                        // -------------------------
                        .then(class_2170.method_9247("rot")
                                .then(class_2170.method_9244("x", FloatArgumentType.floatArg())
                                        .then(class_2170.method_9244("y", FloatArgumentType.floatArg())
                                                .then(class_2170.method_9244("z", FloatArgumentType.floatArg())
                                                        .executes(ctx -> {

                                                            // Rotation values are stored as given, with no
                                                            // wrapping into a range, e.g. 720 stays 720.
                                                            PunchyDebug.ROT_X = FloatArgumentType.getFloat(ctx, "x");
                                                            PunchyDebug.ROT_Y = FloatArgumentType.getFloat(ctx, "y");
                                                            PunchyDebug.ROT_Z = FloatArgumentType.getFloat(ctx, "z");

                                                            // As with pos, the lambda reads ROT_* when it is
                                                            // invoked rather than capturing the parsed floats.
                                                            ctx.getSource().method_9226(
                                                                    () -> class_2561.method_43469(
                                                                            "punchy.commands.rot_set",
                                                                            PunchyDebug.ROT_X,
                                                                            PunchyDebug.ROT_Y,
                                                                            PunchyDebug.ROT_Z
                                                                    ),
                                                                    false
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )

                        // -------------------------
                        // /punchy scale <s>
                        // -------------------------
                        .then(class_2170.method_9247("scale")
                                .then(class_2170.method_9244("s", FloatArgumentType.floatArg())
                                        .executes(ctx -> {

                                            // Any float is accepted, so 0 or a negative scale is
                                            // stored unchanged.
                                            PunchyDebug.SCALE =
                                                    FloatArgumentType.getFloat(ctx, "s");

                                            // The message echoes SCALE as read when method_9226
                                            // invokes the lambda.
                                            ctx.getSource().method_9226(
                                                    () -> class_2561.method_43469(
                                                            "punchy.commands.scale_set",
                                                            PunchyDebug.SCALE
                                                    ),
                                                    false
                                            );
                                            // Returning 1 reports success to Brigadier.
                                            return 1;
                                        })
                                )
                        )
        );
    }
}
