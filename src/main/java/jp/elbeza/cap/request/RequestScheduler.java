/*
 * Runs one background loop that drains the waiting request queue one request at a time, with a
 * growing delay between sends. checkAndRun starts the loop on the shared executor, but only when
 * the client reports it is initialized and no loop is already active. The running flag and retry
 * counter on the singleton are the state shared between callers and the loop. Each pass waits
 * while work is pending, advances the counter, polls one waiting request, drops or sends it, then
 * sleeps. The loop stops when the counter passes the limit, the queue is empty or an exception
 * escapes, and then resets both fields.
 */
package jp.elbeza.cap.request;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jp.elbeza.cap.client.CapClient;
import jp.elbeza.cap.client.CapClientConnector;
import jp.elbeza.cap.client.ServerTimeClock;
import jp.elbeza.cap.util.CapLog;

public class RequestScheduler {

	/**
	 * Static, so every caller shares the same two threads; checkAndRun submits a new loop only
	 * while running is false.
	 */
	static ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    private boolean running = false;
    private int retryCount = 0;

    /**
     * Counts 1 through 4 pass; the advance that returns 5 ends the loop.
     */
    private static boolean canRetry(int retryCount) {
        return retryCount <= 4;
    }

    private static void scheduleRequests() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Leaves only through a return or an exception; in both cases the finally
                    // block below runs.
                    while (true) {

                        // if pending queue is not empty, wait.
                        if (RequestQueue.getInstance().hasPending()) {
                            CapLog.debug("CapRequestScheduledExecutor.executeRequestScheduler isActiveRunning and continue");
                            // This wait does not advance the retry counter, so pending work delays
                            // the loop without using up attempts.
                            Thread.sleep(500);
                            continue;
                        }

                        // if max retry count reached, stop
                        int retryCount = RequestScheduler.getInstance().nextRetryCount();
                        if (!RequestScheduler.canRetry(retryCount)) {
                            CapLog.debug("CapRequestScheduledExecutor.executeRequestScheduler retryCount max reached and reset.");
                            return;
                        }

                        // if request not exists, stop
                        Request request = RequestQueue.getInstance().poll(RequestQueue.QueueType.WaitingType);
                        if (request == null) {
                            CapLog.debug("CapRequestScheduledExecutor.executeRequestScheduler queue is empty.");
                            return;
                        }

                        // if timestamp is expired, let it go.
                        long timestamp = ServerTimeClock.getInstance().getServerTime();
                        long deadline = request.getOptions().getDelay();
                        // A deadline of 0 or less means no deadline. For example, deadline 1000
                        // against server time 1500 drops the request unsent, yet the pass still
                        // sleeps and counts toward the limit.
                        if (deadline > 0 && deadline < timestamp) {
                            CapLog.debug("CapRequestScheduledExecutor.executeRequestScheduler expired request");
                        } else {
                            // send the request
                            CapClientConnector.getInstance().resendRequest(request, null);
                        }

                        // wait before the next request
                        long sleepMSec = getRetryDelay(retryCount);
                        CapLog.debug("CapRequestScheduledExecutor.executeRequestScheduler sent and sleep " +
                                "sleepMSec: " + sleepMSec + ", retryCnt: " + retryCount);
                        // An InterruptedException from this sleep lands in the catch below and
                        // ends the loop.
                        Thread.sleep(sleepMSec);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        CapLog.debug("CapRequestScheduledExecutor.executeRequestScheduler finished.");
                        // Resetting the counter and clearing running lets the next checkAndRun
                        // start a fresh loop, whose first pass gets count 1 and a 1000 ms delay.
                        RequestScheduler.getInstance().setRetryCount(0);
                        RequestScheduler.getInstance().setRunning(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // get retry delay in millis, base on retry count
    private static long getRetryDelay(int retryCount) {
        Long delay;
        // Maps the counter to a delay: 1 gives 1 s, 2 gives 5 s, 3 gives 15 s, and anything else,
        // including 0 or 4, gives 30 s.
        if (retryCount == 1) {
            delay = 1000L;
        } else if (retryCount == 2) {
            delay = 5000L;
        } else if (retryCount == 3) {
            delay = 15000L;
        } else {
            delay = 30000L;
        }
        return delay;
    }

	/**
	 * singleton
	 */
	private static RequestScheduler instance;
	/**
	 * Creates the shared instance on first use; the method is synchronized, so concurrent first
	 * callers get the same object.
	 */
	public static synchronized RequestScheduler getInstance() {
		if (instance == null) {
			instance = new RequestScheduler();
		}

		return instance;
	}

    public void checkAndRun() {
        CapLog.debug("CapRequestScheduledExecutor.checkAndrun called.");

        // if sdk is not initialized, return
        boolean isInitialized;
        try {
            isInitialized = CapClient.getInstance().isInitialized();
            // A false result and any exception from the client are both treated as not
            // initialized, and the method returns without starting the loop.
            if (!isInitialized) throw new Exception();
        } catch (Exception e) {
            CapLog.debug("CapRequestScheduledExecutor.checkAndrun SDK not initialized.");
            return;
        }

        // if already running,  return
        synchronized(this) {
            // The test and the set happen under the same lock that setRunning uses, so two
            // concurrent callers cannot both submit a loop.
            if (running) {
                CapLog.debug("CapRequestScheduledExecutor.checkAndRun already running.");
                return;
            }
            running = true;
            scheduleRequests();
        }
    }

    /**
     * Increments and returns the new value under the instance lock, so two callers never receive
     * the same count.
     */
    public int nextRetryCount() {
        synchronized(this) {
            retryCount++;
            return retryCount;
        }
    }

    /**
     * Same locked increment as nextRetryCount, but without returning the value.
     */
    public void incrementRetryCount() {
	    synchronized(this) {
	        retryCount++;
        }
    }

    public void setRunning(boolean val) {
        synchronized(this) {
            running = val;
        }
    }

    public void setRetryCount(int retryCount) {
        synchronized(this) {
            this.retryCount = retryCount;
        }
    }
}
