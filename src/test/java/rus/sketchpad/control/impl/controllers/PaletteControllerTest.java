/*
 * Loads the program's command definitions, drops every element whose id starts with "color-table",
 * and builds a command manager from the rest. Dynamic proxies wire that manager in, so the view
 * manager, application and dispatcher that PaletteController sees all lead to it. The controller,
 * given one named colour, is attached twice, must register that colour's command, and must take a
 * new user colour in the palette before it is detached.
 */
package rus.sketchpad.control.impl.controllers;

import static org.junit.Assert.*;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;
import org.valtenix.command.CommandManager;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IViewManager;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.view.CommandManagerFactory;

/** Job: the colour tool registers its colour buttons, and follows palette changes, with command layouts that have no colour table. */
public class PaletteControllerTest {
    @Test
    public void withoutTheColorTableGroupTheNamedColorsRegisterAndAColorCanBeAdded() throws Exception {
        ProgramFixture program = new ProgramFixture();
        // the program's command definitions without the colour table groups
        Element defs = new SAXBuilder().build(getClass().getResource("/rus/sketchpad/gui/commands-definition.xml")).getRootElement();
        // Giving "" as the default id means an element without an id is kept, since "" does not
        // start with "color-table".
        defs.getChildren().removeIf(e -> ((Element) e).getAttributeValue("id", "").startsWith("color-table"));
        // The manager is built from the program's command-manager template bean, with the reduced
        // definitions.
        CommandManager bare = CommandManagerFactory.createCommandManager(defs, null,
                (CommandManager) program.initializer.getBean("command-manager-template"));
        assertFalse(bare.isGroup("color-table"));
        // The proxies form a chain: the dispatcher returns app, app returns views, and views
        // returns the bare manager; every other call goes to the real objects.
        IViewManager views = delegate(IViewManager.class, program.application.getViewManager(), "getCommandManager", bare);
        IApplicationGlobal app = delegate(IApplicationGlobal.class, program.application, "getViewManager", views);
        IActionDispatcher d = delegate(IActionDispatcher.class, program.application.getActionDispatcher(), "getApplication", app);
        PaletteController palette = new PaletteController(Collections.singletonMap("color:red", Color.RED));
        palette.attach(app, d);
        // Both attach calls are made on the same controller; the test needs each of them to return
        // normally.
        palette.attachQuietly(app, d);
        assertNotNull(bare.findCommand("color:red"));
        // The palette changes while the controller is attached, so the controller follows the
        // change; the test passes if nothing throws.
        app.getConstructionDefaults().getPalette().addUserColor(new Color(1, 2, 3));
        palette.detach();
    }

    @SuppressWarnings("unchecked")
    private static <T> T delegate(Class<T> type, T target, String method, Object result) {
        // Any call whose method has the given name returns the fixed result, whatever its
        // arguments, including overloads of that name; every other call is invoked reflectively on
        // target.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, m, args) -> {
            if (m.getName().equals(method)) return result;
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The reflective wrapper is removed so that callers see the target's own
                // exception.
                throw e.getCause();
            }
        });
    }
}
