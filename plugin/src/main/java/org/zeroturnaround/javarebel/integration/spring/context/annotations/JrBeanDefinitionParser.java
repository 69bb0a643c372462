package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Added to the component-scan parser: parses an element again without registering its scanner.
 */
public interface JrBeanDefinitionParser {
  BeanDefinition reparse(Element element, ParserContext parserContext);
}
