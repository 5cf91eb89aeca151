/*
 * Contract for configuration nodes that convert to and from dom4j Elements, validate, and link to
 * a parent.
 */
package kd.bos.license.config;

import org.dom4j.Element;

public interface IConfigElement {
    Element toElement();

    IConfigElement parse(Element element) throws ConfigParseException;

    ValidateResult validate();

    IConfigElement getParent() throws ConfigParseException;
}
