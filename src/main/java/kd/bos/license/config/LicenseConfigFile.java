/*
 * Reads a config XML document that names the current maximum license version, lists older
 * versions, and groups configfile entries. It is a list of ConfigFileCollection, one per
 * configfiles element under configfilesMap. createByString and createByInputStream parse with
 * external entities disabled and wrap every failure in ConfigParseException. toElement returns
 * null, so this type is read but never written back as XML.
 */
package kd.bos.license.config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LicenseConfigFile
  extends ArrayList<ConfigFileCollection>
  implements IConfigElement
{
  private static final long serialVersionUID = 925101032047291486L;
  private static final String ELEMENT_NAME = "config";
  private static final String ELEMENT_MAX_VERSION = "CURR_MAX_LIC_VERSION";
  private static final String ELEMENT_OLD_VERSIONS = "OLD_LIC_VERSIONS";
  private static final String ELEMENT_OLD_VERSION = "OLD_LIC_VERSION";
  private static final String ELEMENT_CONFIG_FILES_MAP = "configfilesMap";
  private static final String ELEMENT_CONFIG_FILES = "configfiles";
  private String maxVersion;
  /**
   * parse appends to this list and to the collection itself, so parsing twice into one instance
   * repeats entries.
   */
  private List<String> oldVersion = new ArrayList(8);

  public Element toElement()
  {
    return null;
  }

  @SuppressWarnings("unchecked")
public IConfigElement parse(Element obj) throws ConfigParseException {
    // Both CURR_MAX_LIC_VERSION and OLD_LIC_VERSIONS must exist. A missing one throws
    // NullPointerException, which createByInputStream wraps in ConfigParseException.
    this.maxVersion = obj.element("CURR_MAX_LIC_VERSION").getTextTrim();
    List list = obj.element("OLD_LIC_VERSIONS").elements("OLD_LIC_VERSION");
    for (Element element : (List<Element>) list) this.oldVersion.add(element.getTextTrim());
    Element configFiles = obj.element("configfilesMap");
    // configfilesMap is optional; without it the collection stays empty.
    if (configFiles != null) {
      list = configFiles.elements("configfiles");
      // Each configfiles element becomes one ConfigFileCollection, in document order, with this
      // object as its parent.
      for (Element element : (List<Element>) list) add(new ConfigFileCollection(this, element));
    }
    trimToSize();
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

  public static LicenseConfigFile createByString(byte[] licenseConfigXML) throws ConfigParseException {
    try {
      return createByInputStream(new ByteArrayInputStream(licenseConfigXML));
    } catch (Exception e) {
      throw new ConfigParseException(e);
    }
  }

  public static LicenseConfigFile createByInputStream(InputStream inputStream) throws ConfigParseException {
    try {
      SAXReader saxReader = new SAXReader();
      // 禁止解析外部实体
      saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      Document document = saxReader.read(inputStream);

      Element licenseConfigElement = document.getRootElement();
      LicenseConfigFile config = new LicenseConfigFile();
      config.parse(licenseConfigElement);
      return config;
    } catch (Exception e) {
      throw new ConfigParseException(e);
    }
  }

  public String getMaxVersion() {
    return this.maxVersion;
  }

  public void setMaxVersion(String maxVersion) {
    this.maxVersion = maxVersion;
  }

  public List<String> getOldVersion() {
    return this.oldVersion;
  }

  public void setOldVersion(List<String> oldVersion) {
    this.oldVersion = oldVersion;
  }
}
