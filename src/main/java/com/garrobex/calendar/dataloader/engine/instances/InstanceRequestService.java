package com.garrobex.calendar.dataloader.engine.instances;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.engine.instances.request.AbstractInstanceRequest;
import com.garrobex.calendar.dataloader.engine.instances.request.AddInstanceRequest;
import com.garrobex.calendar.dataloader.engine.instances.request.RefreshInstanceRequest;
import com.garrobex.calendar.dataloader.engine.instances.request.SpeculativeInstanceRequest;
import com.garrobex.calendar.CalendarLog;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.intentrouter.IntentRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * A service designed to schedule and execute requests for the user instance window (see
 * {@link com.garrobex.calendar.dataloader.engine.instances.UserInstanceWindow}).  Requests
 * submitted to the service are either stashed for later or dispatched immediately, depending
 * on the current load and processing activity.
 *
 * @see com.garrobex.calendar.dataloader.engine.instances.UserInstanceWindow
 * @see com.garrobex.calendar.dataloader.engine.instances.request.AbstractInstanceRequest
 */
public class InstanceRequestService extends IntentService {

    /**
     * Requests move from the stash into activeRequests, and onHandleIntent polls them off that
     * queue.
     */
    private static final String TAG = "InstanceRequestService";

    // requests dispatched to the service and waiting to be performed
    private static final Queue<AbstractInstanceRequest> activeRequests =
            new ConcurrentLinkedDeque<>();
    /*
        requests held back while the service is busy.  stacks are used so that the
        latest stashed request is dispatched first
     */
    private static final Stack<AddInstanceRequest> stashedAddRequests = new Stack<>();
    /**
     * Refresh requests are stashed apart from add requests so tryInternalRequest can always
     * dispatch a waiting refresh before any waiting add.
     */
    private static final Stack<RefreshInstanceRequest> stashedRefreshRequests = new Stack<>();
    /**
     * Only add requests that complete without being cancelled are recorded here; a speculative
     * request needs both this field and previousAddRequest to be set.
     */
    private static AddInstanceRequest latestAddRequest; // most recently completed add-request
    private static AddInstanceRequest previousAddRequest; // add-request completed before the latest
    /*
     * set while a refresh request is dispatched and not yet completed
     */
    static boolean refreshInProgress = false;

    /**
     * Submit a request to this service.
     *
     * @param context for the {@link android.content.Intent}
     * @param request an object extending the abstract {@link AbstractInstanceRequest} class
     * @see UserInstanceWindow.RequestHandler#handleMessage(Message)
     */
    public static void submitRequest(final Context context,
            final AbstractInstanceRequest request) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(request);
        CalendarLog.debug(TAG, "#%d submitRequest type=%s", request.getId(), request.getClass().getSimpleName());
        // Stash while a refresh is outstanding or while two dispatched requests have not yet been
        // picked up by the worker thread.
        if (refreshInProgress || tooManyActiveRequests()) { // still waiting until busy period ends
            CalendarLog.debug(TAG, "stashing request refreshInProgress=%b tooManyActiveRequests=%b",
                    refreshInProgress, tooManyActiveRequests());
            // A request of any other type, such as a speculative one, is neither stashed nor
            // dispatched, so it is dropped.
            if (request instanceof AddInstanceRequest) {
                final AddInstanceRequest addRequest = (AddInstanceRequest) request;
                // Because of this cancel, the isCancelled check in tryInternalRequest never
                // records a stashed add request as latest or previous.
                addRequest.cancel();
                stashedAddRequests.push(addRequest);
            } else if (request instanceof RefreshInstanceRequest) {
                final RefreshInstanceRequest refreshRequest = (RefreshInstanceRequest) request;
                // Refresh requests are stashed without being cancelled.
                stashedRefreshRequests.push(refreshRequest);
            }
            return;
        }
        dispatchRequest(context, request);
    }

    /**
     * Use this method to complete any internal request processing from outside the service.
     *
     * @param context for the {@link android.content.Intent}
     * @param request the request to complete
     * @param userInstanceWindow the user window containing instances
     * @param requestHandler the handler that was used to process the request
     * @param cache the cache from which the request draws its data
     * @param manager the manager that was called upon for the request
     * @param contactEventManager the manager that was called upon for the request
     */
    public static void tryInternalRequest(final Context context,
            final AbstractInstanceRequest request,
            final UserInstanceWindow userInstanceWindow,
            final UserInstanceWindow.RequestHandler requestHandler,
            final AbstractInstanceCache cache,
            final CalendarManager manager,
            final ContactEventManager contactEventManager) {
        // Called on every completion with the request that just finished; it decides the single
        // next step, if any.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(request);
        Preconditions.checkNotNull(userInstanceWindow);
        Preconditions.checkNotNull(requestHandler);
        Preconditions.checkNotNull(cache);
        Preconditions.checkNotNull(manager);
        Preconditions.checkNotNull(contactEventManager);
        AbstractInstanceRequest nextRequest;

        // latest and previous are only used for speculative fetch
        if (request instanceof AddInstanceRequest) {
            final AddInstanceRequest addRequest = (AddInstanceRequest) request;
            if (!addRequest.isCancelled()) {
                // Shift the history by one, so a speculative request sees the two most recent
                // completed adds.
                previousAddRequest = latestAddRequest;
                latestAddRequest = addRequest;
            }
        }

        // Priority of the next step: wait if requests are queued, then a stashed refresh, then the
        // newest stashed add, then a refresh when the window is over capacity, then speculation.
        CalendarLog.debug(TAG, "tryInternalRequest after completing #%d", request.getId());

        /*
         * only continue if this was the last working request
         */
        if (!activeRequests.isEmpty()) {
            CalendarLog.debug(TAG, "reject because there are still %d active requests", activeRequests.size());
        } else if (!stashedRefreshRequests.isEmpty()) { // dispatch next refresh request
            // A refresh goes before stashed adds because it covers every watcher on the stack.
            nextRequest = stashedRefreshRequests.pop();
            CalendarLog.debug(TAG, "dispatching stashed refresh request #%d", nextRequest.getId());
            dispatchRequest(context, nextRequest);
        } else if (!stashedAddRequests.isEmpty()) { // no refresh reqs pending, dispatch next add
            nextRequest = stashedAddRequests.pop();
            CalendarLog.debug(TAG, "dispatching stashed add request #%d", nextRequest.getId());
            dispatchRequest(context, nextRequest);
        } else if (userInstanceWindow.isOverCapacity()) { // check if more than we allow in cache
            CalendarLog.debug(TAG, "refreshing because userInstanceWindow is size: %d",
                    userInstanceWindow.getSize());
            // The refresh is submitted rather than dispatched, so a busy service stashes it.
            userInstanceWindow.refresh(manager, contactEventManager);
        } else if (request instanceof AddInstanceRequest && latestAddRequest != null
                && previousAddRequest != null) {
            // Speculation follows only a completed add, and only after two non-cancelled adds have
            // completed since the process started.
            final SpeculativeInstanceRequest speculativeRequest =
                    new SpeculativeInstanceRequest(requestHandler,
                            cache,
                            manager,
                            contactEventManager,
                            latestAddRequest,
                            previousAddRequest);
            CalendarLog.debug(TAG, "dispatching speculative request #%d", speculativeRequest.getId());
            dispatchRequest(context, speculativeRequest);
        } else {
            CalendarLog.debug(TAG, "nothing to do");
        }
    }

    /**
     * Check if the service is already working more than it would like to be working
     *
     * @return true if it would be wise to hold off on starting new work
     */
    private static boolean tooManyActiveRequests() {
        final int count = activeRequests.size();
        CalendarLog.debug(TAG, "active request count: %d", count);
        // onHandleIntent polls a request before executing it, so the count covers only dispatched
        // requests still waiting, not the one running. Example: one running and two waiting gives
        // 2, which means busy.
        return count >= 2;
    }

    /**
     * Dispatch a request to {@link InstanceRequestService}: the request is queued as active and
     * the service is started.  Stashed add requests from the same watcher are dropped.
     *
     * @param context for the {@link android.content.Intent}
     * @param request an object extending the abstract {@link AbstractInstanceRequest} class
     */
    private static void dispatchRequest(final Context context,
            final AbstractInstanceRequest request) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(request);

        // Cleared by RequestHandler.handleMessage once the refresh has completed; until then every
        // submitted request is stashed.
        if (request instanceof RefreshInstanceRequest) {
            refreshInProgress = true;
        } else if (request instanceof AddInstanceRequest) {
            final AddInstanceRequest addRequest = (AddInstanceRequest) request;
            addRequest.tryCallback();
        }
        // The request must be queued before the service starts, because onHandleIntent takes its
        // work from this queue and not from the intent.
        activeRequests.add(request);
        CalendarLog.debug(TAG, "#%d dispatched", request.getId());

        final Intent i = new Intent(context, InstanceRequestService.class);
        // Each dispatch starts the service with one intent and each intent polls one request, so
        // intents and queued requests stay paired.
        IntentRouter.route(context, null, i);

        if (request instanceof AddInstanceRequest) {
            // remove stale stashed requests from the same watcher
            final String watcherTag = ((AddInstanceRequest) request).getWatcherTag();
            // Splash screen requests skip the stale cleanup. This comparison ignores case, while
            // the match below is case sensitive.
            if (watcherTag.equalsIgnoreCase("SplashActivity")) {
                // requests from the splash screen are not cleaned up
                CalendarLog.warn(TAG, "not cleaning stale requests from %s", "SplashActivity");
                return;
            }
            final List<AddInstanceRequest> stale = new ArrayList<>();
            // Stashed adds from this watcher are superseded by the one just dispatched. Because
            // the stash is a stack, removal works by collecting matches and calling removeAll.
            for (final AddInstanceRequest stashedAddRequest : stashedAddRequests) {
                if (stashedAddRequest.getWatcherTag().equals(watcherTag)) {
                    stale.add(stashedAddRequest);
                }
            }
            CalendarLog.debug(TAG, "removing %d stale requests from watcher %s", stale.size(), watcherTag);
            stashedAddRequests.removeAll(stale);
        }
    }

    /**
     * Default constructor, names the worker thread after the service.
     */
    public InstanceRequestService() {
        // The system creates the service through this no-argument constructor.
        this("InstanceRequestService");
    }

    /**
     * Create the service with the given worker thread name.
     *
     * @param name used to name the worker thread
     */
    public InstanceRequestService(final String name) {
        super(name);
    }

    /**
     * Performs the work of the next active request on the service's worker thread.
     *
     * @param intent the intent that started the service
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        CalendarLog.debug(TAG, "onHandleIntent");
        // An intent that finds the queue empty logs a warning and does no work.
        if (activeRequests.isEmpty()) {
            CalendarLog.warn(TAG, "Started when the active queue was empty");
        } else {
            final AbstractInstanceRequest instanceRequest = activeRequests.poll();
            CalendarLog.debug(TAG, "performing async work for #%d", instanceRequest.getId());
            // This runs on the IntentService worker thread, one intent at a time, so requests
            // execute one after another.
            instanceRequest.execute(this);
        }
    }
}
