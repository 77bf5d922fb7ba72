/*
 * Backs an Observable that emits a null Void item each time the view is attached to, or detached
 * from, its window, depending on the attaching flag.
 */
package com.belmetia;

import android.view.View;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

final class ViewAttachOnSubscribe implements Observable.OnSubscribe<Void> {
  final View view;
  final boolean attaching; // true for attach false for detach

  ViewAttachOnSubscribe(View view, boolean attaching) {
    this.view = view;
    this.attaching = attaching;
  }

  @Override
  public void call(final Subscriber<? super Void> subscriber) {
    com.jakewharton.rxbinding.internal.Preconditions.checkUiThread();

    final View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View view) {
        // The isUnsubscribed check stops emissions between unsubscription and listener removal.
        if(attaching && !subscriber.isUnsubscribed()) {
          subscriber.onNext(null);
        }
      }

      @Override
      public void onViewDetachedFromWindow(View view) {
        if(!attaching && !subscriber.isUnsubscribed()) {
          subscriber.onNext(null);
        }
      }
    };
    view.addOnAttachStateChangeListener(listener);

    // Unsubscribing removes the listener, so the view stops holding the subscriber;
    // MainThreadSubscription runs onUnsubscribe on the main thread.
    subscriber.add(new MainThreadSubscription() {
      @Override
      protected void onUnsubscribe() {
        view.removeOnAttachStateChangeListener(listener);
      }
    });
  }
}
