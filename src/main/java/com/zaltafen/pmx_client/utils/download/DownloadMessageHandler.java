/*
 * Relays download progress from worker threads as event-bus posts on the thread that owns the
 * Handler's looper. Each invoke method packs a message code, and sometimes a payload, into a
 * Message. handleMessage maps the code back to an event type, casts msg.obj to the payload type
 * that the matching invoke method sent, and posts the event through EventBusProvider. Because the
 * Handler is built with the no-argument constructor, the thread that creates this object must have
 * a Looper, and all events are posted on that thread.
 */
package com.zaltafen.pmx_client.utils.download;

import android.os.Handler;
import android.os.Message;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;

public class DownloadMessageHandler {

    /**
     * Private codes that only need to differ from one another. Each invoke method and its switch
     * case share one code.
     */
    private static final int EDITION_DID_NOT_CHANGE = 1000;
    private static final int EDITION_PARSED = 1001;
    private static final int EDITION_PERSISTING_FAILED = 1002;
    private static final int PAGE_THUMBNAIL_CREATED = 1003;
    private static final int PAGE_DOWNLOAD_FINISHED = 1004;
    private static final int WIDGET_DOWNLOAD_FINISHED = 1005;
    private static final int PAGE_DOWNLOAD_FAILED = 1006;
    private static final int WIDGET_DOWNLOAD_FAILED = 1007;
    private static final int EDITION_DOWNLOAD_FINISHED = 1008;
    private static final int EDITION_REQUEST_FAILED = 1009;
    private static final int EDITION_DOWNLOAD_INITIALIZED = 1010;
    private static final int EDITION_DOWNLOAD_FAILED = 1011;
    private static final int EDITION_UPDATED = 1012;

    /**
     * The no-argument Handler binds to the creating thread's Looper and throws a RuntimeException
     * if that thread has none.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A code with no case is ignored.
            switch (msg.what) {
                case EDITION_DID_NOT_CHANGE:
                    // Each cast must match the type sent by the invoke method; a mismatch throws
                    // ClassCastException on the handler thread.
                    EventBusProvider.getInstance().post(new EditionDidNotChangeEvent((Edition) msg.obj));
                    break;
                case EDITION_PARSED:
                    EventBusProvider.getInstance().post(new EditionParsedEvent((Edition) msg.obj));
                    break;
                case EDITION_PERSISTING_FAILED:
                    // Codes sent without a payload leave msg.obj null, so their events are built
                    // with no arguments.
                    EventBusProvider.getInstance().post(new EditionPersistingFailedEvent());
                    break;
                case PAGE_THUMBNAIL_CREATED:
                    EventBusProvider.getInstance().post(new PageThumbnailCreatedEvent((DownloadCallable) msg.obj));
                    break;
                case PAGE_DOWNLOAD_FINISHED:
                    EventBusProvider.getInstance().post(new PageDownloadedEvent((DownloadCallable) msg.obj));
                    break;
                case WIDGET_DOWNLOAD_FINISHED:
                    EventBusProvider.getInstance().post(new WidgetDownloadedEvent((DownloadCallable) msg.obj));
                    break;
                case PAGE_DOWNLOAD_FAILED:
                    EventBusProvider.getInstance().post(new PageDownloadFailedEvent((DownloadCallable) msg.obj));
                    break;
                case WIDGET_DOWNLOAD_FAILED:
                    EventBusProvider.getInstance().post(new WidgetDownloadFailedEvent((DownloadCallable) msg.obj));
                    break;
                case EDITION_DOWNLOAD_FINISHED:
                    // The long editionId is autoboxed to Long by sendMessage(int, Object), which
                    // is why the cast to Long holds.
                    EventBusProvider.getInstance().post(new EditionDownloadFinishedEvent((Long) msg.obj));
                    break;
                case EDITION_REQUEST_FAILED:
                    EventBusProvider.getInstance().post(new EditionRequestFailedEvent((String) msg.obj));
                    break;
                case EDITION_DOWNLOAD_INITIALIZED:
                    EventBusProvider.getInstance().post(new EditionDownloadInitializedEvent((Long) msg.obj));
                    break;
                case EDITION_DOWNLOAD_FAILED:
                    EventBusProvider.getInstance().post(new EditionDownloadFailedEvent());
                    break;
                case EDITION_UPDATED:
                    EventBusProvider.getInstance().post(new EditionUpdatedEvent((Long) msg.obj));
                    break;
            }
        }
    };

    public void invokeEditionDidNotChange(Edition edition) {
        sendMessage(EDITION_DID_NOT_CHANGE, edition);
    }

    public void invokeEditionParsed(Edition edition) {
        sendMessage(EDITION_PARSED, edition);
    }

    public void invokeEditionPersistingFailed() {
        sendMessage(EDITION_PERSISTING_FAILED);
    }

    public void invokeEditionRequestFailed(String failMessage) {
        sendMessage(EDITION_REQUEST_FAILED, failMessage);
    }

    public void invokeEditionDownloadInitialized(long editionId) {
        // For example, editionId 42 arrives as Long 42 in msg.obj, and the switch case for this
        // code builds the initialized event with that value.
        sendMessage(EDITION_DOWNLOAD_INITIALIZED, editionId);
    }

    public void invokePageThumbnailCreated(DownloadCallable downloadCallable) {
        sendMessage(PAGE_THUMBNAIL_CREATED, downloadCallable);
    }

    public void invokePageDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(PAGE_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokeWidgetDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(WIDGET_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokePageDownloadFailed(DownloadCallable downloadCallable) {
        sendMessage(PAGE_DOWNLOAD_FAILED, downloadCallable);
    }

    public void invokeWidgetDownloadFailed(DownloadCallable downloadCallable) {
        sendMessage(WIDGET_DOWNLOAD_FAILED, downloadCallable);
    }

    public void invokeEditionDownloadFinished(long editionId) {
        sendMessage(EDITION_DOWNLOAD_FINISHED, editionId);
    }

    public void invokeEditionDownloadFailed() {
        sendMessage(EDITION_DOWNLOAD_FAILED);
    }

    public void invokeEditionUpdated(long editionId) {
        sendMessage(EDITION_UPDATED, editionId);
    }

    private void sendMessage(int messageConstant) {
        // obtainMessage takes a Message from the pool, and sendMessage queues it at the back, so
        // events posted from one thread keep their order.
        Message msg = mHandler.obtainMessage(messageConstant);
        mHandler.sendMessage(msg);
    }

    private void sendMessage(int messageConstant, Object arg) {
        // The payload travels in msg.obj, and arg1 and arg2 are not used.
        Message msg = mHandler.obtainMessage(messageConstant, arg);
        mHandler.sendMessage(msg);
    }
}
