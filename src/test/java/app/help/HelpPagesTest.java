/*
 * Reads the help map resource with JDOM, asks the program's help broker for the URL of each map
 * element's help-id, and requires that URL to name an existing file. A second test checks that the
 * broker the program holds is the very object HelpFileBroker hands out as its default.
 */
package app.help;

import static org.junit.Assert.*;

import java.io.File;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;

/** Job: each topic of /resources/help-content.xml resolves to a page that ships (help/ under the start directory). */
public class HelpPagesTest {
    @Test
    public void everyTopicResolvesToAShippedPage() throws Exception {
        HelpBroker broker = new ProgramFixture().application.getHelpBroker();
        Element map = new SAXBuilder().build(getClass().getResource("/resources/help-content.xml")).getRootElement();
        // getChildren gives a raw list, hence the cast; the id is the assertion message, so a
        // failure names the topic that has no page.
        for (Object o : map.getChildren("map")) {
            String id = ((Element) o).getAttributeValue("help-id");
            // Turning the URL into a File works only for file: URLs; any other scheme makes the
            // File constructor throw.
            assertTrue(id, new File(broker.getUrl(id).toURI()).isFile());
        }
    }

    @Test
    public void theBrokerTheProgramCreatedIsTheDefaultInstance() throws Exception {
        // assertSame compares identity, so two equal but separate brokers would fail.
        assertSame(new ProgramFixture().application.getHelpBroker(), HelpFileBroker.getDefaultInstance());
    }
}
