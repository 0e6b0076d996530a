/*
 * Builds a small fixed configuration tree, writes it to an XML document, prints that document to
 * standard output, reads it back and checks that the result matches the original.
 * makeTestConfiguration and createParam build the tree. The compare overloads walk the original
 * and the result together and throw a RuntimeException at the first difference, so a normal return
 * from main means the round trip held. The static count field gives every created parameter a new
 * identifier.
 */
package telbetix.framework.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.config.instance.ConfigGroupImpl;
import telbetix.framework.config.instance.ConfigParamImpl;
import telbetix.framework.config.instance.ConfigurationImpl;
import telbetix.framework.config.instance.MapperFromConfigurationToXML;
import telbetix.framework.config.instance.MapperFromXMLToConfiguration;
import telbetix.framework.config.instance.StandardConfigFactory;
import telbetix.framework.util.XMLHelper;

public class TestXMLConfiguration {
    /**
     * Shared counter behind the parameter identifiers. It is never reset, so a second
     * makeTestConfiguration call in the same JVM continues the numbering instead of repeating it.
     */
    static int count = 0;

    /**
     * Builds two top-level groups with three parameters each, plus a nested group inside group2,
     * and three root attributes. Parameters are created in order, so group1 gets P0 to P2, group2
     * gets P3 to P5 and group2a gets P6 to P8.
     */
    public static IConfiguration makeTestConfiguration() {
        ConfigurationImpl config = new ConfigurationImpl();
        Map<String, String> properties = new HashMap<String, String>();
        List<IConfigGroup> groups = new ArrayList<IConfigGroup>();

        properties.put("KEY1", "VALUE1");
        properties.put("KEY2", "VALUE2");
        properties.put("KEY3", "VALUE3");

        config.setAttributes(properties);

        ConfigGroupImpl group1 = new ConfigGroupImpl("group1", "ID1");
        ConfigGroupImpl group2 = new ConfigGroupImpl("group2", "ID2");

        groups.add(group1);
        groups.add(group2);

        // The groups are handed over while still empty; this works because ConfigurationImpl
        // stores the same group objects, so the parameters added afterwards still appear in the
        // configuration.
        config.setConfiguration(groups);

        group1.addConfigParam(createParam("group1.param1", "group1.param1.value"));
        group1.addConfigParam(createParam("group1.param2", "group1.param2.value"));
        group1.addConfigParam(createParam("group1.param3", "group1.param3.value"));

        group2.addConfigParam(createParam("group2.param1", "group2.param1.value"));
        group2.addConfigParam(createParam("group2.param2", "group2.param2.value"));
        group2.addConfigParam(createParam("group2.param3", "group2.param3.value"));

        // group2a reuses group2's parameter type names, but its identifiers still differ (P6 to
        // P8) because the counter keeps advancing.
        ConfigGroupImpl group2a = new ConfigGroupImpl("group2a", "ID2a");
        group2a.addConfigParam(createParam("group2.param1", "group2.param1.value"));
        group2a.addConfigParam(createParam("group2.param2", "group2.param2.value"));
        group2a.addConfigParam(createParam("group2.param3", "group2.param3.value"));

        group2.addConfigGroup(group2a);

        return config;
    }

    /**
     * Builds the identifier as "P" plus the counter and then increments the counter, so the first
     * call yields P0 and the next P1.
     */
    public static IConfigParam createParam(String name, String value) {
        IConfigParam param = new ConfigParamImpl(name, "P" + (count++));
        param.setValue(value);

        return param;
    }

    /**
     * Two nulls count as equal. Exactly one null, or a failed equals check, throws a
     * RuntimeException whose message starts with the given label.
     */
    public static void testEquality(String name, Object source, Object target) {
        if (source == null && target == null) {
            return;
        } else if (source == null || target == null) {
            throw new RuntimeException(name + " are not equal: one object is null");
        }

        if (!source.equals(target)) {
            throw new RuntimeException(name + " are not equal: " + source + " != " + target);
        }
    }

    /**
     * Uses the same null rule as testEquality but compares only the element counts, never the
     * elements themselves.
     */
    public static void testSize(String name, Collection<?> source, Collection<?> target) {
        if (source == null && target == null) {
            return;
        } else if (source == null || target == null) {
            throw new RuntimeException(name + " are not equal: one object is null");
        }

        if (source.size() != target.size()) {
            throw new RuntimeException(name + " are not equal: " + source + " != " + target
                    + " have different size");
        }
    }

    /**
     * Checks the type name, the concrete class and the value. The identifier is not compared here,
     * because callers already found the pair by identifier.
     */
    public static void compare(IConfigParam source, IConfigParam target) {
        testEquality("Name of configuration group", source.getTypeName(), target
                .getTypeName());
        testEquality("Implementationat classes", source.getClass(), target
                .getClass());
        testEquality("value", source.getValue(), target.getValue());

    }

    /**
     * Children are matched by identifier rather than by position. Each side's children are looked
     * up in the other side's map, so a child present on only one side is reached from whichever
     * side holds it. Both passes recurse, so every nested pair is compared twice.
     */
    public static void compare(IConfigGroup source, IConfigGroup target) {
        testEquality("Name of configuration group", source.getTypeName(), target
                .getTypeName());
        testEquality("Implementationat classes", source.getClass(), target
                .getClass());

        if (source.getConfigGroups() != null) {
            for (IConfigGroup elementA : source.getConfigGroups()) {
                IConfigGroup elementB = target.getConfigGroupMap().get(
                        elementA.getIdentifier());

                testEquality("Implementationat classes", elementA.getClass(), elementB.getClass());
                compare(elementA, elementB);
            }

            for (IConfigGroup elementA : target.getConfigGroups()) {
                IConfigGroup elementB = source.getConfigGroupMap().get(
                        elementA.getIdentifier());
                testEquality("Implementationat classes", elementA.getClass(), elementB.getClass());
                compare(elementA, elementB);
            }
        }
        if (source.getConfigParams() != null) {
            for (IConfigParam elementA : source.getConfigParams()) {
                IConfigParam elementB = target.getConfigParamMap().get(
                        elementA.getIdentifier());

                testEquality("Implementationat classes", elementA.getClass(), elementB.getClass());
                compare(elementA, elementB);
            }

            for (IConfigParam elementA : target.getConfigParams()) {
                IConfigParam elementB = source.getConfigParamMap().get(
                        elementA.getIdentifier());

                testEquality("Implementationat classes", elementA.getClass(), elementB.getClass());
                compare(elementA, elementB);
            }
        }
    }

    /**
     * Top-level groups are paired by position, so both configurations must return their groups in
     * the same order. The size check runs first so that indexing configGroupTarget cannot go past
     * its end.
     */
    public static void compare(IConfiguration source, IConfiguration target) {
        List<IConfigGroup> configGroupSource;
        List<IConfigGroup> configGroupTarget;
        
        configGroupSource = new ArrayList<IConfigGroup>(source.getConfiguration());
        configGroupTarget = new ArrayList<IConfigGroup>(target.getConfiguration());
        
        testSize("Size of child groups", configGroupSource, configGroupTarget);

        if (configGroupSource != null) {
            for (int i = 0; i < configGroupSource.size(); i++) {
                IConfigGroup groupA = configGroupSource.get(i);
                IConfigGroup groupB = configGroupTarget.get(i);

                compare(groupA, groupB);
            }
        }
    }

    public static void main(String[] args) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException,
            TransformerException {
        IConfiguration config = makeTestConfiguration();
        MapperFromConfigurationToXML configToXML = new MapperFromConfigurationToXML();

        // A null type means the mapper encrypts nothing, so values are written and read back as
        // plain text.
        Document doc = configToXML.translateTo(config, null);

        Transformer t = XMLHelper.getTransformer("UTF-8", true, "1.0", "yes");

        t.transform(new DOMSource(doc), new StreamResult(System.out));

        MapperFromXMLToConfiguration configFromXML = new MapperFromXMLToConfiguration(new StandardConfigFactory(),
                null);


        // Reads back from the in-memory DOM that was just printed, not from the printed text.
        IConfiguration configRead = configFromXML.readFromXML(doc);
        compare(config, configRead);
    }

}
