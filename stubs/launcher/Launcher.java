/*
 * Stand-in for the mod loader and the game's main. It finds the mod's mixins through
 * fabric.mod.json and the mixin config, copies each @Inject(at = @At("HEAD")) handler into its
 * target class with a call of it at the head of the named method, defines the game's and the mod's
 * classes in this loader, and starts the client on the game directory args[0].
 */
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

public final class Launcher extends ClassLoader {
    /** Mixin classes by the internal name of the class that they target. */
    private final Map<String, List<ClassNode>> mixins = new HashMap<>();

    private Launcher() throws IOException, ClassNotFoundException {
        super(Launcher.class.getClassLoader());
        // Each mixins entry is read as a config file name; Fabric also allows objects with config
        // and environment, on which getAsString throws here.
        for (JsonElement config : readJson("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject mixinConfig = readJson(config.getAsString());
            // Only the client array of a mixin config is applied; Mixin also applies the common
            // mixins array.
            for (JsonElement name : mixinConfig.getAsJsonArray("client")) {
                ClassNode mixin = readClass(mixinConfig.get("package").getAsString() + "." + name.getAsString());
                for (Object target : (List<?>) value(mixin.invisibleAnnotations, Mixin.class, "value")) {
                    mixins.computeIfAbsent(((Type) target).getInternalName(), key -> new ArrayList<>()).add(mixin);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Class<?> client = new Launcher().loadClass("net.minecraft.class_310");
        client.getMethod("method_1514").invoke(client.getConstructor(File.class).newInstance(new File(args[0])));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("net.minecraft.") && !name.startsWith("space.cosmo.")) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            ClassNode node = readClass(name);
            for (ClassNode mixin : mixins.getOrDefault(node.name, List.of())) weave(mixin, node);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            byte[] bytes = writer.toByteArray();
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** Copies each HEAD handler of mixin into target and calls it with this and a null CallbackInfo. */
    private static void weave(ClassNode mixin, ClassNode target) {
        for (MethodNode handler : mixin.methods) {
            Object methods = value(handler.visibleAnnotations, Inject.class, "method");
            if (methods == null) continue;
            for (Object at : (List<?>) value(handler.visibleAnnotations, Inject.class, "at")) {
                // Injections at any point other than HEAD are skipped, where Mixin would apply
                // them.
                if (!"HEAD".equals(value(List.of((AnnotationNode) at), At.class, "value"))) continue;
                handler.accept(target);
                for (Object method : (List<?>) methods) {
                    for (MethodNode woven : target.methods) {
                        if (!woven.name.equals(method)) continue;
                        InsnList call = new InsnList();
                        call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        // The handler gets null for its CallbackInfo, unlike Mixin, which passes a
                        // live one, so a handler that uses it fails here.
                        call.add(new InsnNode(Opcodes.ACONST_NULL));
                        call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target.name, handler.name, handler.desc));
                        woven.instructions.insert(call);
                    }
                }
            }
        }
    }

    /** The value of key in the annotation of the given type among annotations, or null. */
    private static Object value(List<AnnotationNode> annotations, Class<?> type, String key) {
        for (AnnotationNode annotation : annotations == null ? List.<AnnotationNode>of() : annotations) {
            if (!annotation.desc.equals(Type.getDescriptor(type)) || annotation.values == null) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    private ClassNode readClass(String name) throws ClassNotFoundException {
        try (InputStream input = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (input == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(input).accept(node, 0);
            return node;
        } catch (IOException error) {
            throw new ClassNotFoundException(name, error);
        }
    }

    private JsonObject readJson(String resource) throws IOException {
        try (InputStream input = getParent().getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
