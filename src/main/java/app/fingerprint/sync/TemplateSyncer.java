/*
 * Copies server templates onto a fingerprint device strictly one after another. start begins the
 * chain, and each template is written with the command for the device model. The sub-index the
 * device returns is acknowledged through the Transport, and only after that acknowledgement does
 * advance drop the head of the list and continue. The list given to the constructor is consumed in
 * place by remove(0) and must not be empty, because the first step calls get(0). The nested
 * callbacks share syncedCount, which is compared with total at the end to choose onEmpty or
 * onError, and transport.finish runs on both outcomes.
 */
package app.fingerprint.sync;

import java.util.List;

import fingerprint.DeviceCommands;
import fingerprint.DeviceType;
import fingerprint.ReadCommand;
import fingerprint.ReadStepCallback;

/**
 * Pushes a list of templates to the device one at a time. Each template stored on the device is
 * reported through the {@link Transport}, and overall progress and completion go to the listener.
 */
class TemplateSyncer {

    private final DeviceType model;
    private final List<SyncTemplate> templates;
    /**
     * Fixed at construction; the list shrinks as the sync runs, but this keeps the original size
     * for progress reports and the final check.
     */
    final int total;
    final IdentifyCallback listener;
    private final DeviceCommands device;
    final Transport transport;
    int syncedCount;

    /** Callbacks the syncer uses to report stored templates and completion. */
    interface Transport {
        void sendTemplate(int credentialId, int templateDataId, byte subIndex, ResultCallback<Void> cb);
        void finish();
    }

    TemplateSyncer(DeviceType model, List<SyncTemplate> templates,
                   IdentifyCallback listener, DeviceCommands device, Transport transport) {
        this.model = model;
        this.templates = templates;
        this.total = templates.size();
        this.listener = listener;
        this.device = device;
        this.transport = transport;
    }

    void start() {
        syncNext(templates, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                // Only acknowledged templates count: with three templates where the second fails
                // to write, the listener sees progress 1/3 and 2/3 and then this error, because 2
                // < 3.
                if (syncedCount < total) {
                    listener.onError(new RuntimeException("Failed to fully synchronise the device"));
                } else {
                    listener.onEmpty();
                }
                transport.finish();
            }
            @Override
            public void onError(Throwable t) {
                listener.onError(t);
                transport.finish();
            }
        });
    }

    /**
     * Both paths meet here: a failed write arrives here and skips its template without counting
     * it, while an acknowledged template arrives after the count.
     */
    final void advance(List<SyncTemplate> remaining, ResultCallback<Void> callback) {
        remaining.remove(0);
        if (remaining.size() > 0) syncNext(remaining, callback);
        else callback.onSuccess(null);
    }

    /**
     * Streams one template to the device using the command that matches the device model.
     * Unsupported models are ignored.
     */
    private void transferTemplate(SyncTemplate t, final ResultCallback<Byte> callback) {
        ReadCommand cmd;
        switch (model) {
            case CAMABIO:
                cmd = device.createCamabioRead(t.getCredentialId(), t.getTemplateDataId(), t.getTemplateData());
                break;
            case SUPREMA:
                cmd = device.createSupremaRead(t.getCredentialId(), t.getTemplateDataId(), t.getTemplateData());
                break;
            default:
                // No callback fires on this path, so the chain stops, and neither the listener nor
                // the transport is told anything more.
                return;
        }
        cmd.withCallback(new ReadStepCallback() {
            @Override
            public void onResult(int index, int total, byte subIndex) {
                if (callback != null) callback.onSuccess(subIndex);
            }
            @Override
            public void onError(Exception ex) {
                if (callback != null) callback.onError(ex);
            }
        }).execute();
    }

    private void syncNext(final List<SyncTemplate> remaining, final ResultCallback<Void> callback) {
        final SyncTemplate t = remaining.get(0);

        // Transfer the first remaining template; the callback continues with the rest.
        transferTemplate(t, new TemplateSendCallback(this, t, remaining, callback));
    }

    static class TemplateSendCallback implements ResultCallback<Byte> {
        final TemplateSyncer syncer;
        final SyncTemplate t;
        final List remaining;
        final ResultCallback callback;

        TemplateSendCallback(TemplateSyncer syncer, SyncTemplate t, List remaining, ResultCallback callback) {
            this.syncer = syncer;
            this.t = t;
            this.remaining = remaining;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Byte subTempId) {
            syncer.transport.sendTemplate(t.getCredentialId(), t.getTemplateDataId(), subTempId,
                    new TemplateAckCallback(this));
        }

        @Override
        public void onError(Throwable t) {
            syncer.advance(remaining, callback);
        }

        /**
         * Template acknowledged - count it, report progress and move on to the next one.
         */
        static class TemplateAckCallback implements ResultCallback<Void> {
            final TemplateSendCallback parent;

            TemplateAckCallback(TemplateSendCallback parent) {
                this.parent = parent;
            }

            @Override
            public void onSuccess(Void v) {
                ++parent.syncer.syncedCount;
                parent.syncer.listener.onIdentified(parent.syncer.syncedCount, parent.syncer.total);
                parent.syncer.advance(parent.remaining, parent.callback);
            }

            @Override
            public void onError(Throwable t) {
                // A failed acknowledgement ends the whole run: the final callback from start
                // reports the error and calls finish, and the remaining templates are not sent.
                parent.callback.onError(t);
            }
        }
    }
}
