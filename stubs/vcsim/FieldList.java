/*
 * Part of the vCenter stand-in (stubs/vcsim): lists what yavijava 6.0.05 knows, so that the
 * stand-in's front can drop from each /sdk answer the elements that yavijava cannot read.
 * Run as: java -cp yavijava.jar FieldList.java > fields.txt
 * Output lines: "F <type> <field> <field type>" for every public field of com.vmware.vim25's
 * data classes and enums (inherited ones too; arrays by their item type), "M <method> <return type>" for
 * the methods of VimStub.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FieldList {
	static String name(Class<?> c) {
		while (c.isArray()) {
			c = c.getComponentType();
		}
		return c.getSimpleName();
	}

	public static void main(String[] args) throws Exception {
		String jar = FieldList.class.getClassLoader().loadClass("com.vmware.vim25.ws.VimStub")
				.getProtectionDomain().getCodeSource().getLocation().getPath();
		StringBuilder out = new StringBuilder();
		try (JarFile jf = new JarFile(jar)) {
			for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
				String n = e.nextElement().getName();
				if (!n.matches("com/vmware/vim25/[A-Za-z0-9_]+\\.class")) {
					continue;
				}
				Class<?> c = Class.forName(n.replace('/', '.').replace(".class", ""), false, FieldList.class.getClassLoader());
				if (c.isInterface()) {
					continue;
				}
				out.append("T ").append(c.getSimpleName()).append('\n');
				for (Field f : c.getFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						out.append("F ").append(c.getSimpleName()).append(' ').append(f.getName()).append(' ')
								.append(name(f.getType())).append('\n');
					}
				}
			}
		}
		for (Method m : Class.forName("com.vmware.vim25.ws.VimStub", false, FieldList.class.getClassLoader()).getMethods()) {
			out.append("M ").append(m.getName()).append(' ').append(name(m.getReturnType())).append('\n');
		}
		System.out.print(out);
	}
}
