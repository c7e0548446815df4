/*
 * Error-resume function that hands each throwable to ExceptionHandle.handleException and re-emits
 * the result as an error Observable.
 */
package com.zenrotor.baselib.net.errorhandler;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class HttpErrorHandler<T> implements Function<Throwable, Observable<T>> {
    @Override
    public Observable<T> apply(Throwable throwable) throws Exception {
        return Observable.error(ExceptionHandle.handleException(throwable));
    }
    
}
