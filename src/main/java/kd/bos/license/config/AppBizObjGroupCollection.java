/*
 * Holds the list of AppBizObjGroupInfo entries read from the appBizObjGroupMap children of one XML
 * element. toElement writes those entries back in list order under an appBizObjGroupMaps wrapper.
 */
package kd.bos.license.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@SuppressWarnings("rawtypes")
public class AppBizObjGroupCollection extends ArrayList<AppBizObjGroupInfo>
{
  private static final String ELEMENT_NAME = "appBizObjGroupMap";
  private static final String COLLECTION_ELEMENT_NAME = "appBizObjGroupMaps";

  public AppBizObjGroupCollection()
  {
  }

  public AppBizObjGroupCollection(LicenseConfig licenseConfig, Element licenseConfigElement)
    throws ConfigParseException
  {
    this();
    // A null element leaves the list empty. trimToSize runs only after parsing.
    if (licenseConfigElement != null) {
      parse(licenseConfigElement, licenseConfig);
      trimToSize();
    }
  }

  public final void parse(Element licenseConfigElement, LicenseConfig licenseConfig)
    throws ConfigParseException
  {
    // Only direct children named appBizObjGroupMap are read. Each becomes one entry, in document
    // order.
    List list = licenseConfigElement.elements(ELEMENT_NAME);

    if ((list != null) && (!list.isEmpty())) {
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        Element appBizObjGroupElement = (Element)iterator.next();
        add(new AppBizObjGroupInfo(appBizObjGroupElement, licenseConfig));
      }
    }
  }

  public Element toElement()
  {
    // The wrapper name matches the child that LicenseConfig.parse looks up, so the output can be
    // parsed again.
    Element configElement = DocumentHelper.createElement("appBizObjGroupMaps");
    int size = size();
    for (int i = 0; i < size; i++) {
      configElement.add(((AppBizObjGroupInfo)get(i)).toElement());
    }
    return configElement;
  }
}
