package com.obvito.lib.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Named notifications. Observers are registered under an owner, so an owner can drop all of its
 * observers at once (removeObservers(owner)). Notifications are delivered on the main thread, in
 * the order the observers were added.
 */
public class ESNotificationCenter {
    /**
     * One registration: owner and observer for one notification name.
     */
    private static class Entry {
        final Object owner;
        final Observer observer;

        Entry(Object owner, Observer observer) {
            this.owner = owner;
            this.observer = observer;
        }
    }

    /**
     * Passed to observers as the Observable argument; it carries the notification name.
     */
    public static class Notification extends Observable {
        private final String name;

        Notification(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Map<String, List<Entry>> observers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void addObserver(Object owner, String notification, Observer observer) {
        if (notification == null || observer == null) {
            return;
        }
        synchronized (observers) {
            List<Entry> list = observers.get(notification);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(notification, list);
            }
            list.add(new Entry(owner, observer));
        }
    }

    public void removeObserver(Observer observer) {
        synchronized (observers) {
            for (List<Entry> list : observers.values()) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).observer == observer) {
                        list.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Removes every observer registered under owner, for all notifications.
     */
    public void removeObservers(Object owner) {
        synchronized (observers) {
            for (List<Entry> list : observers.values()) {
                removeOwner(list, owner);
            }
        }
    }

    public void removeObservers(Object owner, String notification) {
        synchronized (observers) {
            List<Entry> list = observers.get(notification);
            if (list != null) {
                removeOwner(list, owner);
            }
        }
    }

    private static void removeOwner(List<Entry> list, Object owner) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).owner == owner) {
                list.remove(i);
            }
        }
    }

    public void notifyOnMainThread(String notification) {
        notifyOnMainThread(notification, null);
    }

    /**
     * On the main thread the observers run before this returns; from any other thread the
     * delivery is posted to the main thread.
     */
    public void notifyOnMainThread(final String notification, final Object data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            postNotification(notification, data);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    postNotification(notification, data);
                }
            });
        }
    }

    /**
     * Delivers on the calling thread. Observers removed by an earlier observer of the same
     * notification are skipped.
     */
    private void postNotification(String notification, Object data) {
        List<Entry> snapshot;
        synchronized (observers) {
            List<Entry> list = observers.get(notification);
            if (list == null || list.isEmpty()) {
                return;
            }
            snapshot = new ArrayList<>(list);
        }
        Notification observable = new Notification(notification);
        for (Entry entry : snapshot) {
            synchronized (observers) {
                List<Entry> list = observers.get(notification);
                if (list == null || !list.contains(entry)) {
                    continue;
                }
            }
            entry.observer.update(observable, data);
        }
    }
}
