/*
 * Resolves placeholders in bean property values as Spring's BeanDefinitionVisitor does, but can
 * tolerate values that fail to resolve. With ignoreInvalidKeys true, a property whose resolution
 * throws IllegalArgumentException is logged at info level and removed from the definition instead
 * of aborting the whole visit.
 */
package stc.skymobi.netty.util.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringValueResolver;

public class LazyBeanDefinitionVisitor extends BeanDefinitionVisitor {

	private static final Logger logger = LoggerFactory
			.getLogger(LazyBeanDefinitionVisitor.class);

	private boolean ignoreInvalidKeys;

	public LazyBeanDefinitionVisitor(StringValueResolver valueResolver,
			boolean ignoreInvalidKeys) {
		super(valueResolver);
		this.ignoreInvalidKeys = ignoreInvalidKeys;
	}

	@Override
	protected void visitPropertyValues(MutablePropertyValues pvs) {
		// getPropertyValues returns an array copy, so adding or removing entries in pvs during the
		// loop does not disturb iteration.
		PropertyValue[] pvArray = pvs.getPropertyValues();
		for (PropertyValue pv : pvArray) {
			try {
				Object newVal = resolveValue(pv.getValue());
				// Only changed values are written back; add replaces the existing entry of the
				// same name.
				if (!ObjectUtils.nullSafeEquals(newVal, pv.getValue())) {
					pvs.add(pv.getName(), newVal);
				}
			} catch (IllegalArgumentException ex) {
				if (!ignoreInvalidKeys) {
					throw ex;
				} else {
					logger.info(ex.getMessage());
					pvs.removePropertyValue(pv);
				}
			}
		}
	}

}
