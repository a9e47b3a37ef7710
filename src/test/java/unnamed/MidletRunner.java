package unnamed;

import java.io.File;
import java.lang.annotation.*;
import java.net.URL;
import javax.microedition.midlet.MIDlet;
import java.util.ArrayList;
import java.util.List;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.Statement;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a JUnit 4 class as MicroEmulator runs the MIDlet: the test class and the MIDlet's classes and
 * resources (target/classes, then target/test-classes) are loaded and instrumented by MicroEmulator's
 * MIDletClassLoader, a new one per test method; so String.class.getResourceAsStream, Image.createImage(name),
 * System.out, Thread and Timer behave as in the emulator, and the MIDlet's statics start afresh.
 * Classes found in neither directory (java.*, javax.*, JUnit, MicroEmulator, the stubs), this runner,
 * Conf and {@link Phone} come from the ordinary class path. No lambdas or method references in tests:
 * MicroEmulator's ASM 3 cannot read them.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	/**
	 * The /fenlenix.conf the MIDlet reads during a test class or method: a resource of the test class path
	 * (e.g. "/http.conf" from src/test/resources), else a file path; {@link #NONE}: none (offline demo).
	 * Without it the MIDlet reads the build's src/main/resources/fenlenix.conf.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE, ElementType.METHOD})
	public @interface Conf {
		String NONE = "";
		String value();
	}

	/** The conf override in force (see {@link Conf}; null: the build's). A test may set it itself. */
	public static volatile String conf;

	/** Loaded by the MIDlet class loader; the current MIDlet until a test starts its own. */
	public static final class Idle extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	public MidletRunner(Class<?> testClass) throws Exception {
		super(testClass);
	}

	private static Class<?> load(Class<?> testClass) throws Exception {
		Phone.boot();
		final ClassLoader parent = MidletRunner.class.getClassLoader();
		MIDletClassLoader loader = new MIDletClassLoader(parent) {
			public boolean classLoadByParent(String name) {
				return super.classLoadByParent(name) || name.equals(MidletRunner.class.getName())
						|| name.equals(Conf.class.getName()) || name.equals(Phone.class.getName())
						|| findResource(getClassResourceName(name)) == null;
			}

			public URL findResource(String name) {
				String c = conf;
				if (c == null || !name.equals("fenlenix.conf")) return super.findResource(name);
				if (c.length() == 0) return null;
				URL url = parent.getResource(c.startsWith("/") ? c.substring(1) : c);
				try {
					if (url == null && new File(c).isFile()) url = new File(c).toURI().toURL();
				} catch (java.io.IOException e) {
					throw new IllegalArgumentException(c, e);
				}
				if (url == null) org.microemu.log.Logger.error("@Conf not found", new java.io.FileNotFoundException(c));
				return url;
			}
		};
		File testClasses = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI());
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		config.setDelegationType("strict"); // resources from these two directories only, as from the jar
		config.addAppClassPath(System.getProperty("midlet.classes", new File(testClasses.getParentFile(), "classes").getPath()));
		config.addAppClassPath(testClasses.getPath());
		loader.configure(config, true);
		return loader.loadClass(testClass.getName());
	}

	/** Class rules and @BeforeClass/@AfterClass run with each method, in its own loader. */
	protected Statement classBlock(RunNotifier notifier) {
		return childrenInvoker(notifier);
	}

	/** Each method runs in a class loaded anew, so the MIDlet's statics start afresh for it. */
	protected void runChild(final FrameworkMethod method, RunNotifier notifier) {
		Conf c = method.getAnnotation(Conf.class);
		if (c == null) c = getTestClass().getJavaClass().getAnnotation(Conf.class);
		conf = c == null ? null : c.value();
		try {
			Class<?> loaded = load(getTestClass().getJavaClass());
			MIDletClassLoader loader = (MIDletClassLoader) loaded.getClassLoader();
			MIDletResourceLoader.classLoader = loader; // where instrumented getResourceAsStream calls look
			Phone.idle(loader, Idle.class.getName());
			new BlockJUnit4ClassRunner(loaded) {
				protected List<FrameworkMethod> getChildren() {
					List<FrameworkMethod> one = new ArrayList<FrameworkMethod>();
					for (FrameworkMethod m : super.getChildren()) {
						if (m.getName().equals(method.getName())) one.add(m);
					}
					return one;
				}
			}.run(notifier);
		} catch (Exception e) {
			notifier.fireTestFailure(new Failure(describeChild(method), e));
		} finally {
			Phone.reset();
		}
	}
}
