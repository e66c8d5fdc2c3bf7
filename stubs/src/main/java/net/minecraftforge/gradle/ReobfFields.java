// Stand-in for ForgeGradle's reobfuscation of the built mod (its reobfJar step), for host fields the mod names under their readable names.
package net.minecraftforge.gradle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * In the game each of these host fields is one field: the mod is compiled against the readable
 * name and its build renames every access to the SRG name the game's classes use. The stand-ins
 * declare both names so the mod compiles; this step, run on the mod's compiled classes
 * (args[0]), turns each access to a readable name into an access to the SRG field, resolving the
 * field as the JVM does (from the named class up through its interfaces and superclasses), so at
 * run time the pair is one field.
 */
public final class ReobfFields {
    /** Class, then readable and SRG name pairs. */
    private static final String[][] FIELDS = {
            {"net/minecraft/client/particle/Particle", "level f_107208_ xo f_107209_ yo f_107210_ zo f_107211_"
                    + " x f_107212_ y f_107213_ z f_107214_ xd f_107215_ yd f_107216_ zd f_107217_"
                    + " hasPhysics f_107219_ random f_107223_ age f_107224_ lifetime f_107225_ gravity f_107226_"
                    + " rCol f_107227_ gCol f_107228_ bCol f_107229_ alpha f_107230_ friction f_172258_"},
            {"net/minecraft/client/particle/SingleQuadParticle", "quadSize f_107663_"},
            {"net/minecraft/client/player/Input", "leftImpulse f_108566_ forwardImpulse f_108567_ up f_108568_"
                    + " down f_108569_ left f_108570_ right f_108571_ jumping f_108572_ shiftKeyDown f_108573_"}};

    private final Map<String, String> srgNames = new HashMap<>();
    private final Map<String, ClassNode> classes = new HashMap<>();
    private final Path root;

    private ReobfFields(Path root) {
        this.root = root;
        for (String[] owner : FIELDS) {
            String[] pairs = owner[1].split(" ");
            for (int i = 0; i < pairs.length; i += 2) {
                srgNames.put(owner[0] + "." + pairs[i], pairs[i + 1]);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ReobfFields reobf = new ReobfFields(Path.of(args[0]));
        List<Path> files;
        try (Stream<Path> walk = Files.walk(reobf.root)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : files) {
            reobf.rewrite(file);
        }
    }

    private void rewrite(Path file) throws IOException {
        ClassReader reader = new ClassReader(Files.readAllBytes(file));
        ClassWriter writer = new ClassWriter(reader, 0);
        boolean[] changed = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String fieldDescriptor) {
                        String declaring = declaring(owner, field, fieldDescriptor);
                        String srg = declaring == null ? null : srgNames.get(declaring + "." + field);
                        if (srg != null) {
                            changed[0] = true;
                        }
                        super.visitFieldInsn(opcode, owner, srg == null ? field : srg, fieldDescriptor);
                    }
                };
            }
        }, 0);
        if (changed[0]) {
            Files.write(file, writer.toByteArray());
        }
    }

    /** The class that declares the field as the JVM resolves it from owner, or null if none is found. */
    private String declaring(String owner, String field, String descriptor) {
        ClassNode node = load(owner);
        if (node == null) {
            return null;
        }
        for (FieldNode declared : node.fields) {
            if (declared.name.equals(field) && declared.desc.equals(descriptor)) {
                return owner;
            }
        }
        for (String face : node.interfaces) {
            String found = declaring(face, field, descriptor);
            if (found != null) {
                return found;
            }
        }
        return node.superName == null ? null : declaring(node.superName, field, descriptor);
    }

    /** The class from the mod's classes, else from the class path (the host and libraries). */
    private ClassNode load(String name) {
        return classes.computeIfAbsent(name, key -> {
            Path file = root.resolve(key + ".class");
            try (InputStream in = Files.isRegularFile(file) ? Files.newInputStream(file)
                    : ReobfFields.class.getClassLoader().getResourceAsStream(key + ".class")) {
                if (in == null) {
                    return null;
                }
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                return node;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
