package com.renvivel.goeticlegacy.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The game's mixin loader for the mod's mixins that give a host class state (the stand-in host applies no
 * mixins, and a test cannot subclass every entity): run before the tests (the pom's process-test-classes
 * step, args: the test classes folder, then the mixins), it writes there the mixin's target with the
 * mixin's interfaces, fields, static initializer (the targets have none of their own) and plain methods
 * added (the mixin's type in their calls, lambdas and frames made the target's), and an @Accessor getter of an accessor
 * mixin as a method
 * that returns the named field. Its @Shadow members are the target's own; its
 * injectors are left out (the tests do their part where they test it), but for a @WrapOperation or @WrapMethod
 * handler, which goes in as a method that no host code calls: a test calls it where its wrapped call stands, and an @Inject
 * handler at the tail of defineSynchedData (m_8097_), which defines the mixin's synced data there. So every living
 * entity carries LanternSoulDeathCommitMixin's death-cycle state, which the lantern's EntityLeaveLevelEvent
 * listener reads, a player VoidPlayerAttackSoundMixin's attack sound wrap, the sound manager
 * NihilAppleSoundManagerMixin's reach to its engine, Goety's magic lightning trap AxisLightningTrapMixin's
 * Sage warning, which the Sage's starfall sets, and Goety's projectiles, mines and monoliths the Axis state that
 * the Sage's and the Axis Mundi's casts set: the pyroclast's role (AxisPyroclastMixin), the scatter mine's mother
 * flag (ScatterMineMixin), the totemic wall's and bomb's barrier flags (AxisTotemicWallMixin,
 * AxisTotemicBombMixin) and the smack stone's generation (AxisSmackStoneMixin), and Forge's hooks
 * StatueCorePlacementMixin's wrap of the placement hook.
 */
public final class MixinState {
    private MixinState() {
    }

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            ClassNode mixin = read(args[i].replace('.', '/'));
            AnnotationNode annotation = annotations(mixin.invisibleAnnotations, null).stream()
                    .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).findFirst().orElseThrow();
            Object named = value(annotation, "value") != null ? ((List<?>) value(annotation, "value")).get(0)
                    : ((List<?>) value(annotation, "targets")).get(0);
            String target = named instanceof Type type ? type.getInternalName() : ((String) named).replace('.', '/');
            Path file = Path.of(args[0], target + ".class");
            Files.deleteIfExists(file);
            ClassNode woven = read(target);
            woven.interfaces.addAll(mixin.interfaces);
            for (FieldNode field : mixin.fields) {
                if (annotations(field.visibleAnnotations, field.invisibleAnnotations).stream()
                        .noneMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;"))) woven.fields.add(field);
            }
            for (MethodNode method : mixin.methods) {
                boolean definesData = definesSynchedData(method);
                if (method.name.equals("<init>") || !definesData && annotations(method.visibleAnnotations, method.invisibleAnnotations).stream()
                        .anyMatch(a -> (a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                                || a.desc.startsWith("Lcom/llamalad7/mixinextras/")) && !a.desc.endsWith("/WrapOperation;") && !a.desc.endsWith("/WrapMethod;"))) continue;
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
                    if (insn instanceof InvokeDynamicInsnNode dynamic) {
                        for (int arg = 0; arg < dynamic.bsmArgs.length; arg++) {
                            if (dynamic.bsmArgs[arg] instanceof Handle handle && handle.getOwner().equals(mixin.name)) {
                                dynamic.bsmArgs[arg] = new Handle(handle.getTag(), target, handle.getName(), handle.getDesc(), handle.isInterface());
                            }
                        }
                    }
                    if (insn instanceof FrameNode frame) {
                        for (List<Object> types : java.util.Arrays.asList(frame.local, frame.stack)) {
                            if (types != null) types.replaceAll(type -> mixin.name.equals(type) ? target : type);
                        }
                    }
                }
                woven.methods.add(method);
                if (definesData) callAtTailOfDefineSynchedData(woven, method);
            }
            ClassWriter writer = new ClassWriter(0);
            woven.accept(writer);
            Files.createDirectories(file.getParent());
            Files.write(file, writer.toByteArray());
        }
    }

    /** Whether the method is an @Inject handler at the tail of the target's defineSynchedData (m_8097_). */
    private static boolean definesSynchedData(MethodNode method) {
        AnnotationNode inject = annotations(method.visibleAnnotations, method.invisibleAnnotations).stream()
                .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")).findFirst().orElse(null);
        return inject != null && ((List<?>) value(inject, "method")).stream().anyMatch(List.of("defineSynchedData", "m_8097_")::contains)
                && "TAIL".equals(value((AnnotationNode) ((List<?>) value(inject, "at")).get(0), "value"));
    }

    /**
     * The handler called, with its callback info, before the target's m_8097_ returns; where the stand-in target
     * declares none (it declares only what is called), the target gets one that calls its superclass's first.
     */
    private static void callAtTailOfDefineSynchedData(ClassNode woven, MethodNode handler) {
        MethodNode define = woven.methods.stream().filter(m -> m.name.equals("m_8097_") && m.desc.equals("()V")).findFirst().orElse(null);
        if (define == null) {
            define = new MethodNode(Opcodes.ACC_PROTECTED, "m_8097_", "()V", null, null);
            define.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            define.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, woven.superName, "m_8097_", "()V", false));
            define.instructions.add(new InsnNode(Opcodes.RETURN));
            define.maxStack = 1;
            define.maxLocals = 1;
            woven.methods.add(define);
        }
        String callbackInfo = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
        InsnList call = new InsnList();
        call.add(new VarInsnNode(Opcodes.ALOAD, 0));
        call.add(new TypeInsnNode(Opcodes.NEW, callbackInfo));
        call.add(new InsnNode(Opcodes.DUP));
        call.add(new LdcInsnNode("defineSynchedData"));
        call.add(new InsnNode(Opcodes.ICONST_0));
        call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, callbackInfo, "<init>", "(Ljava/lang/String;Z)V", false));
        call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, woven.name, handler.name, handler.desc, false));
        define.instructions.insertBefore(lastReturn(define), call);
        define.maxStack = Math.max(define.maxStack, 5);
    }

    private static AbstractInsnNode lastReturn(MethodNode method) {
        AbstractInsnNode insn = method.instructions.getLast();
        while (insn.getOpcode() != Opcodes.RETURN) insn = insn.getPrevious();
        return insn;
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        }
        return null;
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
