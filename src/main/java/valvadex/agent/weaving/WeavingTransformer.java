package valvadex.agent.weaving;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfWeaving;

/**
 * Merges weaving/&lt;module&gt;/&lt;class&gt;.class from the agent jar, for each module in
 * ConfWeaving.weaving_reserved, into the class of that name as it loads.
 */
public class WeavingTransformer implements ClassFileTransformer, Opcodes {

	static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain domain, byte[] classfileBuffer) {
		// The JDK's own classes are never woven; looking them up could load them again.
		if (loader == null || className == null || ConfWeaving.weaving_reserved == null) {
			return null;
		}
		byte[] out = null;
		for (String module : ConfWeaving.weaving_reserved.toArray()) {
			InputStream in = WeavingTransformer.class.getClassLoader()
					.getResourceAsStream("weaving/" + module + "/" + className + ".class");
			if (in == null) {
				continue;
			}
			try (in) {
				out = merge(out == null ? classfileBuffer : out, in.readAllBytes());
				Logger.println("woven " + className + " (" + module + ")", null);
			} catch (Throwable e) {
				Logger.println("weaving failed, " + className + " loads unchanged", e);
				return null;
			}
		}
		return out;
	}

	/**
	 * The target's method of a weaving method's name and descriptor becomes the private origin
	 * method, and the weaving method takes its place. The weaving class's other methods (its
	 * lambdas) are copied, renamed where the target already has the name. The target keeps its
	 * class version.
	 */
	static byte[] merge(byte[] target, byte[] weaving) {
		ClassNode t = read(target);
		ClassNode w = read(weaving);
		Map<String, String> renamed = new HashMap<String, String>();
		List<MethodNode> copied = new ArrayList<MethodNode>();
		for (MethodNode m : w.methods) {
			if (m.name.startsWith("<")) {
				continue;
			}
			MethodNode origin = find(t, m.name, m.desc);
			if (origin != null && (m.access & ACC_SYNTHETIC) == 0) {
				origin.name = m.name + "$origin";
				origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
				callOrigin(m, t.name, origin);
			} else if (find(t, m.name, null) != null) {
				renamed.put(m.name + m.desc, m.name + "$valvadex");
				m.name = m.name + "$valvadex";
			}
			copied.add(m);
		}
		for (MethodNode m : copied) {
			follow(m, t.name, renamed);
			t.methods.add(m);
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		t.accept(cw);
		return cw.toByteArray();
	}

	static ClassNode read(byte[] b) {
		ClassNode node = new ClassNode();
		new ClassReader(b).accept(node, 0);
		return node;
	}

	/** A null desc matches any method of that name. */
	static MethodNode find(ClassNode c, String name, String desc) {
		for (MethodNode m : c.methods) {
			if (m.name.equals(name) && (desc == null || m.desc.equals(desc))) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Each OriginMethod.call*() becomes a call of the origin with this and the same arguments; a
	 * void origin gives null, and a value that a void call* discards is popped.
	 */
	static void callOrigin(MethodNode m, String owner, MethodNode origin) {
		boolean isStatic = (origin.access & ACC_STATIC) != 0;
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).owner.equals(ORIGIN_METHOD)) {
				continue;
			}
			InsnList call = new InsnList();
			int slot = 0;
			if (!isStatic) {
				call.add(new VarInsnNode(ALOAD, slot++));
			}
			for (Type arg : Type.getArgumentTypes(origin.desc)) {
				call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
				slot += arg.getSize();
			}
			call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc));
			Type returned = Type.getReturnType(origin.desc);
			boolean wanted = Type.getReturnType(((MethodInsnNode) insn).desc).getSort() != Type.VOID;
			if (returned.getSort() == Type.VOID && wanted) {
				call.add(new InsnNode(ACONST_NULL));
			} else if (returned.getSort() != Type.VOID && !wanted) {
				call.add(new InsnNode(returned.getSize() == 2 ? POP2 : POP));
			}
			m.instructions.insert(insn, call);
			m.instructions.remove(insn);
		}
	}

	/** Points calls and lambda handles of renamed methods at their new names. */
	static void follow(MethodNode m, String owner, Map<String, String> renamed) {
		for (AbstractInsnNode insn : m.instructions) {
			if (insn instanceof MethodInsnNode) {
				MethodInsnNode call = (MethodInsnNode) insn;
				if (call.owner.equals(owner) && renamed.containsKey(call.name + call.desc)) {
					call.name = renamed.get(call.name + call.desc);
				}
			} else if (insn instanceof InvokeDynamicInsnNode) {
				Object[] args = ((InvokeDynamicInsnNode) insn).bsmArgs;
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof Handle) {
						Handle h = (Handle) args[i];
						String name = renamed.get(h.getName() + h.getDesc());
						if (h.getOwner().equals(owner) && name != null) {
							args[i] = new Handle(h.getTag(), owner, name, h.getDesc(), h.isInterface());
						}
					}
				}
			}
		}
	}
}
