/*
 * Mutable bean describing one task instance: its ids, its farm, domain and data center, its scope
 * and state codes, and its creation time. It is the element type that TaskDetails collects, and
 * toString gives a one-line key=value form.
 */
package com.syratec.core.task.spec.monitor;

public class TaskDetail {
    /**
     * Separator placed between key=value pairs in toString; the last pair gets none.
     */
    private static final String DELIMITER=",";

    private String taskId;
    private String taskInstanceId;
    private String farmId;
    private String domainId;
    private String dataCenterId;
    /**
     * Meant to hold a TaskScope code; when unset it is 0, the value of APPLICATION_INSTANCE.
     */
    private int taskScope;
    private int taskState;
    private long creationTimestamp;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(String taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    public String getFarmId() {
        return farmId;
    }

    public void setFarmId(String farmId) {
        this.farmId = farmId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public int getTaskScope() {
        return taskScope;
    }

    public void setTaskScope(int taskScope) {
        this.taskScope = taskScope;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public int getTaskState() {
        return taskState;
    }

    public void setTaskState(int taskState) {
        this.taskState = taskState;
    }

    /**
     * Fields print in a fixed order, with domainId before farmId. Unset strings print as null and
     * numbers as 0, for example
     * taskId=t1,taskInstanceId=null,domainId=null,farmId=null,dataCenterId=null,taskScope=0,taskState=0,creationTimestamp=0.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("taskId=").append(taskId).append(DELIMITER)
                        .append("taskInstanceId=").append(taskInstanceId).append(DELIMITER)
                        .append("domainId=").append(domainId).append(DELIMITER)
                        .append("farmId=").append(farmId).append(DELIMITER)
                        .append("dataCenterId=").append(dataCenterId).append(DELIMITER)
                        .append("taskScope=").append(taskScope).append(DELIMITER)
                        .append("taskState=").append(taskState).append(DELIMITER)
                        .append("creationTimestamp=").append(creationTimestamp);

        return sb.toString();
    }
}
