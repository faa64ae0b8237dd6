/*
 * Process-wide holder of requests: an active list for requests in flight and a waiting list that
 * is written to SharedDataStore after every add to it and every removal. It also keeps indexes by
 * request id and by sequence id. The id index spans both lists, and add rejects any id it already
 * holds. add, remove, poll and clear lock on the singleton. HttpUtil adds a queued request as
 * active when nothing is active, otherwise as waiting, and removes it from the active list when
 * its task ends.
 */
package jp.elbeza.cap.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.client.SharedDataStore;
import jp.elbeza.cap.util.CapLog;

/**
 * queue of request
 */
public class RequestQueue {
    private static RequestQueue instance = null;

    public enum QueueType {
        ActiveType,
        WaitingType
    }

    /**
     * variables for manage queue
     */
    private List<Request> activeQueue;

    private List<Request> waitingQueue;

    /**
     * Covers both lists: add refuses an id already present, and remove refuses an unknown one.
     */
    private Map<Long, Request> requestsById;

    /**
     * Only sequence ids of 0 or more are indexed. A later request with the same sequence id
     * replaces the earlier entry.
     */
    private Map<Long, Request> requestsBySequence;

    /**
     * constructor
     */
    public RequestQueue() {
        activeQueue = new ArrayList<>();
        waitingQueue = new ArrayList<>();
        requestsById = new HashMap<>();
        requestsBySequence = new HashMap<>();
    }

    /**
     * The first call also restores the persisted waiting list. Those entries enter only the list,
     * not the id or sequence indexes.
     */
    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
            instance.loadWaitingQueue();
        }
        return instance;
    }

    private void loadWaitingQueue() {
        waitingQueue.clear();
        waitingQueue.addAll(SharedDataStore.loadWaitingQueue());
        CapLog.debug("CapRequestQueue.loadQueuesToUserDataStore called "
                + waitingQueue.size() + " items loaded.");
    }

    /**
     * Counts the active list only, so waiting requests never make hasPending true.
     */
    public int size() {
        int queueSize = 0;
        synchronized (this) {
            try {
                queueSize = activeQueue.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return queueSize;
    }

    public boolean hasPending() {
        int n = size();
        return n > 0;
    }

    /**
     * Takes from the head, first in, first out, and returns null when the chosen list is empty.
     * The indexes are left as they are and nothing is saved.
     */
    public Request poll(QueueType type) {
        Request req = null;

        synchronized (this) {
            if (type == QueueType.ActiveType) {
                if (activeQueue.size() == 0) {
                    return req;
                }
                req = activeQueue.get(0);
                activeQueue.remove(0);

            } else if (type == QueueType.WaitingType) {
                if (waitingQueue.size() == 0) {
                    return req;
                }
                req = waitingQueue.get(0);
                waitingQueue.remove(0);
            }
        }

        return req;
    }

    /**
     * Returns false without any change for a duplicate id. An add to the waiting list is saved at
     * once.
     */
    public boolean add(Request request, QueueType type) {
        boolean result = false;
        synchronized (this) {
            try {
                if (requestsById.containsKey(request.getRequestId())) {
                    return false;
                }
                requestsById.put(request.getRequestId(), request);

                if (request.getSequenceId() >= 0) {
                    requestsBySequence.put(request.getSequenceId(), request);
                }

                if (type == QueueType.ActiveType) {
                    activeQueue.add(request);

                } else if (type == QueueType.WaitingType) {
                    waitingQueue.add(request);
                    saveWaitingQueue();
                }
                result = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Drops the request from the indexes and from the named list. The waiting list is saved after
     * every successful removal, including removals from the active list.
     */
    public boolean remove(Request request, QueueType type) {
        boolean result = false;
        synchronized (this) {
            try {
                if (!requestsById.containsKey(request.getRequestId())) {
                    return false;
                }
                requestsById.remove(request.getRequestId());

                if (request.getSequenceId() >= 0) {
                    requestsBySequence.remove(request.getSequenceId());
                }

                if (type == QueueType.WaitingType) {
                    waitingQueue.remove(request);
                } else if (type == QueueType.ActiveType) {
                    activeQueue.remove(request);

                }
                saveWaitingQueue();
                result = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Empties the waiting list only, leaving the indexes and the saved copy unchanged.
     */
    public void clear() {
        synchronized (this) {
            try {
                waitingQueue.clear();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes no lock itself; add and remove call it while holding the queue's lock.
     */
    public void saveWaitingQueue() {
        SharedDataStore.storeWaitingQueue(waitingQueue);
        CapLog.debug("CapRequestQueue.storeRequestWaitingQueues called "
                + waitingQueue.size() + " items saved.");
    }

}
