/*
 * Fans status updates out to feedback listeners grouped under an identifier. Listeners are
 * registered per identifier, and removal takes a listener out of every group at once. Each of the
 * four dispatch methods copies the group's list under this object's lock, calls the listeners
 * outside it, and drops any listener whose call throws. Registration, removal and the list copy
 * all synchronize on this object, so the listeners map is only touched under that lock.
 */
package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;

public class StatusDistributor {

    private Logger log = Logger.getLogger();
    /**
     * Maps each identifier to an ArrayList of listeners; a listener may appear under several
     * identifiers, or more than once under one, since add does not check for duplicates.
     */
    private HashMap listeners = new HashMap();

    public synchronized void addListener(Object id, IStatusFeedback listener) {
        // A null identifier is logged and the listener is not registered.
        if (id != null) {
            ArrayList l = (ArrayList)listeners.get(id);
            if (l == null) {
                l = new ArrayList();
                listeners.put(id, l);
            }
            l.add(listener);
        } else {
            log.error("A listener tried adding a null identifier!");
        }
    }

    /**
     * Matches by equals and removes every occurrence from every group; a group left empty stays in
     * the map.
     */
    public synchronized void removeListener(IStatusFeedback listener) {
        Iterator i = listeners.values().iterator();
        while (i.hasNext()) {
            ArrayList l = (ArrayList)i.next();
            Iterator j = l.iterator();
            while (j.hasNext()) {
                IStatusFeedback s = (IStatusFeedback)j.next();
                if (s.equals(listener)) {
                    j.remove();
                }
            }
        }
    }

    public void setStatusText(Object id, String text) {
        ArrayList l = null;
        // Because of the clone, listeners are called without holding the lock, so a slow listener,
        // or one that registers or removes listeners, neither blocks registration nor disturbs
        // this loop. An unknown identifier means no listener is called.
        synchronized (this) {
            ArrayList temp = (ArrayList)listeners.get(id);
            if (temp != null) {
                l = (ArrayList)temp.clone();
            }
        }
        if (l != null) {
            Iterator i = l.iterator();
            while (i.hasNext()) {
                IStatusFeedback s = null;
                try {
                    s = (IStatusFeedback)i.next();
                    s.setStatusText(text);
                } catch (Exception ex) {
                    log.warn("SWDL status reporting failed. Removing a listener.", ex);
                    synchronized (this) {
                        removeListener(s);
                    }
                }
            }
        }
    }

    /**
     * Same dispatch as the text-only form, passing the value along with the text.
     */
    public void setStatusText(Object id, String text, int value) {
        ArrayList l = null;
        synchronized (this) {
            ArrayList temp = (ArrayList)listeners.get(id);
            if (temp != null) {
                l = (ArrayList)temp.clone();
            }
        }
        if (l != null) {
            Iterator i = l.iterator();
            while (i.hasNext()) {
                IStatusFeedback s = null;
                try {
                    s = (IStatusFeedback)i.next();
                    s.setStatusText(text, value);
                } catch (Exception ex) {
                    log.warn("SWDL status reporting failed. Removing a listener.", ex);
                    synchronized (this) {
                        removeListener(s);
                    }
                }
            }
        }
    }

    public void setStatusProgress(Object id, int progress) {
        ArrayList l = null;
        synchronized (this) {
            ArrayList temp = (ArrayList)listeners.get(id);
            if (temp != null) {
                l = (ArrayList)temp.clone();
            }
        }
        if (l != null) {
            Iterator i = l.iterator();
            while (i.hasNext()) {
                IStatusFeedback s = null;
                try {
                    s = (IStatusFeedback)i.next();
                    s.setStatusProgress(progress);
                } catch (Exception ex) {
                    log.warn("SWDL status reporting failed. Removing a listener.", ex);
                    synchronized (this) {
                        removeListener(s);
                    }
                }
            }
        }
    }

    public void setStatus(Object id, Object name, Object value) {
        ArrayList l = null;
        synchronized (this) {
            ArrayList temp = (ArrayList)listeners.get(id);
            if (temp != null) {
                l = (ArrayList)temp.clone();
            }
        }
        if (l != null) {
            Iterator i = l.iterator();
            while (i.hasNext()) {
                IStatusFeedback s = null;
                try {
                    s = (IStatusFeedback)i.next();
                    s.setStatus(name, value);
                } catch (Exception ex) {
                    log.warn("SWDL status reporting failed. Removing a listener.", ex);
                    synchronized (this) {
                        removeListener(s);
                    }
                }
            }
        }
    }

}
