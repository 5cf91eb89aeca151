/*
 * Runtime view of one licensed module (JSON in the shared module-runtime cache).
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Mutable; the no-arg constructor and the setters let it be rebuilt from JSON, leaving
 * moduleNumber and rangeDates null and stop false until they are filled.
 */
public class LicModuleRuntime implements Serializable {
    private static final long serialVersionUID = 1L;
    private String moduleNumber;
    private List<RangeDate> rangeDates;
    private boolean stop;

    public LicModuleRuntime() {
    }

    public LicModuleRuntime(String moduleNumber, List<RangeDate> rangeDates, boolean stop) {
        this.moduleNumber = moduleNumber;
        // The list is stored by reference, so later changes made by the caller show through here.
        this.rangeDates = rangeDates;
        this.stop = stop;
    }

    /**
     * Unlike LicGroupRuntime's shorter constructor, this one does not delegate. stop keeps its
     * default of false, which gives the same result as passing false.
     */
    public LicModuleRuntime(String moduleNumber, List<RangeDate> rangeDates) {
        this.moduleNumber = moduleNumber;
        this.rangeDates = rangeDates;
    }

    public String getModuleNumber() {
        return moduleNumber;
    }

    public void setModuleNumber(String moduleNumber) {
        this.moduleNumber = moduleNumber;
    }

    public List<RangeDate> getRangeDates() {
        return rangeDates;
    }

    public void setRangeDates(List<RangeDate> rangeDates) {
        this.rangeDates = rangeDates;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
