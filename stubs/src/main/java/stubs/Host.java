package stubs;

import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.ow2.carol.jndi.spi.MultiOrbInitialContextFactory;
import org.ow2.cmi.controller.server.ServerClusterViewManager;
import org.ow2.cmi.reference.ServerRef;
import org.ow2.easybeans.osgi.annotation.OSGiResource;

/**
 * Stand-in for the application server that hosts the beans, doing its part and no more: it starts
 * Apache Felix, an RMI registry at java.naming.provider.url and a JMX connector server through it,
 * registers the cluster view as an OSGi service, and deploys the bean classes named on its command
 * line as an EJB container would, binding each remote interface under
 * {@code <bean class name>_<interface name>@Remote}. It stays up until stopped.
 */
public final class Host {

	private final Framework framework;

	private final Registry registry;

	private final JMXConnectorServer jmxConnectorServer;

	private final List<Object> beans = new ArrayList<>();

	private final List<Remote> invokers = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		String providerURL = System.getProperty(Context.PROVIDER_URL, MultiOrbInitialContextFactory.DEFAULT_PROVIDER_URL);
		Host host = new Host(providerURL, args);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				host.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("Host up at " + providerURL + " with " + Arrays.toString(args) + "; stop it with Ctrl-C");
		Thread.currentThread().join();
	}

	public Host(String providerURL, String... beanClassNames) throws Exception {
		int port = URI.create(providerURL).getPort();
		registry = LocateRegistry.createRegistry(port < 0 ? Registry.REGISTRY_PORT : port);
		JMXServiceURL jmxServiceURL = new JMXServiceURL("service:jmx:rmi:///jndi/" + providerURL + "/jmxrmi");
		jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceURL, null,
				ManagementFactory.getPlatformMBeanServer());
		jmxConnectorServer.start();
		framework = startFramework();
		BundleContext context = framework.getBundleContext();
		context.registerService(ServerClusterViewManager.class.getName(), new ServerClusterViewManager(
				new ServerRef("jrmp", providerURL), MultiOrbInitialContextFactory.class.getName(), jmxServiceURL), null);
		for (String beanClassName : beanClassNames) {
			Class<?> beanClass = Class.forName(beanClassName);
			Object bean = deploy(beanClass, context);
			beans.add(bean);
			for (Class<?> itf : beanClass.getAnnotation(javax.ejb.Remote.class).value()) {
				Invoker invoker = new Invoker(bean, itf);
				UnicastRemoteObject.exportObject(invoker, 0);
				invokers.add(invoker);
				registry.rebind(beanClassName + "_" + itf.getName() + "@Remote", invoker);
			}
		}
	}

	/** Starts an OSGi framework whose storage is a new temporary folder. */
	public static Framework startFramework() throws Exception {
		Map<String, String> configuration = new HashMap<>();
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new Felix(configuration);
		framework.start();
		return framework;
	}

	/** Creates the bean, puts the bundle context into its OSGi resource fields and calls its post-construct method. */
	public static Object deploy(Class<?> beanClass, BundleContext context) throws Exception {
		// A single instance serves every call from every client, and concurrent RMI calls can run
		// on it at once, with no pooling, transactions or security, unlike an EJB container, which
		// gives each instance one call at a time.
		Object bean = beanClass.getDeclaredConstructor().newInstance();
		for (Field field : beanClass.getDeclaredFields()) {
			if (field.isAnnotationPresent(OSGiResource.class)) {
				field.setAccessible(true);
				field.set(bean, context);
			}
		}
		call(bean, PostConstruct.class);
		return bean;
	}

	private static void call(Object bean, Class<? extends Annotation> callback) throws Exception {
		// Only methods declared on the bean class itself are called, unlike an EJB container,
		// which also calls lifecycle callbacks declared on superclasses, superclass first.
		for (Method method : bean.getClass().getDeclaredMethods()) {
			if (method.isAnnotationPresent(callback)) {
				method.setAccessible(true);
				method.invoke(bean);
			}
		}
	}

	/** Calls each bean's pre-destroy method, then stops serving and stops the framework. */
	public void stop() throws Exception {
		for (Object bean : beans) {
			call(bean, PreDestroy.class);
		}
		for (Remote invoker : invokers) {
			UnicastRemoteObject.unexportObject(invoker, true);
		}
		jmxConnectorServer.stop();
		UnicastRemoteObject.unexportObject(registry, true);
		stopFramework(framework);
	}

	/** Stops the framework and deletes its storage. */
	public static void stopFramework(Framework framework) throws Exception {
		Path storage = Paths.get(framework.getBundleContext().getProperty(Constants.FRAMEWORK_STORAGE));
		framework.stop();
		framework.waitForStop(0);
		try (Stream<Path> paths = Files.walk(storage)) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/** The remote side of one remote interface of a deployed bean. */
	private static final class Invoker implements RemoteInvoker {

		private final Object bean;

		private final Class<?> itf;

		private Invoker(Object bean, Class<?> itf) {
			this.bean = bean;
			this.itf = itf;
		}

		@Override
		public String getInterfaceName() {
			return itf.getName();
		}

		@Override
		public Object invoke(String methodName, Class<?>[] parameterTypes, Object[] args) throws Exception {
			try {
				return itf.getMethod(methodName, parameterTypes).invoke(bean, args);
			} catch (InvocationTargetException e) {
				// A RuntimeException from the bean reaches the caller unchanged here, whereas an
				// EJB container treats it as a system exception, discards the instance and gives
				// the client an EJBException.
				if (e.getCause() instanceof Exception) {
					throw (Exception) e.getCause();
				}
				throw (Error) e.getCause();
			}
		}
	}
}
