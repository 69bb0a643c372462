/*
 * Unwraps a class file transformer. If the argument's runtime class is named exactly
 * JBOSS_TRANSFORMER and its transformer field holds a non-null value, that value is returned;
 * otherwise the argument itself is returned, and null stays null.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.instrument;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Test hack only.
 */
public class Wildfly13ClassTransformerHelper {

    public static Object getDelegatingClassFileTransformer(Object transformer) {
        if (transformer == null) {
            return null;
        }
        Class<?> transformerClass = transformer.getClass();
        if (JBOSS_TRANSFORMER.equals(transformerClass.getName())) {
            Object wrappedTransformer = ReflectionUtil.getFieldValue(transformer, "transformer");
            if (wrappedTransformer != null) {
                return wrappedTransformer;
            }
        }
        return transformer;
    }

    private final static String JBOSS_TRANSFORMER = "org.jboss.modules.JLIClassTransformer";
}
