/*
 * Opens a feedback form in the external browser when the command runs. execute schedules a
 * background job that asks getFeedbackLink for the form address and then opens it on the UI
 * thread. getFeedbackLink picks a key from the product's bundle version and looks it up in the
 * urlInfo cache. On a miss it downloads a remote key=value file with downloadFileLines, parses it
 * with loadInfo, and looks the key up again. All feedback jobs share one scheduling rule, so they
 * never run at the same time.
 */
package com.velrator.help.bugreport.handlers;

import com.velrator.help.bugreport.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Version;

/**
 * Class show feedback IDE feedback in a form
 */
public class FeedbackHandler extends AbstractHandler {

	/**
	 * A system property of this name overrides where the key=value file is read from.
	 */
	private static final String ONLINE_FILE = System.getProperty("com.velrator.help.bugreport.onlineFile", "https://tool-support.example/autoupdate/support/smartbrowser/en-us/ToolNews/e2s/Url3.ini"); //$NON-NLS-1$
	private static final String FORMS_URL = "FormsUrl"; //$NON-NLS-1$

	// Jobs with this rule cannot run at the same time.
	private static class FeedbackJobMutex implements ISchedulingRule {
		@Override
		public boolean contains(ISchedulingRule rule) {
			// Compares by identity, so only the shared feedbackRule instance conflicts with itself
			// and other rules never block these jobs.
			if (rule == this) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			if (rule == this) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Static, so jobs from every handler instance are serialized against each other.
	 */
	private static final ISchedulingRule feedbackRule = new FeedbackJobMutex();

	/**
	 * Maps keys from the downloaded file to form addresses; entries are added or overwritten but
	 * never removed.
	 */
	private Map<String, String> urlInfo = new HashMap<>();

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Job showFeedBackJob = new Job("Showing feedback survey") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					URL feedbackLink = new URL(getFeedbackLink());

					IWorkbench workbench = PlatformUI.getWorkbench();
					// The download runs on the job thread, but the browser is opened through the
					// display's UI thread.
					workbench.getDisplay().asyncExec(() -> {
						IWorkbenchBrowserSupport browserSupport = workbench.getBrowserSupport();
						try {
							IWebBrowser browser = browserSupport.getExternalBrowser();
							browser.openURL(feedbackLink);
						} catch (PartInitException e) {
							Activator.logError("Error opening feedback URL", e);
						}
					});
				} catch (MalformedURLException e) {
					// a missing or invalid link is silently ignored
				}
				return Status.OK_STATUS;
			}
		};
		// The rule must be set before scheduling for the mutual exclusion to apply.
		showFeedBackJob.setRule(feedbackRule);
		showFeedBackJob.schedule();
		return null;
	}

	public String getFeedbackLink() {
		String info = ""; //$NON-NLS-1$
		try {
			// default url for all IDE.
			String urlKeyVersion = FORMS_URL;
			// get the specific URL.
			IProduct product = Platform.getProduct();

			// For example, a bundle version of 1.2.3.qualifier gives the key "FormsUrl_1.2.3",
			// because the qualifier is dropped; without a product the key stays "FormsUrl".
			if ((product != null) && (product.getDefiningBundle() != null)) {
				Version version = product.getDefiningBundle().getVersion();
				String productVer = String.format("%d.%d.%d", //$NON-NLS-1$
						version.getMajor(), version.getMinor(), version.getMicro());
				urlKeyVersion = FORMS_URL.concat("_").concat(productVer); //$NON-NLS-1$
			}

			info = urlInfo.get(urlKeyVersion);
			// Downloads only on a cache miss; if the file lacks the key, info stays null and every
			// later call downloads again.
			if ((info == null) || info.isBlank()) {
				loadInfo(downloadFileLines());
				info = urlInfo.get(urlKeyVersion);
			}
		} catch (MalformedURLException e) {
			Activator.logError("Error when reading info from URL " + ONLINE_FILE, e);
		}
		return info;
	}
	
	private List<String> downloadFileLines() throws MalformedURLException {
		List<String> lines = new ArrayList<>();
		URL url = new URL(ONLINE_FILE);
		// If an IOException occurs, the lines read before the failure are still returned.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			Activator.logError("Error when reading info from URL " + ONLINE_FILE, e);
		}

		return lines;
	}

	private void loadInfo(List<String> infos) {
		for (String info : infos) {
			if (info.contains("=")) { //$NON-NLS-1$
				// The limit of 2 keeps later '=' signs in the value, so "FormsUrl=a?b=c" maps
				// "FormsUrl" to "a?b=c"; on duplicate keys the last line wins.
				String[] infoParts = info.split("=", 2); //$NON-NLS-1$
				urlInfo.put(infoParts[0], infoParts[1]);
			}
		}
	}
}
