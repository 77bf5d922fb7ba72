package com.belmetia;

import android.view.View;

import rx.Observable;

public final class RxView {

  /**
   * Emits when the {@link View} is detached from its window.
   *
   * @param view view to listen to, must not be null
   * @return a new observable
   */
  public static Observable<Void> viewDetaches(View view) {
    com.jakewharton.rxbinding.internal.Preconditions.checkNotNull(view, "view == null");
    // false makes the observable emit on detach only; each subscriber registers its own listener.
    return Observable.create(new ViewAttachOnSubscribe(view, false));
  }
}
