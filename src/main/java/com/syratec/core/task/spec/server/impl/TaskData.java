/*
 * Holds the farm, domain and data center ids that identify a task. Both constructors are private,
 * so instances come from the nested TaskDataBuilder. equals and hashCode compare all three ids and
 * treat null as an ordinary value, so two instances match only when each id is equal or both are
 * null. toString joins the ids as key=value pairs separated by commas.
 */
package com.syratec.core.task.spec.server.impl;

/**
 * Task Data holds the farm_id, domain_id and datacenter id that characterize a task.
 */

public class TaskData {

    /**
     * The delimiter is used only by toString, between the three key=value pairs.
     */
    private static final String DELIMITER = ",";
    private String farmId;
    private String domainId;
    /**
     * dataCenterId is not a constructor argument; it is assigned by build() or by setDataCenterId
     * after building. hashCode reads this field, so changing it on an instance already used as a
     * key in a hash-based collection changes that instance's hash.
     */
    private String dataCenterId;
    private TaskData() {
        // avoid direct access from other class
    }

    /**
     * This is the only constructor that build() uses; it leaves dataCenterId null until build
     * assigns it.
     */
    private TaskData(final String farmId, final String domainId) {
        this.farmId = farmId;
        this.domainId = domainId;
    }

    public String getFarmId() {
        return farmId;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    @Override
    public boolean equals(final Object o) {

        if (o == this) {
            return true;
        }

        // instanceof also accepts subclasses of TaskData.
        if (o == null || !(o instanceof TaskData)) {
            return false;
        }

        final TaskData t = (TaskData) o;

        // Each id comparison treats two nulls as equal and null versus non-null as different,
        // matching the 0 that hashCode uses for null.
        if (farmId == null ? t.farmId != null : !farmId.equals(t.farmId)) {
            return false;
        }

        if (domainId == null ? t.domainId != null : !domainId.equals(t.domainId)) {
            return false;
        }

        if (dataCenterId == null ? t.dataCenterId != null : !dataCenterId.equals(t.dataCenterId)) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        // The 31-multiplier combination runs over the same three fields equals compares, so equal
        // objects get equal hashes. For example, with all three ids null the result is
        // 31*(31*(31*1+0)+0)+0 = 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((farmId == null) ? 0 : farmId.hashCode());
        result = prime * result + ((domainId == null) ? 0 : domainId.hashCode());
        result = prime * result + ((dataCenterId == null) ? 0 : dataCenterId.hashCode());
        return result;
    }

    public static class TaskDataBuilder {

        private String farmId;
        private String domainId;
        private String dataCenterId;

        /**
         * sets domain in builder.
         *
         * @param domainId
         *
         * @return TaskDataBuilder
         */
        public TaskDataBuilder setDomainId(String domainId) {
            this.domainId = domainId;
            return this;
        }

        /**
         * sets the farm id on builder.
         *
         * @param farmId
         *
         * @return TaskDataBuilder
         */
        public TaskDataBuilder setFarmId(String farmId) {
            this.farmId = farmId;
            return this;
        }

        public TaskDataBuilder setDataCenterId(String dataCenterId) {
            this.dataCenterId = dataCenterId;
            return this;
        }

        /**
         * builds the object of type TaskData.
         *
         */
        public TaskData build() {
            // build copies the builder's current values, so the builder can be reused and later
            // setter calls don't change an already built TaskData.
            TaskData taskData = new TaskData(farmId, domainId);
            taskData.dataCenterId = dataCenterId;
            return taskData;
        }

        public String getFarmId() {
            return farmId;
        }

        public String getDomainId() {
            return domainId;
        }

        public String getDataCenterId() {
            return dataCenterId;
        }
    }

    @Override
    public String toString() {

        // The order is domain, farm, data center. For example, domainId d1, farmId f1 and no data
        // center give "domainId=d1,farmId=f1,dataCenterId=null".
        StringBuilder sb =  new StringBuilder("domainId=").append(domainId).append(DELIMITER)
                .append("farmId=").append(farmId).append(DELIMITER)
                .append("dataCenterId=").append(dataCenterId);

        return sb.toString();
    }

}
