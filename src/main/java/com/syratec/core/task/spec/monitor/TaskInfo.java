/*
 * Mutable bean holding where one task runs, as farm, domain and data center ids, and collected in
 * order by TaskTypeDetail; every field starts as null.
 */
package com.syratec.core.task.spec.monitor;

public class TaskInfo {

    private String farmId;
    private String domainId;
    private String dataCenterId;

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

}
