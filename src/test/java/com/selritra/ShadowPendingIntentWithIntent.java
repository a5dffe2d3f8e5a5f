package com.selritra;

import android.app.PendingIntent;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The host's side of the hidden PendingIntent.getIntent(), which a phone answers and Robolectric
 * leaves unimplemented: it returns the Intent the PendingIntent was made with.
 * Registered in robolectric.properties.
 */
@Implements(PendingIntent.class)
public class ShadowPendingIntentWithIntent extends ShadowPendingIntent {

    @Implementation
    protected Intent getIntent() {
        return getSavedIntent();
    }
}
