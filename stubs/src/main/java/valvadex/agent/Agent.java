// Stand-in for the valvadex agent (host): loads a weaving plug-in jar and merges its @Weaving templates into the classes of the same name.
package valvadex.agent;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent implements ClassFileTransformer {
	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	private final Map<String, ClassNode> templates = new HashMap<String, ClassNode>();

	public static void premain(String arg, Instrumentation inst) throws Exception {
		JarFile jar = new JarFile(arg);
		Agent agent = new Agent();
		for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			if (entry.getName().endsWith(".class")) {
				InputStream in = jar.getInputStream(entry);
				ClassNode cn = read(new ClassReader(in));
				in.close();
				if (isTemplate(cn.invisibleAnnotations) || isTemplate(cn.visibleAnnotations)) {
					agent.templates.put(cn.name, cn);
				}
			}
		}
		inst.appendToSystemClassLoaderSearch(jar);
		inst.addTransformer(agent);
	}

	private static ClassNode read(ClassReader reader) {
		ClassNode cn = new ClassNode();
		reader.accept(cn, 0);
		return cn;
	}

	private static boolean isTemplate(List<AnnotationNode> annotations) {
		if (annotations != null) {
			for (AnnotationNode a : annotations) {
				if (WEAVING.equals(a.desc)) {
					return true;
				}
			}
		}
		return false;
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		ClassNode template = templates.get(name);
		if (template == null) {
			return null;
		}
		try {
			ClassNode target = read(new ClassReader(bytes));
			weave(target, read(new ClassReader(toBytes(template))));
			Logger.println("weaver", "woven " + name);
			return toBytes(target);
		} catch (Throwable t) {
			Logger.println("weaver", t);
			return null;
		}
	}

	private static byte[] toBytes(ClassNode cn) {
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cn.accept(writer);
		return writer.toByteArray();
	}

	private static void weave(ClassNode target, ClassNode template) {
		Set<String> fields = new HashSet<String>();
		for (FieldNode f : target.fields) {
			fields.add(f.name);
		}
		for (FieldNode f : template.fields) {
			if (!fields.contains(f.name)) {
				target.fields.add(f);
			}
		}
		// the template's lambda bodies get names of their own
		Map<String, String> lambdas = new HashMap<String, String>();
		for (MethodNode m : template.methods) {
			if (m.name.startsWith("lambda$")) {
				lambdas.put(m.name + m.desc, m.name + "$woven");
			}
		}
		for (MethodNode m : template.methods) {
			if (m.name.startsWith("<")) {
				continue;
			}
			MethodNode origin = find(target, m.name, m.desc);
			if (origin != null) {
				origin.name = m.name + "$origin";
				origin.access = origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
			}
			if (lambdas.containsKey(m.name + m.desc)) {
				m.name = lambdas.get(m.name + m.desc);
			}
			for (AbstractInsnNode insn : m.instructions.toArray()) {
				if (insn instanceof MethodInsnNode && ORIGIN.equals(((MethodInsnNode) insn).owner)) {
					m.instructions.insert(insn, callOrigin(target.name, m, origin));
					m.instructions.remove(insn);
				} else if (insn instanceof InvokeDynamicInsnNode) {
					Object[] args = ((InvokeDynamicInsnNode) insn).bsmArgs;
					for (int i = 0; i < args.length; i++) {
						if (args[i] instanceof Handle) {
							Handle h = (Handle) args[i];
							String renamed = lambdas.get(h.getName() + h.getDesc());
							if (renamed != null && h.getOwner().equals(template.name)) {
								args[i] = new Handle(h.getTag(), h.getOwner(), renamed, h.getDesc(), h.isInterface());
							}
						}
					}
				}
			}
			target.methods.add(m);
		}
	}

	private static MethodNode find(ClassNode cn, String name, String desc) {
		for (MethodNode m : cn.methods) {
			if (m.name.equals(name) && m.desc.equals(desc)) {
				return m;
			}
		}
		return null;
	}

	/** The original method called with the same receiver and arguments. */
	private static InsnList callOrigin(String owner, MethodNode m, MethodNode origin) {
		if (origin == null) {
			throw new IllegalStateException("no original for " + owner + "." + m.name + m.desc);
		}
		InsnList call = new InsnList();
		boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
		int slot = 0;
		if (!isStatic) {
			call.add(new VarInsnNode(Opcodes.ALOAD, slot++));
		}
		for (Type t : Type.getArgumentTypes(m.desc)) {
			call.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
			slot += t.getSize();
		}
		call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, origin.name, origin.desc, false));
		return call;
	}
}
