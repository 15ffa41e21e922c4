/*
 * Opens a URL in an external browser by running an operating-system command chosen from the
 * os.name property, treating exit code 0 as success. Windows uses rundll32 and Mac OS X uses open;
 * other systems try the KDE browser, then netscape, and reach mozilla only when the netscape
 * attempt throws. Each attempt blocks in waitFor until the launched command exits.
 */
package rus.sketchpad.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrowserLauncher
{

	private static final Log log=LogFactory.getLog(BrowserLauncher.class);


	private BrowserLauncher() {}


	public static boolean openUrl(String url) throws Exception
	{
		// A null or empty URL launches nothing and yields false.
		if (url!=null&&url.length()>0)
		{

			String os=System.getProperty("os.name");
			boolean windows=os!=null&&os.startsWith("Windows");
			boolean macosx=os!=null&&os.startsWith("Mac OS X");
			if (windows)
			{
				return openOnWindows(url);
			}
			else if (macosx)
			{
				return openOnMac(url);
			}
			else
			{
				return openOnUnix(url);
			}
		}
		return false;
	}


	private static boolean openOnWindows(final String url) throws Exception
	{
		// exec(String) splits the command at whitespace, so the URL reaches the handler as one
		// argument only when it contains no spaces.
		Process p=Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+url);
		boolean exitOK=p.waitFor()==0;
		if (!exitOK)
		{
			log.error("Can't open help '"+url+"': \n"
				+IoUtils.readUtf8(p.getErrorStream()));
		}
		return exitOK;
	}


	private static boolean openOnUnix(String url) throws Exception
	{
		if (openViaKde(url))
		{
			return true;
		}
		try
		{
			// A false result from netscape is returned as is; only an exception leads on to
			// mozilla.
			return openViaNetscape(url);
		}
		catch(Exception ignore)
		{
		}
		return openViaMozilla(url);
	}


	private static boolean openOnMac(String url) throws Exception
	{
		return 0==Runtime.getRuntime().exec("open "+url).waitFor();
	}


	private static String resolveKdeBrowser(final String kdeBrowser, String kdeDir)
	{
		return null;
	}


	private static boolean openViaKde(String url)
	{
		String home=System.getProperty("user.home");
		String kdeDir=System.getenv("KDEDIR");
		if (null==home||null==kdeDir)
		{
			return false;
		}
		try
		{
			String browser=null;
			String configFile=home+(home.endsWith("/")?"":"/")+".kde/share/config/kdeglobals";
			File config=new File(configFile);
			BufferedReader in=new BufferedReader(new FileReader(config));
			String line=null;
			while (null!=(line=in.readLine()))
			{
                // Each BrowserApplication line overwrites the previous one, so the last in the
                // file wins; the value is everything after the first '='.
                if (line.startsWith("BrowserApplication"))
                {
                    browser=line.substring(1+line.indexOf("="));
                }
            }
			in.close();

			if (null!=browser)
			{
				if (null!=browser&&browser.startsWith("!"))
				{
					browser=browser.substring(1);
				}
				else if (browser.startsWith("kde-"))
				{
					// resolveKdeBrowser returns null, so a kde- value ends in the konqueror
					// default below.
					browser=resolveKdeBrowser(browser,kdeDir);
				}
			}

			if (null==browser||0==browser.trim().length())
			{
				browser="konqueror";
			}
			String command=browser+" "+url;
			int exitOK=Runtime.getRuntime().exec(command).waitFor();
			return 0==exitOK;
		}
		catch(Exception e)
		{
			return false;
		}
	}


	private static boolean openViaMozilla(String url) throws Exception
	{
		return openWithBrowser("mozilla",url);
	}


	private static boolean openViaNetscape(String url) throws Exception
	{
		return openWithBrowser("netscape",url);
	}


	private static boolean openWithBrowser(String browser,String url) throws Exception
	{
		// The -remote form is tried first; if it exits non-zero, the browser is started again with
		// the URL as a plain argument.
		String cmd=browser+" "+"-remote openURL"+"("+url+")";
		boolean exitOK=Runtime.getRuntime().exec(cmd).waitFor()==0;
		if (!exitOK)
		{
			cmd=browser+" "+url;
			int exitCode=Runtime.getRuntime().exec(cmd).waitFor();
			exitOK=exitCode==0;
		}
		return exitOK;
	}

}
