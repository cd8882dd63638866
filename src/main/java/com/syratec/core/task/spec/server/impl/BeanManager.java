/*
 * Wires and owns the process-wide leader-election components as static fields behind the single
 * instance. createDependencies loads properties and builds each missing component in dependency
 * order, passing shared pieces such as the registry, thread pools and election client into later
 * ones. start then brings them up in a fixed order and adds a JVM shutdown hook, and shutdown
 * stops them. Property lookups resolve each key from the application properties first, then a
 * properties file, then built-in defaults, and reject keys with no default. LeStatus records the
 * lifecycle phase for other code to read.
 */
package com.syratec.core.task.spec.server.impl;

import com.syratec.core.task.spec.client.TaskDistributionStrategy;
import com.syratec.core.task.spec.monitor.ITaskMonitor;
import com.syratec.core.task.spec.server.ILeaderElectionProvider;
import com.syratec.core.task.spec.server.ITaskEventListener;
import com.syratec.core.task.spec.server.ITaskManager;
import com.syratec.core.task.spec.server.ITaskRegistrationManager;
import com.syratec.core.task.spec.server.ITaskRegistry;
import com.syratec.core.task.spec.server.monitor.jmx.AlertsManager;
import com.syratec.core.task.spec.server.monitor.jmx.TaskMonitor;
import com.syratec.core.task.spec.server.monitor.jmx.TaskMonitorDelegate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BeanManager  {

	private static final Logger LOG = LogManager.getLogger(BeanManager.class);

	/**
	 * The constructor is private and the managed components live in static fields, so every caller
	 * shares one set.
	 */
	public static final BeanManager instance = new BeanManager();
	// lets have the throughput tuned in one place
	private static ThreadPoolUtil threadPoolUtil = null;

	private static ILeaderElectionProvider leClient = null;

	private static ITaskRegistry tasksRegistry = null;

	private static  ITaskRegistrationManager taskRegistrationManager = null;

	private static ITaskManager taskManager = null;


	private static  TaskMonitor taskMonitor = null;

	private static ITaskEventListener taskLifeCycleManager = null;

	private static  TaskLoadBalancer taskLoadBalancer = null;
	
	private static AlertsManager alertsManager = null;


	/**
	 * Final and created at class load, so getLeStatus returns a usable object even before
	 * createDependencies or start.
	 */
	private static final LeStatus leStatus = new LeStatus();

	//keys to look for system variables
	public static final String LE_SYSTEM_TASKS_PREFIX = "lESystemTaSk";

	/**
	 * Name of the JVM system property whose value is the path of the override properties file read
	 * by loadProperties.
	 */
	public static final String LE_PROPERTIES_SYSTEM_KEY = "le_config_file";

	public static final String TASK_AUTO_REBALANCE_KEY = "le.task.autorebalance";

	public static final String TASK_UP_MIN_INSTANCES_KEY = "le.up.instances.min";

	public static final String TASK_WAIT_TIME_INSTANCE_STARTUP_SECONDS_KEY = "le.instances.startup.wait.seconds";

	public static final String MAINTAIN_MIN_WATERMARK ="le.maintain.min.watermark";

	public static final String LE_PROVIDER_KEY = "le.provider";

	public static final String LE_PROVIDER_HOSTS_KEY = "le.provider.hosts";

	public static final String LE_PROVIDER_LOCK_ACQUIRE_TIME_MS = "le.provider.lock.acquire.time.ms";

	public static final String LE_PROVIDER_CLIENT_NUM_CONNECTIONS_KEY = "le.provider.client.num.connections";

	public static final String LE_PROVIDER_CONNECTION_LOST_WAIT_TIME_MS = "le.provider.connection.lost.wait.ms";

	public static final String LE_PROVIDER_RECONNECT_BACKOFF_TIME_MS = "le.provider.reconnect.backoff.ms";

	public static final String LE_PROVIDER_RECONNECT_RETRIES = "le.provider.reconnect.retries";

	public static final String LOCAL_LOCK_TIME_MS_KEY = "le.local.lock.acquire.time.ms";

	public static final String MAX_TASK_THREADS_KEY ="le.task.max.threads";

	public static final String MIN_TASK_THREADS_KEY ="le.task.min.threads";

	public static final String MIN_DATA_LOADER_THREADS_KEY ="le.data.loader.min.threads";

	public static final String MAX_DATA_LOADER_THREADS_KEY ="le.data.loader.max.threads";
	
	public static final String DATA_LOADER_POOL_QUEUE_SIZE_KEY ="le.data.loader.pool.queue.size";

	public static final String MAX_SYSTEM_THREADS_KEY = "le.system.max.threads";

	public static final String MIN_SYSTEM_THREADS_KEY = "le.system.min.threads";
	
	public static final String SYSTEM_POOL_QUEUE_SIZE_KEY = "le.system.pool.queue.size";

	public static final String MAX_SYSTEM_SCHEDULED_THREADS_KEY = "le.system.scheduled.max.threads";

	public static final String MIN_SYSTEM_SCHEDULED_THREADS_KEY = "le.system.scheduled.min.threads";

	public static final String MEMORY_THRESHOLD_PERCENTAGE_KEY="le.memory.threshold.percent";
	
	public static final String ALERTS_ENABLED_KEY = "le.alerts.enabled";

	public static final String TASK_DISTRIBUTION_POLICY_KEY = "le.task.dist.policy";

	public static final String TASK_CHECKSTATUS_ENABLED_KEY = "le.task.checkstatus.enabled";

	public static final String TASK_CHECKSTATUS_INTERVAL_MS_KEY = "le.task.checkstatus.interval.ms";

	public static final String TASK_CHECKSTATUS_TRIES_BEFOREACTION_KEY = "le.task.checkstatus.tries.beforeaction";

	public static final String TASK_CHECKSTATUS_ACTION_KEY = "le.task.checkstatus.action";

	public static final String TASK_TIMED_WAIT_MS_KEY = "le.task.timed.wait.ms";

	public static final String TASK_LEADERMONITOR_INTERVAL_MS_KEY = "le.task.monitor.interval.ms";
	
	public static final String HEALTH_TASK_CHECK_INTERVAL_MS_KEY = "le.health.task.check.interval.ms";
	
	public static final String DATALOAD_SCHEUDLER_RUNINTERVAL_MS_KEY = "le.dataload.task.interval.ms";
	
	public static final String REGISTARTION_TASK_RUNINTERVAL_MS_KEY = "le.registration.task.interval.ms";
	
	public static final String JMX_CHECKSTATUS_ENABLED_KEY = "le.jmx.checkstatus.enabled";

	public static final String JMX_CHECKSTATUS_INTERVAL_MS_KEY = "le.jmx.checkstatus.interval.ms";

	private static final  String NODE_HEALTH_SERVICE_TASK_TYPE = "NodeHeathServiceTask";

	public static final String ZK_LE_PROVIDER = "zk";

	public static final String DEFAULT_LE_PROVIDER =ZK_LE_PROVIDER;

	public static final int NODE_HEALTH_HEART_BEAT_SECONDS = 5;

	public static final String LOG_PREFIX = "lEader-eLection";

	public static final String LOG_STATS_RUN_INTERVAL_SECONDS="le.log.stats.run.interval.seconds";

	private static final String PROPERTY_NOT_DEFINED = "Property not defined. Property Name =";

	private static String tagName;

	/**
	 * Fallback path used by loadProperties when the system property named by
	 * LE_PROPERTIES_SYSTEM_KEY is absent; a null or empty path means no file is read.
	 */
	private static String propertiesFileLocation;

	/**
	 * Highest-priority property layer, supplied to createDependencies; the getters dereference it,
	 * so they need createDependencies to have run.
	 */
	private static Properties appProperties;

	/**
	 * Middle property layer, rebuilt by each loadProperties call from the override file.
	 */
	private static Properties fileProperties;

	//Default system properties
	private static  Properties defaultProperties = new Properties();
	static {
		//basics
		defaultProperties.put(LE_PROVIDER_KEY, ZK_LE_PROVIDER);
		// Values here mix Integer, String and Boolean objects; the getters call toString before
		// parsing, so either form works, and a key's presence here is what makes it legal to look
		// up.
		defaultProperties.put(LE_PROVIDER_CONNECTION_LOST_WAIT_TIME_MS, 60000);
		defaultProperties.put(LE_PROVIDER_RECONNECT_BACKOFF_TIME_MS, 3000);
		defaultProperties.put(LE_PROVIDER_RECONNECT_RETRIES, 3);
		defaultProperties.put(LE_PROVIDER_LOCK_ACQUIRE_TIME_MS, 2);
		defaultProperties.put(TASK_AUTO_REBALANCE_KEY, "true");
		defaultProperties.put(TASK_UP_MIN_INSTANCES_KEY, 3);
		defaultProperties.put(LOCAL_LOCK_TIME_MS_KEY,3000 );
		defaultProperties.put(TASK_WAIT_TIME_INSTANCE_STARTUP_SECONDS_KEY, 120);
		defaultProperties.put(MAINTAIN_MIN_WATERMARK, false);
		//threads
		defaultProperties.put(MIN_TASK_THREADS_KEY, "10");
		defaultProperties.put(MAX_TASK_THREADS_KEY, "60");
		defaultProperties.put(MIN_DATA_LOADER_THREADS_KEY, "10");
		defaultProperties.put(MAX_DATA_LOADER_THREADS_KEY, "20");
		defaultProperties.put(DATA_LOADER_POOL_QUEUE_SIZE_KEY, "1000");
		defaultProperties.put(MIN_SYSTEM_THREADS_KEY, "10");
		defaultProperties.put(MAX_SYSTEM_THREADS_KEY, "20");
		defaultProperties.put(SYSTEM_POOL_QUEUE_SIZE_KEY, "1000");
		defaultProperties.put(MIN_SYSTEM_SCHEDULED_THREADS_KEY, "10");
		defaultProperties.put(MAX_SYSTEM_SCHEDULED_THREADS_KEY, "20");
		defaultProperties.put(LOG_STATS_RUN_INTERVAL_SECONDS, 15);
		//task properties
		defaultProperties.put(TASK_DISTRIBUTION_POLICY_KEY, TaskDistributionStrategy.ROUND_ROBIN_STICKY);
		defaultProperties.put(TASK_CHECKSTATUS_ENABLED_KEY, "true");
		defaultProperties.put(TASK_CHECKSTATUS_INTERVAL_MS_KEY, 60000);
		defaultProperties.put(TASK_CHECKSTATUS_TRIES_BEFOREACTION_KEY, "1");
		defaultProperties.put(TASK_CHECKSTATUS_ACTION_KEY, "REFRESH");
		defaultProperties.put(TASK_LEADERMONITOR_INTERVAL_MS_KEY, 20000);
		defaultProperties.put(TASK_TIMED_WAIT_MS_KEY, 120000);
		
		//system task properties
		defaultProperties.put(MEMORY_THRESHOLD_PERCENTAGE_KEY, 80);
		defaultProperties.put(ALERTS_ENABLED_KEY, true);
		//jmx task
		defaultProperties.put(JMX_CHECKSTATUS_ENABLED_KEY, false);
		defaultProperties.put(JMX_CHECKSTATUS_INTERVAL_MS_KEY, 120000);
		
		//Node task
		defaultProperties.put(HEALTH_TASK_CHECK_INTERVAL_MS_KEY, 20000);
		defaultProperties.put(DATALOAD_SCHEUDLER_RUNINTERVAL_MS_KEY, 5000);
		defaultProperties.put(REGISTARTION_TASK_RUNINTERVAL_MS_KEY, 20000);
	}

	//for a singleton bean manager
	private BeanManager() {}

	/**
	 * Start bean manager and the beans it created, and register a shutdown hook
	 */
	public synchronized  void start(){
		//call methods in correct order of startup
		leStatus.setReady();
		// Started in this order: election client, task manager, load balancer, monitor; each is
		// dereferenced without a null check, so createDependencies must have run or this throws
		// NullPointerException.
		leClient.start();
		taskManager.start();
		taskLoadBalancer.start();
		taskMonitor.start();
		// The state flag becomes RUNNING while the separate status value is set to READY; LeStatus
		// keeps the two independently.
		leStatus.setRunning();
		leStatus.setStatus(LeStatus.READY);
		// The hook runs shutdown on JVM exit; because shutdown is synchronized, it waits for any
		// start or createDependencies call still holding the lock.
		Runtime.getRuntime().addShutdownHook(new Thread(){
            public void run(){
    			LOG.debug("Shutdown called on le bean manager");
            	shutdown();
            }
        }); 
	}

	public synchronized void shutdown()
	{
		// State moves to INITIATE_STOP before any component is stopped, and to STOPPED with status
		// UNKNOWN only after all three shutdown calls return.
		leStatus.setInitiateStop();
		// Null checks let shutdown run even if createDependencies never ran; the election client
		// is shut down last, after the task manager and load balancer.
		if(taskManager!=null)	{
			taskManager.shutdown();
		}
		if(taskLoadBalancer!=null) {
			taskLoadBalancer.shutdown();
		}

		if(leClient!=null) {
			leClient.shutdown();
		}
		leStatus.setStopped();
		leStatus.setStatus(LeStatus.UNKNOWN);
	}

	/**
	 * Null until createDependencies has run.
	 */
	public static ThreadPoolUtil getThreadPoolUtil() {
		return threadPoolUtil;
	}


	/**
	 * Create les dependencies
	 * @param taskRegistrationManager
	 * @param properties
	 */
	public synchronized void createDependencies(ITaskRegistrationManager taskRegistrationManager,
			Properties properties) {
		LOG.debug("{} Bean Manager creating dependencies", LOG_PREFIX);
		// tagName, appProperties and the registration manager are replaced on every call, while
		// the components below are built only when still null, so a second call keeps the first
		// call's objects.
		tagName = taskRegistrationManager.getTagName();
		appProperties = properties;
		// Must follow the appProperties assignment and precede the provider check, because
		// getStringProperty reads both property layers.
		loadProperties();
		BeanManager.taskRegistrationManager = taskRegistrationManager;
		//create objects in their order of dependencu
		if(alertsManager == null){
			alertsManager = new AlertsManager();
		}
		
		if(threadPoolUtil == null) {
			threadPoolUtil = new ThreadPoolUtil();
		}

		if(tasksRegistry ==null) {
			tasksRegistry = new TaskRegistry();
		}

		if(taskLifeCycleManager == null) {
			// Shares the same ThreadPoolUtil that the load balancer receives below.
			taskLifeCycleManager = new TaskLifeCycleManager(threadPoolUtil);
		}


		if(taskManager == null) {
			taskManager = new TaskManager();
		}

		if(taskMonitor == null) {
			// Built from the parameter, which equals the static field assigned above.
			taskMonitor = new TaskMonitor(new TaskMonitorDelegate(tasksRegistry,
					taskManager,taskRegistrationManager));
		}


		if(leClient == null) {
			//only zk lEs are supported now
			if(getStringProperty(LE_PROVIDER_KEY).equals(ZK_LE_PROVIDER)) {
				// Adds the hosts key to the defaults only on this path; before it runs,
				// getLEConnectionString throws IllegalArgumentException because the key has no
				// default, and app or file values still take precedence.
				defaultProperties.put(LE_PROVIDER_HOSTS_KEY, "localhost:2181");
				leClient = new ZkCuratorLEProvider();
			}else {
				// Any other provider value, for example le.provider=foo in the app properties,
				// stops dependency creation here, after the earlier components were already built.
				throw new TaskRuntimeException("LE Provider not configured. Key = "+LE_PROVIDER_KEY);
			}			
		}

		if(taskLoadBalancer==null) {
			// Created last because it takes the registry, thread pools and election client built
			// above.
			taskLoadBalancer = new TaskLoadBalancer( tasksRegistry,
					threadPoolUtil,leClient);
		}
	}

	/**
	 * Loads override properties from the file given by the system property or the configured location
	 */
	private static void loadProperties() {

		//LoadProperties
		String  propsLocation =System.getProperty(LE_PROPERTIES_SYSTEM_KEY,propertiesFileLocation);
		LOG.debug("{} Loading properties. propsLocation = {} ",LOG_PREFIX,propsLocation);
		// A fresh empty layer each call, so a missing or unreadable file leaves only app
		// properties and defaults in effect.
		fileProperties = new Properties();
		// A null or empty path skips the file; the system property wins over
		// propertiesFileLocation when both are set.
		if(propsLocation!=null && !propsLocation.isEmpty() ) {
			LOG.debug(String.format("[%s] propsLocation=[%s]",  LOG_PREFIX,propsLocation));
			// Any failure opening or parsing the file is logged and swallowed, so startup
			// continues; try-with-resources closes the stream.
			try (InputStream inputStream = new FileInputStream(propsLocation)) {
				fileProperties.load(inputStream);
			} catch (Exception e) {
				LOG.error(String.format("[%s]  Error while loading properties from [%s]",  LOG_PREFIX,propsLocation), e);
			}
		}
		LOG.debug("{} Loaded over ride properties from file {} ",LOG_PREFIX,fileProperties);
		LOG.debug("{} Loaded over ride properties from app {} ",LOG_PREFIX,appProperties);
		LOG.debug("{} default properties {} ",LOG_PREFIX,defaultProperties);
	}


	//Public Methods
	//accessor methods
	public static ILeaderElectionProvider getLeClient() {
		// These accessors return null until createDependencies has built the component.
		return leClient;
	}

	public static ITaskRegistry getTaskRegistry() {
		return tasksRegistry;
	}

	public static ITaskMonitor getTaskMonitor() {
		return taskMonitor;
	}

	public static ITaskRegistrationManager getTaskRegistrationManager() {
		return taskRegistrationManager;
	}

	public static ITaskManager getTaskManager() {
		return taskManager;
	}

	public static ITaskEventListener getTaskLifeCycleManager() {
		return taskLifeCycleManager;
	}

	public static TaskLoadBalancer getTaskLoadBalancer() {
		return taskLoadBalancer;
	}

	public static String getTagName() {
		return tagName;
	}

	public static String getNodeHealthTaskType() {
		// For example yields lESystemTaSkNodeHeathServiceTask.
		return LE_SYSTEM_TASKS_PREFIX+NODE_HEALTH_SERVICE_TASK_TYPE;
	}

	public static int getHeartBeatScheduledTimeInSeoncds() {
		return NODE_HEALTH_HEART_BEAT_SECONDS;
	}

	/**
	 * Throws IllegalArgumentException for a key with no default even if app or file properties
	 * define it. For le.task.max.threads: an app value "40" gives 40; otherwise a file value "50"
	 * gives 50; otherwise the default "60" gives 60. A non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getIntProperty(String propName) {
		if(!defaultProperties.containsKey(propName)) {
			throw new IllegalArgumentException(PROPERTY_NOT_DEFINED + propName);
		}
		return (appProperties.containsKey(propName))? Integer.parseInt(appProperties.get(propName).toString()):
			((fileProperties.containsKey(propName))?Integer.parseInt(fileProperties.get(propName).toString())
					:Integer.parseInt(defaultProperties.get(propName).toString()));
	}

	/**
	 * Same lookup order as getIntProperty, returning the value's toString, so non-String defaults
	 * such as the distribution policy come back as text.
	 */
	public static String getStringProperty(String propName) {
		if(!defaultProperties.containsKey(propName)) {
			throw new IllegalArgumentException(PROPERTY_NOT_DEFINED + propName);
		}
		return (appProperties.containsKey(propName))? appProperties.get(propName).toString():
			((fileProperties.containsKey(propName))?fileProperties.get(propName).toString():
				defaultProperties.get(propName).toString());
	}

	/**
	 * Same lookup order; Boolean.valueOf yields true only for "true" in any case, so a value such
	 * as "yes" or "1" reads as false.
	 */
	public static boolean getBooleanProperty(String propName) {
		if(!defaultProperties.containsKey(propName)) {
			throw new IllegalArgumentException(PROPERTY_NOT_DEFINED + propName);
		}
		return (appProperties.containsKey(propName))? Boolean.valueOf(appProperties.get(propName).toString()):
			((fileProperties.containsKey(propName))?Boolean.valueOf(fileProperties.get(propName).toString())
					:Boolean.valueOf(defaultProperties.get(propName).toString()));
	}
	
	public static String getLEConnectionString() {
		return getStringProperty(LE_PROVIDER_HOSTS_KEY);
	}
	
	public static  LeStatus getLeStatus() {
		// Returns the one shared LeStatus that start and shutdown update.
		return leStatus;
	}
	
	public static AlertsManager getAlertsManager(){
		return alertsManager;
	}
}
