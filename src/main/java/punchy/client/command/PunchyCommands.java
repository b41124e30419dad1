/*
 * Registers a client-side /punchy command tree through Fabric's client command callback, with four
 * subcommands that edit live debug values. debugposition flips PunchyDebug's position-debug switch
 * and keeps PunchyConfig's tuning and mod flags in step with it. pos, rot and scale copy parsed
 * floats straight into PunchyDebug's static fields, and any later reader of those fields sees the
 * new values. Each branch answers with a message built from a punchy.commands.* key and returns 1
 * to Brigadier. register() only adds a listener, and the tree is built each time the event hands
 * that listener a dispatcher.
 */
package punchy.client.command;

import com.mojang.brigadier.arguments.FloatArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_2561;

import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

public class PunchyCommands {

    /**
     * Call during client setup; each call adds one more listener to the event.
     */
    public static void register() {

        // registryAccess is unused; only the dispatcher receives the punchy literal and its
        // children.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(
                        ClientCommandManager.literal("punchy")

                                // -------------------------
                                // /punchy debugposition
                                // -------------------------
                                .then(ClientCommandManager.literal("debugposition")
                                        .executes(ctx -> {

                                            // The returned flag is used as the state after the
                                            // toggle. It drives both the config edit below and
                                            // whether punchy.toggle.on or punchy.toggle.off fills
                                            // the message.
                                            boolean enabled = PunchyDebug.toggleDebugPosition();

                                            // Edits to cfg take effect only when they are handed
                                            // back through applyAndSave.
                                            PunchyConfig.Data cfg = PunchyConfig.snapshot();

                                            // Enabling forces enableTuning and enableMod to true
                                            // and saves every time, even when both were already
                                            // true.
                                            if (enabled) {
                                                cfg.enableTuning = true;
                                                cfg.enableMod = true;
                                                PunchyConfig.applyAndSave(cfg);
                                            } else {
                                                // Disabling clears only enableTuning and leaves
                                                // enableMod as it was. If tuning is already false,
                                                // applyAndSave is not called at all.
                                                if (cfg.enableTuning) {
                                                    cfg.enableTuning = false;
                                                    PunchyConfig.applyAndSave(cfg);
                                                }
                                            }

                                            // The message takes the on/off key as its single
                                            // argument, so the feedback matches the state returned
                                            // by the toggle.
                                            ctx.getSource().sendFeedback(
                                                    class_2561.method_43469("punchy.commands.debug_position",
                                                            enabled ? class_2561.method_43471("punchy.toggle.on") : class_2561.method_43471("punchy.toggle.off")
                                                    )
                                            );
                                            // Returning 1 reports one successful execution to
                                            // Brigadier.
                                            return 1;
                                        })
                                )

                                // -------------------------
                                // /punchy pos <x> <y> <z>
                                // -------------------------
                                .then(ClientCommandManager.literal("pos")
                                        .then(ClientCommandManager.argument("x", FloatArgumentType.floatArg())
                                                .then(ClientCommandManager.argument("y", FloatArgumentType.floatArg())
                                                        .then(ClientCommandManager.argument("z", FloatArgumentType.floatArg())
                                                                .executes(ctx -> {

                                                                    // floatArg() has no bounds, so any float is stored
                                                                    // as typed, negatives included. Only the z node has
                                                                    // executes, so the command runs only once x, y and z
                                                                    // are all given.
                                                                    PunchyDebug.POS_X = FloatArgumentType.getFloat(ctx, "x");
                                                                    PunchyDebug.POS_Y = FloatArgumentType.getFloat(ctx, "y");
                                                                    PunchyDebug.POS_Z = FloatArgumentType.getFloat(ctx, "z");

                                                                    // The message echoes the values read back from
                                                                    // PunchyDebug after assignment, not the raw input
                                                                    // text.
                                                                    ctx.getSource().sendFeedback(
                                                                            class_2561.method_43469("punchy.commands.pos_set", PunchyDebug.POS_X, PunchyDebug.POS_Y, PunchyDebug.POS_Z)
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
                                .then(ClientCommandManager.literal("rot")
                                        .then(ClientCommandManager.argument("x", FloatArgumentType.floatArg())
                                                .then(ClientCommandManager.argument("y", FloatArgumentType.floatArg())
                                                        .then(ClientCommandManager.argument("z", FloatArgumentType.floatArg())
                                                                .executes(ctx -> {

                                                                    // The same pattern as pos, writing ROT_X to ROT_Z.
                                                                    // No wrapping or unit conversion is applied here.
                                                                    PunchyDebug.ROT_X = FloatArgumentType.getFloat(ctx, "x");
                                                                    PunchyDebug.ROT_Y = FloatArgumentType.getFloat(ctx, "y");
                                                                    PunchyDebug.ROT_Z = FloatArgumentType.getFloat(ctx, "z");

                                                                    ctx.getSource().sendFeedback(
                                                                            class_2561.method_43469("punchy.commands.rot_set", PunchyDebug.ROT_X, PunchyDebug.ROT_Y, PunchyDebug.ROT_Z)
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
                                .then(ClientCommandManager.literal("scale")
                                        .then(ClientCommandManager.argument("s", FloatArgumentType.floatArg())
                                                .executes(ctx -> {

                                                    // SCALE accepts any float, so 0 or a negative value
                                                    // is stored unchanged.
                                                    PunchyDebug.SCALE = FloatArgumentType.getFloat(ctx, "s");

                                                    ctx.getSource().sendFeedback(
                                                            class_2561.method_43469("punchy.commands.scale_set", PunchyDebug.SCALE)
                                                    );
                                                    return 1;
                                                })
                                        )
                                )
                )
        );
    }
}
