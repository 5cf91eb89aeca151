package kd.bos.license.api.bean;

// How control lists are chosen: by module files or by KIT files.
public enum LicenseControlPolicy {
    MODULE, KIT
}
