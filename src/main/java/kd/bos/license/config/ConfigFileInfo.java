/*
 * Holds one configfile entry: its appid, isKit and replace attributes, and the element's trimmed
 * text as the file. parse fills these values. toElement and getParent both return null, and
 * validate returns a new ValidateResult without checks.
 */
package kd.bos.license.config;

import java.io.Serializable;

import org.dom4j.Element;

public class ConfigFileInfo
  implements Serializable, IConfigElement
{
  private static final long serialVersionUID = 921101012047295786L;
  private static final String ATTR_APPID = "appid";
  private static final String ATTR_IS_KIT = "isKit";
  private static final String ATTR_REPLACE = "replace";
  private String appid;
  /**
   * Stays null when isKit is absent, so callers can tell "not given" apart from false.
   */
  private Boolean kit;
  private String file;
  private String replace;

  public ConfigFileInfo()
  {
  }

  public ConfigFileInfo(Element element, LicenseConfigFile licenseConfig)
  {
    parse(element);
  }

  public Element toElement()
  {
    return null;
  }

  public IConfigElement parse(Element element) throws ConfigParseException {
    this.appid = element.attributeValue("appid");
    String temp = element.attributeValue("isKit");
    if (temp != null) {
      // Boolean.parseBoolean gives true only for "true" in any case; any other present value
      // becomes false.
      this.kit = Boolean.valueOf(Boolean.parseBoolean(temp));
    }
    this.replace = element.attributeValue("replace");
    this.file = element.getTextTrim();
    return this;
  }

  public ValidateResult validate()
  {
    return new ValidateResult();
  }

  public IConfigElement getParent() throws ConfigParseException
  {
    return null;
  }

  public String getAppid()
  {
    return this.appid;
  }

  public void setAppid(String appid) {
    this.appid = appid;
  }

  public Boolean isKit() {
    return this.kit;
  }

  public void setKit(Boolean kit) {
    this.kit = kit;
  }

  public String getFile() {
    return this.file;
  }

  public void setFile(String file) {
    this.file = file;
  }

  public String getReplace() {
    return this.replace;
  }

  public void setReplace(String replace) {
    this.replace = replace;
  }
}
