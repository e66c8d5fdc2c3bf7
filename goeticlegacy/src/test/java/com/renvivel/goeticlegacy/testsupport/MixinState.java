package com.renvivel.goeticlegacy.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The game's mixin loader for the mod's mixins that give a host class state (the stand-in host applies no
 * mixins, and a test cannot subclass every entity): run before the tests (the pom's process-test-classes
 * step, args: the test classes folder, then the mixins), it writes there the mixin's target with the
 * mixin's interfaces, fields and plain methods added (the mixin's type in their calls and frames made the
 * target's), and an @Accessor getter of an accessor mixin as a method
 * that returns the named field. Its @Shadow members are the target's own; its
 * injectors are left out (the tests do their part where they test it), but for a @WrapOperation handler, which
 * goes in as a method that no host code calls: a test calls it where its wrapped call stands. So every living
 * entity carries LanternSoulDeathCommitMixin's death-cycle state, which the lantern's EntityLeaveLevelEvent
 * listener reads, a player VoidPlayerAttackSoundMixin's attack sound wrap, the sound manager
 * NihilAppleSoundManagerMixin's reach to its engine, and Goety's magic lightning trap AxisLightningTrapMixin's
 * Sage warning, which the Sage's starfall sets.
 */
public final class MixinState {
    private MixinState() {
    }

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            ClassNode mixin = read(args[i].replace('.', '/'));
            AnnotationNode annotation = annotations(mixin.invisibleAnnotations, null).stream()
                    .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).findFirst().orElseThrow();
            String target = ((Type) ((List<?>) annotation.values.get(1)).get(0)).getInternalName();
            Path file = Path.of(args[0], target + ".class");
            Files.deleteIfExists(file);
            ClassNode woven = read(target);
            woven.interfaces.addAll(mixin.interfaces);
            for (FieldNode field : mixin.fields) {
                if (annotations(field.visibleAnnotations, field.invisibleAnnotations).stream()
                        .noneMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;"))) woven.fields.add(field);
            }
            for (MethodNode method : mixin.methods) {
                if (method.name.startsWith("<") || annotations(method.visibleAnnotations, method.invisibleAnnotations).stream()
                        .anyMatch(a -> (a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                                || a.desc.startsWith("Lcom/llamalad7/mixinextras/")) && !a.desc.endsWith("/WrapOperation;"))) continue;
                AnnotationNode accessor = annotations(method.visibleAnnotations, method.invisibleAnnotations).stream()
                        .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;")).findFirst().orElse(null);
                if (accessor != null) {
                    Type type = Type.getReturnType(method.desc);
                    method.access &= ~Opcodes.ACC_ABSTRACT;
                    method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    method.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, target, (String) accessor.values.get(1),
                            type.getDescriptor()));
                    method.instructions.add(new InsnNode(type.getOpcode(Opcodes.IRETURN)));
                    method.maxStack = type.getSize();
                    method.maxLocals = 1;
                }
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof FieldInsnNode f && f.owner.equals(mixin.name)) f.owner = target;
                    if (insn instanceof MethodInsnNode m && m.owner.equals(mixin.name)) m.owner = target;
                    if (insn instanceof FrameNode frame) {
                        for (List<Object> types : java.util.Arrays.asList(frame.local, frame.stack)) {
                            if (types != null) types.replaceAll(type -> mixin.name.equals(type) ? target : type);
                        }
                    }
                }
                woven.methods.add(method);
            }
            ClassWriter writer = new ClassWriter(0);
            woven.accept(writer);
            Files.createDirectories(file.getParent());
            Files.write(file, writer.toByteArray());
        }
    }

    private static ClassNode read(String name) throws IOException {
        try (InputStream in = MixinState.class.getClassLoader().getResourceAsStream(name + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }
}
