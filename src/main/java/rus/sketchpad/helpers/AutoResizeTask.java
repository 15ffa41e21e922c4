/*
 * Resizes the active sheet's canvas to fit its content when a check has been requested, resizing
 * is enabled and the sheet's settings ask for sizing by content. run tests these conditions on the
 * calling thread and queues the work for the Swing event thread, where the runnable tests them
 * again together with the canvas, since they can change before it runs. One instance is kept
 * statically; install creates and starts it, and activeSheetChanged keeps its sheet current.
 */
package rus.sketchpad.helpers;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ViewCanvas;

public final class AutoResizeTask extends TimerTask implements
		IWorkbookSheetListener {

	private static final Log log=LogFactory.getLog(AutoResizeTask.class);

	private final IApplicationGlobal application;

	private ISheet activeSheet;
	
	private boolean enabled=true;
	
	private boolean needCheck=false;
	
	private final Runnable runnable=new Runnable()
	{
		public void run() {
			
			log.info("auto-resize:"+enabled+", needCheck:"+needCheck);
			if (enabled&&needCheck)
			{
				ViewCanvas canvas = getCanvas();
				if (activeSheet == null || canvas == null) {
					return;
				}				
				if (activeSheet.getSettings().isSizeByContent()) {
					ModelHelpers.normalizeCanvasSize(activeSheet, canvas);
				}								
			}
		}
	};
	
	private ViewCanvas getCanvas() {
		return application.getViewManager().getViewCanvas();
	}

	private IWorkbook getWorkbook() {
		return application.getWorkbook();
	}

	@Override
	public synchronized void run() {
		if (!enabled)
		{
			return;
		}
		if (!needCheck)
		{
			return;
		}	
		if (activeSheet == null) {
			return;
		}				
		if (activeSheet.getSettings().isSizeByContent()) {
			try
			{
				// invokeLater only queues the runnable, so this catch sees errors from queuing,
				// not from the resize itself.
				SwingUtilities.invokeLater(runnable);
			}
			catch(Exception e)
			{
				log.error("Error",e);
			}
		}		
	}

	public AutoResizeTask(IApplicationGlobal application) {
		this.application = application;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void start() {
		// activeSheet is still null at this point, so this first run returns before queuing
		// anything; later checks use the sheet read below or set by activeSheetChanged.
		requestCheck();
		this.getWorkbook().addWorkbookSheetsListener(this);
		activeSheet = this.getWorkbook().getActiveSheet();
	}
	
	private void requestCheck()
	{
		needCheck=true;
		run();		
	}

	public void sheetListChanged() {
	}

	public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
		activeSheet = newSheet;

	}

	private static AutoResizeTask instance = null;

	public static AutoResizeTask install(IApplicationGlobal application) {
		if (instance == null) {
			instance = new AutoResizeTask(application);
			instance.start();
		}
		return instance;
	}

	public static void stop() {
		// Only the static reference is cleared; the next install builds and starts a new task.
		instance = null;		
	}
	
	public static AutoResizeTask getInstance() {
		return instance;
	}
	
	public static void checkNow()
	{
		if (instance!=null)
		{
			instance.requestCheck();
		}
	}

}
