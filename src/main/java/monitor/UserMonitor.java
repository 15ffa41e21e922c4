/*
 * Writes a log of user actions, covering dialogs opened and tools invoked together with how they
 * were triggered, when the spy-user system property is "true". The static initializer runs once
 * when the class is first used. It detaches parent handlers, adds a UTF-8 file handler, then logs
 * JVM, OS and a timing figure. The static methods only call log.info, so their output depends on
 * what that setup left attached.
 */
package monitor;

import app.UiUtils;

import action.ActionControllerCommand;

import controller.KeyBindingTarget;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;
import rus.sketchpad.gui.dialogs.SwixmlDialog;
import rus.sketchpad.helpers.IoUtils;

/**
 * This class performs user-action monitoring.
 */
public class UserMonitor
{

	private static final Logger log = Logger.getLogger("big-brother");
	
	static
	{
		try
		{
			// The default is "false", so an absent property disables monitoring and leaves the
			// logger's parent handlers in place.
			if ("true".equals(System.getProperty("spy-user", "false")))
			{
				System.out.println("BIG-BROTHER:User monitoring enabled");

				// Turned off before the file handler is added, so records go only to the file and
				// not also to the console.
				log.setUseParentHandlers(false);
	
				try
				{
	                final String log_name = System.getProperty(
	                        "spy-log-name",
	                        IoUtils.getSettingsFile("big-brother.log").getAbsolutePath());
	                // Append mode keeps records from earlier runs in the same file; the file is
	                // spy-log-name if set, otherwise a settings file.
	                final FileHandler fh = new FileHandler(log_name, true);
					fh.setLevel(Level.INFO);
					fh.setEncoding("UTF-8");
					fh.setFormatter(new MonitorLogFormatter());

					log.addHandler(fh);
				}
				catch(final IOException e)
				{
					// If setup fails here, parent handlers are already off and no handler was
					// added, so later records are dropped.
					System.err.println("Error in configuring monitoring log:" + e.getMessage());
				}
				catch(final Throwable e)
				{
					System.err.println("Error in configuring monitoring log:" + e.getMessage());
				}

				log.info(String.format("JVM: %1$s %2$s", System.getProperty("java.version"), System.getProperty("java.vendor")));
				log.info(String.format("OS: %1$s %2$s %3$s", System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version")));

				// measure some delay on current CPU
				{
	                // Iteration count comes from spy-speed-count, defaulting to 1000000.
	                final int n = Integer.getInteger("spy-speed-count", 1000000);
	                final long t1 = System.currentTimeMillis();
					float f = 0;
					for (int i = 0; i < n; i += n)
						f = (f + (float)Math.sqrt(i)) * n;	// <- simple energy-consuming operation
					final long t2 = System.currentTimeMillis();
					// Logs elapsed milliseconds over n iterations.
					log.info(String.format("Calibrating delay using timer specific routine: %1$s/%2$s", t2 - t1, n, f));	// ms
				}
			}
			else
				System.out.println("BIG-BROTHER:User monitoring disabled");

		}
		catch(final Throwable e)
		{
			// Catching Throwable keeps class initialization from failing, which would otherwise
			// make every later call on UserMonitor throw.
			System.out.println("BIG-BROTHER:User monitoring configuration failed:" + e.getMessage());
		}
	}

	private UserMonitor()
	{
	}

	/**
	 * Properties editors are logged without detail. SwixmlDialog is identified by its form path,
	 * falling back to its class when there is no path. Every other dialog is identified by its
	 * class.
	 */
	public static void logDialogOpened(final JDialog dialog)
	{
		if (dialog instanceof PropertiesEditorDialogMulti)
		{
			log.info("dialog opened:");
		}
		else if (dialog instanceof SwixmlDialog)
		{
            final SwixmlDialog sd = (SwixmlDialog)dialog;
	        final String xfp = sd.getXulFormPath();
			if (xfp != null)
				log.info("dialog opened:" + xfp);
			else
				log.info("dialog opened:" + sd.getClass());
		}
		else
			log.info("dialog opened:" + dialog.getClass());
	}

	public static void logToolInvoked(final ActionControllerCommand c)
	{
        // The invoker hint is the object that triggered the command and may be absent, which falls
        // through to the unknown case.
        final Object invoker = c.getHint("org.valtenix.command.invoker");
        final String ctr_id = c.getEvent().getControllerID();
        final String tool_id = c.getId();

		// JMenuItem is a subclass of AbstractButton, so it must be tested first or menu items
		// would be reported as toolbar buttons; an item with no enclosing menu bar is taken as a
		// popup.
		if (invoker instanceof JMenuItem)
		{
			if (UiUtils.findMenuBar((JMenuItem)invoker) != null)
			{
				log.info("tool " + ctr_id + "[" + tool_id + "] invoked via menu");
			}
			else
			{
				log.info("tool " + ctr_id + "[" + tool_id + "] invoked via popup");
			}
		}
		else if (invoker instanceof KeyBindingTarget)
			log.info("tool " + ctr_id + "[" + tool_id + "] invoked via hotkey");
		else if (invoker instanceof AbstractButton)
			log.info("tool " + ctr_id + "[" + tool_id + "] invoked via toolbar");
		else
			log.info("tool " + ctr_id + "[" + tool_id + "] invoked via unknown way");
	}

}
