/*
 * Attaches first-person 3D sleeve meshes from the skinlayers3d mod onto the player model's two
 * sleeve parts, reaching that mod only through reflection, by class and member names.
 * applyFirstPersonSleeves first clears whatever mesh is injected on both sleeves. Then, if the mod
 * is loaded and every lookup succeeded, it asks the mod to set up layers for the player and
 * injects the left and right arm meshes with the first-person offset for slim or wide arms.
 * isAvailable and ensureReflection each do their work once and cache the outcome in static flags,
 * and a failed lookup is never retried. Invocation errors are swallowed, so the call simply
 * returns with fewer or no sleeves.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import punchy.platform.Services;

public final class SkinLayersCompat {
    private static final String MOD_ID = "skinlayers3d";

    /**
     * The first call sets checkedAvailability and stores the answer in available, so isModLoaded
     * is asked only once; if Services.PLATFORM is null on that first call, available stays false
     * for good.
     */
    private static boolean checkedAvailability;
    private static boolean available;

    /**
     * Three states: neither flag set means not yet tried, reflectionReady means every handle below
     * is set, and reflectionFailed means a lookup threw and will not be retried.
     */
    private static boolean reflectionReady;
    private static boolean reflectionFailed;

    /**
     * Handles filled by ensureReflection; they may be read only after it has returned true.
     */
    private static Class<?> playerSettingsClass;
    private static Class<?> modelPartInjectorClass;

    private static Method setup3dLayersMethod;
    private static Method setInjectedMeshMethod;
    private static Method getLeftArmMeshMethod;
    private static Method getRightArmMeshMethod;

    /**
     * Holds the mod base's static config field; the config object itself is read again on every
     * isSleeveEnabled call, so later changes to it take effect.
     */
    private static Field configField;
    private static Field enableLeftSleeveField;
    private static Field enableRightSleeveField;
    private static Field fpLeftArmField;
    private static Field fpLeftArmSlimField;
    private static Field fpRightArmField;
    private static Field fpRightArmSlimField;

    private SkinLayersCompat() {
    }

    public static boolean isAvailable() {
        if (!checkedAvailability) {
            checkedAvailability = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static void applyFirstPersonSleeves(class_742 player, class_591 playerModel, boolean slim,
                                               boolean renderLeft, boolean renderRight) {
        if (playerModel == null) {
            return;
        }

        // Both sleeves are cleared on every call, even when a side will not be rendered or setup
        // fails, so a mesh injected on an earlier call never lingers.
        clearInjectedMesh(playerModel.field_3484);
        clearInjectedMesh(playerModel.field_3486);

        if (!isAvailable() || player == null || !ensureReflection()) {
            return;
        }

        // The player object must implement the mod's PlayerSettings accessor; that same object is
        // passed below as both the player and the settings argument.
        if (!playerSettingsClass.isInstance(player)) {
            return;
        }

        try {
            Object settings = player;
            // setup3dLayers is static, hence the null receiver; only a Boolean true result goes on
            // to injection, while null, false or any other type stops here.
            Object setupResult = setup3dLayersMethod.invoke(null, player, settings, slim);
            if (!(setupResult instanceof Boolean) || !((Boolean) setupResult)) {
                return;
            }

            if (renderLeft && isSleeveEnabled(true)) {
                Object leftMesh = getLeftArmMeshMethod.invoke(settings);
                // The offset comes from a static field picked by slim: for example, slim true on
                // the left side reads FIRSTPERSON_LEFT_ARM_SLIM.
                Object leftOffset = (slim ? fpLeftArmSlimField : fpLeftArmField).get(null);
                setInjectedMeshMethod.invoke(playerModel.field_3484, leftMesh, leftOffset);
            }

            if (renderRight && isSleeveEnabled(false)) {
                Object rightMesh = getRightArmMeshMethod.invoke(settings);
                Object rightOffset = (slim ? fpRightArmSlimField : fpRightArmField).get(null);
                setInjectedMeshMethod.invoke(playerModel.field_3486, rightMesh, rightOffset);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets a sleeve by passing a null mesh and a null offset to setInjectedMesh, and only on
     * parts that implement the mod's ModelPartInjector.
     */
    private static void clearInjectedMesh(class_630 sleeve) {
        if (sleeve == null || !isAvailable() || !ensureReflection()) {
            return;
        }
        if (!modelPartInjectorClass.isInstance(sleeve)) {
            return;
        }

        try {
            setInjectedMeshMethod.invoke(sleeve, null, null);
        } catch (Throwable ignored) {
        }
    }

    private static boolean ensureReflection() {
        if (reflectionReady) {
            return true;
        }
        if (reflectionFailed) {
            return false;
        }

        // All classes, methods and fields are resolved in one pass; if any lookup throws, some
        // handles may already be assigned, but reflectionReady stays false, so none of them is
        // used.
        try {
            playerSettingsClass = Class.forName("dev.tr7zw.skinlayers.accessor.PlayerSettings");
            modelPartInjectorClass = Class.forName("dev.tr7zw.skinlayers.accessor.ModelPartInjector");
            Class<?> skinUtilClass = Class.forName("dev.tr7zw.skinlayers.SkinUtil");
            Class<?> skinLayersModBaseClass = Class.forName("dev.tr7zw.skinlayers.SkinLayersModBase");
            Class<?> offsetProviderClass = Class.forName("dev.tr7zw.skinlayers.api.OffsetProvider");

            // setup3dLayers is found by scanning rather than by exact signature, because its first
            // parameter type is not fixed here.
            setup3dLayersMethod = findSetup3dLayers(skinUtilClass);
            if (setup3dLayersMethod == null) {
                throw new NoSuchMethodException("setup3dLayers(player, settings, slim)");
            }

            setInjectedMeshMethod = modelPartInjectorClass.getMethod(
                    "setInjectedMesh",
                    Class.forName("dev.tr7zw.skinlayers.api.Mesh"),
                    offsetProviderClass
            );
            getLeftArmMeshMethod = playerSettingsClass.getMethod("getLeftArmMesh");
            getRightArmMeshMethod = playerSettingsClass.getMethod("getRightArmMesh");

            configField = skinLayersModBaseClass.getField("config");
            // The config class is taken from the field's declared type, so its name never has to
            // be spelled out.
            Class<?> configClass = configField.getType();
            enableLeftSleeveField = configClass.getField("enableLeftSleeve");
            enableRightSleeveField = configClass.getField("enableRightSleeve");

            fpLeftArmField = offsetProviderClass.getField("FIRSTPERSON_LEFT_ARM");
            fpLeftArmSlimField = offsetProviderClass.getField("FIRSTPERSON_LEFT_ARM_SLIM");
            fpRightArmField = offsetProviderClass.getField("FIRSTPERSON_RIGHT_ARM");
            fpRightArmSlimField = offsetProviderClass.getField("FIRSTPERSON_RIGHT_ARM_SLIM");

            reflectionReady = true;
            return true;
        } catch (Throwable ignored) {
            reflectionFailed = true;
            return false;
        }
    }

    /**
     * Returns the first public method, inherited ones included, that is named setup3dLayers, has
     * three parameters, takes PlayerSettings (matched by name) second and boolean or Boolean
     * third; the first parameter is not checked, and null means no match.
     */
    private static Method findSetup3dLayers(Class<?> skinUtilClass) {
        for (Method method : skinUtilClass.getMethods()) {
            if (!"setup3dLayers".equals(method.getName())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 3) {
                continue;
            }
            if (!params[1].getName().equals("dev.tr7zw.skinlayers.accessor.PlayerSettings")) {
                continue;
            }
            if (params[2] == boolean.class || params[2] == Boolean.class) {
                return method;
            }
        }
        return null;
    }

    /**
     * A null config counts as enabled. Access errors propagate to the catch in
     * applyFirstPersonSleeves.
     */
    private static boolean isSleeveEnabled(boolean left) throws IllegalAccessException {
        Object config = configField.get(null);
        if (config == null) {
            return true;
        }
        return left ? enableLeftSleeveField.getBoolean(config) : enableRightSleeveField.getBoolean(config);
    }
}
