/*
 * Holds one mapping of app, business object, group and sub-module, read from the attributes of an
 * appBizObjGroupMap element and written back by toElement. The parent LicenseConfig is only stored
 * and returned by getParent. validate returns a new ValidateResult without looking at any field.
 * equals compares all four values while ignoring case.
 */
package kd.bos.license.config;

import java.io.Serializable;

import kd.bos.util.StringUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AppBizObjGroupInfo
  implements Serializable, IConfigElement
{
  private static final long serialVersionUID = 1L;
  private String appID = null;
  private String bizObjID = null;
  private String groupID = null;
  /**
   * Defaults to an empty string, so a missing subModule attribute still leaves a non-null value.
   */
  private String module = "";
  private static final String ELEMENT_NAME = "appBizObjGroupMap";
  private static final String ATTR_APP = "app";
  private static final String ATTR_BIZ_OBJ = "bizObj";
  private static final String ATTR_GROUP = "group";
  private static final String ATTR_SUB_MODULE = "subModule";
  /**
   * Set by the constructors that take a parent. It stays null with the no-argument constructor.
   */
  private LicenseConfig parent;

  public String getAppID()
  {
    return this.appID;
  }

  public void setAppID(String appID) {
    this.appID = appID;
  }

  public String getBizObjID() {
    return this.bizObjID;
  }

  public void setBizObjID(String bizObjID) {
    this.bizObjID = bizObjID;
  }

  public String getGroupID() {
    return this.groupID;
  }

  public void setGroupID(String groupID) {
    this.groupID = groupID;
  }

  public String getModule() {
    return this.module;
  }

  public void setModule(String moduleID) {
    this.module = moduleID;
  }

  public AppBizObjGroupInfo() {
  }

  public AppBizObjGroupInfo(LicenseConfig parent) {
    this.parent = parent;
  }

  public AppBizObjGroupInfo(Element obj, LicenseConfig parent) {
    this.parent = parent;
    parse(obj);
  }

  public Element toElement()
  {
    Element elem = DocumentHelper.createElement("appBizObjGroupMap");
    elem.addAttribute("app", this.appID);
    elem.addAttribute("bizObj", this.bizObjID);
    elem.addAttribute("group", this.groupID);
    elem.addAttribute("subModule", this.module);
    return elem;
  }

  public final IConfigElement parse(Element obj)
  {
    this.appID = obj.attributeValue("app");
    this.bizObjID = obj.attributeValue("bizObj");
    this.groupID = obj.attributeValue("group");
    // subModule is copied only when it is present and non-empty; otherwise module keeps its
    // current value.
    if (!StringUtils.isEmpty(obj.attributeValue("subModule")))
      this.module = obj.attributeValue("subModule");
    return this;
  }

  public ValidateResult validate()
  {
    return new ValidateResult();
  }

  public IConfigElement getParent() throws ConfigParseException
  {
    return this.parent;
  }

  public boolean equals(Object obj)
  {
    if ((obj instanceof AppBizObjGroupInfo)) {
      // All four fields must match while ignoring case. The fields of obj are dereferenced
      // directly, so they must be non-null there.
      return (((AppBizObjGroupInfo)obj).appID.equalsIgnoreCase(this.appID)) && 
        (((AppBizObjGroupInfo)obj).bizObjID.equalsIgnoreCase(this.bizObjID)) && 
        (((AppBizObjGroupInfo)obj).groupID.equalsIgnoreCase(this.groupID)) && 
        (((AppBizObjGroupInfo)obj).module.equalsIgnoreCase(this.module));
    }
    return false;
  }
}
