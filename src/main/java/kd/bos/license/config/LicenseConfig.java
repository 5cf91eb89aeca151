/*
 * Models a licenseconfig XML document: a version attribute and a collection of
 * app/business-object/group mappings. The static factories read XML from a file, a stream, a
 * string or bytes, and all of them end in createByInputStream or the same SAXReader setup before
 * calling parse. Every parse or I/O failure is wrapped in ConfigParseException. toElement and
 * toXML write the version and the parsed collection back out. A second collection exists only for
 * callers to set and read.
 */
package kd.bos.license.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class LicenseConfig
  implements Serializable, IConfigElement
{
  private static final long serialVersionUID = 925701064047291618L;
  private static final String ELEMENT_NAME = "licenseconfig";
  private static final String ATTR_VERSION = "version";
  private static final String ELEMENT_APP_BIZ_OBJ_GROUP_MAPS = "appBizObjGroupMaps";
  private String version = "";

  /**
   * parse fills this collection, and it is the only one that toElement writes.
   */
  private AppBizObjGroupCollection appBizObjGroupCol = new AppBizObjGroupCollection();

  /**
   * parse never sets this field. Only the setters fill it, and the deprecated V4 accessors and the
   * Lastest accessors read and write this same field.
   */
  private AppBizObjGroupCollection appBizObjGroupColV4 = new AppBizObjGroupCollection();

  public static LicenseConfig createByFileSystem(String licenseConfigFileAbsName) throws ConfigParseException
  {
    File licenseConfigFile = new File(licenseConfigFileAbsName);
    // A missing path or a directory skips parsing and raises ConfigParseException with a message.
    // Read and parse failures are wrapped instead.
    if ((licenseConfigFile.exists()) && (!licenseConfigFile.isDirectory())) {
      try {
        SAXReader saxReader = new SAXReader();
        // 禁止解析外部实体
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        Document document = saxReader.read(licenseConfigFile);

        Element licenseConfigElement = document.getRootElement();
        LicenseConfig licenseConfig = new LicenseConfig();
        licenseConfig.parse(licenseConfigElement);
        return licenseConfig;
      } catch (Exception e) {
        throw new ConfigParseException(e);
      }
    }
    throw new ConfigParseException("target file is not exsit or is not a file");
  }

  public static LicenseConfig createByInputStream(InputStream inputStream) throws ConfigParseException
  {
    try {
      SAXReader saxReader = new SAXReader();
      // 禁止解析外部实体
      saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      Document document = saxReader.read(inputStream);

      Element licenseConfigElement = document.getRootElement();
      LicenseConfig licenseConfig = new LicenseConfig();
      licenseConfig.parse(licenseConfigElement);
      return licenseConfig;
    } catch (Exception e) {
      // Any failure, including a NullPointerException from parse when the root has no version
      // attribute, surfaces as ConfigParseException.
      throw new ConfigParseException(e);
    }
  }

  public static LicenseConfig createByString(String licenseConfigXML) throws ConfigParseException {
    try {
      // The string is encoded as UTF-8 before parsing. UnsupportedEncodingException is an
      // IOException, so it is wrapped here.
      return createByInputStream(new ByteArrayInputStream(licenseConfigXML.getBytes("utf-8")));
    }
    catch (IOException e) {
      throw new ConfigParseException(e);
    }
  }

  public static LicenseConfig createByString(byte[] licenseConfigXML) throws ConfigParseException {
    try {
      return createByInputStream(new ByteArrayInputStream(licenseConfigXML));
    } catch (Exception e) {
      throw new ConfigParseException(e);
    }
  }

  public Element toElement()
  {
    Element elem = DocumentHelper.createElement("licenseconfig");
    elem.addAttribute("version", this.version);
    elem.add(this.appBizObjGroupCol.toElement());
    return elem;
  }

  public IConfigElement parse(Element obj) throws ConfigParseException
  {
    // The version attribute is required: attributeValue returns null when it is missing, and trim
    // then throws.
    this.version = obj.attributeValue("version").trim();

    Element appBizObjGroupColElement = obj.element("appBizObjGroupMaps");
    // A missing appBizObjGroupMaps child gives null here, and the collection constructor then
    // produces an empty list.
    this.appBizObjGroupCol = new AppBizObjGroupCollection(this, appBizObjGroupColElement);
    return this;
  }

  public String toXML() throws ConfigParseException {
    try {
      StringWriter stringWriter = new StringWriter();
      Throwable primaryException = null;
      try {
        // Serialises toElement, so the XML holds the version and appBizObjGroupCol only,
        // pretty-printed.
        Document document = DocumentHelper.createDocument(toElement());

        OutputFormat format = OutputFormat.createPrettyPrint();

        XMLWriter writer = new XMLWriter(stringWriter, format);
        writer.write(document);
        writer.close();
        return stringWriter.toString();
      }
      catch (Throwable caughtException)
      {
        primaryException = caughtException; throw caughtException;
      }
      finally {
        // If writing failed, an exception from closing the writer is attached as suppressed rather
        // than replacing the original one.
        if (stringWriter != null) if (primaryException != null) try { stringWriter.close(); } catch (Throwable closeException) { primaryException.addSuppressed(closeException); } else stringWriter.close(); 
      }
    } catch (IOException e) {
      throw new ConfigParseException(e);
    }
  }

  public String getversion() {
    return this.version;
  }

  public ValidateResult validate()
  {
    return new ValidateResult();
  }

  public IConfigElement getParent()
  {
    return null;
  }

  public AppBizObjGroupCollection getAppBizObjGroupCol() {
    return this.appBizObjGroupCol;
  }

  public void setAppBizObjGroupCol(AppBizObjGroupCollection appBizObjGroupCol) {
    this.appBizObjGroupCol = appBizObjGroupCol;
  }

  @Deprecated
  public AppBizObjGroupCollection getAppBizObjGroupColV4() {
    return this.appBizObjGroupColV4;
  }

  @Deprecated
  public void setAppBizObjGroupColV4(AppBizObjGroupCollection appBizObjGroupColV4) {
    this.appBizObjGroupColV4 = appBizObjGroupColV4;
  }

  public AppBizObjGroupCollection getLastestAppBizObjGroupCol()
  {
    return this.appBizObjGroupColV4;
  }

  public void setLastestAppBizObjGroupCol(AppBizObjGroupCollection appBizObjGroupColV4) {
    this.appBizObjGroupColV4 = appBizObjGroupColV4;
  }
}
