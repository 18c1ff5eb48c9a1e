/*
 * Delivers intents to receivers registered in the same process, asynchronously on one looper
 * thread. registerReceiver and unregisterReceiver keep two indexes, receiver to filters and action
 * to records. sendBroadcast matches an intent against the records listed under its action, queues
 * the matches as a PendingBroadcast and posts message code 1, and the handler later drains the
 * queue and calls onReceive. Both indexes and the queue are guarded by the receiverFilters
 * monitor. A shared instance on MainThreadExecutor's looper and one on a caller-supplied looper
 * are kept in static fields, and an instance built without a context does nothing.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class BroadcastDispatcher {
    /**
     * Guards mainInstance in getInstance; backgroundInstance has backgroundLock, so the two
     * lookups never block each other.
     */
    public static final Object instanceLock = new Object();
    public static final Object backgroundLock = new Object();
    public static BroadcastDispatcher mainInstance;
    public static BroadcastDispatcher backgroundInstance;
    public final Context context;
    /**
     * Receiver to every filter it was registered with; unregisterReceiver walks these to find
     * which action lists hold the receiver.
     */
    public final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receiverFilters;
    /**
     * Action to records; a filter with several actions puts the same record object in each
     * action's list.
     */
    public final HashMap<String, ArrayList<ReceiverRecord>> actionReceivers;
    /**
     * Sends waiting for the handler, added by sendBroadcast and emptied by the handler, both under
     * the receiverFilters lock.
     */
    public final ArrayList<BroadcastDispatcher.PendingBroadcast> pendingBroadcasts;
    public final Handler handler;

    /**
     * Returns the shared instance, creating it on first use or when its looper thread is no longer
     * alive. A replacement starts with empty indexes, so receivers registered on the previous
     * instance are not carried over. If anything throws, a fresh inert instance is returned and
     * not stored, so the next call tries again.
     */
    public static BroadcastDispatcher getInstance(Context context) {
        synchronized (instanceLock) {
            try {
                // Recreate the shared instance when its handler thread has died
                if (mainInstance == null || !mainInstance.handler.getLooper().getThread().isAlive()) {
                    MainThreadExecutor.start();
                    // Keeps the application context rather than the caller's own.
                    mainInstance = new BroadcastDispatcher(context.getApplicationContext(), MainThreadExecutor.getLooper());
                }
                return mainInstance;
            } catch (Exception ex) {
                return new BroadcastDispatcher();
            }
        }
    }

    /**
     * The looper is used only when the instance is first built; later calls get the stored
     * instance whatever looper they pass. Unlike getInstance, a failure here, such as a null
     * context, returns null.
     */
    public static BroadcastDispatcher getInstanceForLooper(Context context, Looper looper) {
        synchronized (backgroundLock) {
            try {
                if (backgroundInstance == null) {
                    backgroundInstance = new BroadcastDispatcher(context.getApplicationContext(), looper);
                }

                return backgroundInstance;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    public BroadcastDispatcher(Context context, Looper looper) {
        this.receiverFilters = new HashMap<>();
        this.actionReceivers = new HashMap<>();
        this.pendingBroadcasts = new ArrayList<>();
        this.context = context;
        // onReceive therefore runs on the given looper's thread, not on the sender's.
        this.handler = new Handler(looper) {
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    // Keeps draining until the queue is found empty, so broadcasts sent while a
                    // batch is delivered are handled in the same message; the only exit is the
                    // return below.
                    while(true) {
                        while(true) {
                            int count;
                            BroadcastDispatcher.PendingBroadcast[] batch;
                            // The batch is copied and the queue cleared under the lock, and
                            // delivery below runs outside it, so threads registering or sending
                            // meanwhile are not held up.
                            synchronized(BroadcastDispatcher.this.receiverFilters) {
                                count = BroadcastDispatcher.this.pendingBroadcasts.size();
                                if (count <= 0) {
                                    return;
                                }

                                batch = new BroadcastDispatcher.PendingBroadcast[count];
                                BroadcastDispatcher.this.pendingBroadcasts.toArray(batch);
                                BroadcastDispatcher.this.pendingBroadcasts.clear();
                            }

                            for(int i = 0; i < count; ++i) {
                                BroadcastDispatcher.PendingBroadcast pending = batch[i];

                                // The receiver list was fixed when the intent was sent, so a
                                // receiver unregistered after that still gets this intent.
                                for(int j = 0; j < pending.receivers.size(); ++j) {
                                    ((BroadcastDispatcher.ReceiverRecord)pending.receivers.get(j)).receiver.onReceive(BroadcastDispatcher.this.context, pending.intent);
                                }
                            }
                        }
                    }
                } else {
                    // sendBroadcast posts only code 1; any other code gets the default Handler
                    // behaviour.
                    super.handleMessage(message);
                }
            }
        };
    }

    /**
     * With context and handler null, register and unregister return at once and sendBroadcast
     * returns false.
     */
    public BroadcastDispatcher() {
        this.receiverFilters = new HashMap<>();
        this.actionReceivers = new HashMap<>();
        this.pendingBroadcasts = new ArrayList<>();
        this.handler = null;
        this.context = null;
    }

    /**
     * Each call makes a new record, so a receiver registered with two filters that both match an
     * intent gets onReceive twice for it. A filter with no actions is stored but joins no action
     * list, so it never receives anything.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (this.context != null && this.handler != null) {
            synchronized(this.receiverFilters) {
                BroadcastDispatcher.ReceiverRecord record = new BroadcastDispatcher.ReceiverRecord(filter, receiver);
                ArrayList<IntentFilter> filters = this.receiverFilters.get(receiver);
                if (filters == null) {
                    filters = new ArrayList<>(1);
                    this.receiverFilters.put(receiver, filters);
                }

                filters.add(filter);

                // The one record built above is shared by every action of this filter.
                for(int i = 0; i < filter.countActions(); ++i) {
                    String action = filter.getAction(i);
                    ArrayList<ReceiverRecord> records = this.actionReceivers.get(action);
                    if (records == null) {
                        records = new ArrayList<>(1);
                        this.actionReceivers.put(action, records);
                    }

                    records.add(record);
                }

            }
        }
    }

    /**
     * Removes every record of the receiver from each action named by any of its filters; an
     * unknown receiver returns without change.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (this.context != null && this.handler != null) {
            synchronized(this.receiverFilters) {
                ArrayList filters = (ArrayList)this.receiverFilters.remove(receiver);
                if (filters == null) {
                    return;
                }

                for(int i = 0; i < filters.size(); ++i) {
                    IntentFilter filter = (IntentFilter)filters.get(i);

                    for(int j = 0; j < filter.countActions(); ++j) {
                        String action = filter.getAction(j);
                        ArrayList records = (ArrayList)this.actionReceivers.get(action);
                        if (records != null) {
                            for(int k = 0; k < records.size(); ++k) {
                                if (((BroadcastDispatcher.ReceiverRecord)records.get(k)).receiver == receiver) {
                                    records.remove(k);
                                    // Steps back because remove shifted the next record into index
                                    // k.
                                    --k;
                                }
                            }

                            // Drops emptied lists so sendBroadcast finds null for actions nobody
                            // listens to.
                            if (records.size() <= 0) {
                                this.actionReceivers.remove(action);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns true when at least one filter matched and a delivery was queued; receivers run later
     * on the handler's thread, not inside this call. Only records under the intent's exact action
     * are tried.
     */
    public boolean sendBroadcast(Intent intent) {
        if (this.context != null && this.handler != null) {
            synchronized(this.receiverFilters) {
                String action = intent.getAction();
                // Uses the intent's explicit type or resolves one through the content resolver, so
                // filters with data types can match.
                String type = intent.resolveTypeIfNeeded(this.context.getContentResolver());
                Uri data = intent.getData();
                String scheme = intent.getScheme();
                Set<String> categories = intent.getCategories();
                boolean debug = (intent.getFlags() & 8) != 0;
                if (debug) {
                    intent.toString();
                }

                ArrayList records = (ArrayList)this.actionReceivers.get(intent.getAction());
                if (records != null) {
                    if (debug) {
                        Objects.toString(records);
                    }

                    ArrayList<ReceiverRecord> matched = null;

                    int match;
                    for(int i = 0; i < records.size(); ++i) {
                        BroadcastDispatcher.ReceiverRecord record = (BroadcastDispatcher.ReceiverRecord)records.get(i);
                        if (debug) {
                            Objects.toString(record.filter);
                        }

                        // delivering marks a record already taken for this send. A filter listing
                        // the same action twice, e.g. actions [A, A], puts its record twice in A's
                        // list; the flag lets it be collected once.
                        if (!record.delivering) {
                            // IntentFilter.match gives a negative code for no match and a
                            // non-negative one for a match; the last argument is only a log tag.
                            match = record.filter.match(action, type, scheme, data, categories, "TUBroadcastManager");
                            if (match >= 0) {
                                if (debug) {
                                    Integer.toHexString(match);
                                }

                                if (matched == null) {
                                    matched = new ArrayList<>();
                                }

                                matched.add(record);
                                record.delivering = true;
                            }
                        }
                    }

                    if (matched != null) {
                        for(int i = 0; i < matched.size(); ++i) {
                            // Cleared before returning, so the flags are true only within this
                            // call, under the lock.
                            matched.get(i).delivering = false;
                        }

                        this.pendingBroadcasts.add(new BroadcastDispatcher.PendingBroadcast(intent, matched));
                        // At most one code-1 message is queued; the handler drains everything
                        // pending, including intents added after the message was posted.
                        if (!this.handler.hasMessages(1)) {
                            this.handler.sendEmptyMessage(1);
                        }

                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * One send waiting for delivery: the intent and the records it matched at send time.
     */
    public static class PendingBroadcast {
        public final Intent intent;
        public final ArrayList<BroadcastDispatcher.ReceiverRecord> receivers;

        public PendingBroadcast(Intent intent, ArrayList<BroadcastDispatcher.ReceiverRecord> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }

    public static class ReceiverRecord {
        public final IntentFilter filter;
        public final BroadcastReceiver receiver;
        /**
         * True only while sendBroadcast is collecting matches.
         */
        public boolean delivering;

        public ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder(128);
            builder.append("Receiver{");
            builder.append(this.receiver);
            builder.append(" filter=");
            builder.append(this.filter);
            builder.append("}");
            return builder.toString();
        }
    }
}
