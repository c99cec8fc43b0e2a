package ss.android;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.tools.GroovyClass;

/**
 * Compiles Groovy class texts into the tmp folder and loads the classes under the parent class
 * loader.
 */
public class GrooidShell {
	private final File tmpFolder;
	private final ClassLoader parent;

	public GrooidShell(File tmpFolder, ClassLoader parent) {
		this.tmpFolder = tmpFolder;
		this.parent = parent;
	}

	/**
	 * @return every class the text makes, by name
	 * @throws org.codehaus.groovy.control.MultipleCompilationErrorsException when the text does not compile
	 */
	public Map<String, Class> evaluate(String scriptText) throws Exception {
		File classesFolder = new File(tmpFolder, "classes" + System.nanoTime());
		CompilerConfiguration configuration = new CompilerConfiguration();
		configuration.setTargetDirectory(classesFolder);
		CompilationUnit unit = new CompilationUnit(configuration, null, new GroovyClassLoader(parent));
		unit.addSource("Script.groovy", scriptText);
		unit.compile();

		ClassLoader loader = new URLClassLoader(new URL[] { classesFolder.toURI().toURL() }, parent);
		Map<String, Class> classes = new HashMap<String, Class>();
		for (GroovyClass groovyClass : unit.getClasses())
			classes.put(groovyClass.getName(), loader.loadClass(groovyClass.getName()));
		return classes;
	}
}
