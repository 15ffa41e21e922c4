package rus.sketchpad.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The program's command line: options "-name=value" (or "--name=value"; a bare "-name" means
 * "true") and positional parameters (e.g. a construction file to open). A lone "--" ends the
 * options; everything after it is a parameter.
 */
public class CommandLineArgs {

    private final Properties options = new Properties();
    /**
     * The parameters are kept in command-line order.
     */
    private final List params = new ArrayList();

    public CommandLineArgs(String[] args) {
        boolean optionsEnded = false;
        // Null args give no options and no parameters.
        if (args == null)
            return;
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (arg == null)
                continue;
            // After "--", arguments starting with a dash are kept as parameters.
            if (!optionsEnded && arg.equals("--")) {
                optionsEnded = true;
            } else if (!optionsEnded && arg.length() > 1 && arg.charAt(0) == '-') {
                String option = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
                final int eq = option.indexOf('=');
                // "--size=10" sets size to "10", and "-v" sets v to "true". A later repeat of a
                // name overrides the earlier one. With "-=x" the '=' sits at index 0, so the
                // option "=x" is set to "true".
                if (eq > 0)
                    options.setProperty(option.substring(0, eq), option.substring(eq + 1));
                else
                    options.setProperty(option, "true");
            } else {
                params.add(arg);
            }
        }
    }

    public boolean hasParams() {
        return !params.isEmpty();
    }

    public int getParamCount() {
        return params.size();
    }

    public String getParam(int index) {
        return (String) params.get(index);
    }

    public String getOption(String name) {
        return options.getProperty(name);
    }

    /**
     * The options, as the properties given to the program initializer.
     */
    public Properties toProperties() {
        final Properties result = new Properties();
        result.putAll(options);
        return result;
    }
}
