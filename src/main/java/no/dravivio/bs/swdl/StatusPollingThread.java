/*
 * Runs a single daemon thread that repeatedly polls download progress for registered software
 * entries and reports each reading to an IDownloadStatus until the download finishes, fails or
 * stalls. Callers register an entry with addPolling, which wakes the thread. The thread then
 * sleeps POLLING_DELAY between rounds, works on a copy of the registrations, and removes finished
 * entries through stopPolling. pollingMap and moduleIdMap are shared between callers and the
 * thread and are guarded by pollingLock. getInstance returns null until create has run, and
 * stopAllPolling ends the loop and clears the instance so a later create starts a fresh thread.
 */
package no.dravivio.bs.swdl;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.common.Logger;

public class StatusPollingThread extends Thread {

    private static Logger log = Logger.getLogger();
    private static StatusPollingThread instance;

    /**
     * Sleep before each poll round, 12 seconds, so the first reading after a wake-up comes at
     * least that long afterwards.
     */
    private long POLLING_DELAY = 12000;

    private IDownloadStatus status;
    private HashMap pollingMap = new HashMap();
	private HashMap moduleIdMap = new HashMap();
	private Object pollingLock = new Object();
    private boolean polling = true;
    private SWDownload swDownload;

	/**
	 * Stall limits in milliseconds: a reading stuck at 0 is accepted after one minute, while an
	 * indeterminate reading or any other unchanged percentage gets fifteen minutes unless
	 * addPolling passed its own timeout.
	 */
	private int ZERO_POLL_TIMEOUT = 60000;
	private int INDETERMINATE_TIMEOUT = 900000;
	private int PROGRESS_TIMEOUT = 900000;


    private StatusPollingThread(IDownloadStatus status, SWDownload swDownload) {
        super("SwdlStatusPollingThread");
        setDaemon(true);
        this.status = status;
        this.swDownload = swDownload;
        start();
    }

    public static StatusPollingThread create(IDownloadStatus status, SWDownload swDownload) {
        // Only the first call builds and starts the thread; later calls return that instance and
        // ignore their arguments.
        if (instance == null) instance = new StatusPollingThread(status, swDownload);
        return instance;
    }

    public static StatusPollingThread getInstance() {
        return instance;
    }

    public void addPolling(SoftwareEntry sm, DownloadModuleId module) {

	    log.debugWhere(sm.getLocation());
        // pollingMap and moduleIdMap are plain HashMaps, read and changed only under pollingLock.
        synchronized (pollingLock) {
            pollingMap.put(sm, new PollingEntry(module));
            // The lookup key joins the module's getNe() and getName() values into one string,
            // which getPollingEntry and stopPolling rebuild the same way.
            moduleIdMap.put(module.getNe()+module.getName(), sm);
            // Wakes the thread if it is idle in wait(); it waits only while pollingMap is empty,
            // so a notify sent while a poll round is running loses nothing.
            pollingLock.notify();
        }
    }

	public void addPolling(SoftwareEntry sm, DownloadModuleId module, long timeOutValue) {

		log.debugWhere(sm.getLocation());
		PollingEntry pe = new PollingEntry(module);
		// The given timeout replaces PROGRESS_TIMEOUT only for ordinary percentages; readings of 0
		// or PROGRESS_INDETERMINATE still use their fixed limits.
		pe.ttl = timeOutValue;
		synchronized (pollingLock) {
			pollingMap.put(sm, pe);
			moduleIdMap.put(module.getNe()+module.getName(), sm);
			pollingLock.notify();
		}

	}

    public SoftwareEntry getPollingEntry(DownloadModuleId module) {
        synchronized (pollingLock) {
            return (SoftwareEntry)moduleIdMap.get(module.getNe()+module.getName());
        }
    }

	public void directFeedback(DownloadModuleId module, SoftwareEntry feedbackInfo) {
		try {
			// Runs on its own thread so the caller does not wait for the status callbacks.
			Thread df = new Thread(new DirectFeed(module, feedbackInfo));
			df.start();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	class DirectFeed implements Runnable {

		private DownloadModuleId id;
		private SoftwareEntry fb;

		public DirectFeed(DownloadModuleId id, SoftwareEntry fb) {
			this.id = id;
			this.fb = fb;
		}

		public void run() {
			// Reports the given entry's state directly, then notifies pollingLock; the polling
			// thread goes back to waiting if nothing is registered.
			status.refreshStatus(fb, id);
			status.setStatusProgress(id, fb.getProgress());
			synchronized (pollingLock) {
				pollingLock.notify();
			}
		}
	}


    public void setNextPollingTime(SoftwareEntry sm, long nextPoll) {

	    log.debugWhere(sm.getLocation());
        PollingEntry entry;
        synchronized (pollingLock) {
            entry = (PollingEntry)pollingMap.get(sm);
        }
        if (entry != null) {
	        // Time in epoch milliseconds; the run loop skips the entry until the clock passes it,
	        // and 0 means no delay. An entry that is not registered is ignored.
	        entry.next_poll = nextPoll;
        }
    }

    public void stopPolling(SoftwareEntry sm) {

	    log.debugWhere(sm.getLocation());
        PollingEntry entry;
        synchronized (pollingLock) {
            entry = (PollingEntry)pollingMap.get(sm);
        }
        if (entry == null) return;
        DownloadModuleId module = entry.moduleId;
        if (module != null) {
            // Progress is read before being reset to idle so the final report can still tell an
            // error from a normal end.
            int progress = sm.getProgress();
            sm.setProgress(SoftwareEntry.PROGRESS_IDLE);
            // Listeners receive 100 here, or the error value when the poll timed out or failed
            // too often.
            status.setStatusProgress(module, progress == SoftwareEntry.PROGRESS_ERROR ? progress : 100);
            status.refreshStatus(sm, module);
            synchronized (pollingLock) {
                pollingMap.remove(sm);
                // The two-argument remove deletes the key only while it still maps to this entry,
                // so a newer registration for the same module is kept.
                moduleIdMap.remove(module.getNe()+module.getName(), sm);
            }
        }
    }

    public void stopAllPolling() {
	        // The thread leaves its loop when it next checks the flag: at once if it is waiting,
	        // otherwise after the current poll round. Clearing instance lets create build a new
	        // thread.
	        polling = false;
            synchronized (pollingLock) {
                pollingLock.notify();
            }
	        instance = null;
    }

    @Override
    public void run() {

	    while(polling) {

		    try {

			    // We wait untill we have something to poll.
				synchronized (pollingLock) {
					// Blocks while there is nothing to poll, until addPolling, DirectFeed or
					// stopAllPolling notifies.
					while (polling && pollingMap.isEmpty()) {
						pollingLock.wait();
					}
				}

			    if (!polling) continue;

        	} catch (InterruptedException e) {e.printStackTrace();}

	        boolean someRunning = true;     // will be set to false if everything has been finished with success
		    HashMap iMap = new HashMap();

		    // This is where we run through all the polling entries.

            while (someRunning && polling) {

                // The sleep comes first, so entries added during it are in the snapshot taken
                // next.
                try {Thread.sleep(POLLING_DELAY);} catch (InterruptedException e) {}

                someRunning = false;
                iMap.clear();
			    synchronized (pollingLock) {
				    // Working on a copy lets stopPolling and addPolling change pollingMap while
				    // this round runs.
				    iMap.putAll(pollingMap);
			    }

                Iterator iter = iMap.keySet().iterator();
                while (iter.hasNext()) {

                    SoftwareEntry sm = null;
                    try {

                        sm = (SoftwareEntry)iter.next();

						PollingEntry entry = (PollingEntry)iMap.get(sm);

						// Quick way out
						if (entry.next_poll != 0 && System.currentTimeMillis() <= entry.next_poll) {
                            // A skipped entry still counts as running, so the round loop keeps
                            // going.
                            someRunning = true;
	                        if (log.isDebugEnabled()) log.debug("Skipping poll. Next poll:" + new Date(entry.next_poll));
							continue;
						}

						DownloadModuleId module = entry.moduleId;
                        ISoftwareDestination dest = swDownload.getDestination(module);

                        int progress = 0;

						// Script modules get their progress from SWDownload, all others from their
						// destination.
						if (module.getType() == DownloadModuleId.SCRIPT) {
							progress = swDownload.getProgress(sm);
						} else {
							progress = dest.getProgress(sm);
						}

						if (log.isDebugEnabled()) log.debug("Progress was: " + progress + " for: " + sm.getLocation() + "@" +dest.getNE());

						long timeout = entry.ttl;
						if (progress == SoftwareEntry.PROGRESS_INDETERMINATE) {
							timeout = INDETERMINATE_TIMEOUT;
						}
						// A reading of 0 overrides the other limits with the one-minute timeout.
						if (progress == 0) {
							timeout = ZERO_POLL_TIMEOUT;
						}

						// entry.time is updated whenever the progress changes, so the timeout counts
						// from the last change.
						if (progress == entry.progress && System.currentTimeMillis() > entry.time + timeout) {
							// Example: a module that has read 0 for more than 60000 ms since the
							// last change becomes PROGRESS_IDLE, which ends polling below, and
							// stopPolling then reports 100. A percentage stuck at 40 for the full
							// timeout becomes PROGRESS_ERROR instead.
							if (progress == 0) {
								progress = SoftwareEntry.PROGRESS_IDLE;
								log.warn("Progress timed out. Read 0 too many times. Assuming NE is finished " + dest.getNE());
							} else {
								progress = SoftwareEntry.PROGRESS_ERROR;
								sm.setProgress(progress);
								status.setStatusText(module, "Progress timed out!");
							}
						} else {
							if (progress != entry.progress) {
								entry.time = System.currentTimeMillis();
							}
							entry.progress = progress;
						}

						status.refreshStatus(sm, module);
                        status.setStatusProgress(module, progress);

						// Values 0 to 99 and PROGRESS_INDETERMINATE keep the entry polled; 100,
						// PROGRESS_IDLE, PROGRESS_ERROR and any other value end it.
						if ((progress >= 0 && progress < 100) || progress == SoftwareEntry.PROGRESS_INDETERMINATE) {
                            someRunning = true;
                        } else {
                            stopPolling(sm);
                        }

                    } catch (Exception ex) {
                        PollingEntry entry = (PollingEntry)iMap.get(sm);
                        // The first two exceptions for an entry are logged and retried on the next
                        // round; the third marks the entry as an error and stops it. A later
                        // successful poll does not reset the failure count.
                        if (entry != null && entry.failures < 2) {
                            entry.failures++;
                            log.warn("Status polling problem for "+sm.name+", fail no:"+entry.failures, ex);
                            someRunning = true;
                        } else {
                            sm.setProgress(SoftwareEntry.PROGRESS_ERROR);
                            stopPolling(sm);
                            log.warn("Status polling stopped for "+sm.name, ex);
                        }
                    }
                }
            }
        }


    }

    class PollingEntry {

        public DownloadModuleId moduleId;
        /**
         * Time of the last progress change, from which the stall timeout counts.
         */
        public long time;
	    public long ttl;
	    public long next_poll;
	    public int progress;
        public int extended_progress;
		public int failures;

        public PollingEntry(DownloadModuleId moduleId) {
            this.moduleId = moduleId;
            this.time = System.currentTimeMillis();
			this.progress = 0;
	        this.ttl = PROGRESS_TIMEOUT;
			this.next_poll = 0;
			this.failures = 0;
        }

    }




}
