/*
 * Stand-in for com.androidbuts:multispinnerfilter (1.0.x API), not served from Maven Central: callback
 * that receives the spinner's entries after a choice (each entry says whether it is selected).
 */
package com.androidbuts.multispinnerfilter;

import java.util.List;

public interface SpinnerListener {
    void onItemsSelected(List<KeyPairBoolData> items);
}
