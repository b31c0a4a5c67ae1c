/*
 * Stand-in for the outside org.jocean.util package (no registry serves it): the JDK's property
 * editor for a type name, primitive names included.
 */
package org.jocean.util;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

import org.springframework.util.ClassUtils;

public class DefaultPropertyEditorSource {

    public PropertyEditor getPropertyEditor(String typeName) {
        try {
            return PropertyEditorManager.findEditor(ClassUtils.forName(typeName, getClass().getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown type " + typeName, e);
        }
    }
}
