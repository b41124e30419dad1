// Stand-in host support (not a Minecraft class): the resource manager (class_3300) over an ordered list of packs,
// each a root folder (a plain folder, a class-path folder or a zip file system) holding assets/<namespace>/<path>.
// Packs are given bottom to top: later packs win single lookups, listings merge all packs.
package net.minecraft.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Maps each identifier to assets/<namespace>/<path> under a pack root. The stacked lookup returns
 * matches with the bottom pack first. The folder listing walks every namespace and keys results by
 * the identifier's text, so a later pack's file replaces an earlier one, and read errors are
 * rethrown unchecked. No pack.mcmeta is read, so pack filters that hide lower packs' files never
 * apply here, unlike in the game.
 */
public final class FolderResourceManager implements class_3300 {
    public record Pack(String id, Path root) {
    }

    private final List<Pack> packs;

    public FolderResourceManager(List<Pack> packs) {
        this.packs = List.copyOf(packs);
    }

    // Folder packs named as the game names them: "file/<folder name>".
    public static FolderResourceManager ofFolders(List<Path> roots) {
        return new FolderResourceManager(roots.stream().map(r -> new Pack("file/" + r.getFileName(), r)).toList());
    }

    public List<Pack> packs() {
        return packs;
    }

    private static Path assets(Pack pack) {
        return pack.root().resolve(class_3264.field_14188.directory());
    }

    private static Path fileOf(Pack pack, class_2960 id) {
        return assets(pack).resolve(id.method_12836()).resolve(id.method_12832());
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = fileOf(packs.get(i), id);
            if (Files.isRegularFile(file)) {
                return Optional.of(new class_3298(packs.get(i).id(), file));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<class_3298> method_14489(class_2960 id) {
        List<class_3298> stack = new ArrayList<>();
        for (Pack pack : packs) {
            Path file = fileOf(pack, id);
            if (Files.isRegularFile(file)) {
                stack.add(new class_3298(pack.id(), file));
            }
        }
        return stack;
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new TreeMap<>(Comparator.comparing(Object::toString));
        for (Pack pack : packs) {
            Path assets = assets(pack);
            if (!Files.isDirectory(assets)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path nsDir : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = nsDir.getFileName().toString().replace("/", "");
                    Path start = nsDir.resolve(folder);
                    if (!Files.isDirectory(start)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(start)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String path = nsDir.relativize(file).toString().replace('\\', '/');
                            class_2960 id = class_2960.method_60655(namespace, path);
                            if (filter.test(id)) {
                                found.put(id, new class_3298(pack.id(), file));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
