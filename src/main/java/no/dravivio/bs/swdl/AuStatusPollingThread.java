/*
 * Runs one daemon thread that watches the progress of active software transfers. addPolling
 * registers a SoftwareEntry in pollingMap and, under a key made of the element and module name, in
 * moduleIdMap. The loop waits while pollingMap is empty. Otherwise, every 12 seconds it copies the
 * map, asks each due entry's destination for progress through the AuSWDownload bean, forwards the
 * result through IDownloadStatus, applies the progress timeouts, and calls stopPolling once
 * progress leaves the running range. Both maps are shared with caller threads and guarded by
 * pollingLock.
 */
package no.dravivio.bs.swdl;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.common.Logger;

public class AuStatusPollingThread extends Thread {

    private static Logger log = Logger.getLogger();
    private static AuStatusPollingThread instance;

    /**
     * Sleep between polling passes, in milliseconds.
     */
    private long POLLING_DELAY = 12000;
    private IDownloadStatus status;
    private HashMap pollingMap = new HashMap();
    private HashMap moduleIdMap = new HashMap();
    private Object pollingLock = new Object();
    private boolean polling = true;
    private AuSWDownload swDownload;
    /**
     * Time allowed for an unchanged progress of 0 before the entry counts as finished.
     */
    private int ZERO_POLL_TIMEOUT = 60000;
    private int INDETERMINATE_TIMEOUT = 900000;
    private int PROGRESS_TIMEOUT = 900000;

    /**
     * Starts the thread at once; as a daemon thread it does not keep the JVM alive.
     */
    private AuStatusPollingThread(IDownloadStatus status, AuSWDownload swDownload) {
        super("AuSwdlStatusPollingThread");
        setDaemon(true);
        this.status = status;
        this.swDownload = swDownload;
        start();
    }

    /**
     * Later calls return the existing thread and ignore their arguments until stopAllPolling
     * clears the instance.
     */
    public static AuStatusPollingThread create(IDownloadStatus status, AuSWDownload swDownload) {
        if (instance == null) {
            instance = new AuStatusPollingThread(status, swDownload);
        }
        return instance;
    }

    public static AuStatusPollingThread getInstance() {
        return instance;
    }

    public void addPolling(SoftwareEntry sm, DownloadModuleId module) {
        log.debugWhere(sm.getLocation());
        // Both maps are read and changed only under pollingLock, which the polling thread holds
        // while it copies pollingMap.
        synchronized (pollingLock) {
            // A second add for the same entry replaces its PollingEntry, resetting timer, progress
            // and failure count; a second entry for the same module takes over the moduleIdMap
            // key.
            pollingMap.put(sm, new PollingEntry(module));
            moduleIdMap.put(module.getNe() + module.getName(), sm);
            // Wakes the loop if it is waiting. The loop waits only while pollingMap is empty, so a
            // notify sent while it is not waiting loses nothing.
            pollingLock.notify();
        }
    }

    /**
     * The given ttl replaces the default 15 minute timeout, but progress 0 and indeterminate
     * progress still use their own timeouts.
     */
    public void addPolling(SoftwareEntry sm, DownloadModuleId module, long timeOutValue) {
        log.debugWhere(sm.getLocation());
        PollingEntry pe = new PollingEntry(module);
        pe.ttl = timeOutValue;
        synchronized (pollingLock) {
            pollingMap.put(sm, pe);
            moduleIdMap.put(module.getNe() + module.getName(), sm);
            pollingLock.notify();
        }
    }

    public SoftwareEntry getPollingEntry(DownloadModuleId module) {
        synchronized (pollingLock) {
            return (SoftwareEntry) moduleIdMap.get(module.getNe() + module.getName());
        }
    }

    /**
     * Each call runs on its own short-lived thread, so the caller does not wait for the listeners.
     */
    public void directFeedback(DownloadModuleId module, SoftwareEntry feedbackInfo) {
        try {
            Thread df = new Thread(new DirectFeed(module, feedbackInfo));
            df.start();
        } catch (Exception ex) {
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
            status.refreshStatus(fb, id);
            status.setStatusProgress(id, fb.getProgress());
            // This notify only matters while the loop is waiting on an empty map; it does not
            // shorten the 12 second sleep.
            synchronized (pollingLock) {
                pollingLock.notify();
            }
        }
    }

    /**
     * nextPoll is an absolute time in milliseconds; the loop skips the entry until the clock
     * passes it, and 0 means poll on every pass.
     */
    public void setNextPollingTime(SoftwareEntry sm, long nextPoll) {
        log.debugWhere(sm.getLocation());
        PollingEntry entry;
        synchronized (pollingLock) {
            entry = (PollingEntry) pollingMap.get(sm);
        }
        if (entry != null) {
            entry.next_poll = nextPoll;
        }
    }


    /**
     * Marks the entry finished with progress -1, reports 100 % (or -3 when the entry was left with
     * the error value -3), and removes it from pollingMap, and from moduleIdMap while it maps the
     * module to this entry.
     */
    public void stopPolling(SoftwareEntry sm) {
        log.debugWhere(sm.getLocation());
        PollingEntry entry;
        synchronized (pollingLock) {
            entry = (PollingEntry) pollingMap.get(sm);
        }
        if (entry == null) {
            return;
        }
        DownloadModuleId module = entry.moduleId;
        if (module != null) {
            // finished, or failed when the poll timed out or failed too often
            int progress = sm.getProgress();
            // The progress is read before it is reset to -1, so an error value can still be
            // reported.
            sm.setProgress(SoftwareEntry.PROGRESS_IDLE);
            status.setStatusProgress(module, progress == SoftwareEntry.PROGRESS_ERROR ? SoftwareEntry.PROGRESS_ERROR : 100);
            status.refreshStatus(sm, module);
            synchronized (pollingLock) {
                pollingMap.remove(sm);
                // The two-argument remove drops the key only while it still maps to this entry, so
                // a newer entry for the same module keeps its key.
                moduleIdMap.remove(module.getNe() + module.getName(), sm);
            }
        }
    }

    /**
     * The loop ends after its current sleep or pass; the notify wakes it if it is waiting, and
     * clearing the instance lets create start a new thread.
     */
    public void stopAllPolling() {
        polling = false;
        synchronized (pollingLock) {
            pollingLock.notify();
        }
        instance = null;
    }

    @Override
    public void run() {
        SoftwareEntry sm;
        // Each outer turn waits for work, then runs passes until one finds no entry that is
        // running, due later or retrying, and then goes back to waiting.
        while (polling) {

            try {
                synchronized (pollingLock) {
                    while (polling && pollingMap.isEmpty()) {
                        pollingLock.wait();
                    }
                }
                if (!polling) {
                    continue;
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting is logged, and the loop goes on to poll.
                e.printStackTrace();
            }

            boolean someRunning = true;
            HashMap iMap = new HashMap();
            while (someRunning && polling) {

                try {
                    sleep(POLLING_DELAY);
                } catch (InterruptedException e1) {
                }

                someRunning = false;
                iMap.clear();
                synchronized (pollingLock) {
                    // Polling works on a copy so other threads can add or stop entries meanwhile;
                    // the copied values are the same PollingEntry objects, so changes to time,
                    // progress and failures persist.
                    iMap.putAll(pollingMap);
                }
                for (Iterator iter = iMap.keySet().iterator(); iter.hasNext();) {
                    sm = null;
                    try {
                        sm = (SoftwareEntry) iter.next();
                        PollingEntry entry = (PollingEntry) iMap.get(sm);

                        // Should we poll now ?
                        if (((entry.next_poll == 0) || (System.currentTimeMillis() > entry.next_poll))) {

                            DownloadModuleId module = entry.moduleId;
                            ISoftwareDestination dest = swDownload.getDestination(module);
                            // If getDestination returns null, this call throws and is handled as a
                            // polling failure below.
                            int progress = dest.getProgress(sm);

                            if (log.isDebugEnabled()) {
                                log.debug("Progress was: " + progress + " for: " + sm.getLocation() + "@" + dest.getNE());

                            }

                            // Progress -2 (indeterminate) allows 15 min, and 0 allows only 60 s;
                            // otherwise the entry's ttl applies. The time is counted from the last
                            // change of the progress.
                            long timeout = entry.ttl;
                            // indeterminate progress
                            if (progress == SoftwareEntry.PROGRESS_INDETERMINATE) {
                                timeout = INDETERMINATE_TIMEOUT;
                            }
                            if (progress == 0) {
                                timeout = ZERO_POLL_TIMEOUT;
                            }

                            // Progress unchanged for longer than the timeout
                            if ((progress == entry.progress) && (System.currentTimeMillis() > (entry.time + timeout))) {
                                // For example, an entry that has read 0 ever since it was added is
                                // treated as finished after 60 s (progress -1), while one stuck at
                                // 40 for 15 minutes is marked -3 with the text "Progress timed
                                // out!".
                                if (progress == 0) {
                                    progress = SoftwareEntry.PROGRESS_IDLE;
                                    log.warn("Progress timed out. Read 0 too many times. Assuming NE is finished " + dest.getNE());
                                } else {
                                    progress = SoftwareEntry.PROGRESS_ERROR;
                                    sm.setProgress(SoftwareEntry.PROGRESS_ERROR);
                                    status.setStatusText(module, "Progress timed out!");
                                }
                            } else {
                                // The timer restarts only when progress changes, so repeated
                                // readings of the same value keep counting toward the timeout.
                                if (progress != entry.progress) {
                                    entry.time = System.currentTimeMillis();
                                }
                                entry.progress = progress;
                            }

                            status.refreshStatus(sm, module);
                            status.setStatusProgress(module, progress);
                            // Values 0 to 99 and -2 keep the entry; 100, -1, -3 or any other value
                            // ends it, and stopPolling then reports 100 unless the entry itself
                            // holds -3.
                            if ((progress >= 0 && progress < 100)
                                || progress == SoftwareEntry.PROGRESS_INDETERMINATE) {
                                someRunning = true;
                            } else {
                                stopPolling(sm);
                            }
                        } else {
                            // An entry that is not yet due counts as running, so the pass loop
                            // continues.
                            someRunning = true;
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping poll. Next poll:" + new Date(entry.next_poll));
                            }
                        }
                    } catch (Exception ex) {
                        PollingEntry entry = (PollingEntry) iMap.get(sm);
                        // failures is never reset, so the first two exceptions for an entry are
                        // logged and retried, and the third stops it with progress -3.
                        if (entry != null && entry.failures < 2) {
                            entry.failures++;
                            log.warn("Status polling problem for " + sm.name + ", fail no:" + entry.failures, ex);
                            someRunning = true;
                        } else {
                            sm.setProgress(SoftwareEntry.PROGRESS_ERROR);
                            stopPolling(sm);
                            log.warn("Status polling stopped for " +sm.name, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-entry polling state; the loop updates it without holding pollingLock.
     */
    class PollingEntry {
        public DownloadModuleId moduleId;
        public long time;          // Time the progress last changed (or this entry was added)
        public long ttl;           // TTL for the progress timer. MaxTime between progress change that we can live with.
        public long next_poll;     // Time for next poll of the NE.
        /**
         * Last progress read; it starts at 0, so the zero timeout is counted from when the entry
         * was added.
         */
        public int progress;
        public int extended_progress;
        /**
         * Number of exceptions seen for this entry.
         */
        public int failures;

        public PollingEntry(DownloadModuleId moduleId) {
            this.moduleId = moduleId;
            time = System.currentTimeMillis();
            progress = 0;
            ttl = PROGRESS_TIMEOUT;
            next_poll = 0;
            failures = 0;
        }
    }
}
