package com.zenrotor.baselib.net.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hands a call's reply to onSuccess and its error, as ExceptionHandle mapped it, to onFail.
 */
public abstract class BaseObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFail(e);
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T t);

    public abstract void onFail(Throwable e);
}
