/*
 * Checks three helpers in this package: a bean-definition visitor that fills "${...}"
 * placeholders, the id generator's main method, and a text-to-map parser. Each test builds its
 * input, calls the helper and asserts on the result. The visitor test builds a fresh definition
 * per run through a shared builder, so its two runs can't affect each other.
 */
package stc.skymobi.netty.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

import stc.skymobi.netty.util.config.LazyBeanDefinitionVisitor;

public class UtilitiesTest {

    private static GenericBeanDefinition visited(boolean ignoreInvalidKeys) {
        final Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        // The false flag makes Spring's helper throw IllegalArgumentException for a placeholder
        // with no property, such as port, instead of leaving "${port}" as it is. Both visitor
        // cases depend on that exception.
        final PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", null, false);
        StringValueResolver resolver = value -> helper.replacePlaceholders(value, properties);
        GenericBeanDefinition definition = new GenericBeanDefinition();
        // There is one resolvable placeholder, one unresolvable one and one plain value, so each
        // path through the visitor is reached.
        definition.getPropertyValues().add("host", "${host}").add("port", "${port}").add("name", "plain");
        new LazyBeanDefinitionVisitor(resolver, ignoreInvalidKeys).visitBeanDefinition(definition);
        return definition;
    }

    @Test
    public void lazyVisitorResolvesPlaceholdersAndDropsUnresolvableKeysWhenTold() {
        GenericBeanDefinition definition = visited(true);
        assertEquals("127.0.0.1", definition.getPropertyValues().get("host"));
        assertEquals("plain", definition.getPropertyValues().get("name"));
        // With ignoring on, the unresolvable key is removed outright rather than kept as raw
        // "${port}" text.
        assertFalse(definition.getPropertyValues().contains("port"));
        try {
            visited(false);
            fail("an unresolvable key is an error unless ignored");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("port"));
        }
    }

    @Test
    public void integerUuidMainChecksItsIdsAcrossThreadsAndPrintsTheTime() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once; the finally block puts the real
        // stdout back even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            IntegerUUID.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The trimmed output must be a single run of digits, e.g. "153", with no other text.
        assertTrue(printed.toString().trim().matches("\\d+"));
        assertTrue(IntegerUUID.nextUUID() >= 10000);
    }

    @Test
    public void stringToMapParsesPairsAndSkipsMalformedOnes() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("a", "1");
        expected.put("b", "2");
        // Pairs split on commas with spaces trimmed; "bad" (no colon) and "c:3:4" (two colons) are
        // expected to be dropped, leaving {a=1, b=2}.
        assertEquals(expected, StringUtils.stringToMap("a:1, b:2, bad, c:3:4"));
        // A null input must give an empty map rather than null or an exception.
        assertEquals(Collections.emptyMap(), StringUtils.stringToMap(null));
    }
}
