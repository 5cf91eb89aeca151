/*
 * Holds the ConfigFileInfo entries from the configfile children of one configfiles element, plus
 * that element's version attribute. LicenseConfigFile builds one collection per configfiles
 * element.
 */
package kd.bos.license.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ConfigFileCollection
  extends ArrayList<ConfigFileInfo>
{
  private static final String ATTR_VERSION = "version";
  private static final String ELEMENT_NAME = "configfile";
  private String version;

  public ConfigFileCollection()
  {
  }

  public ConfigFileCollection(LicenseConfigFile parent, Element element)
  {
    this();
    if (element != null) {
      parse(element, parent);
      trimToSize();
    }
  }

  public final void parse(Element element, LicenseConfigFile parent) throws ConfigParseException {
    String temp = element.attributeValue("version");
    // A missing version attribute becomes an empty string; a present one is trimmed.
    this.version = (temp == null ? "" : temp.trim());
    List list = element.elements("configfile");
    if ((list != null) && (!list.isEmpty())) {
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        // The element parameter is reused as the loop variable. The version has already been read
        // from the outer element at this point.
        element = (Element)iterator.next();
        add(new ConfigFileInfo(element, parent));
      }
    }
  }

  public String getVersion()
  {
    return this.version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
