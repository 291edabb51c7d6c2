/*
 * Checks ExperimentController's static property helpers against Properties holding one entry:
 * validateProperties trims an accepted value and refuses other keys with ConfigException, each
 * getter returns the stored text or its parsed form, a value that is no number fails to parse as a
 * long, and an empty Properties gives null or false.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

// every property key decodes to "" (see README)
public class ConfigurationTest {

    /**
     * One-entry Properties, so each test controls exactly what the helpers see.
     */
    private static Properties props(String key, String value) {
        Properties props = new Properties();
        props.setProperty(key, value);
        return props;
    }

    @Test
    public void validatePropertiesTrimsTheAllowedKeyAndRefusesOthers() {
        Properties props = props("", "  7 ");
        ExperimentController.validateProperties(props);
        // The padded value "  7 " is expected back as 7, written into the same Properties.
        assertEquals("7", props.getProperty(""));
        try {
            ExperimentController.validateProperties(props("unknown", "1"));
            // fail throws AssertionError, which catch (Exception) does not catch, so a missing
            // exception still fails the test.
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ConfigException);
        }
    }

    @Test
    public void gettersReadTheirKey() throws ConfigException {
        // One value, true, read four ways as text, as Boolean.TRUE by getOptionalBoolean and as
        // true by isEnabledProperty.
        Properties props = props("", "true");
        assertEquals("true", ExperimentController.getPlatform(props));
        assertEquals("true", ExperimentController.getRegion(props));
        assertEquals("true", ExperimentController.getServerUrl(props));
        assertEquals("true", ExperimentController.getStringProperty(props));
        assertEquals(Boolean.TRUE, ExperimentController.getOptionalBoolean(props));
        assertTrue(ExperimentController.isEnabledProperty(props));
        // The text 42 is expected to parse to the Long 42.
        assertEquals(Long.valueOf(42), ExperimentController.getLongProperty(props("", "42")));
    }

    @Test(expected = ConfigException.class)
    public void getLongPropertyRefusesAValueThatIsNoNumber() throws ConfigException {
        ExperimentController.getLongProperty(props("", "soon"));
    }

    @Test
    public void absentKeysGiveNullOrFalse() throws ConfigException {
        // With nothing set, every getter gives null, and isEnabledProperty gives false.
        Properties props = new Properties();
        assertNull(ExperimentController.getPlatform(props));
        assertNull(ExperimentController.getRegion(props));
        assertNull(ExperimentController.getServerUrl(props));
        assertNull(ExperimentController.getStringProperty(props));
        assertNull(ExperimentController.getLongProperty(props));
        assertNull(ExperimentController.getOptionalBoolean(props));
        assertFalse(ExperimentController.isEnabledProperty(props));
    }
}
