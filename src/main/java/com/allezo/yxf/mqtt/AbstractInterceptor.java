/*
 * Debounces commands of one kind. intercept stores only the newest topic, command and payload,
 * cancels any pending message, and schedules one on the main looper a second later. A burst of
 * commands therefore yields one onIntercept call with the last accepted values. A command whose
 * timestamp is older than the stored one is dropped.
 */
package com.allezo.yxf.mqtt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class AbstractInterceptor<T extends IPayload> implements Interceptor<T> {
    private final int delayMillis = 1000;
    private final int what;
    private Command command;
    private T data;
    private String topic;
    private InternalHandler<T> internalHandler;

    public AbstractInterceptor() {
        String which = which();
        // The message code is the hash of which(), or -1 if which() is null. which() runs during
        // construction, before subclass fields are set, so it must not rely on them.
        this.what = which == null ? -1 : which.hashCode();
        this.internalHandler = new InternalHandler<>(Looper.getMainLooper(), this);
    }

    @Override
    public synchronized boolean intercept(String topic, Command command, T data) {
        // For example, a stored timestamp of 200 and a new one of 150 drop the new command, while
        // equal timestamps pass. Either way the method returns true.
        if (this.command != null && command != null) {
            if (this.command.getTimestamp() > command.getTimestamp()) {//拦截消息指令时间戳更小，则丢弃
                return true;
            }
        }
        this.topic = topic;
        this.command = command;
        this.data = data;

        // Removing and then reposting restarts the one-second window on every accepted command.
        internalHandler.removeMessages(what);//清除正在等待执行的消息队列
        internalHandler.sendEmptyMessageDelayed(what, delayMillis);
        return true;
    }

    protected abstract void onIntercept(String topic, Command command, T data);

    static class InternalHandler<T extends IPayload> extends Handler {

        /**
         * A weak reference lets the interceptor be collected while a message is pending. In that
         * case handleMessage does nothing.
         */
        private final WeakReference<AbstractInterceptor<T>> interceptorRef;

        public InternalHandler(Looper looper, AbstractInterceptor<T> interceptor) {
            super(looper);
            this.interceptorRef = new WeakReference<>(interceptor);

        }

        @Override
        public void handleMessage(Message msg) {
            if (interceptorRef == null) return;
            AbstractInterceptor<T> interceptor = interceptorRef.get();
            if (interceptor != null) {
                // the three fields are read together, as intercept writes them on the network thread
                String topic;
                Command command;
                T data;
                synchronized (interceptor) {
                    topic = interceptor.topic;
                    command = interceptor.command;
                    data = interceptor.data;
                }
                interceptor.onIntercept(topic, command, data);
            }
        }
    }
}
