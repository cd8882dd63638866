/*
 * Exposes task and leader-election operations as a platform MBean by registering itself under a
 * fixed object name and forwarding each MBean call to a TaskMonitorDelegate. When the check-status
 * property is on, start also builds a JMXMonitorClient, connects it to this JVM's remote JMX port
 * with credentials read from the agent's access and password files, and schedules checkStatus at a
 * fixed rate. A failed probe closes the client and calls start again, which rebuilds the client
 * while the scheduled flag and the cached user name and password carry over across restarts.
 */
package com.syratec.core.task.spec.server.monitor.jmx;

import com.syratec.core.task.spec.client.impl.JMXMonitorClient;
import com.syratec.core.task.spec.server.impl.BeanManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskMonitor implements TaskMonitorMBean {
	
	private static final Logger LOG = LogManager.getLogger(TaskMonitor.class);
	
	private TaskMonitorDelegate taskMonitorDelegate;
	
	private MBeanServer server = null;
	private JMXMonitorClient client = null;
	
	/**
	 * Keys of the system properties that configure the JVM's remote JMX agent; they are read here
	 * to reach that agent.
	 */
	private static final String JMX_PORT_KEY = "com.sun.management.jmxremote.port";
	private static final String JMX_HOST_KEY = "com.sun.management.jmxremote.host";
	private static final String JMX_AUTHENTICATE_KEY = "com.sun.management.jmxremote.authenticate";
	private static final String JMX_ACCESS_FILE_KEY = "com.sun.management.jmxremote.access.file";
	private static final String JMX_PWD_FILE_KEY = "com.sun.management.jmxremote.password.file";
	
	/**
	 * Cached after the first successful read so restarts do not reread the files; a null result is
	 * not cached, so the next call reads again.
	 */
	private String userName;
	private String password;
	
	/**
	 * Set once the probe is scheduled, so a restart from checkStatus does not add a second
	 * periodic task.
	 */
	private boolean checkStatusScheduled;

	public TaskMonitor(TaskMonitorDelegate taskMonitorDelegate) {
		this.taskMonitorDelegate = taskMonitorDelegate;
	}
	
	public void start() {
		
		LOG.info(String.format("[%s] Starting JMX MBean", 
				BeanManager.LOG_PREFIX));
		
		try {
			
			server = ManagementFactory.getPlatformMBeanServer();
			server.registerMBean(this, getObjectName());
			LOG.info(String.format("[%s] TaskMonitorMBean registered with platform server", 
					BeanManager.LOG_PREFIX));
			
		} catch (InstanceAlreadyExistsException e) {
			// Expected when checkStatus reruns start, since this object is still registered; it is
			// logged at info and startup continues.
			LOG.info(String.format("[%s] MBean instance already exists", 
					BeanManager.LOG_PREFIX), e);
		} catch (Exception e) {
			LOG.error(String.format("[%s] Error while registering mBean", 
					BeanManager.LOG_PREFIX), e);
		}
		
		if (BeanManager.getBooleanProperty(BeanManager.JMX_CHECKSTATUS_ENABLED_KEY)) {
			
			LOG.info("{} JMX.checkStatus() enabled ", BeanManager.LOG_PREFIX);
			
			try {
				
				LOG.info(String.format("[%s] Creating JMXMonitorClient", 
						BeanManager.LOG_PREFIX));
				
				client = new JMXMonitorClient();
				
				String jmxPort = System.getProperty(JMX_PORT_KEY);
				// Without a port property the client is created but not started; a non-numeric
				// port throws NumberFormatException, caught below, which also skips scheduling.
				if (jmxPort != null && !jmxPort.isEmpty()) {
					String jmxHost = System.getProperty(JMX_HOST_KEY);
					jmxHost = (jmxHost != null && !jmxHost.isEmpty()) ? jmxHost : "localhost";
					LOG.info("{} JMX.host {}, JMX.port {}", BeanManager.LOG_PREFIX, jmxHost, jmxPort);
					client.start(jmxHost, Integer.parseInt(jmxPort), getJMXCredentials());
				}
				
				if (!checkStatusScheduled) {
					// Runs at once, then every interval milliseconds; a zero or negative interval
					// makes scheduleAtFixedRate throw IllegalArgumentException, which is logged
					// and leaves the flag false.
					BeanManager.getThreadPoolUtil().getSystemScheduledExecutorService().scheduleAtFixedRate(
							() -> checkStatus(), 0, BeanManager.getIntProperty(BeanManager.JMX_CHECKSTATUS_INTERVAL_MS_KEY), 
							TimeUnit.MILLISECONDS);
					checkStatusScheduled = true;
				}
				
			} catch (Exception e) {
				LOG.error(String.format("[%s] Error while starting  JMXMonitorClient", 
						BeanManager.LOG_PREFIX), e);
			}
			
		}
		
	}
	
	protected String[] getJMXCredentials() {
		
		String[] credentials = null;
		
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// otherwise null credentials are returned.
		boolean authenticate = Boolean.getBoolean(JMX_AUTHENTICATE_KEY);
		if (authenticate) {
			try {
				String userName = getJMXMonitorUserName();
				LOG.info("{} JMX.userName {}", BeanManager.LOG_PREFIX, userName);
				String password = getJMXMonitorPassword(userName);
				// If no user is found the array is {null, null}, since no password line's first
				// field can equal a null name.
				credentials = new String[] {userName, password};
			} catch (Exception e) {
				LOG.error(String.format("[%s] Error while reading JMX credentials", 
						BeanManager.LOG_PREFIX), e);
			}
		}
		
		return credentials;
		
	}
	
	private String getJMXMonitorUserName() {
		
		if (userName != null) {
			return userName;
		}
		
		String firstLine = null;
		
		// A null property here makes new File throw NullPointerException, which is caught and
		// logged, so the method returns null.
		String accessFile = System.getProperty(JMX_ACCESS_FILE_KEY);
		LOG.info("{} JMX.accessFile {}", BeanManager.LOG_PREFIX, accessFile);
		
		// prefer a readonly user, otherwise fall back to the first entry
		try (Scanner input = new Scanner(new File(accessFile))){
			while (input.hasNextLine()) {
				
				String line = input.nextLine().trim();
				// comment and blank lines name no user
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (firstLine == null) {
					firstLine = line;
				}
				
				// The whole lowercased line is searched, so the entry "monitorRole readonly"
				// yields monitorRole even when a read-write entry comes first; the name is the
				// text before the first single space.
				if (line.toLowerCase().contains("readonly")) {
					userName = line.split(" ")[0].trim();
					break;
				}
			}
			
			// With no readonly line the first non-comment entry is used, e.g. "controlRole
			// readwrite" gives controlRole.
			if (userName == null && firstLine != null) {
				userName = firstLine.split(" ")[0].trim();
			}
			
		} catch (Exception e) {
			LOG.error(String.format("[%s] Error while reading JMX access file", 
					BeanManager.LOG_PREFIX), e);
		}
		
		return userName;
	}
	
	private String getJMXMonitorPassword(String userName) {
		
		if (password != null) {
			return password;
		}
		
		String pwdFile = System.getProperty(JMX_PWD_FILE_KEY);
		LOG.info("{} JMX.pwdFile {}", BeanManager.LOG_PREFIX, pwdFile);
		
		try (Scanner input = new Scanner(new File(pwdFile))){
			while (input.hasNextLine()) {
				
				String line = input.nextLine();
				// Fields are split on any whitespace; the first line whose first field equals the
				// user name wins, and a matching line without a second field throws and is caught,
				// leaving the password null.
				String[] fields = line.trim().split("\\s+");
				if (fields[0].equals(userName)) {
					password = fields[1];
					break;
				}
			}
			
		} catch (Exception e) {
			LOG.error(String.format("[%s] Error while reading JMX access file", 
					BeanManager.LOG_PREFIX), e);
		}
		
		return password;
	}
	
	private void checkStatus() {
		if (client != null) {
			// Locks the client object being probed, so its probe and close are not interleaved
			// with other code locking the same client.
			synchronized (client) {
				try {
					LOG.debug(String.format("[%s] JMX checkStatus", 
							BeanManager.LOG_PREFIX));
					// Any exception from getState counts as a failed probe and triggers close and
					// restart.
					client.getState();
				} catch (Exception e) {
					LOG.error(String.format("[%s] Error while jmx checkstatus", 
							BeanManager.LOG_PREFIX), e);
					try {
						client.close();
					} catch (Exception e1) {
						LOG.error(String.format("[%s] Error while closing jmx client", 
								BeanManager.LOG_PREFIX), e1);
					}
					// Rerunning start replaces the client field with a new client; the MBean is
					// already registered and the task already scheduled, so only the connection is
					// rebuilt.
					start();
				}
			}
		} else {
			LOG.error("{} Null jmx client. Client not initialized", BeanManager.LOG_PREFIX);
		}
	}
	
	private ObjectName getObjectName() throws MalformedObjectNameException {
		// Fixed name, so a second registration in the same JVM raises
		// InstanceAlreadyExistsException, which start handles.
		return new ObjectName("com.syratec.core.le.monitor:type=basic,name=leaderElectionMonitor");
	}

	/**
	 * This and every operation below pass their arguments to the delegate and return its result,
	 * if any, unchanged; no checks or state are added here.
	 */
	@Override
	public int getTaskScope(String taskType) {
		return taskMonitorDelegate.getTaskScope(taskType);
	}
	
	@Override
	public int getActiveTaskCount() {
		return taskMonitorDelegate.getActiveTaskCount();
	}

	@Override
	public int getActiveTaskCount(String taskType) {
		return taskMonitorDelegate.getActiveTaskCount(taskType);
	}

	@Override
	public String getActiveTaskDetails(String taskType) {
		return taskMonitorDelegate.getActiveTaskDetails(taskType);
	}

	@Override
	public Collection<String> getTaskTypes() {
		return taskMonitorDelegate.getTaskTypes();
	}

	@Override
	public boolean evictLeaderByTaskId(String taskId) {
		return taskMonitorDelegate.evictLeaderByTaskId(taskId);
	}

	@Override
	public boolean evictLeaderByTaskType(String taskType) {
		return taskMonitorDelegate.evictLeaderByTaskType(taskType);
	}

	@Override
	public boolean refreshLeaderTask(String taskId) {
		return taskMonitorDelegate.refreshLeaderTask(taskId);
	}

	@Override
	public void shutdown() {
		taskMonitorDelegate.shutdown();
	}

	@Override
	public boolean unRegister(String taskType) {
		return taskMonitorDelegate.unRegister(taskType);
	}

	@Override
	public int getActiveTaskCountByDomainId(String domainId) {
		return taskMonitorDelegate.getActiveTaskCountByDomainId(domainId);
	}

	@Override
	public String getActiveTaskDetailsByDomainId(String domainId) {
		return taskMonitorDelegate.getActiveTaskDetailsByDomainId(domainId);
	}

	@Override
	public String getActiveTaskDetailsByTypeAndDomainId(String taskType, String domainId) {
		return taskMonitorDelegate.getActiveTaskDetailsByTypeAndDomainId(taskType, domainId);
	}

	@Override
	public int getActiveTaskCountByFarmId(String farmId) {
		return taskMonitorDelegate.getActiveTaskCountByFarmId(farmId);
	}

	@Override
	public String getActiveTaskDetailsByFarmId(String farmId) {
		return taskMonitorDelegate.getActiveTaskDetailsByFarmId(farmId);
	}

	@Override
	public String getActiveTaskDetailsByTypeAndFarmId(String taskType, String farmId) {
		return taskMonitorDelegate.getActiveTaskDetailsByTypeAndFarmId(taskType, farmId);
	}

	@Override
	public int getActiveTaskCountByDataCeneterId(String dataCenterId) {
		return taskMonitorDelegate.getActiveTaskCountByDataCeneterId(dataCenterId);
	}

	@Override
	public String getActiveTaskDetailsByDataCeneterId(String dataCenterId) {
		return taskMonitorDelegate.getActiveTaskDetailsByDataCeneterId(dataCenterId);
	}

	@Override
	public String getActiveTaskDetailsByTypeAndDataCeneterId(String taskType, String dataCenterId) {
		return taskMonitorDelegate.getActiveTaskDetailsByTypeAndDataCeneterId(taskType, dataCenterId);
	}

	@Override
	public String getAppName() {
		return taskMonitorDelegate.getAppName();
	}

	@Override
	public String getTaskTypeDetails(String taskType) {
		return taskMonitorDelegate.getTaskTypeDetails(taskType);
	}
	
	@Override
	public String getTaskTypeDetails(String taskType, boolean includeTaskInfo) {
		return taskMonitorDelegate.getTaskTypeDetails(taskType, includeTaskInfo);
	}

	/**
	 * Status, state and provider connection state are the delegate's int codes, passed through as
	 * they are.
	 */
	@Override
	public int getStatus() {
		return taskMonitorDelegate.getStatus();
	}
	
	@Override
	public int getState() {
		return taskMonitorDelegate.getState();
	}
	
	@Override
	public int getLEProviderConnectionState() {
		return taskMonitorDelegate.getLEProviderConnectionState();
	}
	
	@Override
	public String getTaskDetail(String taskId) {
		return taskMonitorDelegate.getTaskDetail(taskId); 
	}

    /**
     * Domain enable and disable calls likewise go straight to the delegate; this class keeps no
     * domain state.
     */
    @Override
    public void reEnableDomainTasks(String domainId) {
        taskMonitorDelegate.reEnableDomainTasks(domainId);
    }

    @Override
    public void disableDomainTasks(String domainId) {
        taskMonitorDelegate.disableDomainTasks(domainId);
    }

    @Override
    public boolean isDomainDisabled(String domainId) {
        return taskMonitorDelegate.isDomainDisabled(domainId);
    }

}
