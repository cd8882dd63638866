/*
 * Connects to a remote JMX server over RMI and reaches a task monitor MBean there through the
 * ITaskMonitor interface. Either a proxy is passed to the constructor, or the no-argument
 * constructor is used and start then opens the connection and builds the proxy. Every other
 * ITaskMonitor method simply forwards to that proxy, so calling one before start on a client built
 * without a proxy throws NullPointerException. The connector is kept in a field so that close,
 * called directly or from the shutdown hook that start registers, can release it.
 * getActiveTaskDetailsObj adds parsing of the JSON details string into a TaskDetails object.
 */
package com.syratec.core.task.spec.client.impl;

import com.syratec.core.task.spec.monitor.ITaskMonitor;
import com.syratec.core.task.spec.monitor.TaskDetails;
import com.syratec.core.task.spec.server.impl.BeanManager;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class JMXMonitorClient implements ITaskMonitor {

    private static final Logger LOG = LogManager.getLogger(JMXMonitorClient.class);
  /**
   * Set only by startClient; it stays null when the proxy came from the constructor, and then
   * close does nothing.
   */
  private JMXConnector jmxConnector = null;
  /**
   * Target of every delegated call, supplied either by the constructor or by startClient.
   */
  private ITaskMonitor taskMonitorMBeanProxy;
  
  public JMXMonitorClient() {
	  
  }
  
  /**
   * Uses the given proxy directly, so no connection is opened and start need not be called.
   */
  public JMXMonitorClient(ITaskMonitor taskMonitorMBeanProxy) {
	  this.taskMonitorMBeanProxy = taskMonitorMBeanProxy;
  }
  
  public void start(String host, int port) throws IOException, MalformedObjectNameException {
	  start(host, port, null);
  }
  
  /**
   * Credentials, when given, go into the connector environment under JMXConnector.CREDENTIALS;
   * with null the environment map stays null and the connection is made without one.
   */
  public void start(String host, int port, String[] credentials) throws IOException, MalformedObjectNameException {
	  Map<String, String[]> env = null;
	  if (credentials !=null) {
		  env = new HashMap<>();
		  env.put(JMXConnector.CREDENTIALS, credentials);
	  }
	  startClient(host, port, env);
	  
  }

  private void startClient(String host, int port, Map<String, String[]> env) throws IOException, MalformedObjectNameException {

    String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
    JMXServiceURL serviceUrl = new JMXServiceURL(url);
    // Connects right away; an unreachable host or refused credentials throw from here, and
    // jmxConnector is then left unchanged.
    jmxConnector = JMXConnectorFactory.connect(serviceUrl, env);
    MBeanServerConnection mbeanConn = jmxConnector.getMBeanServerConnection();

    ObjectName mbeanName = new ObjectName("com.syratec.core.le.monitor:type=basic,name=leaderElectionMonitor");
    // The proxy targets a fixed ObjectName, and passing true makes it also implement
    // NotificationEmitter. Calls on it run remotely, so later delegated calls can throw runtime
    // exceptions if the connection is lost.
    taskMonitorMBeanProxy = JMX.newMBeanProxy(mbeanConn, mbeanName, ITaskMonitor.class, true);

    // Closes the connector at JVM exit so the RMI connection is not left open; each call to start
    // registers another hook.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        LOG.debug("Shutdown called on jmx client");
        close();
      }
    });
  }
  
  @Override
  public Collection<String> getTaskTypes() {
      return taskMonitorMBeanProxy.getTaskTypes();
  }

  @Override
  public int getTaskScope(String taskType) {
      return taskMonitorMBeanProxy.getTaskScope(taskType);
  }

  @Override
  public int getActiveTaskCount() {
      return taskMonitorMBeanProxy.getActiveTaskCount();
  }
	
  @Override
  public int getActiveTaskCount(String taskType) {
      return taskMonitorMBeanProxy.getActiveTaskCount(taskType);
  }

  /**
   * Returns null when the remote side returns null or an empty string. Otherwise Jackson's
   * ObjectMapper parses the JSON into TaskDetails, and it throws IOException if the text does not
   * fit that type.
   */
  public TaskDetails getActiveTaskDetailsObj(String taskType) throws IOException {
      String tasksInfo = taskMonitorMBeanProxy.getActiveTaskDetails(taskType);

      if ((tasksInfo != null && !tasksInfo.isEmpty())) {

          ObjectMapper jsonMapper = new ObjectMapper();
          return jsonMapper.readValue(tasksInfo, TaskDetails.class);
      }
      return null;
  }

  @Override
  public boolean evictLeaderByTaskId(String taskId) {
	  return taskMonitorMBeanProxy.evictLeaderByTaskId(taskId);
  }
	
  @Override
  public boolean evictLeaderByTaskType(String taskType) {
	  return taskMonitorMBeanProxy.evictLeaderByTaskType(taskType);
  }


  @Override
  public boolean refreshLeaderTask(String taskId) {
	  return taskMonitorMBeanProxy.refreshLeaderTask(taskId);
  }


  @Override
  public boolean unRegister(String taskType) {
	  return taskMonitorMBeanProxy.unRegister(taskType);
  }

  /**
   * Only a connection opened by start is closed. An IOException while closing is logged, not
   * rethrown, so callers, including the shutdown hook, carry on.
   */
  public void close() {
      if (jmxConnector != null) {
          try {
              jmxConnector.close();
          } catch (IOException e) {
	          LOG.error(String.format("[%s] Error while closing jmx connection", BeanManager.LOG_PREFIX), e);
          }
      }
  }

  @Override
  public String getActiveTaskDetails(String taskType) {
      return taskMonitorMBeanProxy.getActiveTaskDetails(taskType);
  }

  @Override
  public int getActiveTaskCountByDomainId(String domainId) {
      return taskMonitorMBeanProxy.getActiveTaskCountByDomainId(domainId);
  }

  @Override
  public String getActiveTaskDetailsByDomainId(String domainId) {
      return taskMonitorMBeanProxy.getActiveTaskDetailsByDomainId(domainId);
  }

  @Override
  public String getActiveTaskDetailsByTypeAndDomainId(String taskType, String domainId) {
      return taskMonitorMBeanProxy.getActiveTaskDetailsByTypeAndDomainId(taskType, domainId);
  }

  @Override
  public int getActiveTaskCountByFarmId(String farmId) {
      return taskMonitorMBeanProxy.getActiveTaskCountByFarmId(farmId);
  }

  @Override
  public String getActiveTaskDetailsByFarmId(String farmId) {
      return taskMonitorMBeanProxy.getActiveTaskDetailsByFarmId(farmId);

  }

  @Override
  public String getActiveTaskDetailsByTypeAndFarmId(String taskType, String farmId) {
      return taskMonitorMBeanProxy.getActiveTaskDetailsByTypeAndFarmId(taskType, farmId);

  }

  @Override
  public int getActiveTaskCountByDataCeneterId(String dataCenterId) {
      return taskMonitorMBeanProxy.getActiveTaskCountByDataCeneterId(dataCenterId);
  }

  @Override
  public String getActiveTaskDetailsByDataCeneterId(String dataCenterId) {
      return taskMonitorMBeanProxy.getActiveTaskDetailsByDataCeneterId(dataCenterId);
  }

  @Override
  public String getActiveTaskDetailsByTypeAndDataCeneterId(String taskType, String dataCenterId) {
      return taskMonitorMBeanProxy.getActiveTaskDetailsByTypeAndDataCeneterId(taskType, dataCenterId);
  }

  @Override
  public String getAppName() {
      return taskMonitorMBeanProxy.getAppName();
  }

  @Override
  public void shutdown() {
      taskMonitorMBeanProxy.shutdown();
  }

  @Override
  public String getTaskTypeDetails(String taskType) {
      return taskMonitorMBeanProxy.getTaskTypeDetails(taskType);
  }

    @Override
    public String getTaskTypeDetails(String taskType, boolean includeTaskInfo) {
        return taskMonitorMBeanProxy.getTaskTypeDetails(taskType, includeTaskInfo);

    }

    @Override
        public int getStatus() {
            return taskMonitorMBeanProxy.getStatus();
        }

    @Override
        public int getState() {
            return taskMonitorMBeanProxy.getState();
    }

    @Override
    public int getLEProviderConnectionState() {
        return taskMonitorMBeanProxy.getLEProviderConnectionState();
    }

    @Override
    public String getTaskDetail(String taskId) {
        return taskMonitorMBeanProxy.getTaskDetail(taskId);
    }

    @Override
    public void reEnableDomainTasks(String domainId) {
        taskMonitorMBeanProxy.reEnableDomainTasks(domainId);
    }

    @Override
    public void disableDomainTasks(String domainId) {
        taskMonitorMBeanProxy.disableDomainTasks(domainId);
    }

    @Override
    public boolean isDomainDisabled(String domainId) {
        return taskMonitorMBeanProxy.isDomainDisabled(domainId);
    }

}
