/*
 * Calls the pay fragment makes for URL interception and app returns.
 */
package com.calberex.alipayh5;

import android.net.Uri;

interface H5Callback {
    boolean checkInterceptUri(Uri uri);

    void onBackFromPayApp();
}
