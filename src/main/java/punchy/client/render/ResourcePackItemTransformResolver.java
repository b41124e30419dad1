/*
 * finds the display transform that an item's resource-pack model declares for a display context.
 * resolve maps the stack to its items/<path>.json definition, walks that definition's model tree
 * to choose one model id, then loadDisplayTransform reads models/<path>.json and follows the
 * parent chain until some model has a display entry for the context. Parsed JSON lives in two
 * static caches that also record null for missing or unreadable files, and both are wiped whenever
 * the client's resource manager instance changes. Only the last resource returned for an id is
 * read.
 */
package punchy.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7923;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Vector3f;

/**
 * reads item display transforms from active resource packs (including procedural model branches).
 */
public final class ResourcePackItemTransformResolver {
    /**
     * the manager the caches were filled from, compared by identity in resolve.
     */
    private static class_3300 cachedManager;
    /**
     * cached nulls mark ids already found missing or unreadable, which is why loadTopResourceJson
     * tests containsKey rather than the value.
     */
    private static final Map<class_2960, JsonObject> ITEM_DEFINITIONS = new HashMap<>();
    private static final Map<class_2960, JsonObject> MODEL_DEFINITIONS = new HashMap<>();

    private ResourcePackItemTransformResolver() {
    }

    /**
     * returns null whenever a step fails: empty stack, no item id, no usable definition, no model
     * id chosen, or no display entry anywhere on the parent chain.
     */
    public static class_804 resolve(class_1799 stack, class_811 context) {
        if (stack == null || stack.method_7960() || context == null) {
            return null;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1478() == null) {
            return null;
        }

        class_3300 manager = mc.method_1478();
        // a new manager instance wipes both caches so JSON from previously loaded packs is not
        // served again.
        if (manager != cachedManager) {
            cachedManager = manager;
            ITEM_DEFINITIONS.clear();
            MODEL_DEFINITIONS.clear();
        }

        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) {
            return null;
        }

        // example: item id ns:foo becomes ns:items/foo.json.
        class_2960 itemDefId = class_2960.method_60655(itemId.method_12836(), "items/" + itemId.method_12832() + ".json");
        JsonObject itemDef = loadTopResourceJson(manager, itemDefId, ITEM_DEFINITIONS);
        if (itemDef == null || !itemDef.has("model") || !itemDef.get("model").isJsonObject()) {
            return null;
        }

        JsonObject modelNode = itemDef.getAsJsonObject("model");
        class_2960 modelId = resolveModelId(modelNode, stack, context);
        if (modelId == null) {
            return null;
        }

        return loadDisplayTransform(manager, modelId, context);
    }

    /**
     * chooses one model id without evaluating any runtime state; nested nodes recurse, and a node
     * that cannot be resolved gives null.
     */
    private static class_2960 resolveModelId(JsonObject node, class_1799 stack, class_811 context) {
        if (node == null) {
            return null;
        }

        String type = getString(node, "type");
        if ("minecraft:model".equals(type)) {
            String model = getString(node, "model");
            return model == null ? null : class_2960.method_12829(model);
        }

        // the property is not evaluated: on_false is tried first and on_true only when on_false
        // yields nothing, whatever the property is.
        if ("minecraft:condition".equals(type)) {
            String property = getString(node, "property");
            if ("minecraft:using_item".equals(property)) {
                class_2960 onFalse = resolveBranch(node, "on_false", stack, context);
                if (onFalse != null) {
                    return onFalse;
                }
                return resolveBranch(node, "on_true", stack, context);
            }

            class_2960 onFalse = resolveBranch(node, "on_false", stack, context);
            if (onFalse != null) {
                return onFalse;
            }
            return resolveBranch(node, "on_true", stack, context);
        }

        // entry thresholds are ignored; the first entry in array order whose model resolves wins,
        // and fallback is used only when none does.
        if ("minecraft:range_dispatch".equals(type)) {
            JsonArray entries = node.getAsJsonArray("entries");
            if (entries != null) {
                for (JsonElement entryEl : entries) {
                    if (!entryEl.isJsonObject()) {
                        continue;
                    }
                    JsonObject entry = entryEl.getAsJsonObject();
                    if (entry.has("model") && entry.get("model").isJsonObject()) {
                        class_2960 resolved = resolveModelId(entry.getAsJsonObject("model"), stack, context);
                        if (resolved != null) {
                            return resolved;
                        }
                    }
                }
            }
            return resolveFallback(node, stack, context);
        }

        if ("minecraft:select".equals(type)) {
            String property = getString(node, "property");
            if (property == null) {
                return resolveFallback(node, stack, context);
            }

            // the first case whose when matches the context decides; its result is returned even
            // when null, without trying fallback.
            if ("minecraft:display_context".equals(property)) {
                String contextName = toDisplayContextName(context);
                JsonArray cases = node.getAsJsonArray("cases");
                if (cases != null) {
                    for (JsonElement caseEl : cases) {
                        if (!caseEl.isJsonObject()) {
                            continue;
                        }
                        JsonObject caseObj = caseEl.getAsJsonObject();
                        if (matchesDisplayContext(caseObj.get("when"), contextName)
                                && caseObj.has("model")
                                && caseObj.get("model").isJsonObject()) {
                            return resolveModelId(caseObj.getAsJsonObject("model"), stack, context);
                        }
                    }
                }
                return resolveFallback(node, stack, context);
            }

            if ("minecraft:component".equals(property)) {
                // component selections are not evaluated; use the fallback model.
                return resolveFallback(node, stack, context);
            }
        }

        // unknown or missing types, and select properties other than the two handled above, use
        // only fallback; a node without one gives null.
        return resolveFallback(node, stack, context);
    }

    private static class_2960 resolveFallback(JsonObject node, class_1799 stack, class_811 context) {
        if (node == null || !node.has("fallback") || !node.get("fallback").isJsonObject()) {
            return null;
        }
        return resolveModelId(node.getAsJsonObject("fallback"), stack, context);
    }

    private static class_2960 resolveBranch(JsonObject node, String branchKey, class_1799 stack, class_811 context) {
        if (node == null || branchKey == null || !node.has(branchKey) || !node.get(branchKey).isJsonObject()) {
            return null;
        }
        return resolveModelId(node.getAsJsonObject(branchKey), stack, context);
    }

    /**
     * when may be one string or an array of strings; for example ["gui", "fixed"] matches gui, and
     * non-string array elements are skipped.
     */
    private static boolean matchesDisplayContext(JsonElement whenElement, String contextName) {
        if (whenElement == null || contextName == null) {
            return false;
        }
        if (whenElement.isJsonPrimitive()) {
            return contextName.equals(whenElement.getAsString());
        }
        if (whenElement.isJsonArray()) {
            for (JsonElement element : whenElement.getAsJsonArray()) {
                if (element != null && element.isJsonPrimitive() && contextName.equals(element.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * maps the listed constants to the JSON display keys; any other constant falls back to its
     * enum name in lower case.
     */
    private static String toDisplayContextName(class_811 context) {
        return switch (context) {
            case field_4321 -> "firstperson_lefthand";
            case field_4322 -> "firstperson_righthand";
            case field_4323 -> "thirdperson_lefthand";
            case field_4320 -> "thirdperson_righthand";
            case field_4316 -> "head";
            case field_4317 -> "gui";
            case field_4318 -> "ground";
            case field_4319 -> "fixed";
            default -> context.name().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * example: ns:item/foo is read from ns:models/item/foo.json. A model's own display entry wins
     * over its parent's; otherwise the model named in parent is loaded recursively, and a parent
     * equal to the model itself ends the walk with null.
     */
    private static class_804 loadDisplayTransform(class_3300 manager, class_2960 modelId, class_811 context) {
        class_2960 modelResId = class_2960.method_60655(modelId.method_12836(), "models/" + modelId.method_12832() + ".json");
        JsonObject modelJson = loadTopResourceJson(manager, modelResId, MODEL_DEFINITIONS);
        if (modelJson == null) {
            return null;
        }

        class_804 direct = parseDisplayTransform(modelJson, context);
        if (direct != null) {
            return direct;
        }

        String parent = getString(modelJson, "parent");
        if (parent == null || parent.isBlank()) {
            return null;
        }

        class_2960 parentId = class_2960.method_12829(parent);
        if (parentId == null || parentId.equals(modelId)) {
            return null;
        }
        return loadDisplayTransform(manager, parentId, context);
    }

    /**
     * missing rotation or translation default to zeros and missing scale to ones; values go into
     * the transform exactly as read.
     */
    private static class_804 parseDisplayTransform(JsonObject modelJson, class_811 context) {
        if (modelJson == null || context == null || !modelJson.has("display") || !modelJson.get("display").isJsonObject()) {
            return null;
        }

        JsonObject display = modelJson.getAsJsonObject("display");
        String key = toDisplayContextName(context);
        if (!display.has(key) || !display.get(key).isJsonObject()) {
            return null;
        }

        JsonObject entry = display.getAsJsonObject(key);
        Vector3f rotation = readVec3(entry, "rotation", new Vector3f());
        Vector3f translation = readVec3(entry, "translation", new Vector3f());
        Vector3f scale = readVec3(entry, "scale", new Vector3f(1.0F, 1.0F, 1.0F));
        return new class_804(rotation, translation, scale);
    }

    /**
     * reads the last element of the list from method_14489. Any exception, including a root that
     * is not a JSON object, is caught and cached as null, so a bad file is not read again until
     * the caches are reset.
     */
    private static JsonObject loadTopResourceJson(class_3300 manager, class_2960 id, Map<class_2960, JsonObject> cache) {
        if (manager == null || id == null) {
            return null;
        }
        if (cache.containsKey(id)) {
            return cache.get(id);
        }

        try {
            List<class_3298> stack = manager.method_14489(id);
            if (stack == null || stack.isEmpty()) {
                cache.put(id, null);
                return null;
            }

            class_3298 resource = stack.get(stack.size() - 1);
            try (InputStreamReader reader = new InputStreamReader(resource.method_14482())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                cache.put(id, json);
                return json;
            }
        } catch (Exception ignored) {
            cache.put(id, null);
            return null;
        }
    }

    /**
     * arrays shorter than three give the fallback; elements past the third are ignored.
     */
    private static Vector3f readVec3(JsonObject obj, String key, Vector3f fallback) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonArray()) {
            return fallback;
        }
        JsonArray array = obj.getAsJsonArray(key);
        if (array.size() < 3) {
            return fallback;
        }
        return new Vector3f(
                array.get(0).getAsFloat(),
                array.get(1).getAsFloat(),
                array.get(2).getAsFloat()
        );
    }

    /**
     * only JSON primitives are accepted, so a number or boolean comes back in string form.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return null;
        }
        return obj.get(key).getAsString();
    }
}
